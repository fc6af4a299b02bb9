// Stand-in for the host's NodeDAO: the node data access layer (here only its cache preloading).
package org.alfresco.repo.domain.node;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

public interface NodeDAO
{
    /** Loads the nodes into the cache ahead of use. */
    void cacheNodes(List<NodeRef> nodeRefs);
}
