/*
 * Drives the device sync REST resources, web scripts and DAOs inside one Spring context built for
 * the whole class. Before the context is built, system properties name two syncer URIs, cap
 * subscribers per user at three and point the metadata lookup at a local HTTP server. Nodes are
 * set up as the system user through NodeService, while API calls run as fresh users so that
 * ownership and access checks apply. The context, the resources fetched in start and the server
 * are shared by every test, so each test makes its own user and folders. stop tears these down and
 * clears the properties.
 */
package org.alfresco.repo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.alfresco.events.types.SubscriptionType;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.repo.stubs.RestApiContainer;
import org.alfresco.repo.stubs.WebScriptContainer;
import org.alfresco.repo.sync.api.DeviceNodeSubscriptionsRelationshipResource;
import org.alfresco.repo.sync.api.DeviceSubscriptionsEntityResource;
import org.alfresco.repo.sync.api.NodeStatsEntityResource;
import org.alfresco.repo.sync.api.SyncEntityResource;
import org.alfresco.repo.sync.api.model.DeviceSubscription;
import org.alfresco.repo.sync.api.model.NodeStatInfo;
import org.alfresco.repo.sync.api.model.NodeSubscription;
import org.alfresco.repo.sync.api.model.SyncService;
import org.alfresco.repo.sync.service.DeviceSyncModel;
import org.alfresco.repo.sync.service.DeviceSyncService;
import org.alfresco.repo.sync.service.dao.DeviceSyncDAOImpl;
import org.alfresco.repo.sync.service.dao.SyncServiceRegistryDAOImpl;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.repo.sync.service.entity.SyncServiceInfo;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.rest.framework.core.exceptions.EntityNotFoundException;
import org.alfresco.rest.framework.core.exceptions.InvalidArgumentException;
import org.alfresco.rest.framework.core.exceptions.RelationshipResourceNotFoundException;
import org.alfresco.rest.framework.resource.parameters.CollectionWithPagingInfo;
import org.alfresco.rest.framework.resource.parameters.Paging;
import org.alfresco.rest.framework.resource.parameters.Params;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The device sync jobs through the module's context on the stand-in host, behind the test module's
 * dummy component checker. REST resources and web scripts are called through the host's containers
 * as a user; the syncer URIs name one syncer and one "localhost" entry, whose host name comes from a
 * local metadata answer.
 */
public class DeviceSyncJobsTest
{
    /**
     * Body the local metadata server answers with;
     * numbersTheSyncersAndAsksTheMetadataHostForLocalhost expects it inside the second syncer's
     * URI.
     */
    private static final String METADATA_HOST_NAME = "sync-host.metadata.test";
    /**
     * Skip 0, take up to 10: used wherever paging is not what a check is about.
     */
    private static final Params PAGE = Params.valueOf(Paging.valueOf(0, 10));
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Started before the context, so its port is known when dsync.metadata.host is set.
     */
    private static HttpServer metadata;
    private static ClassPathXmlApplicationContext context;
    private static RestApiContainer api;
    private static NodeService nodeService;
    private static DeviceSubscriptionsEntityResource subscribers;
    private static DeviceNodeSubscriptionsRelationshipResource subscriptions;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the OS choose a free port, and a backlog of 0 takes the system default.
        metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under this path gets a 200 whose body is the host name, with the length
        // set to its exact byte count.
        metadata.createContext("/latest/meta-data/public-hostname", exchange -> {
            byte[] answer = METADATA_HOST_NAME.getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        metadata.start();
        // These must be set before testContext is called, because that is where the beans are
        // built. The limit of three is what the fourth createSubscriber call in
        // createsSubscriberUnderTheUsersContainerWithinTheLimits runs into.
        System.setProperty("dsync.metadata.host", "127.0.0.1:" + metadata.getAddress().getPort());
        System.setProperty("dsync.service.uris", "https://sync0.test:9090/alfresco, localhost");
        System.setProperty("dsync.subscribers.max", "3");
        context = DeviceSyncHostJobsTest.testContext();
        api = context.getBean(RestApiContainer.class);
        nodeService = context.getBean("NodeService", NodeService.class);
        // Looked up once by entity and relationship name in the REST container, then reused by
        // every test.
        subscribers = api.entity("subscribers", DeviceSubscriptionsEntityResource.class);
        subscriptions = api.relationship("subscribers", "subscriptions", DeviceNodeSubscriptionsRelationshipResource.class);
    }

    @AfterClass
    public static void stop()
    {
        // The properties are cleared so that later classes in the same JVM do not inherit them.
        context.close();
        metadata.stop(0);
        System.clearProperty("dsync.metadata.host");
        System.clearProperty("dsync.service.uris");
        System.clearProperty("dsync.subscribers.max");
    }

    /**
     * Node creation and deletion run as the system user, so setup does not depend on a test user's
     * permissions.
     */
    private static <R> R asSystem(AuthenticationUtil.RunAsWork<R> work)
    {
        return DeviceSyncHostJobsTest.as(context, AuthenticationUtil.getSystemUserName(), work::doWork);
    }

    private static String newUser()
    {
        return DeviceSyncHostJobsTest.newUser(context);
    }

    /**
     * The name serves as both cm:name and the association's local name. Content is added only when
     * it is non-null, which lets folders pass null.
     */
    private static NodeRef create(NodeRef parent, String name, QName type, Serializable content)
    {
        Map<QName, Serializable> properties = new HashMap<>();
        properties.put(ContentModel.PROP_NAME, name);
        if (content != null)
        {
            properties.put(ContentModel.PROP_CONTENT, content);
        }
        return asSystem(() -> nodeService.createNode(parent, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name), type, properties).getChildRef());
    }

