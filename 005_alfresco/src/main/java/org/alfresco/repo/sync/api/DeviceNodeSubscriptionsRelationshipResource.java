/*
 * Serves the subscriptions relationship beneath the subscribers entity, so a client can create,
 * read, list and delete the node subscriptions of one device subscription. Every action passes the
 * parent subscriber id from the URL, plus any child id, to the DeviceSyncAPI in deviceSyncApi and
 * returns what that API produces or throws. setDeviceSyncApi must run before the first request,
 * because no action checks the field and afterPropertiesSet validates nothing.
 */
package org.alfresco.repo.sync.api;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.repo.sync.api.model.NodeSubscription;
import org.alfresco.rest.framework.core.exceptions.EntityNotFoundException;
import org.alfresco.rest.framework.resource.RelationshipResource;
import org.alfresco.rest.framework.resource.actions.interfaces.RelationshipResourceAction;
import org.alfresco.rest.framework.resource.parameters.CollectionWithPagingInfo;
import org.alfresco.rest.framework.resource.parameters.Parameters;
import org.springframework.beans.factory.InitializingBean;

/**
 * Binding to DeviceSubscriptionsEntityResource nests these endpoints under a subscriber, so the
 * first id argument of each method is that subscriber's id.
 */
@RelationshipResource(name = "subscriptions", entityResource = DeviceSubscriptionsEntityResource.class,title = "Node Sync Subscriptions")
public class DeviceNodeSubscriptionsRelationshipResource implements
        RelationshipResourceAction.Create<NodeSubscription>,
        RelationshipResourceAction.ReadById<NodeSubscription>,
        RelationshipResourceAction.Read<NodeSubscription>,
        RelationshipResourceAction.Delete,
        InitializingBean {

    private DeviceSyncAPI deviceSyncApi;

    /**
     * Set the Device Sync API.
     * @param deviceSyncApi  the device sync API.
     */
    public void setDeviceSyncApi(DeviceSyncAPI deviceSyncApi){
        this.deviceSyncApi = deviceSyncApi;
    }

    @Override
    /**
     * Post-initialization hook for bean loading.
     */
    public void afterPropertiesSet() {
    }

    @Override
    public List<NodeSubscription> create(String deviceSubscriptionId, List<NodeSubscription> nodeSubscriptions, Parameters parameters) {
        // Subscriptions are created one at a time in request order, so result i matches input i;
        // if one call throws, those already created stay created and the partial list is dropped.
        List<NodeSubscription> ret = new ArrayList<NodeSubscription>();
        for(NodeSubscription nodeSubscription : nodeSubscriptions){
            ret.add(deviceSyncApi.createNodeSubscription(deviceSubscriptionId, nodeSubscription));
        }
        return ret;
    }

    @Override
    public NodeSubscription readById(String deviceSubscriptionId, String nodeSubscriptionId, Parameters parameters) throws EntityNotFoundException {
        // The API looks up by nodeSubscriptionId alone and uses deviceSubscriptionId only in its
        // not-found exception.
        return deviceSyncApi.getNodeSubscription(deviceSubscriptionId, nodeSubscriptionId);
    }

    @Override
    public CollectionWithPagingInfo<NodeSubscription> readAll(String subscriberId, Parameters parameters) {
        return deviceSyncApi.listNodeSubscriptions(subscriberId, parameters);
    }

    @Override
    public void delete(String deviceSubscriptionId, String nodeSubscriptionId, Parameters parameters) {
        deviceSyncApi.removeNodeSubscription(deviceSubscriptionId, nodeSubscriptionId);
    }
}
