/*
 * Turns device sync and check-out policy callbacks into sync events by forwarding each callback's
 * argument to a SyncEventsService. In init, each of six callbacks is bound to the base content
 * type only if the inherited event-type filter includes its event type name. Each binding is then
 * registered through the inherited addBehaviour. The service must be set before any callback
 * fires.
 */
package org.alfresco.repo.sync;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.coci.CheckOutCheckInServicePolicies;
import org.alfresco.repo.events.AbstractEventGenerationBehaviours;
import org.alfresco.repo.policy.BehaviourDefinition;
import org.alfresco.repo.policy.ClassBehaviourBinding;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.sync.service.DeviceSyncPolicies;
import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public class SyncEventGenerationBehaviours extends AbstractEventGenerationBehaviours implements
        DeviceSyncPolicies.OnCreateDeviceSubscriptionPolicy,
        DeviceSyncPolicies.OnRemoveDeviceSubscriptionPolicy,
        DeviceSyncPolicies.OnSyncSubscribePolicy,
        DeviceSyncPolicies.OnSyncUnsubscribePolicy,
        DeviceSyncPolicies.OnSubscribedNodeRemovedPolicy,
        CheckOutCheckInServicePolicies.BeforeCheckOut
{
    /**
     * Receives every forwarded callback; it is set by the setter and not checked in init.
     */
    private SyncEventsService syncEventsService;

    public void setSyncEventsService(SyncEventsService syncEventsService)
    {
        this.syncEventsService = syncEventsService;
    }

    /**
     * Must run after policyComponent and syncEventsService are set, since binding uses the first
     * and the bound methods call the second. Each method name given to JavaBehaviour must match a
     * public method of this class, which is invoked by name when the policy fires.
     */
    public void init()
    {
        if (includeEventType("DEVICESUBSCRIPTION"))
        {
            // Binding to ContentModel.TYPE_BASE attaches the behaviour to the base type, so it
            // also applies to nodes of types derived from it.
            BehaviourDefinition<ClassBehaviourBinding> behaviourDefinition = policyComponent.bindClassBehaviour(DeviceSyncPolicies.OnCreateDeviceSubscriptionPolicy.QNAME,
                    ContentModel.TYPE_BASE, new JavaBehaviour(this, "onCreateDeviceSubscription"));
            addBehaviour(behaviourDefinition);
        }

        if (includeEventType("DEVICESUBSCRIPTIONREMOVED"))
        {
            BehaviourDefinition<ClassBehaviourBinding> behaviourDefinition = policyComponent.bindClassBehaviour(DeviceSyncPolicies.OnRemoveDeviceSubscriptionPolicy.QNAME,
                    ContentModel.TYPE_BASE, new JavaBehaviour(this, "onRemoveDeviceSubscription"));
            addBehaviour(behaviourDefinition);
        }

        if (includeEventType("SYNCNODESUBSCRIBE"))
        {
            BehaviourDefinition<ClassBehaviourBinding> behaviourDefinition = policyComponent.bindClassBehaviour(DeviceSyncPolicies.OnSyncSubscribePolicy.QNAME,
                    ContentModel.TYPE_BASE, new JavaBehaviour(this, "onSubscribe"));
            addBehaviour(behaviourDefinition);
        }

        if (includeEventType("SYNCNODEREMOVED"))
        {
            BehaviourDefinition<ClassBehaviourBinding> behaviourDefinition = policyComponent.bindClassBehaviour(DeviceSyncPolicies.OnSubscribedNodeRemovedPolicy.QNAME,
                    ContentModel.TYPE_BASE, new JavaBehaviour(this, "onSubscribedNodeRemoved"));
            addBehaviour(behaviourDefinition);
        }

        if (includeEventType("SYNCNODEUNSUBSCRIBE"))
        {
            BehaviourDefinition<ClassBehaviourBinding> behaviourDefinition = policyComponent.bindClassBehaviour(DeviceSyncPolicies.OnSyncUnsubscribePolicy.QNAME,
                    ContentModel.TYPE_BASE, new JavaBehaviour(this, "onUnsubscribe"));
            addBehaviour(behaviourDefinition);
        }

        if (includeEventType("NODECHECKEDOUT"))
        {
            // The behaviour is bound to BeforeCheckOut, so the event is raised before the
            // check-out takes place.
            BehaviourDefinition<ClassBehaviourBinding> behaviourDefinition = policyComponent.bindClassBehaviour(CheckOutCheckInServicePolicies.BeforeCheckOut.QNAME,
                    ContentModel.TYPE_BASE, new JavaBehaviour(this, "beforeCheckOut"));
            addBehaviour(behaviourDefinition);
        }
    }

    /**
     * The destination parent and association names are ignored; only the node being checked out is
     * forwarded.
     */
    @Override
    public void beforeCheckOut(NodeRef nodeRef, NodeRef destinationParentNodeRef, QName destinationAssocTypeQName,
            QName destinationAssocQName)
    {
        syncEventsService.nodeCheckedOut(nodeRef);
    }

    /**
     * The policy only reaches this method if DEVICESUBSCRIPTION was included when init ran; the
     * subscription is passed on unchanged.
     */
    @Override
    public void onCreateDeviceSubscription(DeviceSubscription deviceSubscription)
    {
        syncEventsService.createDeviceSubscription(deviceSubscription);
    }

    /**
     * Reached through the policy only if DEVICESUBSCRIPTIONREMOVED was included.
     */
    @Override
    public void onRemoveDeviceSubscription(DeviceSubscription deviceSubscription)
    {
        syncEventsService.removeDeviceSubscription(deviceSubscription);
    }

    /**
     * Reached through the policy only if SYNCNODESUBSCRIBE was included.
     */
    @Override
    public void onSubscribe(NodeSyncSubscription nodeSyncSubscription)
    {
        syncEventsService.subscribeNode(nodeSyncSubscription);
    }

    /**
     * Reached through the policy only if SYNCNODEUNSUBSCRIBE was included.
     */
    @Override
    public void onUnsubscribe(NodeSyncSubscription nodeSyncSubscription)
    {
        syncEventsService.unsubscribeNode(nodeSyncSubscription);
    }

    /**
     * Reached through the policy only if SYNCNODEREMOVED was included.
     */
    @Override
    public void onSubscribedNodeRemoved(NodeSyncSubscription nodeSyncSubscription)
    {
        syncEventsService.syncNodeRemoved(nodeSyncSubscription);
    }
}
