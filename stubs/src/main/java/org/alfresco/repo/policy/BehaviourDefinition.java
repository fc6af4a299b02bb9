// Stand-in for the host's BehaviourDefinition: a behaviour bound to a policy through a binding.
package org.alfresco.repo.policy;

import org.alfresco.service.namespace.QName;

public class BehaviourDefinition<B>
{
    private final QName policy;
    private final B binding;
    private final Behaviour behaviour;

    public BehaviourDefinition(QName policy, B binding, Behaviour behaviour)
    {
        this.policy = policy;
        this.binding = binding;
        this.behaviour = behaviour;
    }

    public QName getPolicy() { return policy; }
    public B getBinding() { return binding; }
    public Behaviour getBehaviour() { return behaviour; }
}