    /** A new folder in Company Home, which every user may read. */
    private static NodeRef newFolder()
    {
        // Company Home is found by scanning the store root's children for that name. get() throws
        // if no child matches.
        NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        NodeRef companyHome = nodeService.getChildAssocs(root).stream().map(ChildAssociationRef::getChildRef)
                .filter(n -> "Company Home".equals(nodeService.getProperty(n, ContentModel.PROP_NAME))).findFirst().get();
        // The GUID keeps folders from different tests apart in the shared repository.
        return create(companyHome, "folder-" + GUID.generate(), ContentModel.TYPE_FOLDER, null);
    }

    private static DeviceSubscription subscriber(String deviceOS, String clientVersion)
    {
        DeviceSubscription subscriber = new DeviceSubscription();
        subscriber.setDeviceOS(deviceOS);
        subscriber.setClientVersion(clientVersion);
        return subscriber;
    }

    private static DeviceSubscription createSubscriber(String user)
    {
        // Every subscriber made here is Android 1.2. The single created entry is returned.
        return api.call(user, () -> subscribers.create(List.of(subscriber("Android", "1.2")), PAGE)).get(0);
    }

    private static NodeSubscription target(String nodeId, String path, SubscriptionType type)
    {
        NodeSubscription subscription = new NodeSubscription();
        subscription.setTargetNodeId(nodeId);
        subscription.setTargetPath(path);
        subscription.setSubscriptionType(type);
        return subscription;
    }

    /**
     * The node is subscribed by id only, as CONTENT, and the resource fills in the path.
     */
    private static NodeSubscription subscribe(String user, String subscriberId, NodeRef node)
    {
        return api.call(user, () -> subscriptions.create(subscriberId, List.of(target(node.getId(), null, SubscriptionType.CONTENT)), PAGE)).get(0);
    }

    /**
     * Passes only when call throws an instance of expected. The AssertionError from fail is an
     * Error, not an Exception, so it escapes the catch and the test fails.
     */
    private static void assertRefused(Class<? extends Exception> expected, Runnable call)
    {
        try
        {
            call.run();
            fail("Expected " + expected.getSimpleName());
        }
        catch (Exception e)
        {
            assertTrue("Got " + e, expected.isInstance(e));
        }
    }

