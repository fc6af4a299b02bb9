package org.alfresco.repo.sync.service.dao;

/**
 * Abstract superclass of sync service selectors. On construction the selector registers itself
 * with the given {@link SyncServiceRegistryDAO}.
 */
public abstract class AbstractSyncServiceSelector implements SyncServiceSelector
{
    protected SyncServiceRegistryDAO syncServiceRegistryDAO;
    
    protected AbstractSyncServiceSelector(SyncServiceRegistryDAO syncServiceRegistryDAO)
    {
        this.syncServiceRegistryDAO = syncServiceRegistryDAO;
        // Registration runs before subclass field initialisers, so the registry must not call
        // select on this selector while it is being constructed.
        this.syncServiceRegistryDAO.registerSelector(this);
    }
}
