/*
 * Reports how many device sync subscribers exist.
 */
package org.alfresco.repo.sync;

public interface DeviceSyncUsageComponent
{
    public long countSubscribers();
}
