/*
 * Management interface whose single operation returns the device sync subscriber count.
 */
package org.alfresco.repo.sync.jmx;

public interface DeviceSyncMBean
{
    public Long subscribersCount();
}