    /**
     * Turns an id returned by the REST layer back into a node in the workspace SpacesStore.
     */
    private static NodeRef ref(String id)
    {
        return new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, id);
    }

    @Test
    public void createsSubscriberUnderTheUsersContainerWithinTheLimits()
    {
        String user = newUser();
        DeviceSubscription created = createSubscriber(user);

        // The subscriber's id is its node id, so the node can be inspected directly.
        NodeRef node = ref(created.getDeviceSubscriptionId());
        assertEquals(DeviceSyncModel.TYPE_DEVICE_SUBSCRIPTION, nodeService.getType(node));
        assertEquals("Android", nodeService.getProperty(node, DeviceSyncModel.PROP_DEVICE_OS));
        // The subscriber lives in a container. The container's primary parent association has type
        // ASSOC_SUBSCRIBER_DEVICE_SUBSCRIPTIONS and comes from the user's person node.
        NodeRef container = nodeService.getPrimaryParent(node).getParentRef();
        ChildAssociationRef containerAssoc = nodeService.getPrimaryParent(container);
        assertEquals(DeviceSyncModel.ASSOC_SUBSCRIBER_DEVICE_SUBSCRIPTIONS, containerAssoc.getTypeQName());
        assertEquals(context.getBean("PersonService", org.alfresco.service.cmr.security.PersonService.class).getPerson(user),
                containerAssoc.getParentRef());
        // Two URIs are configured, so the syncer id assigned is either 0 or 1.
        assertTrue(List.of("0", "1").contains(created.getSyncServiceId()));

        assertRefused(InvalidArgumentException.class, () -> api.call(user, () -> subscribers.create(List.of(subscriber("", "1.2")), PAGE)));
        assertRefused(InvalidArgumentException.class, () -> api.call(user, () -> subscribers.create(List.of(subscriber("iOS", "0.9.9")), PAGE)));
        // The stand-in repository is 5.2, so a client must give its version.
        assertRefused(InvalidArgumentException.class, () -> api.call(user, () -> subscribers.create(List.of(subscriber("iOS", null)), PAGE)));
        // With the first subscriber this makes three, so a fourth is refused. The three refused
        // creates above did not count toward the limit.
        createSubscriber(user);
        createSubscriber(user);
        assertRefused(InvalidArgumentException.class, () -> createSubscriber(user));
    }

    @Test
    public void getsListsAndDeletesOnlyTheUsersOwnSubscribers()
    {
        String user = newUser();
        String first = createSubscriber(user).getDeviceSubscriptionId();
        createSubscriber(user);
        createSubscriber(user);

        // Paging.valueOf(1, 1) skips one and takes one. One item comes back, while the total is
        // still 3 and more remain.
        CollectionWithPagingInfo<DeviceSubscription> page = api.call(user, () -> subscribers.readAll(Params.valueOf(Paging.valueOf(1, 1))));
        assertEquals(1, page.getCollection().size());
        assertEquals(Integer.valueOf(3), page.getTotalItems());
        assertTrue(page.hasMoreItems());
        assertEquals("Android", api.call(user, () -> subscribers.readById(first, PAGE)).getDeviceOS());

        String other = newUser();
        // Another user sees none of these subscribers. Reading or deleting one of them by id gives
        // AccessDeniedException, not a not-found error.
        assertEquals(Integer.valueOf(0), api.call(other, () -> subscribers.readAll(PAGE)).getTotalItems());
        assertRefused(AccessDeniedException.class, () -> api.call(other, () -> subscribers.readById(first, PAGE)));
        assertRefused(AccessDeniedException.class, () -> api.call(other, () -> { subscribers.delete(first, PAGE); return null; }));

        api.call(user, () -> { subscribers.delete(first, PAGE); return null; });
        // Once deleted, both reading and deleting again give EntityNotFoundException, and the
        // total drops from 3 to 2.
        assertRefused(EntityNotFoundException.class, () -> api.call(user, () -> subscribers.readById(first, PAGE)));
        assertRefused(EntityNotFoundException.class, () -> api.call(user, () -> { subscribers.delete(first, PAGE); return null; }));
        assertEquals(Integer.valueOf(2), api.call(user, () -> subscribers.readAll(PAGE)).getTotalItems());
    }

    @Test
    public void subscribesANodeByIdAndByPathBelowTheSyncRoot()
    {
        String user = newUser();
        String subscriber = createSubscriber(user).getDeviceSubscriptionId();
        NodeRef folder = newFolder();
        NodeRef child = create(folder, "child", ContentModel.TYPE_FOLDER, null);
        String folderName = (String) nodeService.getProperty(folder, ContentModel.PROP_NAME);

        // Subscribing by id fills in the path from Company Home, the owning subscriber and VALID
        // state. It also puts the synced aspect on the target.
        NodeSubscription byId = subscribe(user, subscriber, folder);
        assertEquals(folder.getId(), byId.getTargetNodeId());
        assertEquals("/Company Home/" + folderName, byId.getTargetPath());
        assertEquals(subscriber, byId.getDeviceSubscriptionId());
        assertEquals(NodeSyncSubscription.State.VALID, byId.getState());
        assertTrue(nodeService.hasAspect(folder, DeviceSyncModel.ASPECT_DEVICE_SYNCED));

        // A path alone is resolved to the child's node id, and the child gets the aspect as well.
        NodeSubscription byPath = api.call(user, () -> subscriptions.create(subscriber,
                List.of(target(null, "/Company Home/" + folderName + "/child", SubscriptionType.CONTENT)), PAGE)).get(0);
        assertEquals(child.getId(), byPath.getTargetNodeId());
        assertTrue(nodeService.hasAspect(child, DeviceSyncModel.ASPECT_DEVICE_SYNCED));

        // Each of these is refused: neither id nor path, no subscription type, a path to a child
        // that does not exist, and a path not under /Company Home.
        for (NodeSubscription refused : List.of(target(null, null, SubscriptionType.CONTENT), target(folder.getId(), null, null),
                target(null, "/Company Home/" + folderName + "/missing", SubscriptionType.CONTENT), target(null, "/Nowhere", SubscriptionType.CONTENT)))
        {
            assertRefused(InvalidArgumentException.class, () -> api.call(user, () -> subscriptions.create(subscriber, List.of(refused), PAGE)));
        }
    }

    @Test
    public void getsListsAndDeletesNodeSubscriptionsAndReportsDeletedTargets() throws InterruptedException
    {
        String user = newUser();
        String subscriber = createSubscriber(user).getDeviceSubscriptionId();
        NodeRef folder = newFolder();
        NodeRef kept = create(folder, "kept", ContentModel.TYPE_FOLDER, null);
        String older = subscribe(user, subscriber, folder).getSubscriptionNodeRef().getId();
        // The pause gives the two subscriptions different creation times, so their order in the
        // list is fixed.
        Thread.sleep(5);
        String newer = subscribe(user, subscriber, kept).getSubscriptionNodeRef().getId();

        // A page of one item holds the newer subscription, so the list runs newest first.
        CollectionWithPagingInfo<NodeSubscription> page = api.call(user, () -> subscriptions.readAll(subscriber, Params.valueOf(Paging.valueOf(0, 1))));
        assertEquals(List.of(newer), page.getCollection().stream().map(s -> s.getSubscriptionNodeRef().getId()).collect(Collectors.toList()));
        assertEquals(Integer.valueOf(2), page.getTotalItems());
        assertTrue(page.hasMoreItems());

        // Deleting the target folder leaves the subscription in place, now reported as
        // MISSING_NODE with no path.
        asSystem(() -> { nodeService.deleteNode(folder); return null; });
        NodeSubscription missing = api.call(user, () -> subscriptions.readById(subscriber, older, PAGE));
        assertEquals(NodeSyncSubscription.State.MISSING_NODE, missing.getState());
        assertNull(missing.getTargetPath());

        api.call(user, () -> { subscriptions.delete(subscriber, older, PAGE); return null; });
        // Lookups through the relationship that find nothing give
        // RelationshipResourceNotFoundException, not EntityNotFoundException.
        assertRefused(RelationshipResourceNotFoundException.class, () -> api.call(user, () -> subscriptions.readById(subscriber, older, PAGE)));
        assertRefused(RelationshipResourceNotFoundException.class, () -> api.call(user, () -> { subscriptions.delete(subscriber, older, PAGE); return null; }));
        assertEquals(Integer.valueOf(1), api.call(user, () -> subscriptions.readAll(subscriber, PAGE)).getTotalItems());

        // Removing the subscriber removes its node subscriptions too.
        api.call(user, () -> { subscribers.delete(subscriber, PAGE); return null; });
        assertFalse(nodeService.exists(ref(newer)));
    }

    @Test
    public void showsTheSyncerAndTheSyncConfiguration() throws Exception
    {
        String user = newUser();
        // Syncer 0 carries the first configured URI unchanged, together with a minimum client
        // version of 1.0.
        SyncService syncer = api.call(user, () -> api.entity("syncers", SyncEntityResource.class).readById("0", PAGE));
        assertEquals("0", syncer.getId());
        assertEquals("https://sync0.test:9090/alfresco", syncer.getUri());
        assertEquals("1.0", syncer.getConfig().getDsyncClientVersionMin());

        // The config web script returns the same syncer as JSON, plus repository info and node
        // type filters.
        JsonNode config = JSON.readTree(context.getBean(WebScriptContainer.class).execute("GET", "/api/devicesync/config", null, user));
        assertEquals("0", config.path("id").asText());
        assertEquals("https://sync0.test:9090/alfresco", config.path("uri").asText());
        assertEquals("1.0", config.path("config").path("dsyncClientVersionMin").asText());
        assertEquals("5.2.0", config.path("config").path("repoInfo").path("versionLabel").asText());
        assertEquals("Community", config.path("config").path("repoInfo").path("edition").asText());
        // cm:systemfolder is among the filtered node types but missing from the whitelist, while
        // cm:folder is on the whitelist.
        String nodeTypes = config.path("config").path("filters").path("nodeTypes").toString();
        assertTrue(nodeTypes, nodeTypes.contains("\"cm:thumbnail\"") && nodeTypes.contains("\"cm:systemfolder\""));
        String whitelist = config.path("config").path("filters").path("nodeTypesWhitelist").toString();
        assertTrue(whitelist, whitelist.contains("\"cm:folder\"") && !whitelist.contains("cm:systemfolder"));
    }

    /**
     * Creates a document in a new folder inside one system transaction. The id is read inside that
     * work, so it is the id of the transaction that commits the document.
     */
    private static String commitATransaction()
    {
        return asSystem(() -> {
            create(newFolder(), "doc", ContentModel.TYPE_CONTENT, null);
            return AlfrescoTransactionSupport.getTransactionId();
        });
    }

    /**
     * For ids a and b, posts
     * {"txns":[{"txnId":"a","commitTimeMs":1},{"txnId":"b","commitTimeMs":1}]}, with a comma
     * before every entry but the first. Returns every txnId found in the answer.
     */
    private static List<String> checkTxns(String user, String... txnIds) throws Exception
    {
        StringBuilder body = new StringBuilder("{\"txns\":[");
        for (int i = 0; i < txnIds.length; i++)
        {
            body.append(i > 0 ? "," : "").append("{\"txnId\":\"").append(txnIds[i]).append("\",\"commitTimeMs\":1}");
        }
        String answer = context.getBean(WebScriptContainer.class).execute("POST", "/api/devicesync/transactions", body + "]}", user);
        return JSON.readTree(answer).path("txns").findValuesAsText("txnId");
    }

    @Test
    public void answersThePostedTransactionsNotCommittedWithinTheLagWindow() throws Exception
    {
        String user = newUser();
        String committed = commitATransaction();
        // The committed transaction is left out of the answer and the unknown id is returned. An
        // empty list gives an empty answer.
        assertEquals(List.of("unknown-txn"), checkTxns(user, committed, "unknown-txn"));
        assertEquals(List.of(), checkTxns(user));

        // Only the window back from the newest transaction is looked at (the first row past it still counts).
        DeviceSyncDAOImpl dao = context.getBean("deviceSyncDAO", DeviceSyncDAOImpl.class);
        // With a 20 ms window and 50 ms pauses, the window back from newest holds only newest. The
        // middle transaction is the first row past the window, and old lies beyond it, so old is
        // answered even though it committed.
        dao.setMaxCheckTxnLagMs(20);
        try
        {
            String old = commitATransaction();
            Thread.sleep(50);
            commitATransaction();
            Thread.sleep(50);
            String newest = commitATransaction();
            assertEquals(List.of(old), checkTxns(user, old, newest));
        }
        finally
        {
            // Reset to 5000 even when the test fails, because every test in the class uses this
            // DAO bean.
            dao.setMaxCheckTxnLagMs(5000);
        }
    }

    @Test
    public void sumsTheContentBelowAFolder()
    {
        NodeRef folder = newFolder();
        // Sizes 10 and 32 below the folder sum to 42 over 2 documents. The 99-byte file in another
        // folder is not counted.
        create(folder, "a.txt", ContentModel.TYPE_CONTENT, new ContentData("store://a", "text/plain", 10, "UTF-8"));
        NodeRef sub = create(folder, "sub", ContentModel.TYPE_FOLDER, null);
        NodeRef b = create(sub, "b.txt", ContentModel.TYPE_CONTENT, new ContentData("store://b", "text/plain", 32, "UTF-8"));
        create(newFolder(), "elsewhere.txt", ContentModel.TYPE_CONTENT, new ContentData("store://c", "text/plain", 99, "UTF-8"));

        NodeStatsEntityResource stats = api.entity("nodes-stats", NodeStatsEntityResource.class);
        String user = newUser();
        NodeStatInfo info = api.call(user, () -> stats.readById(folder.getId(), PAGE));
        assertEquals(Long.valueOf(42), info.getSizeInBytes());
        assertEquals(Long.valueOf(2), info.getNumberOfDocuments());
        // Asking for stats on a document rather than a folder is refused.
        assertRefused(InvalidArgumentException.class, () -> api.call(user, () -> stats.readById(b.getId(), PAGE)));
    }

    @Test
    public void numbersTheSyncersAndAsksTheMetadataHostForLocalhost() throws Exception
    {
        SyncServiceRegistryDAOImpl registry = context.getBean(SyncServiceRegistryDAOImpl.class);
        List<SyncServiceInfo> syncers = registry.getSyncers();
        // Syncer ids are the URIs' positions in the configured list, counting from 0.
        assertEquals(List.of("0", "1"), syncers.stream().map(SyncServiceInfo::getId).collect(Collectors.toList()));
        assertEquals("https://sync0.test:9090/alfresco", syncers.get(0).getUri());
        // localhost is replaced by the metadata answer, with https, port 9090 and /alfresco around
        // it.
        assertEquals("https://" + METADATA_HOST_NAME + ":9090/alfresco", syncers.get(1).getUri());
        // A listing page of up to ten reports a total of 2.
        assertEquals(Integer.valueOf(2), registry.list(0, 10).getTotalResultCount().getFirst());

        // Where the metadata host refuses the connection, the local host name is taken.
        SyncServiceRegistryDAOImpl refused = new SyncServiceRegistryDAOImpl();
        refused.setMetadataHost("127.0.0.1:1");
        // The empty middle entry still takes a position, so c.test is syncer 2. The blank entry at
        // position 1 resolves like localhost, and falls back to the local canonical host name.
        refused.setSyncServiceUris("https://a.test/alfresco,,https://c.test/alfresco");
        assertEquals("https://" + InetAddress.getLocalHost().getCanonicalHostName() + ":9090/alfresco", refused.getSyncService("1").getUri());
        assertEquals("https://c.test/alfresco", refused.getSyncService("2").getUri());
    }

    @Test
    public void countsSubscribersInTheRepositoryDatabase()
    {
        DeviceSyncUsageComponent usage = context.getBean("deviceSyncUsageComponent", DeviceSyncUsageComponent.class);
        DeviceSyncService service = context.getBean("DeviceSyncService", DeviceSyncService.class);
        // Counts are compared with before, because other tests in the class leave subscribers in
        // the shared repository.
        long before = usage.countSubscribers();
        String user = newUser();
        String first = createSubscriber(user).getDeviceSubscriptionId();
        createSubscriber(user);
        assertEquals(before + 2, usage.countSubscribers());
        api.call(user, () -> { subscribers.delete(first, PAGE); return null; });
        // After one deletion the service's count agrees with the component's: one above the
        // starting count.
        assertEquals(before + 1, service.countSubscribers());
    }
}
