// Stand-in for the host's InvalidNodeRefException: the node does not exist.
package org.alfresco.service.cmr.repository;

public class InvalidNodeRefException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    private final NodeRef nodeRef;

    public InvalidNodeRefException(String message, NodeRef nodeRef)
    {
        super(message);
        this.nodeRef = nodeRef;
    }

    public NodeRef getNodeRef() { return nodeRef; }
}
