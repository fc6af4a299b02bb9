/*
 * Starts the host context with the device sync test module once for the whole class and checks
 * what the module does there end to end. It checks versioning on synced nodes, sync events on the
 * device sync topic, the node events route, the MBeans, the event filters and the client
 * configuration. Each test reads the topic through one consumer queue, which is drained before
 * every test so a test sees only the messages its own steps cause. Work runs as a chosen user in a
 * retrying transaction through the as helpers, so the sync events raised inside reach the topic
 * only after that transaction commits.
 */
package org.alfresco.repo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.alfresco.events.types.BasicNodeEventImpl;
import org.alfresco.events.types.Event;
import org.alfresco.events.types.NodeAddedEvent;
import org.alfresco.events.types.NodeRemovedEvent;
import org.alfresco.events.types.SubscriptionType;
import org.alfresco.events.types.TransactionCommittedEvent;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.stubs.CheckOutCheckInServiceImpl;
import org.alfresco.repo.sync.config.Configuration;
import org.alfresco.repo.sync.filter.RMClassifiedChecker;
import org.alfresco.repo.sync.filter.SyncEventFilterApplier;
import org.alfresco.repo.sync.jmx.EventMonitor;
import org.alfresco.repo.sync.service.DeviceSyncModel;
import org.alfresco.repo.sync.service.DeviceSyncService;
import org.alfresco.repo.sync.service.dao.SyncServiceRegistryDAOImpl;
import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.attributes.AttributeService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.apache.camel.CamelContext;
import org.apache.camel.ConsumerTemplate;
import org.apache.camel.Exchange;
import org.apache.camel.ServiceStatus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The device sync module joined to the stand-in host (behaviours, sync events, the node events route,
 * JMX, the event filters), through the module's context behind the test module's dummy component checker.
 * What reaches the device sync topic is read from a consumer queue of that virtual topic.
 */
public class DeviceSyncHostJobsTest
{
    /**
     * Endpoint that the route tests send hand-made repository events into, so they reach the topic
     * without any repository change.
     */
    static final String SOURCE = "vm:alfresco.repo.events.nodes.enrichers";
    static final String TOPIC_QUEUE = "activemq:queue:Consumer.jobs.VirtualTopic.alfresco.repo.events.nodes";
    /**
     * Message bodies are read as JSON trees; path() on a missing field gives a node whose asText()
     * is the empty string, so an absent field fails an assertEquals instead of throwing.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Class-wide state, set once in start and used by every test; tests therefore share one
     * repository, one Camel context and one queue.
     */
    private static ClassPathXmlApplicationContext context;
    private static CamelContext camel;
    private static ConsumerTemplate topic;
    private static NodeService nodeService;
    private static DeviceSyncService service;

    @BeforeClass
    public static void start()
    {
        context = testContext();
        camel = context.getBean("alfrescoCamelContext", CamelContext.class);
        // The queue is opened before any test sends, so no event of the first test is lost.
        topic = topicQueue(camel);
        nodeService = context.getBean("NodeService", NodeService.class);
        service = context.getBean("DeviceSyncService", DeviceSyncService.class);
    }

    @AfterClass
    public static void stop()
    {
        context.close();
    }

    static ClassPathXmlApplicationContext testContext()
    {
        return new ClassPathXmlApplicationContext("alfresco/application-context.xml", "alfresco/module/alfresco-device-sync-test/module-context.xml");
    }

    /** The consumer of the topic queue, which exists from here on, so the virtual topic copies every message to it. */
    static ConsumerTemplate topicQueue(CamelContext camel)
    {
        ConsumerTemplate consumer = camel.createConsumerTemplate();
        // Called only to make the queue exist; whatever this 100 ms wait returns is dropped.
        consumer.receiveBody(TOPIC_QUEUE, 100);
        return consumer;
    }

