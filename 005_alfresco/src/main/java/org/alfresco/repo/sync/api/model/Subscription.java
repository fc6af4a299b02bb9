/*
 * Models a person's subscription to a target node from a device for the REST API. It holds the
 * subscription and target node references, the person and device ids, the target path and the
 * creation time. Jackson writes the subscription node reference as "id", and that reference is the
 * only field equals and hashCode consult.
 */
package org.alfresco.repo.sync.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Subscription
 */
public class Subscription
{
    private String deviceId;
    private String personId;
    private NodeRef subscriptionNodeRef;
    private NodeRef targetNodeRef;
    private String targetPath;
    private Date createdAt;

    public Subscription()
    {
        super();
    }
    
    /**
     * Stores each argument as given, with no null checks; when calling, note that the target node
     * reference comes before personId and deviceId.
     */
    public Subscription(NodeRef subscriptionNodeRef, NodeRef targetNodeRef, String personId,
            String deviceId, String targetPath, Date createdAt)
    {
        super();
        this.subscriptionNodeRef = subscriptionNodeRef;
        this.targetNodeRef = targetNodeRef;
        this.personId = personId;
        this.deviceId = deviceId;
        this.targetPath = targetPath;
        this.createdAt = createdAt;
    }

    /**
     * Written as "id" in JSON, the same key NodeSubscription uses for its subscription node
     * reference.
     */
    @JsonProperty("id")
    public NodeRef getSubscriptionNodeRef()
    {
        return subscriptionNodeRef;
    }

    public void setSubscriptionNodeRef(NodeRef subscriptionNodeRef)
    {
        this.subscriptionNodeRef = subscriptionNodeRef;
    }

    public String getPersonId()
    {
        return personId;
    }

    public void setPersonId(String personId)
    {
        this.personId = personId;
    }

    public String getTargetPath()
    {
        return targetPath;
    }

    public void setTargetPath(String targetPath)
    {
        this.targetPath = targetPath;
    }

    public Date getCreatedAt()
    {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt)
    {
        this.createdAt = createdAt;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public NodeRef getTargetNodeRef()
    {
        return targetNodeRef;
    }

    public void setTargetNodeRef(NodeRef targetNodeRef)
    {
        this.targetNodeRef = targetNodeRef;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only subscriptionNodeRef contributes, so equal objects get equal hashes; a null
        // reference yields 31.
        result = prime * result + ((subscriptionNodeRef == null) ? 0 : subscriptionNodeRef.hashCode());
        return result;
    }

    /**
     * Two subscriptions are equal when they have exactly the same class and their subscription
     * node references are both null or equal, whatever their devices, people or paths.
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
        Subscription other = (Subscription) obj;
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
        // createdAt prints through Date.toString, which uses the default time zone.
        return "Subscription [deviceId=" + deviceId
                + ", personId=" + personId
                + ", subscriptionNodeRef=" + subscriptionNodeRef
                + ", targetNodeRef=" + targetNodeRef
                + ", targetPath=" + targetPath
                + ", createdAt=" + createdAt + "]";
    }

}
