// Stand-in for the host's version service: switching versioning on makes the node cm:versionable with the
// given version properties (cm:autoVersion ...); a node already versionable keeps the properties it has.
package org.alfresco.repo.stubs;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.QName;

public class VersionServiceImpl implements VersionService
{
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }

    @Override
    public void ensureVersioningEnabled(NodeRef nodeRef, Map<QName, Serializable> versionProperties)
    {
        if (!nodeService.hasAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE))
        {
            nodeService.addAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE, versionProperties);
        }
    }
}
