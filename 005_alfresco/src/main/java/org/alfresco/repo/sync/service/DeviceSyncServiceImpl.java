/*
 * Keeps device-sync subscriptions as repository nodes under each person, and notifies listeners
 * when they change. Each registered device gets a device subscription node in a per-person device
 * subscriptions container. Each synced item gets a node subscription node in a separate per-person
 * container. Peer associations link the device subscription to each of its node subscriptions, and
 * each node subscription to its target node. Public methods turn a subscription id into a
 * workspace NodeRef and check the caller's permission on it. They then hand off to private helpers
 * that read properties and associations to build DeviceSubscription and NodeSyncSubscription
 * values. The class policy delegates are set only in init, so init must run before any create,
 * subscribe or remove call.
 */
package org.alfresco.repo.sync.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.events.types.SubscriptionType;
import org.alfresco.model.ContentModel;
import org.alfresco.query.CannedQueryFactory;
import org.alfresco.query.CannedQueryPageDetails;
import org.alfresco.query.CannedQueryParameters;
import org.alfresco.query.CannedQueryResults;
import org.alfresco.query.CannedQuerySortDetails;
import org.alfresco.query.EmptyPagingResults;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.repo.cache.SimpleCache;
import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.node.getchildren.GetChildrenCannedQuery;
import org.alfresco.repo.node.getchildren.GetChildrenCannedQueryFactory;
import org.alfresco.repo.policy.ClassPolicyDelegate;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.repo.sync.api.model.TxnList;
import org.alfresco.repo.sync.service.dao.DeviceSyncDAO;
import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.repo.sync.service.entity.SyncServiceInfo;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.GUID;
import org.alfresco.util.Pair;
import org.alfresco.util.PropertyCheck;
import org.alfresco.util.registry.NamedObjectRegistry;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class DeviceSyncServiceImpl implements DeviceSyncService, NodeServicePolicies.BeforeDeleteNodePolicy, InitializingBean
{
    private static final Log logger = LogFactory.getLog(DeviceSyncServiceImpl.class);

    /**
     * Registry name of the GetChildrenCannedQueryFactory that listSubscribers uses to page a
     * person's device subscription nodes.
     */
    private static final String CANNED_QUERY_GET_DEVICE_SUBSCRIPTIONS = "subscribersCannedQueryFactory";

    /**
     * Registry name of the factory that listNodeSubscriptionsBySubscriber casts to
     * GetNodeSubscriptionsCannedQueryFactory.
     */
    private static final String CANNED_QUERY_GET_NODE_SUBSCRIPTIONS = "nodeSubscriptionsCannedQueryFactory";

    /**
     * The only key this class reads or writes in singletonCache; it holds the store root NodeRef
     * once getSyncRootNodeRef has looked it up.
     */
    private static final String KEY_SYNC_ROOT_NODEREF = "key.sync.rootNoderef";

    private static final String NODE_SUBSCRIPTIONS_FOLDER_NAME = "nodeSubscriptions";

    /**
     * Name of the node subscriptions container, and the QName getNodeSubscriptionsContainer
     * matches among the person's children; only the first match is ever used.
     */
    private static final QName NODE_SUBSCRIPTIONS_FOLDER_SHORT_QNAME = QName.createQName(DeviceSyncModel.DEVICE_SYNC_MODEL_1_0_URI, NODE_SUBSCRIPTIONS_FOLDER_NAME);

    private static final String DEVICE_SUBSCRIPTIONS_FOLDER_NAME = "deviceSubscriptions";

    /**
     * Name of the device subscriptions container, and the QName getDeviceSubscriptionsContainer
     * matches among the person's children; only the first match is ever used.
     */
    private static final QName DEVICE_SUBSCRIPTIONS_FOLDER_SHORT_QNAME = QName.createQName(DeviceSyncModel.DEVICE_SYNC_MODEL_1_0_URI, DEVICE_SUBSCRIPTIONS_FOLDER_NAME);

    /**
     * Shared cache that keeps the store root across calls, so the system-user lookup in
     * getSyncRootNodeRef runs only on a miss.
     */
    private SimpleCache<String,Object> singletonCache;

    /**
     * Limit on device subscriptions per person, checked in createSubscriber; -1 turns the check
     * off. A value of 0 rejects every request, because any count is >= 0.
     */
    private int maxSubscribersPerUser;

    /**
     * Store whose root node getSyncRootNodeRef returns. It is built from the string given to
     * setStoreUrl.
     */
    private StoreRef storeRef;

    private NodeDAO nodeDAO;

    private NodeService nodeService;

    private PermissionService permissionService;

    private NamespaceService namespaceService;

    private PersonService personService;

    private SearchService searchService;

    private NamedObjectRegistry<CannedQueryFactory<? extends Object>> cannedQueryRegistry;

    private SyncServiceRegistry syncServiceRegistry;

    private PolicyComponent policyComponent;

    private TransactionService transactionService;

    private DeviceSyncDAO deviceSyncDAO;

    private FileFolderService fileFolderService;

    /**
     * This delegate and the four below are null until init registers them. Every create,
     * subscribe, unsubscribe and delete path calls get on one of them before firing its policy.
     */
    private ClassPolicyDelegate<DeviceSyncPolicies.OnSyncSubscribePolicy> onSyncSubscribeDelegate;

    private ClassPolicyDelegate<DeviceSyncPolicies.OnSubscribedNodeRemovedPolicy> onSubscribedNodeRemovedDelegate;

    private ClassPolicyDelegate<DeviceSyncPolicies.OnSyncUnsubscribePolicy> onSyncUnsubscribeDelegate;

    private ClassPolicyDelegate<DeviceSyncPolicies.OnCreateDeviceSubscriptionPolicy> onCreateDeviceSubscriptionDelegate;

    private ClassPolicyDelegate<DeviceSyncPolicies.OnRemoveDeviceSubscriptionPolicy> onRemoveDeviceSubscriptionDelegate;

    public void setFileFolderService(FileFolderService fileFolderService) {
        this.fileFolderService = fileFolderService;
    }

    public void setMaxSubscribersPerUser(int maxSubscribersPerUser)
    {
        this.maxSubscribersPerUser = maxSubscribersPerUser;
    }

    public void setDeviceSyncDAO(DeviceSyncDAO deviceSyncDAO)
    {
        this.deviceSyncDAO = deviceSyncDAO;
    }

    public void setPermissionService(PermissionService permissionService)
    {
        this.permissionService = permissionService;
    }

    public void setTransactionService(TransactionService transactionService)
    {
        this.transactionService = transactionService;
    }


    public void setPolicyComponent(PolicyComponent policyComponent)
    {
        this.policyComponent =  policyComponent;
    }

    public void setStoreUrl(String storeUrl)
    {
        // The URL is parsed into a StoreRef at wiring time, so later calls reuse the same object.
        this.storeRef = new StoreRef(storeUrl);
    }

    public void setSyncServiceRegistry(SyncServiceRegistry syncServiceRegistry)
    {
        this.syncServiceRegistry = syncServiceRegistry;
    }

    public void setCannedQueryRegistry(NamedObjectRegistry<CannedQueryFactory<? extends Object>> cannedQueryRegistry)
    {
        this.cannedQueryRegistry = cannedQueryRegistry;
    }

    public void setSingletonCache(SimpleCache<String,Object> singletonCache)
    {
        this.singletonCache = singletonCache;
    }

    public void setNamespaceService(NamespaceService namespaceService)
    {
        this.namespaceService = namespaceService;
    }

    public void setPersonService(PersonService personService)
    {
        this.personService = personService;
    }

    public void setNodeDAO(NodeDAO nodeDAO)
    {
        this.nodeDAO = nodeDAO;
    }

    public void setSearchService(SearchService searchService)
    {
        this.searchService = searchService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    /**
     * Registers the five class policies this service fires. It also binds beforeDeleteNode to
     * nodes that carry ASPECT_DEVICE_SYNCED, the aspect subscribeToNode adds to every target.
     * policyComponent must be set before this runs.
     */
    public void init()
    {
        onSyncSubscribeDelegate = policyComponent.registerClassPolicy(DeviceSyncPolicies.OnSyncSubscribePolicy.class);

        // Register OnSyncUnsubscribePolicy policy
        onSyncUnsubscribeDelegate = policyComponent.registerClassPolicy(DeviceSyncPolicies.OnSyncUnsubscribePolicy.class);

        // Register OnCreateDeviceSubscriptionPolicy policy
        onCreateDeviceSubscriptionDelegate = policyComponent.registerClassPolicy(DeviceSyncPolicies.OnCreateDeviceSubscriptionPolicy.class);

        // Register OnSubscribedNodeRemovedPolicy
        onSubscribedNodeRemovedDelegate = policyComponent.registerClassPolicy(DeviceSyncPolicies.OnSubscribedNodeRemovedPolicy.class);

        // Register OnRemoveDeviceSubscriptionPolicy policy
        onRemoveDeviceSubscriptionDelegate = policyComponent.registerClassPolicy(DeviceSyncPolicies.OnRemoveDeviceSubscriptionPolicy.class);

        // Register the policy callback (onBeforeDeleteNode)
        policyComponent.bindClassBehaviour(
                NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                DeviceSyncModel.ASPECT_DEVICE_SYNCED,
                new JavaBehaviour(this, "beforeDeleteNode")
                );
    }

    /**
     * {@inheritDoc}
     */
    public void afterPropertiesSet()
    {
        // Runs after Spring has set the properties. Startup stops here if a listed dependency was
        // never injected. maxSubscribersPerUser is boxed to an Integer, so its check passes for
        // any int value.
        PropertyCheck.mandatory(this, "maxSubscribersPerUser", maxSubscribersPerUser);
        PropertyCheck.mandatory(this, "nodeDAO", nodeDAO);
        PropertyCheck.mandatory(this, "nodeService", nodeService);
        PropertyCheck.mandatory(this, "permissionService", permissionService);
        PropertyCheck.mandatory(this, "namespaceService", namespaceService);
        PropertyCheck.mandatory(this, "personService", personService);
        PropertyCheck.mandatory(this, "searchService", searchService);
        PropertyCheck.mandatory(this, "cannedQueryRegistry", cannedQueryRegistry);
        PropertyCheck.mandatory(this, "syncServiceRegistry", syncServiceRegistry);
        PropertyCheck.mandatory(this, "policyComponent", policyComponent);
        PropertyCheck.mandatory(this, "transactionService", transactionService);
        PropertyCheck.mandatory(this, "transactionService", transactionService);
    }

    /**
     * Follows the ASSOC_NODE peer association from a node subscription to the node it syncs. It
     * returns null if the node is not a node subscription, or if the association is gone, which is
     * how getNodeSyncSubscription tells a VALID subscription from a MISSING_NODE one.
     */
    private NodeRef getTargetNodeRef(NodeRef nodeSubscriptionNodeRef)
    {
        NodeRef result = null;
        if (nodeService.getType(nodeSubscriptionNodeRef).equals(DeviceSyncModel.TYPE_NODE_SUBSCRIPTION))
        {
            List<AssociationRef> targetNodesAssocRefs = nodeService.getTargetAssocs(nodeSubscriptionNodeRef, DeviceSyncModel.ASSOC_NODE);
            // Only one target is expected. Extra targets are logged, and the first one returned by
            // the node service wins.
            if (targetNodesAssocRefs.size() > 1)
            {
                logger.warn("Unexpected more than 1 target node for the node subscription "+nodeSubscriptionNodeRef+", using the first one in the list");
            }
            if (targetNodesAssocRefs.size() > 0)
            {
                result = targetNodesAssocRefs.get(0).getTargetRef();
            }
        }
        return result;
    }

    /**
     * Creates the device subscriptions container as a child of the person, adding the subscriber
     * aspect to the person first if it is missing. Callers reach it only through
     * getDeviceSubscriptionsContainer with create set to true, after finding no existing
     * container.
     */
    private NodeRef createDeviceSubscriptionsContainer(NodeRef personNodeRef)
    {
        if (!nodeService.hasAspect(personNodeRef, DeviceSyncModel.ASPECT_SUBSCRIBER))
        {
            Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
            nodeService.addAspect(personNodeRef, DeviceSyncModel.ASPECT_SUBSCRIBER, properties);
        }

        NodeRef deviceSubscriptionsContainerNodeRef = nodeService.createNode(
                personNodeRef,
                DeviceSyncModel.ASSOC_SUBSCRIBER_DEVICE_SUBSCRIPTIONS,
                DEVICE_SUBSCRIPTIONS_FOLDER_SHORT_QNAME,
                DeviceSyncModel.TYPE_DEVICE_SUBSCRIPTIONS).getChildRef();

        if (logger.isDebugEnabled()) logger.debug("deviceSubscriptionsContainerNodeRef = "+deviceSubscriptionsContainerNodeRef);
        // Turns off inheritance from the person node and grants all permissions to the owner
        // authority. Access to the container, and to the subscriptions beneath it, then comes from
        // ownership and not from the person node's permissions.
        permissionService.setInheritParentPermissions(deviceSubscriptionsContainerNodeRef, false);
        permissionService.setPermission(deviceSubscriptionsContainerNodeRef, PermissionService.OWNER_AUTHORITY, PermissionService.ALL_PERMISSIONS, true);

        return deviceSubscriptionsContainerNodeRef;
    }

    /**
     * Same pattern as createDeviceSubscriptionsContainer, for the container that holds node
     * subscriptions. It is reached from subscribeToNode on a person's first subscription to a
     * node.
     */
    private NodeRef createNodeSubscriptionsContainer(NodeRef personNodeRef)
    {
        if (!nodeService.hasAspect(personNodeRef, DeviceSyncModel.ASPECT_SUBSCRIBER))
        {
            Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
            nodeService.addAspect(personNodeRef, DeviceSyncModel.ASPECT_SUBSCRIBER, properties);
        }

        NodeRef subscriptionsContainerNodeRef = nodeService.createNode(
                personNodeRef,
                DeviceSyncModel.ASSOC_SUBSCRIBER_NODE_SUBSCRIPTIONS,
                NODE_SUBSCRIPTIONS_FOLDER_SHORT_QNAME,
                DeviceSyncModel.TYPE_NODE_SUBSCRIPTIONS).getChildRef();

        if (logger.isDebugEnabled()) logger.debug("subscriptionsContainerNodeRef = "+subscriptionsContainerNodeRef);
        // Owner-only access, as for the device subscriptions container, so node subscriptions
        // follow their owner rather than the person node's permissions.
        permissionService.setInheritParentPermissions(subscriptionsContainerNodeRef, false);
        permissionService.setPermission(subscriptionsContainerNodeRef, PermissionService.OWNER_AUTHORITY, PermissionService.ALL_PERMISSIONS, true);

        return subscriptionsContainerNodeRef;
    }

    /* (non-Javadoc)
     * @see org.alfresco.repo.sync.service.DeviceSyncService#getSyncRootNodeRef()
     */
    public NodeRef getSyncRootNodeRef()
    {
        // Cache-first lookup. On a miss the root is read once and stored, so later calls skip the
        // system-user transaction.
        NodeRef rootNodeRef = (NodeRef)singletonCache.get(KEY_SYNC_ROOT_NODEREF);
        if (rootNodeRef == null)
        {
            // Runs as the system user, so the lookup does not depend on the calling user's
            // permissions on the store root.
            rootNodeRef = AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<NodeRef>()
            {
                public NodeRef doWork() throws Exception
                {
                    return transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>()
                    {
                        public NodeRef execute() throws Exception
                        {
                            return nodeService.getRootNode(storeRef);
                        }
                    }, true);
                }
            }, AuthenticationUtil.getSystemUserName());

            // A null root throws before anything is cached, so the next call tries the lookup
            // again.
            if (rootNodeRef == null)
            {
                throw new CmisObjectNotFoundException("Device sync root folder path not found!");
            }
            // Any later call on this cache instance returns this NodeRef without touching the node
            // service.
            singletonCache.put(KEY_SYNC_ROOT_NODEREF, rootNodeRef);
        }
        return rootNodeRef;
    }

    /**
     * Finds the person's device subscriptions container by child QName, whatever the association
     * type. If none exists, it creates one when create is true and otherwise returns null.
     * Read-only callers pass false, so listing never creates a container.
     */
    private NodeRef getDeviceSubscriptionsContainer(NodeRef personNodeRef, boolean create)
    {
        NodeRef deviceSubscriptionsContainerNodeRef = null;

        List<ChildAssociationRef> children = nodeService.getChildAssocs(
                personNodeRef,
                RegexQNamePattern.MATCH_ALL,
                DEVICE_SUBSCRIPTIONS_FOLDER_SHORT_QNAME,
                false);

        if (children.size() == 0)
        {
            if (create)
            {
                deviceSubscriptionsContainerNodeRef = createDeviceSubscriptionsContainer(personNodeRef);
            }
        }
        else
        {
            // If there are several children with this QName, the first one returned is taken as
            // the container.
            deviceSubscriptionsContainerNodeRef = children.get(0).getChildRef();
        }

        return deviceSubscriptionsContainerNodeRef;
    }

    /**
     * Counterpart of getDeviceSubscriptionsContainer for node subscriptions. subscribeToNode
     * passes true; listNodeSubscriptionsBySubscriber passes false and treats null as having no
     * subscriptions.
     */
    private NodeRef getNodeSubscriptionsContainer(NodeRef personNodeRef, boolean create)
    {
        NodeRef nodeSubscriptionsContainerNodeRef = null;

        List<ChildAssociationRef> children = nodeService.getChildAssocs(
                personNodeRef,
                RegexQNamePattern.MATCH_ALL,
                NODE_SUBSCRIPTIONS_FOLDER_SHORT_QNAME,
                false);

        if (children.size() == 0)
        {
            if (create)
            {
                nodeSubscriptionsContainerNodeRef = createNodeSubscriptionsContainer(personNodeRef);
            }
        }
        else
        {
            nodeSubscriptionsContainerNodeRef = children.get(0).getChildRef();
        }

        return nodeSubscriptionsContainerNodeRef;
    }

    /**
     * Registers a new device for the authenticated user. It gets or creates the person's device
     * subscriptions container, enforces the per-user limit, and creates a device subscription node
     * that stores the device OS. It reads back the node's created date, builds the
     * DeviceSubscription with the person's sync service id, then fires OnCreateDeviceSubscription
     * for the new node.
     */
    public DeviceSubscription createSubscriber(String deviceOS) {

        DeviceSubscription deviceSubscription = null;

        String personId = AuthenticationUtil.getFullyAuthenticatedUser();
        // Without an authenticated user there is no person to own the subscription, so the call
        // fails before any node is touched.
        if (personId == null)
        {
            throw new SyncSubscriptionException("No authentication context");
        }
        NodeRef personNodeRef = personService.getPerson(personId, false);

        NodeRef subscribersContainerNodeRef = getDeviceSubscriptionsContainer(personNodeRef, true);
        if (subscribersContainerNodeRef != null)
        {
            // Counts only primary child associations of the container. Each device subscription
            // created below is a primary cm:contains child, so the count equals the number of
            // registered devices.
            int numSubscribers = nodeService.countChildAssocs(subscribersContainerNodeRef, true);
            // Example: with a limit of 3 and 3 existing devices, 3 >= 3 throws
            // MaxSubscribersException; with 2 existing devices the fourth is refused only on the
            // next call.
            if (maxSubscribersPerUser != -1)
            {
                if (numSubscribers >= maxSubscribersPerUser)
                {
                    throw new MaxSubscribersException("");
                }
            }
            // A fresh GUID gives each subscription node a unique association name, so two devices
            // with the same OS never collide.
            QName qname = QName.createQName("devicesync", GUID.generate(), namespaceService);
            Map<QName,Serializable> properties = new HashMap<>();
            properties.put(DeviceSyncModel.PROP_DEVICE_OS, deviceOS);
            NodeRef deviceSubscriptionNodeRef = nodeService.createNode(
                    subscribersContainerNodeRef,
                    ContentModel.ASSOC_CONTAINS,
                    qname,
                    DeviceSyncModel.TYPE_DEVICE_SUBSCRIPTION, properties
                    ).getChildRef();

            // The created date is read back from the new node, not taken from the local clock.
            // This gives the same timestamp that getDeviceSubscription later reports for this
            // node.
            Date createdAt = (Date)nodeService.getProperty(deviceSubscriptionNodeRef, ContentModel.PROP_CREATED);
            SyncServiceInfo syncService = syncServiceRegistry.getSyncService(personNodeRef);
            deviceSubscription = new DeviceSubscription(personId, deviceSubscriptionNodeRef, createdAt.getTime(), syncService.getId(), deviceOS);

            NodeRef nodeRef = deviceSubscription.getSubscriptionNodeRef();
            QName nodeClass = nodeService.getType(nodeRef);
            // The delegate is looked up by the new node's actual type, so behaviours bound to that
            // class receive the event.
            DeviceSyncPolicies.OnCreateDeviceSubscriptionPolicy policy = onCreateDeviceSubscriptionDelegate.get(nodeRef, nodeClass);
            policy.onCreateDeviceSubscription(deviceSubscription);

            return deviceSubscription;
        }
        else
        {
            throw new SyncSubscriptionException("Unable to get device subscriptions container for user "+personId);
        }
    }

    /**
     * Deletes a device subscription and every node subscription linked to it. The id is turned
     * into a workspace store NodeRef. Only an explicit DENIED on DELETE is refused. A missing
     * node, or one of another type, gives SubscriptionDoesNotExistException.
     */
    public void removeSubscriber(String subscriberId) {

        NodeRef deviceSubscriptionNodeRef = new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, subscriberId);

        if (permissionService.hasPermission(deviceSubscriptionNodeRef, PermissionService.DELETE) == AccessStatus.DENIED)
        {
            throw new AccessDeniedException("Access is denied.");
        }

        DeviceSubscription subscriptionInfo = getDeviceSubscription(deviceSubscriptionNodeRef);

        if (subscriptionInfo != null)
        {
            NodeRef nodeRef = subscriptionInfo.getSubscriptionNodeRef();
            QName nodeClass = DeviceSyncModel.TYPE_DEVICE_SUBSCRIPTION;
            // The remove policy fires first, while the device subscription node and its
            // associations still exist, so listeners can still read them.
            DeviceSyncPolicies.OnRemoveDeviceSubscriptionPolicy policy = onRemoveDeviceSubscriptionDelegate.get(nodeRef, nodeClass);
            policy.onRemoveDeviceSubscription(subscriptionInfo);

            // The linked node subscriptions must be read before deleteNode, which removes the peer
            // associations this list depends on. Each one goes through removeNodeSyncSubscription,
            // so OnSyncUnsubscribe fires once per synced node.
            List<AssociationRef> nodeSubscriptionsAssocs = nodeService.getTargetAssocs(deviceSubscriptionNodeRef, DeviceSyncModel.ASSOC_NODE_SUBSCRIPTION);
            for (AssociationRef nodeSubscriptionsAssoc : nodeSubscriptionsAssocs)
            {
                NodeRef nodeSubscriptionNodeRef = nodeSubscriptionsAssoc.getTargetRef();
                removeNodeSyncSubscription(nodeSubscriptionNodeRef);
            }

            nodeService.deleteNode(deviceSubscriptionNodeRef);
            logger.debug("Removed subscription "+deviceSubscriptionNodeRef+"");
        }
        else
        {
            throw new SubscriptionDoesNotExistException(subscriberId);
        }
    }

    @Override
    public NodeRef getNodeRefFromPath(String targetNodePath) throws FileNotFoundException {

        NodeRef rootNodeRef = getSyncRootNodeRef();

        // substring(1) drops the first character, which is expected to be the leading slash. An
        // empty string throws StringIndexOutOfBoundsException here.
        List<String> pathSegments = Arrays.asList(targetNodePath.substring(1).split("/"));
        String rootSegment = pathSegments.get(0);

        // Only children linked to the root by ASSOC_CHILDREN are candidates for the first segment.
        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(rootNodeRef, ContentModel.ASSOC_CHILDREN, RegexQNamePattern.MATCH_ALL);
        if (childAssocs.size() == 0) {
            throw new FileNotFoundException(targetNodePath);
        }

        NodeRef  rootSegmentNodeRef = null;
        for (ChildAssociationRef childAssoc : childAssocs)
        {
            NodeRef childNodeRef = childAssoc.getChildRef();
            String name  = (String)nodeService.getProperty(childNodeRef, ContentModel.PROP_NAME);
            // Names are compared exactly with equals, so the match is case-sensitive, and the
            // first child whose name matches is used.
            if (rootSegment.equals(name))
            {
                rootSegmentNodeRef = childNodeRef;
                break;
            }
        }
        if (rootSegmentNodeRef == null) {
            throw new FileNotFoundException(targetNodePath);
        }
        // The first segment has already been resolved above, so only the remaining segments go to
        // resolveNamePath.
        pathSegments = pathSegments.subList(1, pathSegments.size());
        FileInfo fileInfo = fileFolderService.resolveNamePath(rootSegmentNodeRef, pathSegments);
        if (fileInfo == null) {
            throw new FileNotFoundException(targetNodePath);
        }

        return fileInfo.getNodeRef();
    }

    /**
     * Read access to a device subscription by id. Only an explicit DENIED on READ is refused. A
     * missing node, or one that is not a device subscription, returns null rather than throwing.
     */
    public DeviceSubscription getSubscriber(String subscriberId)
    {
        NodeRef deviceSubscriptionNodeRef = new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, subscriberId);

        if (permissionService.hasPermission(deviceSubscriptionNodeRef, PermissionService.READ) == AccessStatus.DENIED)
        {
            throw new AccessDeniedException("Access is denied.");
        }

        return getDeviceSubscription(deviceSubscriptionNodeRef);
    }

    /**
     * Builds a DeviceSubscription from a node. The person is found by walking two parent links:
     * the cm:contains parent is the device subscriptions container, and that container's
     * ASSOC_SUBSCRIBER_DEVICE_SUBSCRIPTIONS parent is the person. It returns null for a missing or
     * wrongly typed node, and throws if either parent link is absent.
     */
    private DeviceSubscription getDeviceSubscription(NodeRef deviceSubscriptionNodeRef)
    {
        DeviceSubscription subscriptionInfo = null;

        if (nodeService.exists(deviceSubscriptionNodeRef))
        {
            QName nodeType = nodeService.getType(deviceSubscriptionNodeRef);
            if (nodeType.equals(DeviceSyncModel.TYPE_DEVICE_SUBSCRIPTION))
            {
                Date createdAt = (Date)nodeService.getProperty(deviceSubscriptionNodeRef, ContentModel.PROP_CREATED);
                String deviceOS = (String)nodeService.getProperty(deviceSubscriptionNodeRef, DeviceSyncModel.PROP_DEVICE_OS);

                List<ChildAssociationRef> parentAssocs = nodeService.getParentAssocs(
                        deviceSubscriptionNodeRef,
                        ContentModel.ASSOC_CONTAINS,
                        RegexQNamePattern.MATCH_ALL);
                if (parentAssocs.size() == 0)
                {
                    throw new AlfrescoRuntimeException("Unable to find person NodeRef for device subscription");
                }
                // Only the first matching parent association is used at each level.
                NodeRef subscriptionContainerNodeRef = parentAssocs.get(0).getParentRef();

                parentAssocs = nodeService.getParentAssocs(
                        subscriptionContainerNodeRef,
                        DeviceSyncModel.ASSOC_SUBSCRIBER_DEVICE_SUBSCRIPTIONS,
                        RegexQNamePattern.MATCH_ALL);
                if (parentAssocs.size() == 0)
                {
                    throw new AlfrescoRuntimeException("Unable to find person NodeRef for device subscription");
                }
                NodeRef personNodeRef = parentAssocs.get(0).getParentRef();
                PersonService.PersonInfo personInfo = personService.getPerson(personNodeRef);
                String personId = personInfo.getUserName();
                // The sync service id comes from the registry for this person, so the result
                // matches what createSubscriber reported for the same node.
                SyncServiceInfo syncService = syncServiceRegistry.getSyncService(personNodeRef);
                subscriptionInfo = new DeviceSubscription(personId, deviceSubscriptionNodeRef, createdAt.getTime(), syncService.getId(), deviceOS);
            }
        }

        return subscriptionInfo;
    }

    /**
     * Turns a page of NodeRefs into DeviceSubscription values. The page is loaded into the node
     * DAO cache once up front, so the per-entry property and parent reads in getPage are served
     * from the cache. getPage rebuilds the list on each call, and an entry is null if its node no
     * longer exists.
     */
    private PagingResults<DeviceSubscription> wrapDeviceSubscriptionsList(String personId, final PagingResults<NodeRef> results, NodeRef deviceSubscriptionsContainer)
    {
        nodeDAO.cacheNodes(results.getPage());

        return new PagingResults<DeviceSubscription>()
        {
            @Override
            public String getQueryExecutionId()
            {
                return results.getQueryExecutionId();
            }

            @Override
            public List<DeviceSubscription> getPage()
            {
                List<NodeRef> page = results.getPage();
                List<DeviceSubscription> entries = new ArrayList<DeviceSubscription>(page.size());
                for (NodeRef subscriptionNodeRef : page)
                {
                    DeviceSubscription entry = getDeviceSubscription(subscriptionNodeRef);
                    entries.add(entry);
                }
                return entries;
            }

            @Override
            public boolean hasMoreItems()
            {
                return results.hasMoreItems();
            }

            @Override
            public Pair<Integer, Integer> getTotalResultCount() {
                return results.getTotalResultCount();
            }
        };
    }

    /**
     * Follows the ASSOC_NODE_SUBSCRIPTION association back to the owning device subscription.
     * Exactly one source is required: zero or several throws SyncSubscriptionException, so a node
     * subscription with no owner cannot be read.
     */
    private DeviceSubscription getDeviceSubscriptionFromNodeSubscription(NodeRef nodeSubscriptionNodeRef)
    {
        List<AssociationRef> deviceSubscriptionAssocationRefs = nodeService.getSourceAssocs(nodeSubscriptionNodeRef, DeviceSyncModel.ASSOC_NODE_SUBSCRIPTION);
        if (deviceSubscriptionAssocationRefs.size() != 1)
        {
            throw new SyncSubscriptionException("Should be only 1 device for a node subscription");
        }
        NodeRef deviceSubscriptionNodeRef = deviceSubscriptionAssocationRefs.get(0).getSourceRef();
        return getDeviceSubscription(deviceSubscriptionNodeRef);
    }

    /**
     * Display path of the node's parents plus its own cm:name. Example: a node named "a.txt" whose
     * parent display path is "/Company Home/Sites" gives "/Company Home/Sites/a.txt". Parent names
     * are rendered using the current user's permissions.
     */
    private String getPath(NodeRef nodeRef)
    {
        Path path = nodeService.getPath(nodeRef);
        StringBuilder nodePath = new StringBuilder(path.toDisplayPath(nodeService, permissionService));
        String  name  = (String)nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
        nodePath.append("/");
        nodePath.append(name);
        return nodePath.toString();
    }

    /**
     * Builds a NodeSyncSubscription, or returns null for a null NodeRef, a missing node, or a node
     * that is not a node subscription. With a target association the state is VALID and the path
     * is filled in; without it the state is MISSING_NODE and the path is null.
     */
    private NodeSyncSubscription getNodeSyncSubscription(NodeRef nodeSubscriptionNodeRef)
    {
        NodeSyncSubscription subscription = null;

        if ((nodeSubscriptionNodeRef != null) && nodeService.exists(nodeSubscriptionNodeRef))
        {
            QName nodeType = nodeService.getType(nodeSubscriptionNodeRef);
            if (nodeType.equals(DeviceSyncModel.TYPE_NODE_SUBSCRIPTION))
            {
                Date date = (Date)nodeService.getProperty(nodeSubscriptionNodeRef, ContentModel.PROP_CREATED);
                String subscriptionTypeString = (String)nodeService.getProperty(nodeSubscriptionNodeRef, DeviceSyncModel.PROP_SUBSCRIPTION_TYPE);
                // The stored string is turned back into the enum with valueOf, so it must equal a
                // constant name. An unknown value throws IllegalArgumentException, and an absent
                // property gives a null type.
                SubscriptionType subscriptionType = (subscriptionTypeString != null) ? SubscriptionType.valueOf(subscriptionTypeString) : null;
                Long createdAt = date.getTime();
                NodeRef targetNodeRef = getTargetNodeRef(nodeSubscriptionNodeRef);
                String nodePath = (targetNodeRef != null) ? getPath(targetNodeRef) : null;
                NodeSyncSubscription.State state = (targetNodeRef != null) ? NodeSyncSubscription.State.VALID : NodeSyncSubscription.State.MISSING_NODE;
                // Throws unless exactly one device subscription points at this node, which can
                // abort reading a node subscription with no owner.
                DeviceSubscription deviceSubscription = getDeviceSubscriptionFromNodeSubscription(nodeSubscriptionNodeRef);
                subscription = new NodeSyncSubscription(deviceSubscription, nodeSubscriptionNodeRef, state, subscriptionType, targetNodeRef, nodePath, createdAt);
            }
        }

        return subscription;
    }

    /**
     * Same lazy wrapping as wrapDeviceSubscriptionsList, but each NodeRef becomes a
     * NodeSyncSubscription through getNodeSyncSubscription. That call can be null for a node that
     * is gone, or can throw if the node has no owner.
     */
    private PagingResults<NodeSyncSubscription> wrapNodeSubscriptionsList(String personId, final PagingResults<NodeRef> results, NodeRef nodeSubscriptionsContainer)
    {
        nodeDAO.cacheNodes(results.getPage());

        return new PagingResults<NodeSyncSubscription>()
        {
            @Override
            public String getQueryExecutionId()
            {
                return results.getQueryExecutionId();
            }

            @Override
            public List<NodeSyncSubscription> getPage()
            {
                List<NodeRef> page = results.getPage();
                List<NodeSyncSubscription> entries = new ArrayList<NodeSyncSubscription>(page.size());
                for (NodeRef subscriptionNodeRef : page)
                {
                    NodeSyncSubscription entry = getNodeSyncSubscription(subscriptionNodeRef);
                    entries.add(entry);
                }
                return entries;
            }

            @Override
            public boolean hasMoreItems()
            {
                return results.hasMoreItems();
            }

            @Override
            public Pair<Integer, Integer> getTotalResultCount() {
                return results.getTotalResultCount();
            }
        };
    }

    /**
     * Pages the current user's device subscriptions, oldest first, through the device
     * subscriptions canned query. A user with no container yet gets an empty result, since the
     * container is looked up with create set to false.
     */
    public PagingResults<DeviceSubscription> listSubscribers(int skip, int maxItems)
    {
        String personId = AuthenticationUtil.getFullyAuthenticatedUser();
        NodeRef personNodeRef = personService.getPerson(personId);

        NodeRef deviceSubscriptionsContainer = getDeviceSubscriptionsContainer(personNodeRef, false);
        if (deviceSubscriptionsContainer != null)
        {
            List<Pair<QName,Boolean>> sort = new ArrayList<>();
            // true means ascending on the created date, so the first device registered comes
            // first.
            sort.add(new Pair<QName,Boolean>(ContentModel.PROP_CREATED, true));

            Set<QName> types = new HashSet<>();
            types.add(DeviceSyncModel.TYPE_DEVICE_SUBSCRIPTION);

            PagingRequest paging = new PagingRequest(skip, maxItems);
            // Asks the query to count every match, so getTotalResultCount can report the full
            // total and not a capped one.
            paging.setRequestTotalCountMax(Integer.MAX_VALUE);

            GetChildrenCannedQueryFactory getChildrenCannedQueryFactory = (GetChildrenCannedQueryFactory)cannedQueryRegistry.getNamedObject(CANNED_QUERY_GET_DEVICE_SUBSCRIPTIONS);
            GetChildrenCannedQuery cq = (GetChildrenCannedQuery)getChildrenCannedQueryFactory.getCannedQuery(deviceSubscriptionsContainer, null, null, types, null, sort, paging);

            // Execute the canned query
            CannedQueryResults<NodeRef> results = cq.execute();

            return wrapDeviceSubscriptionsList(personId, results, deviceSubscriptionsContainer);
        }

        return new EmptyPagingResults<>();
    }

    /**
     * Delegated to the DAO; the count is not limited to the current user.
     */
    public long countSubscribers()
    {
        return deviceSyncDAO.countSubscribers();
    }

    /**
     * Creates a node subscription linking a device subscription to a target node. The checks run
     * in order: the target must exist, READ on the target must be ALLOWED, and WRITE on the device
     * subscription must not be DENIED. The target then gets the synced aspect so that
     * beforeDeleteNode fires when it is deleted. The node subscription is stored in the owning
     * person's container, and OnSyncSubscribe fires last.
     */
    public NodeSyncSubscription subscribeToNode(String deviceSubscriptionId, SubscriptionType subscriptionType, NodeRef targetNodeRef)
    {
        NodeRef nodeSubscriptionNodeRef = null;

        if (!nodeService.exists(targetNodeRef))
        {
            throw new IllegalArgumentException();
        }

        // Note: lack of Read permission could mean the node exists but the sync client does not have read permission
        if (permissionService.hasPermission(targetNodeRef, PermissionService.READ) != AccessStatus.ALLOWED)
        {
            throw new AccessDeniedException("No read permission on node");
        }

        NodeRef deviceSubscriptionNodeRef = new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, deviceSubscriptionId);

        if (permissionService.hasPermission(deviceSubscriptionNodeRef, PermissionService.WRITE) == AccessStatus.DENIED)
        {
            throw new AccessDeniedException("Access is denied.");
        }

        if (!nodeService.hasAspect(targetNodeRef, DeviceSyncModel.ASPECT_DEVICE_SYNCED))
        {
            // Adding this aspect is what attaches the beforeDeleteNode behaviour bound in init to
            // this target.
            nodeService.addAspect(targetNodeRef, DeviceSyncModel.ASPECT_DEVICE_SYNCED, null);
        }

        DeviceSubscription deviceSubscriptionInfo = getDeviceSubscription(deviceSubscriptionNodeRef);
        if (deviceSubscriptionInfo == null)
        {
            throw new SyncSubscriptionException("Device subscription does not exist");
        }
        NodeRef subscriberNodeRef = deviceSubscriptionInfo.getSubscriptionNodeRef();
        // The container belongs to the person who owns the device subscription, not to the caller.
        String personId = deviceSubscriptionInfo.getPersonId();

        NodeRef personNodeRef = personService.getPerson(personId);

        NodeRef nodeSubscriptionsContainer = getNodeSubscriptionsContainer(personNodeRef, true);
        if (nodeSubscriptionsContainer != null)
        {
            String name = GUID.generate();
            QName assocQName = QName.createQName("devicesync:"+name);
            Map<QName,Serializable> properties = new HashMap<>();
            properties.put(ContentModel.PROP_NAME, name);
            // Stored with toString and read back with SubscriptionType.valueOf in
            // getNodeSyncSubscription. The round trip works only while toString returns the enum
            // constant's name.
            properties.put(DeviceSyncModel.PROP_SUBSCRIPTION_TYPE, subscriptionType.toString());
            nodeSubscriptionNodeRef = nodeService.createNode(
                    nodeSubscriptionsContainer,
                    ContentModel.ASSOC_CONTAINS,
                    assocQName,
                    DeviceSyncModel.TYPE_NODE_SUBSCRIPTION, properties
                    ).getChildRef();
            // These two associations are the links that getDeviceSubscriptionFromNodeSubscription
            // and getTargetNodeRef follow back. Without the first one, later reads of this
            // subscription throw.
            nodeService.createAssociation(subscriberNodeRef, nodeSubscriptionNodeRef, DeviceSyncModel.ASSOC_NODE_SUBSCRIPTION);
            nodeService.createAssociation(nodeSubscriptionNodeRef, targetNodeRef, DeviceSyncModel.ASSOC_NODE);

            Date date = (Date)nodeService.getProperty(nodeSubscriptionNodeRef, ContentModel.PROP_CREATED);
            Long createdAt = date.getTime();
            String path = getPath(targetNodeRef);
            // VALID is set directly because the target's existence was checked at the start of
            // this method.
            NodeSyncSubscription nodeSubscription = new NodeSyncSubscription(deviceSubscriptionInfo, nodeSubscriptionNodeRef, NodeSyncSubscription.State.VALID, subscriptionType, targetNodeRef, path, createdAt);

            QName nodeClass = nodeService.getType(nodeSubscriptionNodeRef);
            DeviceSyncPolicies.OnSyncSubscribePolicy policy = onSyncSubscribeDelegate.get(nodeSubscriptionNodeRef, nodeClass);
            policy.onSubscribe(nodeSubscription);

            return nodeSubscription;
        }
        else
        {
            throw new AlfrescoRuntimeException("Unable to get node subscriptions container for "+personId);
        }
    }

    /**
     * Public removal by id. Only an explicit DENIED on DELETE is refused. After that it does the
     * same work as the NodeRef overload that removeSubscriber calls for each linked node.
     */
    public NodeSyncSubscription removeNodeSyncSubscription(String nodeSyncSubscriptionId)
    {
        NodeRef nodeSubscriptionNodeRef = new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, nodeSyncSubscriptionId);

        if (permissionService.hasPermission(nodeSubscriptionNodeRef, PermissionService.DELETE) == AccessStatus.DENIED)
        {
            throw new AccessDeniedException("Access is denied.");
        }

        return removeNodeSyncSubscription(nodeSubscriptionNodeRef);
    }

    /**
     * Removes one node subscription and returns the subscription as it was read before deletion. A
     * null NodeRef, a missing node, a node of another type, or a node with no resolvable device
     * subscription all throw before anything changes.
     */
    private NodeSyncSubscription removeNodeSyncSubscription(NodeRef nodeSubscriptionNodeRef)
    {
        if (nodeSubscriptionNodeRef == null)
        {
            throw new SyncSubscriptionException("Node subscription NodeRef is null.");
        }

        NodeSyncSubscription nodeSyncSubscription = getNodeSyncSubscription(nodeSubscriptionNodeRef);
        if (nodeSyncSubscription == null)
        {
             throw new SubscriptionDoesNotExistException(nodeSubscriptionNodeRef.getId());
        }

        DeviceSubscription deviceSubscription = nodeSyncSubscription.getDeviceSubscription();
        if (deviceSubscription == null)
        {
            throw new SubscriptionDoesNotExistException(nodeSubscriptionNodeRef.getId());
        }
        NodeRef deviceSubscriptionNodeRef = deviceSubscription.getSubscriptionNodeRef();
        // Both associations are removed, then the node is deleted, and only after that does the
        // unsubscribe policy fire. A deleted target (MISSING_NODE) took its association with it.
        nodeService.removeAssociation(deviceSubscriptionNodeRef, nodeSubscriptionNodeRef, DeviceSyncModel.ASSOC_NODE_SUBSCRIPTION);

        NodeRef targetNodeRef = nodeSyncSubscription.getTargetNodeRef();
        if (targetNodeRef != null)
        {
            nodeService.removeAssociation(nodeSubscriptionNodeRef, targetNodeRef, DeviceSyncModel.ASSOC_NODE);
        }
        nodeService.deleteNode(nodeSubscriptionNodeRef);

        QName nodeClass = DeviceSyncModel.TYPE_NODE_SUBSCRIPTION;
        // The class is passed as a constant because the node has just been deleted, so its type
        // can no longer be read from the node service.
        DeviceSyncPolicies.OnSyncUnsubscribePolicy policy = onSyncUnsubscribeDelegate.get(nodeSubscriptionNodeRef, nodeClass);
        policy.onUnsubscribe(nodeSyncSubscription);

        return nodeSyncSubscription;
    }

    /**
     * Read access to a node subscription by id. Only an explicit DENIED on READ is refused, and a
     * missing or wrongly typed node returns null.
     */
    public NodeSyncSubscription getNodeSyncSubscription(String nodeSyncSubscriptionId)
    {
        NodeRef nodeSubscriptionNodeRef = new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, nodeSyncSubscriptionId);

        if (permissionService.hasPermission(nodeSubscriptionNodeRef, PermissionService.READ) == AccessStatus.DENIED)
        {
            throw new AccessDeniedException("Access is denied.");
        }

        return getNodeSyncSubscription(nodeSubscriptionNodeRef);
    }

    /**
     * Pages the node subscriptions of the given device subscription, newest first, through the
     * node subscriptions canned query. The current user's container only decides whether the query
     * runs: a user who has never subscribed to a node gets an empty result for any subscriberId.
     */
    public PagingResults<NodeSyncSubscription> listNodeSubscriptionsBySubscriber(String subscriberId, int skip, int maxItems)
    {
        String personId = AuthenticationUtil.getFullyAuthenticatedUser();
        NodeRef personNodeRef = personService.getPerson(personId);

        NodeRef nodeSubscriptionsContainer = getNodeSubscriptionsContainer(personNodeRef, false);
        if (nodeSubscriptionsContainer != null)
        {
            List<Pair<?, CannedQuerySortDetails.SortOrder>> sort = new ArrayList<>();
            // The factory's sort key here is the string "createdAt" in descending order, not a
            // QName, unlike the ascending child sort in listSubscribers.
            sort.add(new Pair<>("createdAt", CannedQuerySortDetails.SortOrder.DESCENDING));

            Set<QName> types = new HashSet<>();
            types.add(DeviceSyncModel.TYPE_NODE_SUBSCRIPTION);

            GetNodeSubscriptionsCannedQueryFactory getNodeSubscriptionsCannedQueryFactory = (GetNodeSubscriptionsCannedQueryFactory)cannedQueryRegistry.getNamedObject(CANNED_QUERY_GET_NODE_SUBSCRIPTIONS);
            GetNodeSubscriptionsCannedQueryParams parameterBean = new GetNodeSubscriptionsCannedQueryParams(subscriberId);
            CannedQueryPageDetails pageDetails = new CannedQueryPageDetails(skip, maxItems);
            CannedQuerySortDetails sortDetails = new CannedQuerySortDetails(sort);
            // Integer.MAX_VALUE lets the query count every match for the total; the trailing null
            // gives no query execution id.
            CannedQueryParameters parameters = new CannedQueryParameters(parameterBean, pageDetails, sortDetails, Integer.MAX_VALUE, null);
            GetNodeSubscriptionsCannedQuery cq = getNodeSubscriptionsCannedQueryFactory.getCannedQuery(parameters);

            // Execute the canned query
            CannedQueryResults<NodeRef> results = cq.execute();

            return wrapNodeSubscriptionsList(personId, results, nodeSubscriptionsContainer);
        }

        return new EmptyPagingResults<>();
    }

    @Override
    public void beforeDeleteNode(NodeRef nodeRef)
    {
        List<AssociationRef> assocs = nodeService.getSourceAssocs(nodeRef, DeviceSyncModel.ASSOC_NODE);
        if (assocs.size() > 0)
        {
            for (AssociationRef assoc : assocs)
            {
                NodeRef nodeSubscriptionNodeRef = assoc.getSourceRef();
                NodeSyncSubscription nodeSyncSubscription = getNodeSyncSubscription(nodeSubscriptionNodeRef);
                QName nodeClass = DeviceSyncModel.TYPE_NODE_SUBSCRIPTION;
                DeviceSyncPolicies.OnSubscribedNodeRemovedPolicy policy = onSubscribedNodeRemovedDelegate.get(nodeSubscriptionNodeRef, nodeClass);
                policy.onSubscribedNodeRemoved(nodeSyncSubscription);
            }
        }
    }

    /**
     * Looks the sync service up by its own id, unlike the person-based lookup used when building
     * subscriptions.
     */
    public SyncServiceInfo getSyncServiceInfo(String syncerId)
    {
        return syncServiceRegistry.getSyncService(syncerId);
    }

    /**
     * Delegated entirely to the DAO, which returns its own TxnList result.
     */
    public TxnList checkTxns(TxnList txns)
    {
        return deviceSyncDAO.checkTxns(txns);
    }
}
