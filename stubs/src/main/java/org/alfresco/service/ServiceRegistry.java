// Stand-in for the host's ServiceRegistry: the public services.
package org.alfresco.service;

import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.transaction.TransactionService;

/**
 * Declares only ten getters, fewer than the host's registry, which also offers getContentService,
 * getDictionaryService and others.
 */
public interface ServiceRegistry
{
    NodeService getNodeService();

    PersonService getPersonService();

    AuthorityService getAuthorityService();

    MutableAuthenticationService getAuthenticationService();

    PermissionService getPermissionService();

    OwnableService getOwnableService();

    FileFolderService getFileFolderService();

    SearchService getSearchService();

    NamespaceService getNamespaceService();

    TransactionService getTransactionService();
}
