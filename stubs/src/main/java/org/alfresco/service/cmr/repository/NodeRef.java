// Stand-in for the host's NodeRef: a node named by its store and id, "workspace://SpacesStore/<id>".
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class NodeRef implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final Pattern NODE_REF = Pattern.compile("[^:/]+://[^/]+/[^/]+");

    private final StoreRef storeRef;
    private final String id;

    public NodeRef(StoreRef storeRef, String id)
    {
        if (storeRef == null || id == null || id.isEmpty())
        {
            throw new IllegalArgumentException("A node needs a store and an id");
        }
        this.storeRef = storeRef;
        this.id = id;
    }

    public NodeRef(String nodeRef)
    {
        this(new StoreRef(nodeRef.substring(0, checked(nodeRef).lastIndexOf('/'))), nodeRef.substring(nodeRef.lastIndexOf('/') + 1));
    }

    private static String checked(String nodeRef)
    {
        if (!isNodeRef(nodeRef))
        {
            throw new IllegalArgumentException("Invalid node reference: " + nodeRef);
        }
        return nodeRef;
    }

    public static boolean isNodeRef(String nodeRef)
    {
        return nodeRef != null && NODE_REF.matcher(nodeRef).matches();
    }

    public StoreRef getStoreRef() { return storeRef; }

    public String getId() { return id; }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof NodeRef && id.equals(((NodeRef) o).id) && storeRef.equals(((NodeRef) o).storeRef);
    }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return storeRef + "/" + id; }
}
