// Stand-in for the host's CheckOutCheckInServicePolicies: the policy fired before a node is checked out.
package org.alfresco.repo.coci;

import org.alfresco.repo.policy.ClassPolicy;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public interface CheckOutCheckInServicePolicies
{
    interface BeforeCheckOut extends ClassPolicy
    {
        QName QNAME = QName.createQName(NamespaceService.ALFRESCO_URI, "beforeCheckOut");

        void beforeCheckOut(NodeRef nodeRef, NodeRef destinationParentNodeRef, QName destinationAssocTypeQName, QName destinationAssocQName);
    }
}
