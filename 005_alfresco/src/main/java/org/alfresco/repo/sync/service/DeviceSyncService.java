package org.alfresco.repo.sync.service;

import org.alfresco.events.types.SubscriptionType;
import org.alfresco.query.PagingResults;
import org.alfresco.repo.sync.api.model.TxnList;
import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.repo.sync.service.entity.SyncServiceInfo;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Service for managing device subscribers and their node sync subscriptions.
 */
public interface DeviceSyncService
{
    /**
     * @return the sync root node
     */
    NodeRef getSyncRootNodeRef();

    /**
     * Gets a node reference from a path.
     *
     * @param path
     * @return NodeRef
     * @throws FileNotFoundException
     */
    NodeRef getNodeRefFromPath(String path)
            throws FileNotFoundException;


    /**
     * @param deviceOS
     * @return the device subscription
     */
    DeviceSubscription createSubscriber(String deviceOS);

    /**
     * @param subscriberId
     */
    void removeSubscriber(String subscriberId);

    /**
     * @param subscriberId
     * @return subscriber
     */
    DeviceSubscription getSubscriber(String subscriberId);

    /**
     * @param skipCount
     * @param maxItems
     * @return subscribers
     */
    PagingResults<DeviceSubscription> listSubscribers(int skipCount, int maxItems);

    /**
     * Count subscribers
     *
     * @return number of subscribers
     */
    long countSubscribers();

    /**
     * @param subscriberId the subscribers id
     * @param subscriptionType the type of subscription to create
     * @param nodeRef the node to subscribe to
     * @return NodeSyncSubscription
     */
    NodeSyncSubscription subscribeToNode(String subscriberId, SubscriptionType subscriptionType, NodeRef nodeRef);

    /**
     * @param subscriptionId
     * @return NodeSyncSubscription
     */
    NodeSyncSubscription getNodeSyncSubscription(String subscriptionId);

    /**
     * Remove NodeSyncSubscription
     *
     * @param subscriptionId
     * @return NodeSyncSubscription
     */
    NodeSyncSubscription removeNodeSyncSubscription(String subscriptionId);

    /**
     * List all node subscriptions for a subscriber
     * @param subscriberId
     * @param skipCount
     * @param maxItems
     * @return NodeSyncSubscriptions
     */
    PagingResults<NodeSyncSubscription> listNodeSubscriptionsBySubscriber(String subscriberId, int skipCount, int maxItems);

    /**
     * @param syncerId
     * @return SyncServiceInfo
     */
    SyncServiceInfo getSyncServiceInfo(String syncerId);

    /**
     * @param txnList
     * @return TxnList
     */
    TxnList checkTxns(TxnList txnList);

}
