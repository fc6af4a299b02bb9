// Stand-in for the host's AbstractEventGenerationBehaviours: base of the behaviours that turn policy
// callbacks into events. It keeps the behaviours it bound and answers which event types are included
// (the comma-separated includeEventTypes; all types when none are given).
package org.alfresco.repo.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.alfresco.repo.policy.BehaviourDefinition;
import org.alfresco.repo.policy.PolicyComponent;

public abstract class AbstractEventGenerationBehaviours
{
    protected PolicyComponent policyComponent;
    private Set<String> includeEventTypes;
    private final List<BehaviourDefinition<?>> behaviours = new ArrayList<>();

    public void setPolicyComponent(PolicyComponent policyComponent) { this.policyComponent = policyComponent; }

    public void setIncludeEventTypes(String includeEventTypes)
    {
        this.includeEventTypes = includeEventTypes == null || includeEventTypes.isBlank() ? null
                : Stream.of(includeEventTypes.split(",")).map(String::trim).collect(Collectors.toSet());
    }

    protected boolean includeEventType(String eventType)
    {
        return includeEventTypes == null || includeEventTypes.contains(eventType);
    }

    protected void addBehaviour(BehaviourDefinition<?> behaviourDefinition) { behaviours.add(behaviourDefinition); }

    public List<BehaviourDefinition<?>> getBehaviours() { return behaviours; }
}
