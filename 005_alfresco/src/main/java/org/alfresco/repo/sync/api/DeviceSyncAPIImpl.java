/*
 * Turns REST-level requests into calls on DeviceSyncService and converts the service's entities
 * into the API model types. Two private helpers do the conversion and map null to null, which lets
 * the read methods spot a missing record and throw the framework's not-found exception. Service
 * exceptions such as MaxSubscribersException, SubscriptionDoesNotExistException and
 * FileNotFoundException are translated into InvalidArgumentException or not-found exceptions. All
 * three collaborators are injected through setters and must be set before use, since no method
 * checks them for null.
 */
package org.alfresco.repo.sync.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.alfresco.events.types.SubscriptionType;
import org.alfresco.query.PagingResults;
import org.alfresco.repo.sync.api.model.DeviceSubscription;
import org.alfresco.repo.sync.api.model.NodeSubscription;
import org.alfresco.repo.sync.api.model.SyncService;
import org.alfresco.repo.sync.api.model.TxnList;
import org.alfresco.repo.sync.config.Configuration;
import org.alfresco.repo.sync.config.SyncServiceConfiguration;
import org.alfresco.repo.sync.service.DeviceSyncService;
import org.alfresco.repo.sync.service.MaxSubscribersException;
import org.alfresco.repo.sync.service.SubscriptionDoesNotExistException;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.repo.sync.service.entity.SyncServiceInfo;
import org.alfresco.rest.framework.core.exceptions.EntityNotFoundException;
import org.alfresco.rest.framework.core.exceptions.InvalidArgumentException;
import org.alfresco.rest.framework.core.exceptions.RelationshipResourceNotFoundException;
import org.alfresco.rest.framework.resource.parameters.CollectionWithPagingInfo;
import org.alfresco.rest.framework.resource.parameters.Paging;
import org.alfresco.rest.framework.resource.parameters.Parameters;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.common.ClientVersionValidator;
import org.alfresco.service.common.InvalidVersionException;
import org.alfresco.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeviceSyncAPIImpl implements DeviceSyncAPI {
    /**
     * Used only by validateClient to log rejected client versions.
     */
    private static Log LOGGER = LogFactory.getLog(DeviceSyncAPIImpl.class);

    /**
     * Read only by getSyncInfo, for the global sync service configuration.
     */
    private Configuration configuration;
    private DeviceSyncService deviceSyncService;
    /**
     * Checks the client version of each new subscriber before createSubscriber does anything else.
     */
    private ClientVersionValidator clientVersionValidator;

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public void setDeviceSyncService(DeviceSyncService deviceSyncService) {
        this.deviceSyncService = deviceSyncService;
    }

    public void setClientVersionValidator(ClientVersionValidator clientVersionValidator) {
        this.clientVersionValidator = clientVersionValidator;
    }

    /**
     * Returns null for a null entity so that callers can treat null as not found; the service
     * entity is written with its full package name because the API model class has the same simple
     * name.
     */
    private DeviceSubscription getDeviceSubscription(org.alfresco.repo.sync.service.entity.DeviceSubscription deviceSubScription){
        DeviceSubscription ds = null;
        if(deviceSubScription != null) {
            // createdAt is read as milliseconds since the epoch, as java.util.Date expects; a null
            // value throws NullPointerException when unboxed.
            Date createdAt = new Date(deviceSubScription.getCreatedAt().longValue());
            String deviceSubscriptionId = deviceSubScription.getSubscriptionId();
            String syncServiceId = deviceSubScription.getSyncServiceId();
            String deviceOS = deviceSubScription.getDeviceOS();
            ds = new DeviceSubscription(deviceSubscriptionId, createdAt, syncServiceId, deviceOS);
        }
        return ds;
    }

    /**
     * Same null-in, null-out rule as getDeviceSubscription; the NodeSubscription constructor
     * builds the model from the entity.
     */
    private NodeSubscription getNodeSubscription(NodeSyncSubscription syncSubscription){
        NodeSubscription ret = null;
        if(syncSubscription != null){
            ret = new NodeSubscription(syncSubscription);
        }
        return ret;
    }

    @Override
    public NodeSubscription createNodeSubscription(String deviceSubscriptionId, NodeSubscription nodeSubscription) {

        String targetNodeId = nodeSubscription.getTargetNodeId();
        String targetNodePath = nodeSubscription.getTargetPath();
        SubscriptionType subscriptionType = nodeSubscription.getSubscriptionType();

        // Validate input.
        if(targetNodeId == null && targetNodePath == null){
            throw new InvalidArgumentException("Must provide targetNodePath or targetNodeId");
        }
        if(subscriptionType == null){
            throw new InvalidArgumentException("Must provide subscriptionType");
        }

        try {
            NodeRef targetNodeRef = null;
            // A path is resolved by the service, which may throw FileNotFoundException; an id is
            // taken to live in the workspace SpacesStore, and nothing here checks that the node
            // exists.
            if(targetNodeId == null){
                targetNodeRef = deviceSyncService.getNodeRefFromPath(targetNodePath);
            } else {
                targetNodeRef = new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, targetNodeId);
            }
            NodeSyncSubscription info = deviceSyncService.subscribeToNode(deviceSubscriptionId, subscriptionType, targetNodeRef);
            return getNodeSubscription(info);
        } catch (FileNotFoundException e) {
            // Reported as a bad argument that names the path the client sent.
            throw new InvalidArgumentException("Unable to resolve path to a node: " + targetNodePath);
        }
    }

    @Override
    public NodeSubscription getNodeSubscription(String deviceSubscriptionId, String nodeSubscriptionId) {
        // The lookup uses only nodeSubscriptionId; deviceSubscriptionId appears only in the
        // not-found exception.
        NodeSyncSubscription info = deviceSyncService.getNodeSyncSubscription(nodeSubscriptionId);
        NodeSubscription ret = getNodeSubscription(info);
        if(ret == null){
            throw new RelationshipResourceNotFoundException(deviceSubscriptionId, nodeSubscriptionId);
        }
        return ret;
    }

    @Override
    public CollectionWithPagingInfo<NodeSubscription> listNodeSubscriptions(String deviceSubscriptionId, Parameters parameters) {
        // The request's paging goes to the service unchanged and is echoed back: skipCount 20 with
        // maxItems 10 asks for items 21 to 30, and the response reports that same window.
        Paging paging = parameters.getPaging();
        int skipCount = paging.getSkipCount();
        int maxItems = paging.getMaxItems();

        PagingResults<NodeSyncSubscription> results = deviceSyncService.listNodeSubscriptionsBySubscriber(deviceSubscriptionId, skipCount, maxItems);
        List<NodeSyncSubscription> page = results.getPage();
        // maxItems only sets the initial capacity; the list ends up holding exactly the entries of
        // the returned page.
        List<NodeSubscription> ret = new ArrayList<NodeSubscription>(maxItems);
        for(NodeSyncSubscription info: page){
            ret.add(getNodeSubscription(info));
        }

        // The service may supply no total, in which case null is passed on; otherwise the first
        // value of the pair is taken as the total count.
        Pair<Integer, Integer> totals = results.getTotalResultCount();
        Integer totalItems = totals != null ? totals.getFirst() : null;

        return CollectionWithPagingInfo.asPaged(Paging.valueOf(skipCount, maxItems), ret,
                results.hasMoreItems(), totalItems);
    }

    @Override
    public void removeNodeSubscription(String deviceSubscriptionId, String nodeSubscriptionId) {
        try {
            deviceSyncService.removeNodeSyncSubscription(nodeSubscriptionId);
        } catch (SubscriptionDoesNotExistException e) {
            throw new RelationshipResourceNotFoundException(deviceSubscriptionId, nodeSubscriptionId);
        }
    }

    @Override
    public DeviceSubscription createSubscriber(DeviceSubscription subscriber) {
        // The version check comes first, so an unsupported client is rejected even when deviceOS
        // is also missing.
        validateClient(subscriber.getClientVersion());
        try {
            String deviceOS = subscriber.getDeviceOS();

            // Both null and the empty string are refused; a string of only spaces gets through.
            if(deviceOS == null || deviceOS.equals("")){
                throw new InvalidArgumentException("Must provide a deviceOS (Device Operating System) property");
            }

            org.alfresco.repo.sync.service.entity.DeviceSubscription ds = deviceSyncService.createSubscriber(deviceOS);
            return getDeviceSubscription(ds);
        } catch (MaxSubscribersException e) {
            // Hitting the user's subscriber limit is reported as a bad argument, not as a server
            // error.
            throw new InvalidArgumentException("Max number of subscribers reached for this user");
        }
    }

    @Override
    public DeviceSubscription getSubscriber(String subscriberId) {
        org.alfresco.repo.sync.service.entity.DeviceSubscription deviceSubscription = deviceSyncService.getSubscriber(subscriberId);
        DeviceSubscription ret = getDeviceSubscription(deviceSubscription);
        if (ret==null) {
            throw new EntityNotFoundException(subscriberId);
        }
        return ret;
    }

    @Override
    public CollectionWithPagingInfo<DeviceSubscription> listSubscribers(Parameters parameters) {
        Paging paging = parameters.getPaging();
        int skipCount = paging.getSkipCount();
        int maxItems = paging.getMaxItems();

        // Same paging flow as listNodeSubscriptions, but without a parent id and over subscriber
        // entities.
        PagingResults<org.alfresco.repo.sync.service.entity.DeviceSubscription> list = deviceSyncService.listSubscribers(skipCount, maxItems);
        List<DeviceSubscription> ret = new ArrayList<DeviceSubscription>(maxItems);
        for (org.alfresco.repo.sync.service.entity.DeviceSubscription deviceSubscription : list.getPage()) {
            ret.add(getDeviceSubscription(deviceSubscription));
        }

        boolean hasMoreItems = list.hasMoreItems();
        Pair<Integer, Integer> pair = list.getTotalResultCount();
        Integer totalResults = pair != null ? pair.getFirst() : null;
        return CollectionWithPagingInfo.asPaged(Paging.valueOf(skipCount, maxItems), ret, hasMoreItems, totalResults);
    }

    @Override
    public void removeSubscriber(String subscriberId) {
        try {
            deviceSyncService.removeSubscriber(subscriberId);
        } catch (SubscriptionDoesNotExistException e) {
            throw new EntityNotFoundException(subscriberId);
        }
    }

    @Override
    public SyncService getSyncInfo(String syncerId) {

        // getSyncInfo throws NullPointerException if setConfiguration was never called, since the
        // configuration is read here with no check.
        SyncServiceInfo syncServiceInfo = deviceSyncService.getSyncServiceInfo(syncerId);

        SyncServiceConfiguration syncServiceConfig = configuration.getSyncServiceConfiguration();

        return new SyncService(syncServiceInfo, syncServiceConfig);
    }

    @Override
    public TxnList checkTxns(TxnList txns) {

        // Passed straight through; the service decides what the returned list holds.
        return deviceSyncService.checkTxns(txns);
    }

    /**
     * Logs the validator's message at error level when enabled, then rethrows it as
     * InvalidArgumentException so the caller sees the same text.
     */
    private void validateClient(String clientVersion) {
        try {
            clientVersionValidator.validate(clientVersion);
        } catch (InvalidVersionException iex) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error(iex.getMessage());
            }

            throw new InvalidArgumentException(iex.getMessage());
        }
    }
}
