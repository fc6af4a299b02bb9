// Stand-in for the host's Repository helper of the web client: the services of the host's Spring
// context (kept in the application map under spring-web's root context attribute), the store, company
// home and the number of activated users.
package org.alfresco.web.bean.repository;

import java.io.Serializable;
import java.util.List;

import javax.faces.context.FacesContext;

import org.alfresco.model.ContentModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.PersonService;
import org.springframework.context.ApplicationContext;

public final class Repository
{
    /** spring-web's WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE. */
    public static final String ROOT_CONTEXT_ATTRIBUTE = "org.springframework.web.context.WebApplicationContext.ROOT";

    /** The path of company home below the store root. */
    public static final String COMPANY_HOME_PATH = "/app:company_home";

    private Repository()
    {
    }

    public static ServiceRegistry getServiceRegistry(FacesContext context)
    {
        ApplicationContext spring = (ApplicationContext) context.getExternalContext().getApplicationMap().get(ROOT_CONTEXT_ATTRIBUTE);
        return spring.getBean("ServiceRegistry", ServiceRegistry.class);
    }

    public static StoreRef getStoreRef()
    {
        return StoreRef.STORE_REF_WORKSPACE_SPACESSTORE;
    }

    public static NodeRef getCompanyRoot(FacesContext context)
    {
        ServiceRegistry services = getServiceRegistry(context);
        NodeRef root = services.getNodeService().getRootNode(getStoreRef());
        List<NodeRef> nodes = services.getSearchService().selectNodes(root, COMPANY_HOME_PATH, null, services.getNamespaceService(), false);
        if (nodes.isEmpty())
        {
            throw new IllegalStateException("Unable to find company home: " + COMPANY_HOME_PATH);
        }
        return nodes.get(0);
    }

    /** The node's cm:name, else the name of its primary association. */
    public static String getNameForNode(NodeService nodeService, NodeRef nodeRef)
    {
        Serializable name = nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
        return name != null ? name.toString() : nodeService.getPrimaryParent(nodeRef).getQName().getLocalName();
    }

    /** The number of people whose cm:activate is true. */
    public static int getActivateUserAmount(PersonService personService, NodeService nodeService)
    {
        int amount = 0;
        for (NodeRef person : personService.getAllPeople())
        {
            if ("true".equalsIgnoreCase(String.valueOf(nodeService.getProperty(person, ContentModel.PROP_ACTIVATE))))
            {
                amount++;
            }
        }
        return amount;
    }
}
