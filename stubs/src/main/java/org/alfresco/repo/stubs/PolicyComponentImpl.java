// Stand-in for the host's policy component: keeps the behaviours bound per policy and class, and
// calls them when a policy fires for a class or one derived from it, unless filtered out.
package org.alfresco.repo.stubs;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.BehaviourDefinition;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.ClassBehaviourBinding;
import org.alfresco.repo.policy.ClassPolicy;
import org.alfresco.repo.policy.ClassPolicyDelegate;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.namespace.QName;

public class PolicyComponentImpl implements PolicyComponent
{
    private final Map<QName, List<BehaviourDefinition<ClassBehaviourBinding>>> bindings = new ConcurrentHashMap<>();
    private BehaviourFilter behaviourFilter;

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) { this.behaviourFilter = behaviourFilter; }

    @Override
    public <P extends ClassPolicy> ClassPolicyDelegate<P> registerClassPolicy(Class<P> policy)
    {
        QName policyName;
        try
        {
            policyName = (QName) policy.getField("QNAME").get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException(policy.getName() + " declares no QNAME", e);
        }
        return new ClassPolicyDelegate<>(policy, (nodeRef, classes) -> getBehaviours(policyName, classes));
    }

    @Override
    public BehaviourDefinition<ClassBehaviourBinding> bindClassBehaviour(QName policy, QName classRef, Behaviour behaviour)
    {
        // The class is not looked up in the dictionary here. The host's policy component rejects a
        // binding for a class the dictionary does not define with an IllegalArgumentException.
        BehaviourDefinition<ClassBehaviourBinding> definition = new BehaviourDefinition<>(policy, new ClassBehaviourBinding(classRef), behaviour);
        bindings.computeIfAbsent(policy, p -> new CopyOnWriteArrayList<>()).add(definition);
        return definition;
    }

    /** The enabled behaviours bound to the policy for any of the classes or a class they derive from. */
    public Collection<Behaviour> getBehaviours(QName policy, Set<QName> classes)
    {
        Set<Behaviour> result = new LinkedHashSet<>();
        for (BehaviourDefinition<ClassBehaviourBinding> definition : bindings.getOrDefault(policy, List.of()))
        {
            QName bound = definition.getBinding().getClassQName();
            if (definition.getBehaviour().isEnabled() && (behaviourFilter == null || behaviourFilter.isEnabled(bound))
                    && classes.stream().anyMatch(c -> ModelClasses.isSubClass(c, bound)))
            {
                result.add(definition.getBehaviour());
            }
        }
        return result;
    }
}
