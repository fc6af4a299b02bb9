/*
 * Gathers the qualified names of the device sync content model so Java code can refer to its
 * aspects, property, types and associations. Each name is built from the one namespace URI below.
 * In the code here, GetNodeSubscriptionsCannedQuery follows ASSOC_NODE_SUBSCRIPTION and
 * DeviceSyncedAspect binds its behaviour to ASPECT_DEVICE_SYNCED.
 */
package org.alfresco.repo.sync.service;

import org.alfresco.service.namespace.QName;

/**
 * Content Model constants needed for devicesync.
 */
public class DeviceSyncModel
{
    // Model
    public static final String DEVICE_SYNC_MODEL_PREFIX = "devicesync";
    public static final String DEVICE_SYNC_MODEL_1_0_URI = "http://www.alfresco.org/model/devicesync/1.0";

    // Aspects
    public static final QName ASPECT_SUBSCRIBER = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "subscriber");
    /**
     * Adding this aspect to a node runs DeviceSyncedAspect's add-aspect behaviour, which may
     * switch on auto versioning.
     */
    public static final QName ASPECT_DEVICE_SYNCED = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "deviceSynced");

    // Properties
    public static final QName PROP_SUBSCRIPTION_TYPE = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "subscriptionType");

    // Types
    public static final QName TYPE_DEVICE_SUBSCRIPTIONS = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "deviceSubscriptions");
    public static final QName TYPE_DEVICE_SUBSCRIPTION = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "deviceSubscription");
    /**
     * This is a property QName, although it is listed with the types.
     */
    public static final QName PROP_DEVICE_OS = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "deviceOS");
    public static final QName TYPE_NODE_SUBSCRIPTIONS = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "nodeSubscriptions");
    public static final QName TYPE_NODE_SUBSCRIPTION = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "nodeSubscription");

    // Associations
    public static final QName ASSOC_SUBSCRIBER_DEVICE_SUBSCRIPTIONS = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "subscriberDeviceSubscriptions");
    public static final QName ASSOC_SUBSCRIBER_NODE_SUBSCRIPTIONS = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "subscriberNodeSubscriptions");
    /**
     * Equal as a QName to TYPE_DEVICE_SUBSCRIPTIONS, because both use the same URI and local name;
     * only the caller's use decides which role it plays.
     */
    public static final QName ASSOC_DEVICE_SUBSCRIPTIONS = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "deviceSubscriptions");
    /**
     * Likewise equal to TYPE_NODE_SUBSCRIPTIONS.
     */
    public static final QName ASSOC_NODE_SUBSCRIPTIONS = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "nodeSubscriptions");
    public static final QName ASSOC_NODE_SUBSCRIPTION = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "nodeSubscription");
    public static final QName ASSOC_NODE = QName.createQName(DEVICE_SYNC_MODEL_1_0_URI, "node");

}