    /** The next n messages on the topic as JSON, and then no more. */
    static List<JsonNode> received(ConsumerTemplate topic, int n) throws Exception
    {
        List<JsonNode> messages = new ArrayList<>();
        for (int i = 0; i < n; i++)
        {
            // Waits up to 5 s per message; a null body means the wait ran out, and the failure
            // names which one, for example message 2 of 3.
            String body = topic.receiveBody(TOPIC_QUEUE, 5000, String.class);
            assertTrue("message " + (i + 1) + " of " + n + " arrived", body != null);
            messages.add(JSON.readTree(body));
        }
        // A further 300 ms wait must return nothing, so a test fails when more than n messages
        // arrive as well as when fewer do.
        assertNull(topic.receiveBody(TOPIC_QUEUE, 300));
        return messages;
    }

    static List<String> types(List<JsonNode> events)
    {
        // An event without a type field maps to the empty string rather than null.
        return events.stream().map(e -> e.path("type").asText()).collect(Collectors.toList());
    }

    @Before
    public void drain()
    {
        // Discards anything left by an earlier test, including messages a failed test never read;
        // the loop ends at the first 200 ms wait that returns nothing.
        while (topic.receiveBody(TOPIC_QUEUE, 200) != null)
        {
        }
    }

    static <R> R as(ClassPathXmlApplicationContext context, String user, RetryingTransactionCallback<R> work)
    {
        // Runs the work as the given user inside a retrying transaction and returns its result; by
        // the time this returns the transaction has committed or rolled back, so any sync event it
        // raised has been handed on or dropped.
        return AuthenticationUtil.runAs(() -> context.getBean("retryingTransactionHelper", RetryingTransactionHelper.class).doInTransaction(work), user);
    }

    private static <R> R as(String user, RetryingTransactionCallback<R> work)
    {
        return as(context, user, work);
    }

    static String newUser(ClassPathXmlApplicationContext context)
    {
        // A GUID in the name keeps users distinct between tests that share the repository.
        String user = "user-" + GUID.generate();
        Map<QName, Serializable> properties = new HashMap<>();
        properties.put(ContentModel.PROP_USERNAME, user);
        // People are created as the system user in a transaction of their own.
        as(context, AuthenticationUtil.getSystemUserName(), () -> context.getBean("PersonService", PersonService.class).createPerson(properties));
        return user;
    }

