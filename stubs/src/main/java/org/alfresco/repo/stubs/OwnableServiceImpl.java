// Stand-in for the host's ownable service: the owner is cm:owner (cm:ownable) if set, else cm:creator.
package org.alfresco.repo.stubs;

import static org.alfresco.model.ContentModel.*;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.namespace.QName;

public class OwnableServiceImpl implements OwnableService
{
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }

    @Override
    public String getOwner(NodeRef nodeRef)
    {
        Serializable owner = nodeService.getProperty(nodeRef, PROP_OWNER);
        return (String) (owner != null ? owner : nodeService.getProperty(nodeRef, PROP_CREATOR));
    }

    @Override
    public void setOwner(NodeRef nodeRef, String userName)
    {
        Map<QName, Serializable> properties = new HashMap<>();
        properties.put(PROP_OWNER, userName);
        nodeService.addAspect(nodeRef, ASPECT_OWNABLE, properties);
    }
}
