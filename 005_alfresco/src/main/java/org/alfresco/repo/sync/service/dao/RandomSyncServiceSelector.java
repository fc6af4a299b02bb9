/*
 * Picks a sync service uniformly at random from the registry's current list and ignores the
 * person; constructing one registers it as that registry's selector.
 */
package org.alfresco.repo.sync.service.dao;

import java.util.List;
import java.util.Random;

import org.alfresco.repo.sync.service.entity.SyncServiceInfo;
import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Provides random selection of synchroniser instance.
 */
public class RandomSyncServiceSelector extends AbstractSyncServiceSelector
{
    private Random random = new Random();
    
    protected RandomSyncServiceSelector(SyncServiceRegistryDAO syncServiceRegistryDAO)
    {
        super(syncServiceRegistryDAO);
    }

    @Override
    public SyncServiceInfo select(NodeRef personNodeRef)
    {
        List<SyncServiceInfo> syncers = syncServiceRegistryDAO.getSyncers();
        // Throws IllegalArgumentException when no syncers are configured, because nextInt needs a
        // positive bound.
        int rand = random.nextInt(syncers.size());
        return syncers.get(rand);
    }

}
