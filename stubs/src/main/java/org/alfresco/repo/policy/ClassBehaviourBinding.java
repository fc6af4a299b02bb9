// Stand-in for the host's ClassBehaviourBinding: the content model class a behaviour is bound to.
package org.alfresco.repo.policy;

import org.alfresco.service.namespace.QName;

public class ClassBehaviourBinding
{
    private final QName classQName;

    public ClassBehaviourBinding(QName classQName) { this.classQName = classQName; }

    public QName getClassQName() { return classQName; }

    @Override
    public String toString() { return "ClassBinding[class=" + classQName + "]"; }
}
