// Stand-in for the host's first-start bootstrap of the store: the workspace://SpacesStore root with
// app:company_home ("Company Home", GROUP_EVERYONE Consumer) and app:company_home/app:user_homes
// ("User Homes"), the people container sys:system/sys:people, and the admin user (password "admin")
// in GROUP_ALFRESCO_ADMINISTRATORS, with Company Home as home folder.
package org.alfresco.repo.stubs;

import static org.alfresco.model.ContentModel.*;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class RepositoryBootstrap
{
    private ServiceRegistry services;

    public void setServiceRegistry(ServiceRegistry serviceRegistry) { this.services = serviceRegistry; }

    public void bootstrap()
    {
        NodeService nodeService = services.getNodeService();
        AuthenticationUtil.runAsSystem(() -> services.getTransactionService().getRetryingTransactionHelper().doInTransaction(() -> {
            StoreRef store = StoreRef.STORE_REF_WORKSPACE_SPACESSTORE;
            if (nodeService.exists(store))
            {
                return null;
            }
            nodeService.createStore(store.getProtocol(), store.getIdentifier());
            NodeRef companyHome = folder(nodeService, nodeService.getRootNode(store), ASSOC_CHILDREN, "company_home", "Company Home");
            services.getPermissionService().setPermission(companyHome, PermissionService.ALL_AUTHORITIES, PermissionService.CONSUMER, true);
            // Company Home gets only User Homes, and admin is the only person made; a real
            // Alfresco first start also creates folders such as Data Dictionary, Shared and Sites,
            // and the guest user.
            folder(nodeService, companyHome, ASSOC_CONTAINS, "user_homes", "User Homes");

            String admin = AuthenticationUtil.getAdminUserName();
            Map<QName, Serializable> properties = new HashMap<>();
            properties.put(PROP_USERNAME, admin);
            properties.put(PROP_FIRSTNAME, "Administrator");
            properties.put(PROP_LASTNAME, "");
            properties.put(PROP_HOMEFOLDER, companyHome);
            services.getPersonService().createPerson(properties);
            services.getAuthenticationService().createAuthentication(admin, admin.toCharArray());
            services.getAuthorityService().createAuthority(AuthorityType.GROUP, null, "ALFRESCO_ADMINISTRATORS");
            services.getAuthorityService().addAuthority(PermissionServiceImpl.ADMINISTRATORS_GROUP, admin);
            return null;
        }));
    }

    private static NodeRef folder(NodeService nodeService, NodeRef parent, QName assocType, String assocName, String name)
    {
        Map<QName, Serializable> properties = new HashMap<>();
        properties.put(PROP_NAME, name);
        QName assocQName = QName.createQName(NamespaceService.APP_MODEL_1_0_URI, assocName);
        return nodeService.createNode(parent, assocType, assocQName, TYPE_FOLDER, properties).getChildRef();
    }
}
