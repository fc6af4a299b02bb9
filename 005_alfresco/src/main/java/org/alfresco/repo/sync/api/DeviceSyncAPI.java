/*
 * Defines the operations behind the sync REST resources and web scripts: managing device
 * subscribers, managing the node subscriptions that belong to a subscriber, reading sync service
 * information and checking a list of transactions. The resources and web scripts in this package
 * call only this contract, and DeviceSyncAPIImpl supplies the behaviour.
 */
package org.alfresco.repo.sync.api;

import org.alfresco.repo.sync.api.model.DeviceSubscription;
import org.alfresco.repo.sync.api.model.NodeSubscription;
import org.alfresco.repo.sync.api.model.SyncService;
import org.alfresco.repo.sync.api.model.TxnList;
import org.alfresco.rest.framework.resource.parameters.CollectionWithPagingInfo;
import org.alfresco.rest.framework.resource.parameters.Parameters;

public interface DeviceSyncAPI {
    DeviceSubscription createSubscriber(DeviceSubscription subscription);

    DeviceSubscription getSubscriber(String subscriberId);

    CollectionWithPagingInfo<DeviceSubscription> listSubscribers(Parameters parameters);

    void removeSubscriber(String subscriberId);

    /**
     * DeviceSyncAPIImpl requires a target node id or a target path, plus a subscription type, on
     * nodeSubscription.
     */
    NodeSubscription createNodeSubscription(String deviceSubscriptionId, NodeSubscription nodeSubscription);

    NodeSubscription getNodeSubscription(String deviceSubscriptionId, String nodeSubscriptionId);

    CollectionWithPagingInfo<NodeSubscription> listNodeSubscriptions(String subscriberId, Parameters parameters);

    void removeNodeSubscription(String deviceSubscriptionId, String nodeSubcriptionId);

    /**
     * Combines per-syncer information with the global sync configuration.
     */
    SyncService getSyncInfo(String syncerId);

    TxnList checkTxns(TxnList txns);
}
