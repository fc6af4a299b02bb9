// Stand-in for the host's PolicyComponent: registers class policies and binds behaviours to them.
package org.alfresco.repo.policy;

import org.alfresco.service.namespace.QName;

public interface PolicyComponent
{
    <P extends ClassPolicy> ClassPolicyDelegate<P> registerClassPolicy(Class<P> policy);

    BehaviourDefinition<ClassBehaviourBinding> bindClassBehaviour(QName policy, QName classRef, Behaviour behaviour);
}
