/*
 * Keeps recent health statuses in memory, grouped by service type and then by service instance id,
 * with a bounded first-in-first-out history per instance. The record method adds each status,
 * creating the per-type map and the per-instance queue on first use. The read methods look at the
 * tail of each queue for the newest status, or return the whole queue in arrival order. The
 * availability checks build on the newest status per instance and compare its timestamp with the
 * current time. The init method must run before any other call, because every method reads the
 * cache it creates.
 */
package org.alfresco.repo.health;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import org.alfresco.service.cmr.health.HealthService;
import org.alfresco.service.cmr.health.HealthStatus;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * In memory {@link HealthService} implementation.
 */
public class HealthServiceInMemoryImpl implements HealthService
{
    private static final Log logger = LogFactory.getLog(HealthServiceInMemoryImpl.class);

    /**
     * Read only when a queue is first created, so changing the setter later leaves existing queues
     * at their old size.
     */
    private static final int DEFAULT_MESSAGE_CACHE_CAPACITY_PER_INSTANCE = 20;
    private static final long DEFAULT_LAST_AVAILABLE_TIMEOUT_MS = 4500;

    /**
     * Holds one queue per service type and instance id pair, ordered oldest to newest.
     */
    protected Map<String, Map<String, ArrayBlockingQueue<HealthStatus>>> cache;

    protected int messageCacheCapacityPerInstance = DEFAULT_MESSAGE_CACHE_CAPACITY_PER_INSTANCE;

    protected long lastAvailableTimeoutMs = DEFAULT_LAST_AVAILABLE_TIMEOUT_MS;

    /**
     * Sets up the cache area
     */
    public void init()
    {
        cache = new HashMap<String, Map<String, ArrayBlockingQueue<HealthStatus>>>();
    }

    /**
     * @param messageCacheCapacityPerInstance
     *            the messageCacheCapacityPerInstance to set
     */
    public void setMessageCacheCapacityPerInstance(int messageCacheCapacityPerInstance)
    {
        // Must be at least 1, since ArrayBlockingQueue rejects smaller capacities when record
        // builds a new queue.
        this.messageCacheCapacityPerInstance = messageCacheCapacityPerInstance;
    }

    /**
     * @param lastAvailableTimeoutMs
     *            the default time window, in milliseconds, used by {@link #isAvailable(String)}
     */
    public void setLastAvailableTimeoutMs(long lastAvailableTimeoutMs)
    {
        this.lastAvailableTimeoutMs = lastAvailableTimeoutMs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, HealthStatus> getLastStatusPerInstance(String serviceType)
    {
        Map<String, HealthStatus> allStatus = new HashMap<String, HealthStatus>();
        Map<String, ArrayBlockingQueue<HealthStatus>> serviceCache = cache.get(serviceType);
        if (serviceCache == null)
        {
            // An unknown service type gives null, while a known type whose queues hold nothing
            // gives an empty map.
            return null;
        }
        for (ArrayBlockingQueue<HealthStatus> instanceCache : serviceCache.values())
        {
            if (instanceCache.size() > 0)
            {
                Iterator<HealthStatus> i = instanceCache.iterator();
                HealthStatus s = i.next();
                // Iteration runs from head to tail, so the last element reached is the most
                // recently recorded status.
                while (i.hasNext())
                {
                    s = i.next();
                }
                // The key comes from the status's own instance id rather than from the map key it
                // was stored under.
                allStatus.put(s.getServiceInstanceId(), s);
            }
        }
        return allStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HealthStatus getLastStatus(String serviceType, String serviceInstanceId)
    {
        HealthStatus foundStatus = null;
        Map<String, ArrayBlockingQueue<HealthStatus>> serviceCache = cache.get(serviceType);
        if (serviceCache == null)
        {
            return null;
        }
        ArrayBlockingQueue<HealthStatus> instanceCache = serviceCache.get(serviceInstanceId);
        if (instanceCache != null)
        {
            // Keeps overwriting on each match, so the result is the newest matching status, or
            // null if none matches.
            for (HealthStatus s : instanceCache)
            {
                if (serviceType.equals(s.getServiceType()) && serviceInstanceId.equals(s.getServiceInstanceId()))
                {
                    foundStatus = s;
                }
            }
        }
        return foundStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<HealthStatus> getStatuses(String serviceType, String serviceInstanceId)
    {
        // A LinkedHashSet keeps arrival order, and any statuses that are equal to each other
        // appear only once.
        Set<HealthStatus> statuses = new LinkedHashSet<HealthStatus>();
        Map<String, ArrayBlockingQueue<HealthStatus>> serviceCache = cache.get(serviceType);
        if (serviceCache == null)
        {
            return null;
        }
        ArrayBlockingQueue<HealthStatus> instanceCache = serviceCache.get(serviceInstanceId);
        if (instanceCache != null)
        {
            for (HealthStatus s : instanceCache)
            {
                if (serviceType.equals(s.getServiceType()) && serviceInstanceId.equals(s.getServiceInstanceId()))
                {
                    statuses.add(s);
                }
            }
        }
        return statuses;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void record(HealthStatus status) throws InterruptedException
    {
        if (status == null)
        {
            return;
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Recording status=" + status.toString());
        }
        Map<String, ArrayBlockingQueue<HealthStatus>> serviceCache = cache.get(status.getServiceType());
        if (serviceCache == null)
        {
            serviceCache = new HashMap<String, ArrayBlockingQueue<HealthStatus>>();
            cache.put(status.getServiceType(), serviceCache);
        }
        ArrayBlockingQueue<HealthStatus> instanceCache = serviceCache.get(status.getServiceInstanceId());
        if (instanceCache == null)
        {
            instanceCache = new ArrayBlockingQueue<HealthStatus>(messageCacheCapacityPerInstance);
            serviceCache.put(status.getServiceInstanceId(), instanceCache);
        }
        // Dropping the oldest entry first means put never waits for space. For example, with
        // capacity 20, the 21st status for an instance evicts the first.
        if (instanceCache.remainingCapacity() == 0)
        {
            instanceCache.poll();
        }
        instanceCache.put(status);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable(String serviceType)
    {
        return isAvailable(serviceType, lastAvailableTimeoutMs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable(String serviceType, long durationMs)
    {
        Map<String, HealthStatus> allStatus = getLastStatusPerInstance(serviceType);
        if (allStatus == null)
        {
            return false;
        }
        // Only each instance's newest status counts, so an instance whose latest report is
        // unavailable is ignored even if an earlier one was available.
        for (HealthStatus s : allStatus.values())
        {
            if (s.isAvailable())
            {
                long timeSinceSeen = new Date().getTime() - s.getTimestamp().getTime();
                // The comparison is strict. With a 4500 ms window, a status 3000 ms old passes,
                // while one exactly 4500 ms old fails.
                if (timeSinceSeen < durationMs)
                {
                    return true;
                }
            }
        }
        return false;
    }

}
