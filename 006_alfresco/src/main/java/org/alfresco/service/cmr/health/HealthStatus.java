/*
 * Mutable bean holding a service type, an instance id, an availability flag, a timestamp and a
 * free-form detail map, with value equality over all five fields.
 */
package org.alfresco.service.cmr.health;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * The health of one service instance at one moment, as recorded by a {@link HealthService}.
 */
public class HealthStatus
{
    private String serviceType;
    private String serviceInstanceId;
    private boolean available;
    private Date timestamp;
    private Map<String, Object> detail;

    public String getServiceType()
    {
        return serviceType;
    }

    public void setServiceType(String serviceType)
    {
        this.serviceType = serviceType;
    }

    public String getServiceInstanceId()
    {
        return serviceInstanceId;
    }

    public void setServiceInstanceId(String serviceInstanceId)
    {
        this.serviceInstanceId = serviceInstanceId;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * Keeps the caller's Date itself, so changing it later changes this status and its hash.
     */
    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public Map<String, Object> getDetail()
    {
        return detail;
    }

    /**
     * Keeps the caller's map itself, so later changes to it show through getDetail, equals and
     * hashCode.
     */
    public void setDetail(Map<String, Object> detail)
    {
        this.detail = detail;
    }

    /**
     * Equal to any HealthStatus, subclasses included, whose five values match. The Date and the
     * Map compare with their own equals, and nulls match nulls.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof HealthStatus))
        {
            return false;
        }
        HealthStatus other = (HealthStatus) obj;
        return available == other.available && Objects.equals(serviceType, other.serviceType)
                && Objects.equals(serviceInstanceId, other.serviceInstanceId)
                && Objects.equals(timestamp, other.timestamp) && Objects.equals(detail, other.detail);
    }

    /**
     * Hashes the same five fields as equals. Changing a field after the object is used as a hash
     * key leaves it in the wrong bucket.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(serviceType, serviceInstanceId, available, timestamp, detail);
    }

    @Override
    public String toString()
    {
        return "HealthStatus [serviceType=" + serviceType + ", serviceInstanceId=" + serviceInstanceId + ", available="
                + available + ", timestamp=" + timestamp + ", detail=" + detail + "]";
    }
}
