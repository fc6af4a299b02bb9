/*
 * Implements the registry by forwarding every call unchanged to the injected
 * SyncServiceRegistryDAO, which does the lookups, paging and purging. The DAO setter must run
 * before any other method, or those calls throw NullPointerException.
 */
package org.alfresco.repo.sync.service;

import org.alfresco.query.PagingResults;
import org.alfresco.repo.sync.service.dao.SyncServiceRegistryDAO;
import org.alfresco.repo.sync.service.entity.SyncServiceInfo;
import org.alfresco.service.cmr.repository.NodeRef;

public class SyncServiceRegistryImpl  implements SyncServiceRegistry
{
    private SyncServiceRegistryDAO syncServiceRegistryDAO;

    public void setSyncServiceRegistryDAO(SyncServiceRegistryDAO syncServiceRegistryDAO)
    {
        this.syncServiceRegistryDAO = syncServiceRegistryDAO;
    }

    @Override
    public SyncServiceInfo getSyncService(String id)
    {
        return syncServiceRegistryDAO.getSyncService(id);
    }

    @Override
    public PagingResults<SyncServiceInfo> list(final int skipCount, final int maxItems)
    {
        // skipCount and maxItems are passed through without checks, so any validation of them is
        // left to the DAO.
        return syncServiceRegistryDAO.list(skipCount,maxItems);
    }

    @Override
    public void purgeRegistrations()
    {
        syncServiceRegistryDAO.purgeRegistrations();
    }

    @Override
    public SyncServiceInfo getSyncService(NodeRef personNodeRef)
    {
        return syncServiceRegistryDAO.getSyncService(personNodeRef);
    }

}
