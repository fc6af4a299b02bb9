// Stand-in for the host's SearchService: selects nodes by a path of child association names.
package org.alfresco.service.cmr.search;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.NamespacePrefixResolver;

public interface SearchService
{
    /**
     * Selects by a path like "/app:company_home/app:user_homes": each step matches child association
     * names; "*" matches any, "." stays and ".." goes to the primary parent. A leading "/" starts at the
     * store root. Query parameters are not supported.
     */
    List<NodeRef> selectNodes(NodeRef contextNodeRef, String xpath, Object[] parameters,
            NamespacePrefixResolver namespacePrefixResolver, boolean followAllParentLinks);
}