    /** A new node in Company Home, which every user may read. */
    private static NodeRef newNode(QName type)
    {
        NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        // Company Home is found by its name among the root's children; get() throws if no child
        // has that name.
        NodeRef companyHome = nodeService.getChildAssocs(root).stream().map(ChildAssociationRef::getChildRef)
                .filter(n -> "Company Home".equals(nodeService.getProperty(n, ContentModel.PROP_NAME))).findFirst().get();
        String name = "node-" + GUID.generate();
        // The generated name is used both as the association name and as cm:name, and the node is
        // created as the system user.
        return as(AuthenticationUtil.getSystemUserName(), () -> nodeService.createNode(companyHome, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name), type, Map.of(ContentModel.PROP_NAME, name)).getChildRef());
    }

    @Test
    public void theDeviceSyncedAspectTurnsVersioningOnWhereTheUserMayWrite()
    {
        String user = newUser(context);
        PermissionService permissions = context.getBean("PermissionService", PermissionService.class);
        NodeRef writable = newNode(ContentModel.TYPE_FOLDER);
        NodeRef versionedOff = newNode(ContentModel.TYPE_CONTENT);
        for (NodeRef node : List.of(writable, versionedOff))
        {
            // Only these two nodes grant the new user Collaborator; readOnly is created afterwards
            // without a grant, so the user has only the read access Company Home gives.
            permissions.setPermission(node, user, PermissionService.COLLABORATOR, true);
        }
        // Auto-versioning is off on this node before the aspect arrives, to show the behaviour
        // turns it back on.
        nodeService.addAspect(versionedOff, ContentModel.ASPECT_VERSIONABLE, Map.of(ContentModel.PROP_AUTO_VERSION, false));
        NodeRef readOnly = newNode(ContentModel.TYPE_FOLDER);

        for (NodeRef node : List.of(writable, versionedOff, readOnly))
        {
            // Each node gets the aspect as the user, in a transaction of its own, so the outcome
            // depends on that user's rights on that node.
            as(user, () -> { nodeService.addAspect(node, DeviceSyncModel.ASPECT_DEVICE_SYNCED, null); return null; });
        }
        assertTrue(nodeService.hasAspect(writable, ContentModel.ASPECT_VERSIONABLE));
        assertEquals(true, nodeService.getProperty(writable, ContentModel.PROP_AUTO_VERSION));
        assertEquals(true, nodeService.getProperty(versionedOff, ContentModel.PROP_AUTO_VERSION));
        assertFalse(nodeService.hasAspect(readOnly, ContentModel.ASPECT_VERSIONABLE));
        assertNull(nodeService.getProperty(readOnly, ContentModel.PROP_AUTO_VERSION));
    }

    @Test
    public void deletingASubscribedNodeSendsSyncNodeRemovedAndLeavesTheSubscriptionMissingItsNode() throws Exception
    {
        String user = newUser(context);
        NodeRef folder = newNode(ContentModel.TYPE_FOLDER);
        String subscriber = as(user, () -> service.createSubscriber("Android")).getSubscriptionId();
        String subscription = as(user, () -> service.subscribeToNode(subscriber, SubscriptionType.CONTENT, folder)).getSubscriptionId();
        // Creating the subscriber and the subscription sends one event each; reading both here
        // leaves only the deletion's event for the checks below.
        received(topic, 2);

        // The deletion runs as the system user, and its transaction id is returned to match
        // against the event.
        String txnId = as(AuthenticationUtil.getSystemUserName(), () -> {
            nodeService.deleteNode(folder);
            return AlfrescoTransactionSupport.getTransactionId();
        });
        JsonNode removed = received(topic, 1).get(0);
        assertEquals("SYNCNODEREMOVED", removed.path("type").asText());
        assertEquals(txnId, removed.path("txnId").asText());
        assertEquals(subscription, removed.path("nodeSubscriptionId").asText());
        assertEquals(subscriber, removed.path("deviceSubscriptionId").asText());
        assertEquals(folder.getId(), removed.path("nodeId").asText());
        // The subscription outlives its node, with its state set to MISSING_NODE rather than
        // removed.
        assertEquals(NodeSyncSubscription.State.MISSING_NODE, as(user, () -> service.getNodeSyncSubscription(subscription)).getState());
    }

    @Test
    public void subscribersSubscriptionsAndCheckOutsBecomeEventsOnTheDeviceSyncTopic() throws Exception
    {
        String user = newUser(context);
        NodeRef document = newNode(ContentModel.TYPE_CONTENT);
        try
        {
            // Throwing from the callback rolls its transaction back, so the subscriber and its
            // event are dropped; fail() runs only if nothing was thrown.
            as(user, () -> { service.createSubscriber("Android"); throw new IllegalStateException("rolled back"); });
            fail();
        }
        catch (IllegalStateException rolledBack)
        {
            // no event is sent for a transaction that rolls back
        }
        DeviceSubscription subscriber = as(user, () -> service.createSubscriber("Android"));
        String subscriberId = subscriber.getSubscriptionId();
        String subscription = as(user, () -> service.subscribeToNode(subscriberId, SubscriptionType.CONTENT, document)).getSubscriptionId();
        String checkOutTxn = as(user, () -> {
            context.getBean("checkOutCheckInService", CheckOutCheckInServiceImpl.class).checkout(document);
            return AlfrescoTransactionSupport.getTransactionId();
        });
        as(user, () -> service.removeNodeSyncSubscription(subscription));
        as(user, () -> { service.removeSubscriber(subscriberId); return null; });

        // Reading exactly five also shows the rolled-back creation sent nothing, since a sixth
        // message would fail the trailing empty wait in received.
        List<JsonNode> events = received(topic, 5);
        // The events arrive in the order their five transactions committed.
        assertEquals(List.of("DEVICESUBSCRIPTION", "SYNCNODESUBSCRIBE", "NODECHECKEDOUT", "SYNCNODEUNSUBSCRIBE", "DEVICESUBSCRIPTIONREMOVED"), types(events));
        // Events 0 and 4 are the device subscription events and carry the subscriber fields.
        for (int i : new int[] { 0, 4 })
        {
            assertEquals(subscriberId, events.get(i).path("deviceSubscriptionId").asText());
            assertEquals(user, events.get(i).path("personId").asText());
            assertEquals("Android", events.get(i).path("deviceOS").asText());
        }
        // The syncer is chosen anew each time a subscriber is read: only the creation's is known here.
        assertEquals(subscriber.getSyncServiceId(), events.get(0).path("syncServiceId").asText());
        // Events 1 and 3 are the node subscription events and also carry the subscription and its
        // node.
        for (int i : new int[] { 1, 3 })
        {
            assertEquals(subscriberId, events.get(i).path("deviceSubscriptionId").asText());
            assertEquals(subscription, events.get(i).path("nodeSubscriptionId").asText());
            assertEquals(document.getId(), events.get(i).path("nodeId").asText());
            assertEquals("CONTENT", events.get(i).path("subscriptionType").asText());
        }
        assertEquals(document.getId(), events.get(2).path("nodeId").asText());
        assertEquals(checkOutTxn, events.get(2).path("txnId").asText());
        // One distinct txnId per as call: five transactions, five ids.
        assertEquals(5, events.stream().map(e -> e.path("txnId").asText()).distinct().count());
    }

    @Test
    public void theNodeEventsRouteTakesTheSourceToTheDeviceSyncTopic() throws Exception
    {
        // The route to the plain topic is stopped and the one to the virtual topic is running, so
        // events reach the consumer queue only one way.
        assertEquals(ServiceStatus.Stopped, camel.getRouteStatus("alfresco.events -> topic:alfresco.repo.events"));
        assertEquals(ServiceStatus.Started, camel.getRouteStatus("alfresco.events -> VirtualTopic:alfresco.repo.events"));
        EventMonitor monitor = context.getBean("eventMonitor", EventMonitor.class);
        // The monitor is shared with the other tests, so its counts are read first and compared as
        // differences.
        long added = monitor.getNodeAddedCount();
        long removed = monitor.getNodeRemovedCount();

        // Taken before sending, as a lower bound for the send timestamp the route stamps on the
        // message.
        long before = System.currentTimeMillis();
        camel.createProducerTemplate().sendBody(SOURCE, new NodeAddedEvent("txn-route", 7L, "node-route", "cm:content", Set.of(), Map.of()));
        Exchange message = topic.receive(TOPIC_QUEUE, 5000);
        assertEquals("txn-route", message.getIn().getHeader("txnId"));
        // The route sets the JMS group id to the transaction id, grouping the messages of one
        // transaction.
        assertEquals("txn-route", message.getIn().getHeader("JMSXGroupID"));
        assertTrue((Long) message.getIn().getHeader("alf_send_timestamp") >= before);
        JsonNode json = JSON.readTree(message.getIn().getBody(String.class));
        assertEquals("NODEADDED", json.path("type").asText());
        assertEquals("node-route", json.path("nodeId").asText());
        // Exactly one added node is counted, and no removed node.
        assertEquals(added + 1, monitor.getNodeAddedCount());
        assertEquals(removed, monitor.getNodeRemovedCount());

        // Bodies that are no repository event go through as they are, without the headers.
        camel.createProducerTemplate().sendBody(SOURCE, Map.of("note", "plain"));
        message = topic.receive(TOPIC_QUEUE, 5000);
        assertEquals("plain", JSON.readTree(message.getIn().getBody(String.class)).path("note").asText());
        assertNull(message.getIn().getHeader("txnId"));
    }

    @Test
    public void theMBeansAnswerThroughThePlatformMBeanServer() throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName admin = new ObjectName("Alfresco:Type=DeviceSync,Name=DeviceSyncAdmin");
        ObjectName monitor = new ObjectName("Alfresco:Type=DeviceSync,Name=EventMonitor");
        ObjectName syncers = new ObjectName("Alfresco:Type=DeviceSync,Name=DeviceSyncDynamicMBean");

        // Counted before creating one more subscriber, so the check holds whatever earlier tests
        // created.
        long subscribers = (Long) server.invoke(admin, "subscribersCount", new Object[0], new String[0]);
        as(newUser(context), () -> service.createSubscriber("iOS"));
        assertEquals(subscribers + 1, server.invoke(admin, "subscribersCount", new Object[0], new String[0]));

        camel.createProducerTemplate().sendBody(SOURCE, new NodeRemovedEvent("txn-jmx", 1L, "n", "cm:content", Set.of(), Map.of()));
        camel.createProducerTemplate().sendBody(SOURCE, new TransactionCommittedEvent("txn-jmx", 42L));
        // Three messages: the subscriber creation above sends DEVICESUBSCRIPTION, then the two
        // events sent here.
        received(topic, 3);
        // At least one, since counts from earlier tests may still be there.
        assertTrue((Long) server.getAttribute(monitor, "NodeRemovedCount") >= 1);
        assertTrue((Long) server.getAttribute(monitor, "TotalCommitsCount") >= 1);
        assertEquals("txn-jmx", server.getAttribute(monitor, "LastTransactionId"));
        assertEquals(42L, server.getAttribute(monitor, "LastTransactionTimestamp"));
        // reset zeroes the counters but keeps the last transaction id.
        server.invoke(monitor, "reset", new Object[0], new String[0]);
        assertEquals(0L, server.getAttribute(monitor, "NodeRemovedCount"));
        assertEquals(0L, server.getAttribute(monitor, "TotalCommitsCount"));
        assertEquals("txn-jmx", server.getAttribute(monitor, "LastTransactionId"));

        assertEquals("Syncer 0", server.getMBeanInfo(syncers).getAttributes()[0].getName());
        // Each configured URI shows as one attribute named Syncer and its index, starting at 0.
        assertEquals("https://localhost:9090/alfresco", server.getAttribute(syncers, "Syncer 0"));
        SyncServiceRegistryDAOImpl registry = context.getBean(SyncServiceRegistryDAOImpl.class);
        try
        {
            // Setting the URI list to two entries makes them syncers 0 and 1, both in the registry
            // and in the MBean's attributes.
            server.setAttribute(syncers, new Attribute("dsync.service.uris", "https://a.test/alfresco,https://b.test/alfresco"));
            assertEquals("https://b.test/alfresco", registry.getSyncService("1").getUri());
            assertEquals("https://b.test/alfresco", server.getAttribute(syncers, "Syncer 1"));
            // The new value is also persisted through the attribute service under this key.
            Map<?, ?> kept = (Map<?, ?>) context.getBean("AttributeService", AttributeService.class).getAttribute(".DeviceSyncMBean", "attributes");
            assertEquals("https://a.test/alfresco,https://b.test/alfresco", kept.get("dsync.service.uris"));
            try
            {
                // A syncer attribute cannot be written: the call throws AttributeNotFoundException
                // and syncer 0 keeps its URI.
                server.setAttribute(syncers, new Attribute("Syncer 0", "https://c.test/alfresco"));
                throw new AssertionError("only dsync.service.uris is taken");
            }
            catch (AttributeNotFoundException expected)
            {
                assertEquals("https://a.test/alfresco", registry.getSyncService("0").getUri());
            }
        }
        finally
        {
            // Restores the single default URI even when an assertion failed, so other tests see
            // the usual syncer.
            registry.setSyncServiceUris("https://localhost:9090/alfresco");
        }
    }

    private static BasicNodeEventImpl event(String type, String nodeId, String nodeType, boolean classified, String... aspects)
    {
        // Every event built here shares the transaction txn at time 1 and carries the classified
        // flag, so only the node id, type and aspects tell them apart.
        Map<String, Serializable> properties = Map.of(RMClassifiedChecker.PROP_CUSTOM_NODE_IS_CLASSIFIED, classified);
        return new BasicNodeEventImpl(type, "txn", 1L, nodeId, nodeType, Set.of(aspects), properties);
    }

    @Test
    public void theEventFiltersDropBlacklistedNodesAndEveryEventOfThem()
    {
        // Insertion order is both the order of the events given to the filters and the order of
        // the kept names compared below.
        Map<String, Event> events = new LinkedHashMap<>();
        events.put("earlier event of the hidden node", event("NODEUPDATED", "hidden", "cm:content", false));
        events.put("kept", event("NODEADDED", "plain", "cm:content", false));
        events.put("type off the whitelist", event("NODEADDED", "thumb", "cm:thumbnail", false));
        events.put("hidden", event("NODEADDED", "hidden", "cm:content", false, "sys:hidden"));
        events.put("smart folder added", event("NODEADDED", "smart", "cm:folder", false, "smf:smartFolder"));
        events.put("smart folder removed", event("NODEREMOVED", "smart-gone", "cm:folder", false, "smf:smartFolder"));
        events.put("classified", event("NODEUPDATED", "secret", "cm:content", true));
        events.put("later event of the classified node", event("NODEMOVED", "secret", "cm:content", false));
        events.put("no node event", new TransactionCommittedEvent("txn", 1L));

        SyncEventFilterApplier applier = context.getBean(SyncEventFilterApplier.class);
        List<Event> kept = applier.filterEvents(new ArrayList<>(events.values()));
        // An event of a blacklisted node goes too when it comes before the event that blacklists
        // it, and a node blacklisted as classified loses later events without the flag; a removed
        // smart folder and the non-node event are kept.
        assertEquals(List.of("kept", "smart folder removed", "no node event"),
                events.entrySet().stream().filter(e -> kept.contains(e.getValue())).map(Map.Entry::getKey).collect(Collectors.toList()));
        // Each call has filters of its own: the nodes blacklisted before are not blacklisted now.
        Event again = event("NODEUPDATED", "hidden", "cm:content", false);
        // The same node id passes in a fresh call, because blacklisting does not carry over
        // between calls.
        assertEquals(List.of(again), applier.filterEvents(new ArrayList<>(List.of(again))));
    }

    @Test
    public void withoutASecurityMarkingServiceNothingIsClassified()
    {
        // With no security marking service in the context, the checker treats every node as
        // unclassified.
        assertFalse(context.containsBean("securityMarkingService"));
        assertFalse(context.getBean(RMClassifiedChecker.class).isClassified(newNode(ContentModel.TYPE_CONTENT)));
    }

    @Test
    public void theDesktopClientGetsItsIgnorePatterns()
    {
        Configuration configuration = context.getBean("deviceSyncConfiguration", Configuration.class);
        // The desktop client gets its patterns in this order; a client with no configuration gets
        // null rather than an empty one.
        assertEquals(List.of(".DS_Store", "Thumbs.db", "desktop.ini", "~*", "*.tmp"),
                configuration.getSyncClientConfiguration("Alfresco-Desktop-Sync-Client-Java").getIgnorePatterns());
        assertNull(configuration.getSyncClientConfiguration("Android"));
    }
}
