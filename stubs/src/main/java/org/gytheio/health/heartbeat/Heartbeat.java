/*
 * Stand-in for the heartbeat library's Heartbeat message type: the fields a service reports about
 * itself. Only what the parts call.
 */
package org.gytheio.health.heartbeat;

import java.util.Map;

public class Heartbeat
{
    private String serviceType;
    private String serviceInstanceId;
    private boolean available;
    private long timestamp;
    private Map<String, Object> details;

    public Heartbeat(String serviceType, String serviceInstanceId, boolean available, long timestamp, Map<String, Object> details)
    {
        this.serviceType = serviceType;
        this.serviceInstanceId = serviceInstanceId;
        this.available = available;
        this.timestamp = timestamp;
        this.details = details;
    }

    public String getServiceType()
    {
        return serviceType;
    }

    public String getServiceInstanceId()
    {
        return serviceInstanceId;
    }

    public boolean isAvailable()
    {
        return available;
    }

    /** Epoch milliseconds. */
    public long getTimestamp()
    {
        return timestamp;
    }

    public Map<String, Object> getDetails()
    {
        return details;
    }
}
