// Stand-in for the REST API's Nodes over the stand-in node store.
package org.alfresco.repo.stubs;

import java.util.Set;

import org.alfresco.rest.api.Nodes;
import org.alfresco.rest.framework.core.exceptions.EntityNotFoundException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;

public class NodesImpl implements Nodes
{
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }

    @Override
    public NodeRef validateNode(String nodeId)
    {
        NodeRef nodeRef = new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, nodeId);
        if (!nodeService.exists(nodeRef))
        {
            throw new EntityNotFoundException(nodeId);
        }
        return nodeRef;
    }

    @Override
    public boolean nodeMatches(NodeRef nodeRef, Set<QName> expectedTypes, Set<QName> excludedTypes)
    {
        QName type = nodeService.getType(nodeRef);
        return (expectedTypes == null || expectedTypes.stream().anyMatch(t -> ModelClasses.isSubClass(type, t)))
                && (excludedTypes == null || excludedTypes.stream().noneMatch(t -> ModelClasses.isSubClass(type, t)));
    }
}
