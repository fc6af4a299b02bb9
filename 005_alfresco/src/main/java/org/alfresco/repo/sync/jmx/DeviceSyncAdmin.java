/*
 * Exposes the subscriber count of a DeviceSyncService as a JMX operation; DeviceSyncMBeanExporter
 * wraps an instance in a model MBean for registration.
 */
package org.alfresco.repo.sync.jmx;

import org.alfresco.repo.sync.service.DeviceSyncService;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class DeviceSyncAdmin implements DeviceSyncMBean
{
    private DeviceSyncService deviceSyncService;

    public DeviceSyncAdmin(DeviceSyncService deviceSyncService)
    {
        this.deviceSyncService = deviceSyncService;
    }

    @Override
    @ManagedOperation(description="Subscriber Count")
    @ManagedOperationParameters({})
    public Long subscribersCount()
    {
        // For the service call, the thread's context class loader is swapped for the loader of
        // this class. The finally block restores it even when the call throws.
        ClassLoader backup = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            return deviceSyncService.countSubscribers();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(backup);
        }
    }
}
