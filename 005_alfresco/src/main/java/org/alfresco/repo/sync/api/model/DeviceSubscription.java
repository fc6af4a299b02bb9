/*
 * Carries one device subscription as a REST model: a subscription id, device OS, creation time,
 * sync service id and client version, each with a getter and a setter. Jackson writes the id under
 * the name "id". Identity for equals and hashCode rests on that id alone, so two instances that
 * differ only in other fields count as equal.
 */
package org.alfresco.repo.sync.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.alfresco.repo.sync.api.SyncEntityResource;
import org.alfresco.rest.framework.resource.EmbeddedEntityResource;

/**
 * Device subscription
 */
public class DeviceSubscription
{
    private String deviceOS;
    private String deviceSubscriptionId;
    private Date createdAt;
    private String syncServiceId;
    private String clientVersion;

    public DeviceSubscription()
    {
        super();
    }
    
    /**
     * Leaves clientVersion null; set it afterwards with setClientVersion if it is needed.
     */
    public DeviceSubscription(String deviceSubscriptionId, Date createdAt, String syncServiceId, String deviceOS)
    {
        super();
        this.deviceSubscriptionId = deviceSubscriptionId;
        this.createdAt = createdAt;
        this.syncServiceId = syncServiceId;
        this.deviceOS = deviceOS;
    }
    
    public String getDeviceOS()
    {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS)
    {
        this.deviceOS = deviceOS;
    }

    /**
     * Declares to the REST framework that this id names an embedded "syncService" entity handled
     * by SyncEntityResource.
     */
    @EmbeddedEntityResource(propertyName = "syncService", entityResource = SyncEntityResource.class)
    public String getSyncServiceId()
    {
        return syncServiceId;
    }

    /**
     * Writes the field that getSyncServiceId reads; under bean naming this setter is property
     * "syncService" while the getter is property "syncServiceId".
     */
    public void setSyncService(String syncServiceId)
    {
        this.syncServiceId = syncServiceId;
    }

    public Date getCreatedAt()
    {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt)
    {
        this.createdAt = createdAt;
    }

    /**
     * Jackson serializes this value as "id" instead of "deviceSubscriptionId".
     */
    @JsonProperty("id")
    public String getDeviceSubscriptionId()
    {
        return deviceSubscriptionId;
    }

    public void setDeviceSubscriptionId(String deviceSubscriptionId)
    {
        this.deviceSubscriptionId = deviceSubscriptionId;
    }

    public String getClientVersion()
    {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion)
    {
        this.clientVersion = clientVersion;
    }

    /**
     * Hashes only deviceSubscriptionId, matching equals; a null id hashes to 31 (31 * 1 + 0).
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((deviceSubscriptionId == null) ? 0 : deviceSubscriptionId.hashCode());
        return result;
    }

    /**
     * Compares only deviceSubscriptionId and requires exactly the same runtime class; two
     * instances whose ids are both null are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeviceSubscription other = (DeviceSubscription) obj;
        if (deviceSubscriptionId == null)
        {
            if (other.deviceSubscriptionId != null)
                return false;
        }
        else if (!deviceSubscriptionId.equals(other.deviceSubscriptionId))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // 250 is an initial capacity hint; the builder grows if the fields need more room.
        StringBuilder sb = new StringBuilder(250);
        sb.append("DeviceSubscription [deviceOS=").append(deviceOS)
                .append(", deviceSubscriptionId=").append(deviceSubscriptionId)
                .append(", createdAt=").append(createdAt)
                .append(", syncServiceId=").append(syncServiceId)
                .append(", clientVersion=").append(clientVersion)
                .append(']');
        return sb.toString();
    }

}
