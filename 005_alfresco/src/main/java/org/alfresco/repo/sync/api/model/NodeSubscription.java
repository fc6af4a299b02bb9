/*
 * Represents a sync subscription on one node as a REST model, built from a service-layer
 * NodeSyncSubscription whose node reference, target, owning device subscription id, path, creation
 * time and state it copies. Jackson exposes the subscription node reference as "id", and equals
 * and hashCode depend on that reference alone. The converting constructor does not copy the
 * subscription type, so it has to be set separately.
 */
package org.alfresco.repo.sync.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.alfresco.events.types.SubscriptionType;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription.State;
import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Node subscription
 */
public class NodeSubscription
{
    /**
     * Only the id of the owning device subscription is kept here, not the object itself.
     */
    private String deviceSubscriptionId;
    private NodeRef subscriptionNodeRef;
    private State state;
    private String targetNodeId;
    private String targetPath;
    private Date createdAt;
    private SubscriptionType subscriptionType;

    public NodeSubscription()
    {
        super();
    }
    
    /**
     * The argument, its device subscription and its creation time must be non-null, since each is
     * dereferenced; a null target node reference just leaves targetNodeId null. createdAt is read
     * as milliseconds since the epoch, so a value of 1000 becomes a Date one second after it.
     */
    public NodeSubscription(NodeSyncSubscription nodeSyncSubscription)
    {
        super();
        this.subscriptionNodeRef = nodeSyncSubscription.getNodeSubscriptionNodeRef();
        this.targetNodeId = nodeSyncSubscription.getTargetNodeRef() != null ? nodeSyncSubscription.getTargetNodeRef().getId() : null;
        // Fully qualified because the service-layer DeviceSubscription has the same simple name as
        // the API model class in this package.
        org.alfresco.repo.sync.service.entity.DeviceSubscription deviceSubscription = nodeSyncSubscription.getDeviceSubscription();
        this.deviceSubscriptionId = deviceSubscription.getSubscriptionId();
        this.targetPath = nodeSyncSubscription.getTargetNodePath();
        this.createdAt = new Date(nodeSyncSubscription.getCreatedAt().longValue());
        this.state = nodeSyncSubscription.getState();
    }

    public SubscriptionType getSubscriptionType()
    {
        return subscriptionType;
    }

    public void setSubscriptionType(SubscriptionType subscriptionType)
    {
        this.subscriptionType = subscriptionType;
    }

    @JsonProperty("id")
    public NodeRef getSubscriptionNodeRef()
    {
        return subscriptionNodeRef;
    }

    /**
     * The parameter is the node reference that is serialized as "id".
     */
    public void setSubscriptionNodeRef(NodeRef id)
    {
        this.subscriptionNodeRef = id;
    }

    public State getState()
    {
        return state;
    }

    public void setState(State state)
    {
        this.state = state;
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

    public String getDeviceSubscriptionId()
    {
        return deviceSubscriptionId;
    }

    public void setDeviceSubscriptionId(String deviceSubscriptionId)
    {
        this.deviceSubscriptionId = deviceSubscriptionId;
    }

    public String getTargetNodeId()
    {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId)
    {
        this.targetNodeId = targetNodeId;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes only the subscription node reference, consistent with equals; a null reference
        // gives 31.
        result = prime * result + ((subscriptionNodeRef == null) ? 0 : subscriptionNodeRef.hashCode());
        return result;
    }

    /**
     * Equality rests solely on subscriptionNodeRef and an identical runtime class; all other
     * fields are ignored.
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
        NodeSubscription other = (NodeSubscription) obj;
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
        return "NodeSubscription [subscriptionType=" + subscriptionType + ", state=" + state
                + ", deviceSubscriptionId=" + deviceSubscriptionId
                + ", subscriptionNodeRef=" + subscriptionNodeRef
                + ", targetNodeId=" + targetNodeId
                + ", targetPath=" + targetPath + ", createdAt=" + createdAt
                + "]";
    }

}
