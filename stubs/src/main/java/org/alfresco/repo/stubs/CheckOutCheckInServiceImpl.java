// Stand-in for the host's check-out service: checking a node out fires the before-check-out policy for
// the node's type, then creates its working copy beside it ("<name> (Working Copy)", aspect
// cm:workingcopy with the current user as cm:workingCopyOwner).
package org.alfresco.repo.stubs;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.coci.CheckOutCheckInServicePolicies.BeforeCheckOut;
import org.alfresco.repo.policy.ClassPolicyDelegate;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class CheckOutCheckInServiceImpl
{
    private NodeService nodeService;
    private ClassPolicyDelegate<BeforeCheckOut> beforeCheckOut;

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }

    public void setPolicyComponent(PolicyComponent policyComponent) { beforeCheckOut = policyComponent.registerClassPolicy(BeforeCheckOut.class); }

    /** The working copy. */
    public NodeRef checkout(NodeRef nodeRef)
    {
        ChildAssociationRef parent = nodeService.getPrimaryParent(nodeRef);
        QName type = nodeService.getType(nodeRef);
        beforeCheckOut.get(nodeRef, type).beforeCheckOut(nodeRef, parent.getParentRef(), parent.getTypeQName(), parent.getQName());
        Map<QName, Serializable> properties = nodeService.getProperties(nodeRef);
        // The label goes after the whole name, extension included. Alfresco puts it before the
        // extension, so a.txt becomes a (Working Copy).txt there.
        String name = properties.get(ContentModel.PROP_NAME) + " (Working Copy)";
        properties.put(ContentModel.PROP_NAME, name);
        // The original node is neither locked nor marked as checked out here, unlike in Alfresco's
        // checkout.
        NodeRef workingCopy = nodeService.createNode(parent.getParentRef(), parent.getTypeQName(),
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name), type, properties).getChildRef();
        QName workingCopyAspect = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "workingcopy");
        nodeService.addAspect(workingCopy, workingCopyAspect, Collections.singletonMap(QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI,
                "workingCopyOwner"), AuthenticationUtil.getRunAsUser()));
        return workingCopy;
    }
}
