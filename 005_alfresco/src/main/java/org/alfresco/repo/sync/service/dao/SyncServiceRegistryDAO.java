package org.alfresco.repo.sync.service.dao;

import java.util.List;

import org.alfresco.query.PagingResults;
import org.alfresco.repo.sync.service.entity.SyncServiceInfo;
import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Registry of the known synchronisation service instances.
 */
public interface SyncServiceRegistryDAO
{

    /**
     * Register a new strategy for selecting a synchronisation service.
     * 
     * @param selector
     */
    public void registerSelector(SyncServiceSelector selector);
    
    /**
     * Get the list of sync Servers 
     * 
     * @return
     */
    public List<SyncServiceInfo> getSyncers();
    
    /**
     * Returns the given synchronisation service.
     * @param id    id of the synchronisation server
     * @return         synchronisation server instance
     */
    public SyncServiceInfo getSyncService(String id);
    
    /**
     * Returns the mapped synchronisation service.
     * @param personNodeRef
     * @return
     */
    public SyncServiceInfo getSyncService(NodeRef personNodeRef);
    
    /**
     * Paged list function
     * 
     * @param skipCount Number of items to skip at the beginning, for successive pages.
     * @param maxItems Maximum page size.
     * 
     * @return
     */
    public PagingResults<SyncServiceInfo> list(int skipCount, int maxItems);
    
    /**
     * SyncServiceRegistryDAOImpl answers this with UnsupportedOperationException, so callers using
     * that implementation must not rely on it.
     */
    public void purgeRegistrations();
    
}
