// Stand-in for the host's content usage service: a user's quota is cm:sizeQuota on the person node.
package org.alfresco.repo.stubs;

import java.io.Serializable;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.usage.ContentUsageService;

public class ContentUsageServiceImpl implements ContentUsageService
{
    private NodeService nodeService;
    private PersonService personService;

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }
    public void setPersonService(PersonService personService) { this.personService = personService; }

    @Override
    public void setUserQuota(String userName, long quota)
    {
        nodeService.setProperty(personService.getPerson(userName), ContentModel.PROP_SIZE_QUOTA, quota);
    }

    @Override
    public long getUserQuota(String userName)
    {
        Serializable quota = nodeService.getProperty(personService.getPerson(userName), ContentModel.PROP_SIZE_QUOTA);
        return quota == null ? -1L : (Long) quota;
    }
}
