/*
 * Represents one node-level subscription that belongs to a DeviceSubscription and points at a
 * target node, identified by both a NodeRef and a path string. The constructor stores the state,
 * subscription type and creation time exactly as given. Identity rests only on the node that
 * stores this subscription: equals and hashCode ignore the target, the state and the owning device
 * subscription. The string form nests the owning DeviceSubscription's own toString output.
 */
package org.alfresco.repo.sync.service.entity;

import org.alfresco.events.types.SubscriptionType;
import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Represents a node-sync subscription, which belongs to a device subscription
 * and has a target node e.g. folder node
 * @see {@link DeviceSubscription}
 */
public class NodeSyncSubscription 
{
    /**
     * This enum represents the possible states of a node sync subscription
     *
     */
    public enum State
    {
        VALID,
        MISSING_NODE;
    }
    
    /**
     * The state comes from the caller; nothing here checks it against targetNodeRef or
     * targetNodePath.
     */
    private State state;
    private DeviceSubscription deviceSubscription;
    private NodeRef nodeSubscriptionNodeRef;
    private NodeRef targetNodeRef;
    private String targetNodePath;
    private Long createdAt;
    private SubscriptionType subscriptionType;
    
    /**
     * The parameter order differs from the field order below, so check positions when calling. No
     * argument is checked for null.
     */
    public NodeSyncSubscription(DeviceSubscription deviceSubscription,
                                NodeRef nodeSubscriptionNodeRef,
                                State state,
                                SubscriptionType subscriptionType,
                                NodeRef targetNodeRef,
                                String targetNodePath,
                                Long createdAt)
    {
        this.nodeSubscriptionNodeRef = nodeSubscriptionNodeRef;
        this.state = state;
        this.targetNodeRef = targetNodeRef;
        this.targetNodePath = targetNodePath;
        this.deviceSubscription = deviceSubscription;
        this.createdAt = createdAt;
        this.subscriptionType = subscriptionType;
    }
    
    public SubscriptionType getSubscriptionType()
    {
        return subscriptionType;
    }

    public State getState()
    {
        return state;
    }

    public String getSubscriptionId()
    {
        // Unlike DeviceSubscription.getSubscriptionId, this has no null guard, so a null
        // nodeSubscriptionNodeRef throws NullPointerException here.
        return nodeSubscriptionNodeRef.getId();
    }

    public NodeRef getNodeSubscriptionNodeRef() 
    {
        return nodeSubscriptionNodeRef;
    }

    public NodeRef getTargetNodeRef()
    {
        return targetNodeRef;
    }

    public String getTargetNodePath()
    {
        return targetNodePath;
    }

    public DeviceSubscription getDeviceSubscription()
    {
        return deviceSubscription;
    }

    public Long getCreatedAt()
    {
        return createdAt;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only the subscription node ref feeds the hash, so changing the target, state or device
        // subscription leaves it unchanged; a null ref hashes to 31.
        result = prime * result + ((nodeSubscriptionNodeRef == null) ? 0 : nodeSubscriptionNodeRef.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means a subclass instance never equals a plain
        // NodeSyncSubscription.
        if (getClass() != obj.getClass())
            return false;
        NodeSyncSubscription other = (NodeSyncSubscription) obj;
        // Two subscriptions whose node refs are both null are treated as equal.
        if (nodeSubscriptionNodeRef == null)
        {
            if (other.nodeSubscriptionNodeRef != null)
                return false;
        } 
        else if (!nodeSubscriptionNodeRef.equals(other.nodeSubscriptionNodeRef))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // The label printed is "SyncSubscription", and the nested device subscription prints in
        // full.
        return "SyncSubscription [subscriptionType=" + subscriptionType +
                                ", nodeSubscriptionNodeRef=" + nodeSubscriptionNodeRef + 
                                ", targetNoderef = " + targetNodeRef + 
                                ", targetNodePath = " + targetNodePath + 
                                ", deviceSubscription=" + deviceSubscription + 
                                ", createdAt=" + createdAt + "]";
    }

}
