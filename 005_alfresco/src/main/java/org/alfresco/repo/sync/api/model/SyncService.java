package org.alfresco.repo.sync.api.model;

import org.alfresco.repo.sync.config.SyncServiceConfiguration;
import org.alfresco.repo.sync.service.entity.SyncServiceInfo;

/**
 * A syncer as the API shows it: its id and URI with the sync service configuration (filters, minimum
 * client version and repository information).
 */
public class SyncService
{
    private String id;
    private String uri;
    private SyncServiceConfiguration config;

    public SyncService(SyncServiceInfo syncServiceInfo, SyncServiceConfiguration config)
    {
        this.id = syncServiceInfo.getId();
        this.uri = syncServiceInfo.getUri();
        this.config = config;
    }

    public String getId()
    {
        return id;
    }

    public String getUri()
    {
        return uri;
    }

    public SyncServiceConfiguration getConfig()
    {
        return config;
    }
}
