// Stand-in for the host's Path: the chain of child associations from the store root down to a node.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.security.PermissionService;

public class Path implements Iterable<Path.Element>, Serializable
{
    private static final long serialVersionUID = 1L;
    private final List<Element> elements = new ArrayList<>();

    public Path append(Element element)
    {
        elements.add(element);
        return this;
    }

    @Override
    public Iterator<Element> iterator() { return elements.iterator(); }

    /** "/{uri}company_home/{uri}user_homes"; the root alone is "/". */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Element element : elements)
        {
            ChildAssociationRef ref = ((ChildAssocElement) element).getRef();
            if (ref.getParentRef() != null)
            {
                sb.append('/').append(ref.getQName());
            }
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /** The cm:names from below the root down to the node's parent, e.g. "/Company Home/User Homes". */
    public String toDisplayPath(NodeService nodeService, PermissionService permissionService)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < elements.size() - 1; i++)
        {
            ChildAssociationRef ref = ((ChildAssocElement) elements.get(i)).getRef();
            // This stub never consults permissionService, so every node's name is read; Alfresco's
            // Path checks read permission on each node before using its name.
            Object name = nodeService.getProperty(ref.getChildRef(), ContentModel.PROP_NAME);
            sb.append('/').append(name != null ? name : ref.getQName().getLocalName());
        }
        return sb.toString();
    }

    public abstract static class Element implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public abstract String getElementString();
    }

    public static class ChildAssocElement extends Element
    {
        private static final long serialVersionUID = 1L;
        private final ChildAssociationRef ref;

        public ChildAssocElement(ChildAssociationRef ref) { this.ref = ref; }

        public ChildAssociationRef getRef() { return ref; }

        @Override
        public String getElementString() { return ref.getParentRef() == null ? "/" : ref.getQName().toString(); }
    }
}
