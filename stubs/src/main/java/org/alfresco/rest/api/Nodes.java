// Stand-in for the REST API's Nodes: checks node ids and types given in requests.
package org.alfresco.rest.api;

import java.util.Set;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface Nodes
{
    /** The node of this id in the workspace store; EntityNotFoundException if there is none. */
    NodeRef validateNode(String nodeId);

    /** True if the node's type is (derived from) one of the expected types and from none of the excluded ones. */
    boolean nodeMatches(NodeRef nodeRef, Set<QName> expectedTypes, Set<QName> excludedTypes);
}
