package org.alfresco.repo.sync.config;

/**
 * Configuration for the sync service or for clients
 */
public interface Configuration
{
    SyncServiceConfiguration getSyncServiceConfiguration();
    
    /**
     * Keyed by device OS string; the shown implementation returns null for unknown ones.
     */
    ClientConfiguration getSyncClientConfiguration(String clientOS);
}
