package org.alfresco.repo.sync;

import org.alfresco.events.types.RepositoryEventImpl;
import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.service.cmr.repository.NodeRef;

/**
 * A device sync event: a repository event (type, transaction id, time) with what its callback passed.
 * Device subscription events carry the subscriber (device subscription id, person, syncer, device OS);
 * node subscription events carry the subscriber too, plus the node subscription's id and type and its
 * node's id and path; a check-out carries the node's id. What an event does not carry is null.
 */
public class SyncEvent extends RepositoryEventImpl
{
    private static final long serialVersionUID = 1L;

    private String deviceSubscriptionId;
    private String personId;
    private String syncServiceId;
    private String deviceOS;
    private String nodeSubscriptionId;
    private String subscriptionType;
    private String nodeId;
    private String path;

    public SyncEvent(String type, String txnId, long timestamp, DeviceSubscription deviceSubscription)
    {
        super(type, txnId, timestamp);
        if (deviceSubscription != null)
        {
            this.deviceSubscriptionId = deviceSubscription.getSubscriptionId();
            this.personId = deviceSubscription.getPersonId();
            this.syncServiceId = deviceSubscription.getSyncServiceId();
            this.deviceOS = deviceSubscription.getDeviceOS();
        }
    }

    public SyncEvent(String type, String txnId, long timestamp, NodeSyncSubscription nodeSyncSubscription)
    {
        this(type, txnId, timestamp, nodeSyncSubscription.getDeviceSubscription());
        this.nodeSubscriptionId = nodeSyncSubscription.getSubscriptionId();
        this.subscriptionType = nodeSyncSubscription.getSubscriptionType() == null ? null : nodeSyncSubscription.getSubscriptionType().toString();
        this.nodeId = nodeSyncSubscription.getTargetNodeRef() == null ? null : nodeSyncSubscription.getTargetNodeRef().getId();
        this.path = nodeSyncSubscription.getTargetNodePath();
    }

    public SyncEvent(String type, String txnId, long timestamp, NodeRef nodeRef)
    {
        super(type, txnId, timestamp);
        this.nodeId = nodeRef.getId();
    }

    public String getDeviceSubscriptionId() { return deviceSubscriptionId; }

    public String getPersonId() { return personId; }

    public String getSyncServiceId() { return syncServiceId; }

    public String getDeviceOS() { return deviceOS; }

    public String getNodeSubscriptionId() { return nodeSubscriptionId; }

    public String getSubscriptionType() { return subscriptionType; }

    public String getNodeId() { return nodeId; }

    public String getPath() { return path; }
}
