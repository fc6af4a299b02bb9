/*
 * Management view of EventMonitor: event counters, the counting start time, the last commit's
 * timestamp and id, and a reset operation.
 */
package org.alfresco.repo.sync.jmx;

public interface EventMonitorMBean
{
    long getStart();

    long getNodeAddedCount();

    long getNodeRemovedCount();

    long getNodeMovedCount();

    long getNodeRenamedCount();

    long getContentPutCount();

    long getTotalCommitsCount();

    long getTotalRollbacksCount();

    long getLastTransactionTimestamp();

    String getLastTransactionId();

    void reset();
}
