package org.alfresco.repo.sync.service;

import org.alfresco.repo.policy.ClassPolicy;
import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/**
 * Defines all the policies for the device synchronization service
 */
public interface DeviceSyncPolicies
{
    /**
     * Event notification on Subscribe to Sync
     */
    public interface OnSyncSubscribePolicy extends ClassPolicy
    {
        /** Policy to call when a device subscriber subscribed to sync. */
        public static final QName QNAME = QName.createQName(NamespaceService.ALFRESCO_URI, "onSubscribe");

        /**
         * These policy QNames live in the Alfresco namespace, not the devicesync one. Behaviours
         * are bound by QName, so renaming one detaches every behaviour bound to it.
         */
        public void onSubscribe(NodeSyncSubscription subscription);
    }

    /**
     * Event notification on Unsubscribe to Sync
     */
    public interface OnSyncUnsubscribePolicy extends ClassPolicy
    {
        /** Policy to call when a device subscriber unsubscribed from sync. */
        public static final QName QNAME = QName.createQName(NamespaceService.ALFRESCO_URI, "onUnsubscribe");

        public void onUnsubscribe(NodeSyncSubscription subscription);
    }

    /**
     * Event notification on Creation of a device subscription
     */
    public interface OnCreateDeviceSubscriptionPolicy extends ClassPolicy
    {
        /** Policy to call when a device subscription was created. */
        public static final QName QNAME = QName.createQName(NamespaceService.ALFRESCO_URI, "onCreateDeviceSubscription");

        /**
         * Receives the device-level subscription. The subscribe and unsubscribe policies receive
         * node-level ones.
         */
        public void onCreateDeviceSubscription(DeviceSubscription subscription);
    }

    /**
     * Event notification on Removal of a device subscription
     */
    public interface OnRemoveDeviceSubscriptionPolicy extends ClassPolicy
    {
        /** Policy to call when a device subscription was removed. */
        public static final QName QNAME = QName.createQName(NamespaceService.ALFRESCO_URI, "onRemoveDeviceSubscription");

        public void onRemoveDeviceSubscription(DeviceSubscription subscription);
    }

    /**
     * Receives the node subscription whose subscribed node was removed.
     */
    public interface OnSubscribedNodeRemovedPolicy extends ClassPolicy
    {
        /** Policy to call when a sync subscribed node was removed. */
        public static final QName QNAME = QName.createQName(NamespaceService.ALFRESCO_URI, "onSubscribedNodeRemoved");

        public void onSubscribedNodeRemoved(NodeSyncSubscription subscription);
    }

}
