// Stand-in for the host's search service: selects nodes by a path of child association names.
package org.alfresco.repo.stubs;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.namespace.NamespacePrefixResolver;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.QNamePattern;
import org.alfresco.service.namespace.RegexQNamePattern;

public class SearchServiceImpl implements SearchService
{
    private NodeService nodeService;
    private NamespaceService namespaceService;

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }
    public void setNamespaceService(NamespaceService namespaceService) { this.namespaceService = namespaceService; }

    @Override
    public List<NodeRef> selectNodes(NodeRef contextNodeRef, String xpath, Object[] parameters,
            NamespacePrefixResolver namespacePrefixResolver, boolean followAllParentLinks)
    {
        // Only slash-separated steps of child association names, '*', '.' and '..' are understood
        // here, and the parameters and followAllParentLinks are ignored. The host's service
        // evaluates full XPath, with predicates and functions.
        NamespacePrefixResolver resolver = namespacePrefixResolver != null ? namespacePrefixResolver : namespaceService;
        List<NodeRef> current = new ArrayList<>();
        current.add(xpath.startsWith("/") ? nodeService.getRootNode(contextNodeRef.getStoreRef()) : contextNodeRef);
        for (String step : xpath.trim().split("/"))
        {
            if (step.isEmpty() || step.equals("."))
            {
                continue;
            }
            List<NodeRef> next = new ArrayList<>();
            for (NodeRef node : current)
            {
                if (step.equals(".."))
                {
                    NodeRef parent = nodeService.getPrimaryParent(node).getParentRef();
                    if (parent != null && !next.contains(parent))
                    {
                        next.add(parent);
                    }
                    continue;
                }
                QNamePattern name = step.equals("*") ? RegexQNamePattern.MATCH_ALL : QName.createQName(step, resolver);
                for (ChildAssociationRef assoc : nodeService.getChildAssocs(node, RegexQNamePattern.MATCH_ALL, name))
                {
                    if (!next.contains(assoc.getChildRef()))
                    {
                        next.add(assoc.getChildRef());
                    }
                }
            }
            current = next;
        }
        return current;
    }
}
