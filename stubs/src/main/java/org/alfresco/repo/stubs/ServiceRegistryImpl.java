// Stand-in for the host's service registry: hands out the public services of its Spring context.
package org.alfresco.repo.stubs;

import org.alfresco.service.ServiceRegistry;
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
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ServiceRegistryImpl implements ServiceRegistry, ApplicationContextAware
{
    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) { this.context = applicationContext; }

    @Override public NodeService getNodeService() { return context.getBean("NodeService", NodeService.class); }
    @Override public PersonService getPersonService() { return context.getBean("PersonService", PersonService.class); }
    @Override public AuthorityService getAuthorityService() { return context.getBean("AuthorityService", AuthorityService.class); }
    @Override public MutableAuthenticationService getAuthenticationService() { return context.getBean("AuthenticationService", MutableAuthenticationService.class); }
    @Override public PermissionService getPermissionService() { return context.getBean("PermissionService", PermissionService.class); }
    @Override public OwnableService getOwnableService() { return context.getBean("OwnableService", OwnableService.class); }
    @Override public FileFolderService getFileFolderService() { return context.getBean("FileFolderService", FileFolderService.class); }
    @Override public SearchService getSearchService() { return context.getBean("SearchService", SearchService.class); }
    @Override public NamespaceService getNamespaceService() { return context.getBean("NamespaceService", NamespaceService.class); }
    @Override public TransactionService getTransactionService() { return context.getBean("TransactionService", TransactionService.class); }
}
