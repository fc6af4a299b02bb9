/*
 * Counts repository events passed to onEvent by their runtime type and exposes the counts over
 * JMX. Each counter is an AtomicLong, so onEvent, JMX reads and reset may run on different
 * threads. The last transaction id is a plain String guarded by a read-write lock. A commit event
 * also records its timestamp and transaction id, and reset zeroes the counters and restarts the
 * start time.
 */
package org.alfresco.repo.sync.jmx;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.alfresco.events.types.NodeAddedEvent;
import org.alfresco.events.types.NodeContentPutEvent;
import org.alfresco.events.types.NodeMovedEvent;
import org.alfresco.events.types.NodeRemovedEvent;
import org.alfresco.events.types.NodeRenamedEvent;
import org.alfresco.events.types.TransactionCommittedEvent;
import org.alfresco.events.types.TransactionRolledBackEvent;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class EventMonitor implements EventMonitorMBean
{
    /**
     * Epoch milliseconds from which the counts run; set at construction and again by reset.
     */
    private AtomicLong start = new AtomicLong(System.currentTimeMillis());
    private AtomicLong nodeAddedCount = new AtomicLong(0);
    private AtomicLong nodeRemovedCount = new AtomicLong(0);
    private AtomicLong nodeMovedCount = new AtomicLong(0);
    private AtomicLong nodeRenamedCount = new AtomicLong(0);
    private AtomicLong contentPutCount = new AtomicLong(0);
    private AtomicLong totalCommitsCount = new AtomicLong(0);
    private AtomicLong totalRollbacksCount = new AtomicLong(0);
    /**
     * Holds -1 until the first TransactionCommittedEvent arrives.
     */
    private AtomicLong lastCommitTimestamp = new AtomicLong(-1);
    private String lastTransactionId = null;
    /**
     * Guards lastTransactionId, the only non-atomic field: the update method takes the write lock
     * and getLastTransactionId takes the read lock.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock();

    private void updateLastTransactionId(String lastTransactionId)
    {
        rwLock.writeLock().lock();
        try
        {
            this.lastTransactionId = lastTransactionId;
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Each message increments at most one counter, chosen by the first instanceof test that
     * matches. Any other type is ignored, and null matches no test.
     */
    public void onEvent(Object message)
    {
        if (message instanceof NodeAddedEvent)
        {
            nodeAddedCount.incrementAndGet();
        }
        else if (message instanceof NodeRemovedEvent)
        {
            nodeRemovedCount.incrementAndGet();
        }
        else if (message instanceof NodeMovedEvent)
        {
            nodeMovedCount.incrementAndGet();
        }
        else if (message instanceof NodeRenamedEvent)
        {
            nodeRenamedCount.incrementAndGet();
        }
        else if (message instanceof NodeContentPutEvent)
        {
            contentPutCount.incrementAndGet();
        }
        else if (message instanceof TransactionCommittedEvent)
        {
            totalCommitsCount.incrementAndGet();
            TransactionCommittedEvent commitEvent = (TransactionCommittedEvent)message;
            // Timestamp and id are set in two separate steps with no shared lock, so a reader is
            // not guaranteed to see both from the same commit.
            lastCommitTimestamp.getAndSet(commitEvent.getTimestamp());
            updateLastTransactionId(commitEvent.getTxnId());
        }
        else if(message instanceof TransactionRolledBackEvent)
        {
            totalRollbacksCount.incrementAndGet();
        }
    }

    @Override
    @ManagedAttribute
    public long getNodeAddedCount()
    {
        return nodeAddedCount.get();
    }

    @Override
    @ManagedAttribute
    public long getNodeRemovedCount()
    {
        return nodeRemovedCount.get();
    }

    @Override
    @ManagedAttribute
    public long getNodeMovedCount()
    {
        return nodeMovedCount.get();
    }

    @Override
    @ManagedAttribute
    public long getNodeRenamedCount()
    {
        return nodeRenamedCount.get();
    }

    @Override
    @ManagedAttribute
    public long getContentPutCount()
    {
        return contentPutCount.get();
    }

    @Override
    @ManagedAttribute
    public long getTotalCommitsCount()
    {
        return totalCommitsCount.get();
    }

    @Override
    @ManagedAttribute
    public long getTotalRollbacksCount()
    {
        return totalRollbacksCount.get();
    }

    @Override
    @ManagedAttribute
    public long getStart()
    {
        return start.get();
    }

    @Override
    @ManagedAttribute
    public long getLastTransactionTimestamp()
    {
        return lastCommitTimestamp.get();
    }

    @Override
    @ManagedAttribute
    public String getLastTransactionId()
    {
        rwLock.readLock().lock();
        try
        {
            return lastTransactionId;
        }
        finally
        {
            rwLock.readLock().unlock();
        }
    }

    @Override
    @ManagedOperation(description = "Reset Event Counts")
    @ManagedOperationParameters({})
    public void reset()
    {
        // Counters are zeroed one at a time, so an event arriving meanwhile can survive in a
        // counter not yet cleared. lastCommitTimestamp and lastTransactionId are left as they
        // were.
        nodeAddedCount.set(0);
        nodeRenamedCount.set(0);
        nodeMovedCount.set(0);
        nodeRemovedCount.set(0);
        contentPutCount.set(0);
        totalCommitsCount.set(0);
        totalRollbacksCount.set(0);
        start.set(System.currentTimeMillis());
    }
}
