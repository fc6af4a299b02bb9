// Stand-in for the host's Node: the web client's view of a repository node, e.g. the one an action is
// shown for.
package org.alfresco.web.bean.repository;

import java.io.Serializable;

import org.alfresco.service.cmr.repository.NodeRef;

public class Node implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final NodeRef nodeRef;

    public Node(NodeRef nodeRef)
    {
        this.nodeRef = nodeRef;
    }

    public NodeRef getNodeRef() { return nodeRef; }
}
