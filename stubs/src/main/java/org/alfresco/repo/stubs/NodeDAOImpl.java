// Stand-in for the host's node DAO: the node store is in memory, so there is nothing to preload.
package org.alfresco.repo.stubs;

import java.util.List;

import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.service.cmr.repository.NodeRef;

public class NodeDAOImpl implements NodeDAO
{
    @Override
    public void cacheNodes(List<NodeRef> nodeRefs)
    {
    }
}
