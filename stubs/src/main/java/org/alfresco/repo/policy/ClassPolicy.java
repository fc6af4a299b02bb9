// Stand-in for the host's ClassPolicy: a policy whose behaviours are bound to content model classes.
// Each policy interface names itself in a static QName field called QNAME.
package org.alfresco.repo.policy;

public interface ClassPolicy
{
}
