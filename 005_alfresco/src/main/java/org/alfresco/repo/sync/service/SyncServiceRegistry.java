package org.alfresco.repo.sync.service;

import org.alfresco.query.PagingResults;
import org.alfresco.repo.sync.service.entity.SyncServiceInfo;
import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Looks up sync service records by id or by person node, lists them in pages, and purges
 * registrations. All paging uses skipCount and maxItems.
 */
public interface SyncServiceRegistry
{

    /**
     * Retrieves the sync service info for a given id
     * @param id
     * @return A SyncServiceInfo object
     */
    SyncServiceInfo getSyncService(String id);

    /**
     * Retrieves the sync service info for a given personNodeRef.
     * @param personNodeRef
     * @return A SyncServiceInfo object
     */
    SyncServiceInfo getSyncService(NodeRef personNodeRef);

    /**
     * List all sync service records. Paging is supported.
     * @param skipCount
     * @param maxItems
     * @return list of sync service infos
     */
    PagingResults<SyncServiceInfo> list(int skipCount, int maxItems);

    /**
     * Purges registrations
     * */
    void purgeRegistrations();
}
