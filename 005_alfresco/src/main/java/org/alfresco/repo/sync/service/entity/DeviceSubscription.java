/*
 * Holds one device's subscription record: the owning person, the device OS, the creation time, the
 * sync service id and the node that stores the subscription. Values are set once in the
 * constructor and read back through getters. Identity rests on the subscription node alone: equals
 * and hashCode ignore every other field, so two records pointing at the same node match even if
 * their other values differ.
 */
package org.alfresco.repo.sync.service.entity;

import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Represents a device subscription.
 * @see {@link NodeSyncSubscription}
 * 
 */
public class DeviceSubscription
{
    /**
     * These string keys follow the property names, but FIELD_SUBSCRIPTION_ID has no stored field
     * of its own; its value comes from subscriptionNodeRef through getSubscriptionId.
     */
    public static final String FIELD_SUBSCRIPTION_ID = "subscriptionId";
    public static final String FIELD_PERSON_ID = "personId";
    public static final String FIELD_CREATED_AT = "createdAt";
    public static final String FIELD_SYNC_SERVICE = "syncService";
    public static final String FIELD_DEVICE_OS = "deviceOS";
    
    /**
     * The fields are protected, not private, so subclasses can read them directly without the
     * getters.
     */
    protected String personId;
    protected String deviceOS;
    protected NodeRef subscriptionNodeRef;
    protected Long createdAt;
    protected String syncServiceId;
    
    public DeviceSubscription(String personId, NodeRef subscriptionNodeRef, Long createdAt, String syncServiceId, String deviceOS)
    {
        this.personId = personId;
        this.subscriptionNodeRef = subscriptionNodeRef;
        this.createdAt = createdAt;
        this.syncServiceId = syncServiceId;
        this.deviceOS = deviceOS;
    }

    public String getSyncServiceId()
    {
        return syncServiceId;
    }
    
    public String getSubscriptionId() 
    {
        // A record built with a null node ref returns a null id here instead of throwing.
        return subscriptionNodeRef != null ? subscriptionNodeRef.getId() : null;
    }

    public NodeRef getSubscriptionNodeRef() 
    {
        return subscriptionNodeRef;
    }

    public String getPersonId()
    {
        return personId;
    }

    public Long getCreatedAt()
    {
        return createdAt;
    }

    public String getDeviceOS()
    {
        return deviceOS;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only the node ref feeds the hash, which keeps it consistent with equals; a null ref
        // hashes to 31.
        result = prime * result + ((subscriptionNodeRef == null) ? 0 : subscriptionNodeRef.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means an instance of a subclass never equals a plain
        // DeviceSubscription, even with the same node ref.
        if (getClass() != obj.getClass())
            return false;
        DeviceSubscription other = (DeviceSubscription) obj;
        // Two records that both have a null node ref count as equal.
        if (subscriptionNodeRef == null)
        {
            if (other.subscriptionNodeRef != null)
                return false;
        } 
        else if (!subscriptionNodeRef.equals(other.subscriptionNodeRef))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "DeviceSubscription [personId=" + personId +
                                ", deviceOS=" + deviceOS +
                                ", subscriptionNodeRef=" + subscriptionNodeRef + 
                                ", createdAt=" + createdAt + 
                                ", syncServiceId=" + syncServiceId + "]";
    }
    

}
