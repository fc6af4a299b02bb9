/*
 * Exposes device subscribers as a top-level REST entity: creating one registers a device for sync,
 * and reading, listing and deleting work by subscriber id. Each action hands its arguments to the
 * injected DeviceSyncAPI and returns the result unchanged, so validation, paging and not-found
 * errors all come from that API. setDeviceSyncApi must run before the first request;
 * afterPropertiesSet checks nothing.
 */
package org.alfresco.repo.sync.api;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.repo.sync.api.model.DeviceSubscription;
import org.alfresco.rest.framework.core.exceptions.RelationshipResourceNotFoundException;
import org.alfresco.rest.framework.resource.EntityResource;
import org.alfresco.rest.framework.resource.actions.interfaces.EntityResourceAction;
import org.alfresco.rest.framework.resource.parameters.CollectionWithPagingInfo;
import org.alfresco.rest.framework.resource.parameters.Parameters;
import org.springframework.beans.factory.InitializingBean;

@EntityResource(name = "subscribers", title = "Logical Device Subscriptions")
public class DeviceSubscriptionsEntityResource implements
        EntityResourceAction.Create<DeviceSubscription>,
        EntityResourceAction.Read<DeviceSubscription>,
        EntityResourceAction.ReadById<DeviceSubscription>,
        EntityResourceAction.Delete,
        InitializingBean {

    private DeviceSyncAPI deviceSyncApi;

    /**
     * Set the Device Sync API.
     * @param deviceSyncApi  the device sync API.
     */
    public void setDeviceSyncApi(DeviceSyncAPI deviceSyncApi) {
        this.deviceSyncApi = deviceSyncApi;
    }

    /**
     * Post-initialization hook for bean loading.
     */
    @Override
    public void afterPropertiesSet() {
    }

    @Override
    public List<DeviceSubscription> create(List<DeviceSubscription> subscribers, Parameters parameters) {
        // Sized to the request and filled in order, so result i belongs to input i; an exception
        // on any element ends the loop and nothing is returned for the ones before it.
        List<DeviceSubscription> ret = new ArrayList<>(subscribers.size());
        for(DeviceSubscription subscription : subscribers){
            ret.add(deviceSyncApi.createSubscriber(subscription));
        }
        return ret;
    }

    @Override
    public DeviceSubscription readById(String subscriberId, Parameters parameters) throws RelationshipResourceNotFoundException {
        // When no subscriber matches, the API throws EntityNotFoundException instead of returning
        // null.
        return deviceSyncApi.getSubscriber(subscriberId);
    }

    @Override
    public CollectionWithPagingInfo<DeviceSubscription> readAll(Parameters parameters) {
        return deviceSyncApi.listSubscribers(parameters);
    }

    @Override
    public void delete(String subscriberId, Parameters parameters) {
        // An unknown id comes back from the API as EntityNotFoundException.
        deviceSyncApi.removeSubscriber(subscriberId);
    }

}
