// Stand-in for the host's ChildAssociationRef: a parent-child association with its type and name.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

import org.alfresco.service.namespace.QName;

public class ChildAssociationRef implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final QName typeQName;
    private final NodeRef parentRef;
    private final QName qname;
    private final NodeRef childRef;
    private final boolean primary;
    private final int nthSibling;

    public ChildAssociationRef(QName typeQName, NodeRef parentRef, QName qname, NodeRef childRef, boolean primary, int nthSibling)
    {
        this.typeQName = typeQName;
        this.parentRef = parentRef;
        this.qname = qname;
        this.childRef = childRef;
        this.primary = primary;
        this.nthSibling = nthSibling;
    }

    public ChildAssociationRef(QName typeQName, NodeRef parentRef, QName qname, NodeRef childRef)
    {
        this(typeQName, parentRef, qname, childRef, false, -1);
    }

    public QName getTypeQName() { return typeQName; }
    public NodeRef getParentRef() { return parentRef; }
    public QName getQName() { return qname; }
    public NodeRef getChildRef() { return childRef; }
    public boolean isPrimary() { return primary; }
    public int getNthSibling() { return nthSibling; }

    /** Equal when type, parent, name and child are equal. */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ChildAssociationRef))
        {
            return false;
        }
        ChildAssociationRef other = (ChildAssociationRef) o;
        return Objects.equals(typeQName, other.typeQName) && Objects.equals(parentRef, other.parentRef)
                && Objects.equals(qname, other.qname) && Objects.equals(childRef, other.childRef);
    }

    @Override
    public int hashCode() { return Objects.hash(typeQName, parentRef, qname, childRef); }

    @Override
    public String toString()
    {
        return "[" + typeQName + "] " + parentRef + " -> " + childRef + " [" + qname + "]" + (primary ? " (primary)" : "");
    }
}
