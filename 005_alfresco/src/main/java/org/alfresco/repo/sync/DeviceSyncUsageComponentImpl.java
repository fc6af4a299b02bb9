/*
 * Counts subscribers by delegating to a DeviceSyncService that is set through a setter; init
 * checks that the service was injected, so a missing dependency fails at startup rather than on
 * the first count.
 */
package org.alfresco.repo.sync;

import org.alfresco.repo.sync.service.DeviceSyncService;
import org.alfresco.util.PropertyCheck;

public class DeviceSyncUsageComponentImpl implements DeviceSyncUsageComponent
{
    private DeviceSyncService deviceSyncService;

    public void setDeviceSyncService(DeviceSyncService deviceSyncService)
    {
        this.deviceSyncService = deviceSyncService;
    }

    public void init()
    {
        PropertyCheck.mandatory(this, "deviceSyncService ", deviceSyncService);
    }

    @Override
    public long countSubscribers()
    {
        return deviceSyncService.countSubscribers();
    }
}
