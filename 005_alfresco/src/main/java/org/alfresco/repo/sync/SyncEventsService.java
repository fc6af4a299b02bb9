/*
 * Receives the sync changes that produce events: device subscriptions being created or removed,
 * nodes being subscribed or unsubscribed or removed while subscribed, and nodes being checked out.
 * Each method takes the entity or node involved and returns nothing.
 */
package org.alfresco.repo.sync;

import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.service.cmr.repository.NodeRef;

public interface SyncEventsService
{
    void createDeviceSubscription(DeviceSubscription deviceSubscription);

    void removeDeviceSubscription(DeviceSubscription deviceSubscription);

    void subscribeNode(NodeSyncSubscription nodeSyncSubscription);

    void unsubscribeNode(NodeSyncSubscription nodeSyncSubscription);

    void syncNodeRemoved(NodeSyncSubscription nodeSyncSubscription);

    void nodeCheckedOut(NodeRef nodeRef);
}
