/*
 * Runs integration tests for the device sync service and for the repository events its mock
 * consumer receives. Before each test, setup gets three users from createTestUser and builds three
 * sites inside one user transaction that it commits, then resets the mock consumer so each test
 * sees only the events of its own actions. The subscription tests switch identity with
 * AuthenticationUtil.runAs to check ownership and access, and compare service results with
 * expected objects through the paging helpers. The event tests do repository work in retrying
 * transactions, record the transaction id in a StringBuilder, and then check the events recorded
 * for that id.
 */
package org.alfresco.repo.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.transaction.UserTransaction;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.events.types.NodeAddedEvent;
import org.alfresco.events.types.NodeContentPutEvent;
import org.alfresco.events.types.NodeEvent;
import org.alfresco.events.types.NodeRemovedEvent;
import org.alfresco.events.types.NodeRenamedEvent;
import org.alfresco.events.types.RepositoryEvent;
import org.alfresco.events.types.RepositoryEventImpl;
import org.alfresco.events.types.SubscriptionType;
import org.alfresco.events.types.TransactionCommittedEvent;
import org.alfresco.events.types.TransactionRolledBackEvent;
import org.alfresco.events.types.authority.AuthorityAddedToGroupEvent;
import org.alfresco.events.types.authority.AuthorityRemovedFromGroupEvent;
import org.alfresco.events.types.authority.GroupDeletedEvent;
import org.alfresco.events.types.permission.InheritPermissionsDisabledEvent;
import org.alfresco.events.types.permission.InheritPermissionsEnabledEvent;
import org.alfresco.events.types.permission.LocalPermissionGrantedEvent;
import org.alfresco.events.types.permission.LocalPermissionRevokedEvent;
import org.alfresco.model.ContentModel;
import org.alfresco.opencmis.AlfrescoLocalCmisServiceFactory;
import org.alfresco.opencmis.CMISConnector;
import org.alfresco.query.PagingResults;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ActionCondition;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.rule.Rule;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteRole;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.GUID;
import org.alfresco.util.Pair;
import org.alfresco.util.transaction.TransactionListenerAdapter;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * JUnit runs the tests in method-name order, which is what the three-digit numbers fix. Users and
 * sites are rebuilt by every setup, but group authorities are not: test017 and test018 delete the
 * testGroup they create, while test019 leaves testGroup and testSubGroup in place. Name order puts
 * the deleting tests before it, and test020 uses other group names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceSyncServiceIntegrationTest extends AbstractIntegrationTest
{
    /**
     * Used only to log the exception that test005 forces out of its transaction.
     */
    private static final Logger LOGGER = Logger.getLogger(DeviceSyncServiceIntegrationTest.class.getName());

    /**
     * Random password generated once per class load and sent with username1 in the CMIS session
     * parameters of getCmisSession.
     */
    private static final String USER1_PASS = GUID.generate();

    FileFolderService fileFolderService;
    private PermissionService permissionService;
    private AuthorityService authorityService;
    NodeService nodeService;
    SiteService siteService;
    /**
     * User transaction that wraps all fixture creation in setup; it is committed at the end of
     * setup, before the test body runs.
     */
    private UserTransaction testTX;
    TransactionService transactionService;
    private ContentService contentService;
    /**
     * Sync service id that every ExpectedDeviceSubscription is built with, so subscribers returned
     * by the service are compared against it through assertEqual.
     */
    private String syncServiceId;
    /**
     * Users from createTestUser in each setup. username1 owns the first public site. username2
     * owns the moderated site and the second public site. username3 is a consumer of the first
     * public site and the grantee in the permission tests.
     */
    private String username1;
    private String username2;
    private String username3;

    /**
     * Per-test fixture holder, replaced by every setup so a test never reads nodes or subscriber
     * ids left by an earlier one.
     */
    private class TestData
    {
        /**
         * Short name of username1's public site, also used as its title and description; the
         * permission tests put it into EVENT_PATH_TEMPLATE.
         */
        public String publicSiteId;
        /**
         * folder1 in the documentLibrary of username1's public site. username3 can reach it
         * through its consumer membership, and most subscription and permission tests target it.
         */
        public FileInfo publicSiteFolder;
        public String moderatedSiteId;
        /**
         * documentLibrary of username2's moderated site. username1 gets no membership there, so
         * test002 expects subscribing to it as username1 to be denied.
         */
        public NodeRef moderatedDocLibrary;
        public String publicSiteId1;
        /**
         * folder1 in username2's second public site; both users subscribe to it in test002.
         */
        public FileInfo publicSite1Folder;
        /**
         * Subscriber ids kept between the runAs blocks of test001, so a later block can remove
         * what an earlier block created as the same user.
         */
        private String user1SubscriberId;
        private String user2SubscriberId;
    }
    private TestData testData;

    /**
     * MessageFormat pattern for expected event paths: site short name, container, then the path
     * below the container. For example "siteA", "documentLibrary", "folder1" gives /Company
     * Home/Sites/siteA/documentLibrary/folder1. test021 passes "folder1/subFolder" as the last
     * argument to reach a node one level deeper.
     */
    private static final String EVENT_PATH_TEMPLATE = "/Company Home/Sites/{0}/{1}/{2}";

    @Override
    @Before
    public void setup() throws Exception
    {
        // Runs the inherited setup before anything here reads serviceRegistry, applicationContext
        // or mockConsumer.
        super.setup();

        // Clears any locale left on this thread before the fixture is built.
        I18NUtil.setLocale(null);

        testData = new TestData();

        // Stops at once if a transaction is still bound to this thread, because the fixture below
        // begins its own user transaction and must not run inside another test's leftover one.
        if (AlfrescoTransactionSupport.getTransactionReadState() != AlfrescoTransactionSupport.TxnReadState.TXN_NONE)
        {
            throw new AlfrescoRuntimeException("A previous test did not clean up transaction: " + AlfrescoTransactionSupport.getTransactionId());
        }

        // Services are fetched from the registry on every setup and kept in fields for the tests
        // and helpers.
        transactionService = serviceRegistry.getTransactionService();
        siteService = serviceRegistry.getSiteService();
        fileFolderService = serviceRegistry.getFileFolderService();
        nodeService = serviceRegistry.getNodeService();
        permissionService = serviceRegistry.getPermissionService();
        authorityService = serviceRegistry.getAuthorityService();
        contentService = serviceRegistry.getContentService();
        // Registers the CMIS connector bean with the local CMIS service factory. getCmisSession
        // opens a LOCAL-binding session through that factory, so this has to happen before test010
        // creates its document over CMIS.
        AlfrescoLocalCmisServiceFactory.setCmisConnector((CMISConnector) applicationContext.getBean("CMISConnector"));
        
        // All users and sites below are created in this one transaction and committed together at
        // the end of setup.
        testTX = transactionService.getUserTransaction();
        testTX.begin();

        username1 = createTestUser();
        username2 = createTestUser();
        username3 = createTestUser();

        syncServiceId = "1";

        // username1 creates the first public site, passing its short name as title and description
        // and an empty preset, adds username3 as SiteConsumer, and creates folder1 in the site's
        // documentLibrary container.
        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                testData.publicSiteId = "site" + GUID.generate();
                String sitePreset = "";
                siteService.createSite(sitePreset, testData.publicSiteId, testData.publicSiteId, testData.publicSiteId,
                        SiteVisibility.PUBLIC);

                siteService.setMembership(testData.publicSiteId, username3, SiteRole.SiteConsumer.toString());
                // The container is created explicitly with null type and properties, and folder1
                // is placed inside it.
                NodeRef documentLibraryNodeRef = siteService.createContainer(testData.publicSiteId, "documentLibrary", null, null);
                String name = "folder1";
                testData.publicSiteFolder = fileFolderService.create(documentLibraryNodeRef, name, ContentModel.TYPE_FOLDER);
                return null;
            }
        }, username1);

        // username2 creates a moderated site with only a documentLibrary; username1 is never made
        // a member, which test002 relies on for its denied subscription.
        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                testData.moderatedSiteId = "site" + GUID.generate();
                String sitePreset = "";
                siteService.createSite(sitePreset, testData.moderatedSiteId, testData.moderatedSiteId, testData.moderatedSiteId,
                        SiteVisibility.MODERATED);
                testData.moderatedDocLibrary = siteService.createContainer(testData.moderatedSiteId, "documentLibrary", null, null);
                return null;
            }
        }, username2);

        // username2 creates a second public site with its own folder1. Its short name stays local
        // because later code needs only the folder.
        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                String shortName = "site" + GUID.generate();
                String sitePreset = "";
                siteService.createSite(sitePreset, shortName, shortName, shortName, SiteVisibility.PUBLIC);
                NodeRef documentLibraryNodeRef = siteService.createContainer(shortName, "documentLibrary", null, null);
                String name = "folder1";
                testData.publicSite1Folder = fileFolderService.create(documentLibraryNodeRef, name, ContentModel.TYPE_FOLDER);
                return null;
            }
        }, username2);

        if (testTX != null)
        {
            // Commits the fixture, so the tests, which do their work in separate retrying
            // transactions or in none at all, see the committed users and sites.
            testTX.commit();
        }
        // Drops the events the fixture caused, so tests only inspect events from their own
        // actions; several tests reset again at their start.
        mockConsumer.reset();
    }

    /**
     * Nothing is removed after a test; every setup builds new users, and the sites use GUID-based
     * names.
     */
    @After
    public void tearDown() throws Exception
    {}
    
    /**
     * Asserts that both lists have the same size; the field-by-field check of the elements is done
     * afterwards by checkDeviceSubscriptions through assertEqual.
     */
    private void assertDeviceSubscriptions(List<ExpectedDeviceSubscription> expectedList, List<DeviceSubscription> actualList)
    {
        assertEquals(expectedList.size(), actualList.size());

        for (int i = 0; i < expectedList.size(); i++)
        {
            ExpectedDeviceSubscription expected = expectedList.get(i);
            DeviceSubscription actual = actualList.get(i);

            expected.equals(actual);
        }
    }
    
    
    /**
     * Asserts that both node subscription lists have the same size; checkNodeSubscriptions then
     * compares the elements one by one.
     */
    private void assertNodeSubscriptions(List<ExpectedNodeSyncSubscription> expectedList, List<NodeSyncSubscription> actualList)
    {
        assertEquals(expectedList.size(), actualList.size());

        for (int i = 0; i < expectedList.size(); i++)
        {
            ExpectedNodeSyncSubscription expected = expectedList.get(i);
            NodeSyncSubscription actual = actualList.get(i);

            expected.equals(actual);
        }
    }
    

    /**
     * Compares a page of device subscriptions from the service with an expected page. It checks
     * the hasMoreItems flag and the total-count pair (both halves) first, then the page sizes,
     * then each element through assertEqual. The comparison is positional, so the service must
     * list subscribers in the same order the expected list was built.
     */
    private void checkDeviceSubscriptions(PagingResults<ExpectedDeviceSubscription> expectedDeviceSubscriptions, PagingResults<DeviceSubscription> actualDeviceSubscriptions)
    {
        boolean actualHasMoreItems = actualDeviceSubscriptions.hasMoreItems();
        Pair<Integer, Integer> actualTotalItems = actualDeviceSubscriptions.getTotalResultCount();
        List<DeviceSubscription> actualPage = actualDeviceSubscriptions.getPage();

        List<ExpectedDeviceSubscription> expectedPage = expectedDeviceSubscriptions.getPage();
        boolean expectedHasMoreItems = expectedDeviceSubscriptions.hasMoreItems();
        Pair<Integer, Integer> expectedTotalItems = expectedDeviceSubscriptions.getTotalResultCount();

        assertEquals(expectedHasMoreItems, actualHasMoreItems);
        assertEquals(expectedTotalItems, actualTotalItems);

        assertDeviceSubscriptions(expectedPage, actualPage);

        // Walks both pages in step, so element i of the expected page is checked against element i
        // of the actual page.
        Iterator<ExpectedDeviceSubscription> expectedIt = expectedPage.iterator();
        Iterator<DeviceSubscription> actualIt = actualPage.iterator();

        while (expectedIt.hasNext())
        {
            Assert.assertTrue(actualIt.hasNext());
            ExpectedDeviceSubscription expectedDS = expectedIt.next();
            DeviceSubscription actualDS = actualIt.next();

            expectedDS.assertEqual(actualDS);
        }
    }
    
    /**
     * Same checks as checkDeviceSubscriptions, for node sync subscriptions. test002 depends on the
     * positional match: after removing the first listed subscription it also drops the first
     * expected one, which lines up only if listings follow creation order.
     */
    private void checkNodeSubscriptions(PagingResults<ExpectedNodeSyncSubscription> expectedNodeSubscriptions, PagingResults<NodeSyncSubscription> actualNodeSubscriptions)
    {
        boolean actualHasMoreItems = actualNodeSubscriptions.hasMoreItems();
        Pair<Integer, Integer> actualTotalItems = actualNodeSubscriptions.getTotalResultCount();
        List<NodeSyncSubscription> actualPage = actualNodeSubscriptions.getPage();

        List<ExpectedNodeSyncSubscription> expectedPage = expectedNodeSubscriptions.getPage();
        boolean expectedHasMoreItems = expectedNodeSubscriptions.hasMoreItems();
        Pair<Integer, Integer> expectedTotalItems = expectedNodeSubscriptions.getTotalResultCount();

        assertEquals(expectedHasMoreItems, actualHasMoreItems);
        assertEquals(expectedTotalItems, actualTotalItems);

        assertNodeSubscriptions(expectedPage, actualPage);

        Iterator<ExpectedNodeSyncSubscription> expectedIt = expectedPage.iterator();
        Iterator<NodeSyncSubscription> actualIt = actualPage.iterator();

        while (expectedIt.hasNext())
        {
            Assert.assertTrue(actualIt.hasNext());
            ExpectedNodeSyncSubscription expectedDS = expectedIt.next();
            NodeSyncSubscription actualDS = actualIt.next();

            expectedDS.assertEqual(actualDS);
        }
    }

    /**
     * Wraps an expected page, its hasMoreItems flag and its total-count pair in a PagingResults,
     * so they can be compared with the service's result by checkDeviceSubscriptions. The anonymous
     * class captures the parameters, which Java allows because they are never reassigned. For
     * example, one expected subscriber is passed as a one-element list, false and new Pair(1, 1).
     */
    private PagingResults<ExpectedDeviceSubscription> constructDeviceSubscriptions(List<ExpectedDeviceSubscription> page,
            boolean hasMoreItems, Pair<Integer, Integer> totalItems)
    {
        PagingResults<ExpectedDeviceSubscription> deviceSubscriptions = new PagingResults<ExpectedDeviceSubscription>()
        {
            public List<ExpectedDeviceSubscription> getPage()
            {
                return page;
            }

            public boolean hasMoreItems()
            {
                return hasMoreItems;
            }

            public Pair<Integer, Integer> getTotalResultCount()
            {
                return totalItems;
            }

            public String getQueryExecutionId()
            {
                // Irrelevant in the test
                return null;
            }
        };

        return deviceSubscriptions;
    }
    
    /**
     * Builds the expected PagingResults for node sync subscriptions in the same way; test002
     * passes its growing expected lists with totals such as (1, 1), (2, 2) and (3, 3).
     */
    private PagingResults<ExpectedNodeSyncSubscription> constructNodeSubscriptions(List<ExpectedNodeSyncSubscription> page,
            boolean hasMoreItems, Pair<Integer, Integer> totalItems)
    {
        PagingResults<ExpectedNodeSyncSubscription> nodeSubscriptions = new PagingResults<ExpectedNodeSyncSubscription>()
        {
            public List<ExpectedNodeSyncSubscription> getPage()
            {
                return page;
            }

            public boolean hasMoreItems()
            {
                return hasMoreItems;
            }

            public Pair<Integer, Integer> getTotalResultCount()
            {
                return totalItems;
            }

            public String getQueryExecutionId()
            {
                // Irrelevant in the test
                return null;
            }
        };

        return nodeSubscriptions;
    }

    /**
     * Builds the path string an expected node subscription is compared with: the node's display
     * path from the node service, then a slash and the node's cm:name. For folder1 in a site's
     * documentLibrary, the result ends in /documentLibrary/folder1. The callers invoke it inside
     * the runAs block of the subscribing user.
     */
    private String getNodePath(NodeRef nodeRef)
    {
        Path path = nodeService.getPath(nodeRef);
        StringBuilder nodePath = new StringBuilder(path.toDisplayPath(nodeService, permissionService));
        String name = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
        nodePath.append("/");
        nodePath.append(name);
        return nodePath.toString();
    }

    /**
     * Device subscribers are listed per user. Each user creates one subscriber and sees exactly
     * that one, with a total of (1, 1), even while the other user's subscriber exists. Each
     * removal then empties the remover's own listing to (0, 0).
     */
    @Test
    public void test001Subscribers() throws Exception
    {
        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                String deviceOS = "testOS";
                // The expected object is built just before the service call, from the current
                // user, the current time, the sync service id and the OS string.
                final ExpectedDeviceSubscription expectedDeviceSubscription = new ExpectedDeviceSubscription(username1,
                        System.currentTimeMillis(), syncServiceId, deviceOS);

                // Creates the subscriber for the current user, username1, and compares it with the
                // expected object right away.
                DeviceSubscription deviceSubscription = deviceSyncService.createSubscriber(deviceOS);
                // Kept in testData so the third runAs block, also run as username1, can remove
                // this subscriber.
                testData.user1SubscriberId = deviceSubscription.getSubscriptionId();

                expectedDeviceSubscription.assertEqual(deviceSubscription);

                // First page, offset 0, of up to ten subscribers.
                final PagingResults<DeviceSubscription> deviceSubscriptions = deviceSyncService.listSubscribers(0, 10);

                List<ExpectedDeviceSubscription> expectedDeviceSubscriptions = Arrays.asList(expectedDeviceSubscription);
                PagingResults<ExpectedDeviceSubscription> expectedDeviceSubscriptionsPR = constructDeviceSubscriptions(
                        expectedDeviceSubscriptions, false, new Pair<Integer, Integer>(1, 1));

                checkDeviceSubscriptions(expectedDeviceSubscriptionsPR, deviceSubscriptions);

                return null;
            }
        }, username1);

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                String deviceOS = "testOS";
                final ExpectedDeviceSubscription expectedDeviceSubscription = new ExpectedDeviceSubscription(username2,
                        System.currentTimeMillis(), syncServiceId, deviceOS);

                // Creates username2's subscriber while username1's still exists.
                DeviceSubscription deviceSubscription = deviceSyncService.createSubscriber(deviceOS);
                testData.user2SubscriberId = deviceSubscription.getSubscriptionId();

                expectedDeviceSubscription.assertEqual(deviceSubscription);

                // Listed as username2. The expected total of one shows the listing includes only
                // the caller's own subscribers.
                final PagingResults<DeviceSubscription> deviceSubscriptions = deviceSyncService.listSubscribers(0, 10);

                List<ExpectedDeviceSubscription> expectedDeviceSubscriptions = Arrays.asList(expectedDeviceSubscription);
                PagingResults<ExpectedDeviceSubscription> expectedDeviceSubscriptionsPR = constructDeviceSubscriptions(
                        expectedDeviceSubscriptions, false, new Pair<Integer, Integer>(1, 1));

                checkDeviceSubscriptions(expectedDeviceSubscriptionsPR, deviceSubscriptions);

                return null;
            }
        }, username2);

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                // After this removal username2's subscriber still exists, yet username1's listing
                // is expected to be empty with a total of (0, 0).
                deviceSyncService.removeSubscriber(testData.user1SubscriberId);

                final PagingResults<DeviceSubscription> deviceSubscriptions = deviceSyncService.listSubscribers(0, 10);

                List<ExpectedDeviceSubscription> expectedDeviceSubscriptions = Collections.emptyList();
                PagingResults<ExpectedDeviceSubscription> expectedDeviceSubscriptionsPR = constructDeviceSubscriptions(
                        expectedDeviceSubscriptions, false, new Pair<Integer, Integer>(0, 0));

                checkDeviceSubscriptions(expectedDeviceSubscriptionsPR, deviceSubscriptions);

                return null;
            }
        }, username1);

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                // username2 removes its own subscriber, leaving no subscriber for either user from
                // this test.
                deviceSyncService.removeSubscriber(testData.user2SubscriberId);

                final PagingResults<DeviceSubscription> deviceSubscriptions = deviceSyncService.listSubscribers(0, 10);

                List<ExpectedDeviceSubscription> expectedDeviceSubscriptions = Collections.emptyList();
                PagingResults<ExpectedDeviceSubscription> expectedDeviceSubscriptionsPR = constructDeviceSubscriptions(
                        expectedDeviceSubscriptions, false, new Pair<Integer, Integer>(0, 0));

                checkDeviceSubscriptions(expectedDeviceSubscriptionsPR, deviceSubscriptions);

                return null;
            }
        }, username2);
    }
    
    /**
     * Covers node subscriptions under one subscriber per user. It checks access to another user's
     * subscriber, denial of a target the user cannot read, repeated subscriptions to the same
     * node, removal, and what a listing shows once a target node is deleted. The expected lists
     * grow in the same order as the service calls, because checkNodeSubscriptions compares by
     * position.
     */
    @Test
    public void test002NodeSubscriptions() throws Exception
    {
        final String deviceOS = "testOS";
        
        // Local holder class. Anonymous RunAsWork classes can capture only effectively final
        // locals, so subscriptions created in one runAs block reach the later blocks through the
        // mutable fields of this final instance.
        final class NodeSubscriptionsTestData {
            public DeviceSubscription user1DeviceSubscription;
            public DeviceSubscription user2DeviceSubscription;
        }
        final NodeSubscriptionsTestData nsTestData = new NodeSubscriptionsTestData();
        
        // Both expected subscribers are built up front, before either createSubscriber call, and
        // reused as the owning device subscription in every expected node subscription below.
        final ExpectedDeviceSubscription user1ExpectedDeviceSubscription = new ExpectedDeviceSubscription(username1,
                System.currentTimeMillis(), syncServiceId, "testOS");
        final ExpectedDeviceSubscription user2ExpectedDeviceSubscription = new ExpectedDeviceSubscription(username2,
                System.currentTimeMillis(), syncServiceId, "testOS");

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                nsTestData.user1DeviceSubscription = deviceSyncService.createSubscriber("testOS");

                user1ExpectedDeviceSubscription.assertEqual(nsTestData.user1DeviceSubscription);

                return null;
            }
        }, username1);

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                nsTestData.user2DeviceSubscription = deviceSyncService.createSubscriber("testOS");

                user2ExpectedDeviceSubscription.assertEqual(nsTestData.user2DeviceSubscription);

                // username2 asks for node subscriptions using username1's subscriber id. The call
                // must throw AccessDeniedException; reaching the next line fails the test.
                try
                {
                    deviceSyncService.getNodeSyncSubscription(nsTestData.user1DeviceSubscription.getSubscriptionId());
                    Assert.fail("Access should have been denied");
                }
                catch (AccessDeniedException e)
                {}

                return null;
            }
        }, username2);

        final List<ExpectedNodeSyncSubscription> user1ExpectedNodeSubscriptions = new ArrayList<ExpectedNodeSyncSubscription>();
        final List<ExpectedNodeSyncSubscription> user2ExpectedNodeSubscriptions = new ArrayList<ExpectedNodeSyncSubscription>();

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                // First subscription
                
                NodeRef targetNodeRef = testData.publicSiteFolder.getNodeRef();
                String targetPath = getNodePath(targetNodeRef);
                
                SubscriptionType subscriptionType = SubscriptionType.CONTENT;
                ExpectedNodeSyncSubscription expectedNodeSubscription = new ExpectedNodeSyncSubscription(
                        user1ExpectedDeviceSubscription, NodeSyncSubscription.State.VALID, subscriptionType,
                        targetNodeRef, targetPath, System.currentTimeMillis());
                user1ExpectedNodeSubscriptions.add(expectedNodeSubscription);

                // username1's first subscription: CONTENT type on folder1 of username1's own
                // public site.
                NodeSyncSubscription nodeSubscription = deviceSyncService.subscribeToNode(nsTestData.user1DeviceSubscription.getSubscriptionId(),
                        SubscriptionType.CONTENT, targetNodeRef);
                expectedNodeSubscription.assertEqual(nodeSubscription);
                
                // Second subscription
                
                try
                {
                    // username1 cannot read the moderated site's documentLibrary, so this
                    // subscribe must throw AccessDeniedException and add nothing. The listing that
                    // follows still checks for a total of one.
                    NodeRef targetNodeRef1 = testData.moderatedDocLibrary;
                    deviceSyncService.subscribeToNode(nsTestData.user1DeviceSubscription.getSubscriptionId(), SubscriptionType.CONTENT, targetNodeRef1);
                    Assert.fail("Should not be able to subscribe to node for which you don't have READ permission");
                }
                catch (AccessDeniedException e)
                {}

                // Lists the first ten node subscriptions of username1's subscriber to confirm the
                // denied attempt left exactly one.
                PagingResults<NodeSyncSubscription> nodeSubscriptions = deviceSyncService.listNodeSubscriptionsBySubscriber(nsTestData.user1DeviceSubscription.getSubscriptionId(),
                        0, 10);

                // Check if the list of subscriptions is correct after the first subscription
                PagingResults<ExpectedNodeSyncSubscription> expectedNodeSubscriptionsPR = constructNodeSubscriptions(
                        user1ExpectedNodeSubscriptions, false, new Pair<Integer, Integer>(1, 1));

                checkNodeSubscriptions(expectedNodeSubscriptionsPR, nodeSubscriptions);
                
                // A second subscription to the same folder1 is accepted as a separate entry, so
                // the listing grows from (1, 1) to (2, 2).
                NodeRef targetNodeRef1 = testData.publicSiteFolder.getNodeRef();
                String targetPath1 = getNodePath(targetNodeRef1);
                
                SubscriptionType subscriptionType1 = SubscriptionType.CONTENT;
                ExpectedNodeSyncSubscription expectedNodeSubscription1 = new ExpectedNodeSyncSubscription(
                        user1ExpectedDeviceSubscription, NodeSyncSubscription.State.VALID, subscriptionType1,
                        targetNodeRef1, targetPath1, System.currentTimeMillis());
                user1ExpectedNodeSubscriptions.add(expectedNodeSubscription1);
                
                NodeSyncSubscription nodeSubscription1 = deviceSyncService.subscribeToNode(nsTestData.user1DeviceSubscription.getSubscriptionId(),
                        SubscriptionType.CONTENT, targetNodeRef1);
                expectedNodeSubscription1.assertEqual(nodeSubscription1);

                // Re-reads the listing after the second subscription; both entries target the same
                // node.
                nodeSubscriptions = deviceSyncService.listNodeSubscriptionsBySubscriber(nsTestData.user1DeviceSubscription.getSubscriptionId(), 0,
                        10);
                
                // Check if the list of subscriptions is correct after the second subscription
                PagingResults<ExpectedNodeSyncSubscription> expectedNodeSubscriptionsPR1 = constructNodeSubscriptions(
                        user1ExpectedNodeSubscriptions, false, new Pair<Integer, Integer>(2, 2));
                
                checkNodeSubscriptions(expectedNodeSubscriptionsPR1, nodeSubscriptions);
                
                // Create third subscription
                
                NodeRef targetNodeRef2 = testData.publicSite1Folder.getNodeRef();
                // folder1 of username2's public site. username1 can subscribe to it, so this third
                // subscription succeeds and the total becomes (3, 3).
                String targetPath2 = getNodePath(targetNodeRef2);
                
                SubscriptionType subscriptionType2 = SubscriptionType.CONTENT;
                ExpectedNodeSyncSubscription expectedNodeSubscription2 = new ExpectedNodeSyncSubscription(
                        user1ExpectedDeviceSubscription, NodeSyncSubscription.State.VALID, subscriptionType2,
                        targetNodeRef2, targetPath2, System.currentTimeMillis());
                user1ExpectedNodeSubscriptions.add(expectedNodeSubscription2);
                            
                // Uses the same subscriber as the first two calls; only the target node differs.
                NodeSyncSubscription nodeSubscription2 = deviceSyncService.subscribeToNode(nsTestData.user1DeviceSubscription.getSubscriptionId(), SubscriptionType.CONTENT, targetNodeRef2);
                expectedNodeSubscription2.assertEqual(nodeSubscription2);

                nodeSubscriptions = deviceSyncService.listNodeSubscriptionsBySubscriber(nsTestData.user1DeviceSubscription.getSubscriptionId(), 0, 10);

                // Check if the list of subscriptions is correct after the third subscription
                PagingResults<ExpectedNodeSyncSubscription> expectedNodeSubscriptionsPR2 = constructNodeSubscriptions(user1ExpectedNodeSubscriptions, false, new Pair<Integer, Integer>(3, 3));

                checkNodeSubscriptions(expectedNodeSubscriptionsPR2, nodeSubscriptions);
                
                return null;
            }
        }, username1);
        
        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                // username2 subscribes twice to folder1 of its own site. Its listing counts only
                // its own subscriptions, (1, 1) then (2, 2), regardless of username1's three.
                NodeRef targetNodeRef = testData.publicSite1Folder.getNodeRef();
                String targetPath = getNodePath(targetNodeRef);
                
                // Create first subscription
                
                SubscriptionType subscriptionType = SubscriptionType.CONTENT;
                ExpectedNodeSyncSubscription expectedNodeSubscription = new ExpectedNodeSyncSubscription(
                        user2ExpectedDeviceSubscription, NodeSyncSubscription.State.VALID, subscriptionType,
                        targetNodeRef, targetPath, System.currentTimeMillis());
                user2ExpectedNodeSubscriptions.add(expectedNodeSubscription);

                // First subscription for username2's subscriber; this folder is the same node as
                // username1's third target.
                NodeSyncSubscription nodeSubscription = deviceSyncService.subscribeToNode(nsTestData.user2DeviceSubscription.getSubscriptionId(),
                        SubscriptionType.CONTENT, targetNodeRef);
                expectedNodeSubscription.assertEqual(nodeSubscription);

                // Check if the list of subscriptions is correct after the first subscription
                PagingResults<NodeSyncSubscription> nodeSubscriptions = deviceSyncService.listNodeSubscriptionsBySubscriber(nsTestData.user2DeviceSubscription.getSubscriptionId(),
                        0, 10);

                PagingResults<ExpectedNodeSyncSubscription> expectedNodeSubscriptionsPR = constructNodeSubscriptions(
                        user2ExpectedNodeSubscriptions, false, new Pair<Integer, Integer>(1, 1));

                checkNodeSubscriptions(expectedNodeSubscriptionsPR, nodeSubscriptions);
                
                // Create second subscription
                
                NodeRef targetNodeRef1 = testData.publicSite1Folder.getNodeRef();
                String targetPath1 = getNodePath(targetNodeRef1);
                
                SubscriptionType subscriptionType1 = SubscriptionType.CONTENT;
                ExpectedNodeSyncSubscription expectedNodeSubscription1 = new ExpectedNodeSyncSubscription(
                        user2ExpectedDeviceSubscription, NodeSyncSubscription.State.VALID, subscriptionType1,
                        targetNodeRef1, targetPath1, System.currentTimeMillis());
                
                NodeSyncSubscription nodeSubscription1 = deviceSyncService.subscribeToNode(nsTestData.user2DeviceSubscription.getSubscriptionId(),
                        SubscriptionType.CONTENT, targetNodeRef1);
                expectedNodeSubscription1.assertEqual(nodeSubscription1);
                // Appended after the call instead of before; the list is read only by the check
                // below, so the order of entries is the same either way.
                user2ExpectedNodeSubscriptions.add(expectedNodeSubscription1);

                // Check if the list of subscriptions is correct after the second subscription
                PagingResults<NodeSyncSubscription> nodeSubscriptions1 = deviceSyncService.listNodeSubscriptionsBySubscriber(nsTestData.user2DeviceSubscription.getSubscriptionId(),
                        0, 10);

                PagingResults<ExpectedNodeSyncSubscription> expectedNodeSubscriptionsPR1 = constructNodeSubscriptions(
                        user2ExpectedNodeSubscriptions, false, new Pair<Integer, Integer>(2, 2));
                
                checkNodeSubscriptions(expectedNodeSubscriptionsPR1, nodeSubscriptions1);

                return null;
            }
        }, username2);
        
        // Back as username1: the listing must still show (3, 3), unaffected by username2's
        // subscriptions to the same folder.
        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                PagingResults<NodeSyncSubscription> nodeSubscriptions = deviceSyncService.listNodeSubscriptionsBySubscriber(nsTestData.user1DeviceSubscription.getSubscriptionId(),
                        0, 10);
                
                PagingResults<ExpectedNodeSyncSubscription> expectedNodeSubscriptionsPR = constructNodeSubscriptions(
                        user1ExpectedNodeSubscriptions, false, new Pair<Integer, Integer>(3, 3));
                
                checkNodeSubscriptions(expectedNodeSubscriptionsPR, nodeSubscriptions);
                
                // Remove one of the subscriptions
                
                PagingResults<NodeSyncSubscription> nodeSubscriptions1 = deviceSyncService.listNodeSubscriptionsBySubscriber(nsTestData.user1DeviceSubscription.getSubscriptionId(),
                        0, 10);
                
                Assert.assertTrue(nodeSubscriptions1.getPage().size() > 0);
                
                // Removes the first listed subscription. The service returns the removed
                // subscription, which must match the first expected one; this holds only if
                // listing follows creation order.
                NodeSyncSubscription nodeSyncSubscription = nodeSubscriptions1.getPage().get(0);
                NodeSyncSubscription ret = deviceSyncService.removeNodeSyncSubscription(nodeSyncSubscription.getSubscriptionId());
                
                ExpectedNodeSyncSubscription expectedNodeSyncSubscription = user1ExpectedNodeSubscriptions.get(0);
                expectedNodeSyncSubscription.assertEqual(ret);
                // Dropping the first expected entry keeps the expected list aligned with the
                // listing, which should now show (2, 2).
                user1ExpectedNodeSubscriptions.remove(0);
                
                nodeSubscriptions1 = deviceSyncService.listNodeSubscriptionsBySubscriber(nsTestData.user1DeviceSubscription.getSubscriptionId(),
                        0, 10);

                // Check if the removed subscription no longer exists
                
                PagingResults<ExpectedNodeSyncSubscription> expectedNodeSubscriptionsPR1 = constructNodeSubscriptions(user1ExpectedNodeSubscriptions, false, new Pair<Integer, Integer>(2, 2));
                
                checkNodeSubscriptions(expectedNodeSubscriptionsPR1, nodeSubscriptions1);
                
                // Delete node of one of the subscriptions
                
                PagingResults<NodeSyncSubscription> nodeSubscriptionsResults = deviceSyncService.listNodeSubscriptionsBySubscriber(
                        nsTestData.user1DeviceSubscription.getSubscriptionId(), 0, 10);

                List<NodeSyncSubscription> nodeSubscriptions2 = nodeSubscriptionsResults.getPage();
                
                int sizeBefore = nodeSubscriptions2.size();

                Assert.assertTrue(sizeBefore > 0);

                // The first remaining subscription is the second one made on username1's folder1.
                // username1 created that folder in setup and deletes it here, while the
                // subscription itself is left alone.
                NodeSyncSubscription nodeSyncSubscription1 = nodeSubscriptions2.get(0);
                NodeRef nodeRef = nodeSyncSubscription1.getTargetNodeRef();
                nodeService.deleteNode(nodeRef);

                nodeSubscriptionsResults = deviceSyncService.listNodeSubscriptionsBySubscriber(nsTestData.user1DeviceSubscription.getSubscriptionId(), 0, 10);
                nodeSubscriptions2 = nodeSubscriptionsResults.getPage();
                int sizeAfter = nodeSubscriptions2.size();
                
                // The subscription is still listed after its target node is deleted, and its state
                // has become MISSING_NODE instead of VALID.
                Assert.assertTrue(sizeAfter > 0);
                
                nodeSyncSubscription1 = nodeSubscriptions2.get(0);
                assertEquals(NodeSyncSubscription.State.MISSING_NODE, nodeSyncSubscription1.getState());
                
                return null;
            }
        }, username1);
    }

    /**
     * A subscriber created by username1 must be neither readable nor removable by username2 through its id.
     */
    @Test
    public void test003SubscriberPermissions()
    {
        // The subscriber is returned out of the runAs block so the username2 block can use its id;
        // these checks need no node subscription.
        final DeviceSubscription deviceSubscription = AuthenticationUtil.runAs(new RunAsWork<DeviceSubscription>()
        {
            public DeviceSubscription doWork() throws Exception
            {
                String deviceOS = "testOS";
                return deviceSyncService.createSubscriber(deviceOS);
            }
        }, username1);

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                // Each call has its own try block, so both the read and the remove are checked; if
                // either one succeeds, Assert.fail is reached.
                try
                {
                    deviceSyncService.getSubscriber(deviceSubscription.getSubscriptionId());
                    Assert.fail("Access should have been denied");
                }
                catch (AccessDeniedException e)
                {}

                try
                {
                    deviceSyncService.removeSubscriber(deviceSubscription.getSubscriptionId());
                    Assert.fail("Access should have been denied");
                }
                catch (AccessDeniedException e)
                {}

                return null;
            }
        }, username2);
    }

    /**
     * Node sync subscriptions belong to the user who made them: username1 subscribes to its own
     * folder1, and username2 must be denied both reading and removing that subscription by its id.
     */
    @Test
    public void test004SubscriptionPermissions()
    {
        final NodeSyncSubscription nodeSubscription1 = AuthenticationUtil.runAs(new RunAsWork<NodeSyncSubscription>()
        {
            public NodeSyncSubscription doWork() throws Exception
            {
                String deviceOS = "testOS";
                DeviceSubscription deviceSubscription = deviceSyncService.createSubscriber(deviceOS);

                NodeRef target1NodeRef = testData.publicSiteFolder.getNodeRef();
                // The subscription is returned out of runAs so the username2 block below can try
                // to use its id.
                NodeSyncSubscription nodeSubscription1 = deviceSyncService.subscribeToNode(deviceSubscription.getSubscriptionId(),
                        SubscriptionType.CONTENT, target1NodeRef);

                return nodeSubscription1;
            }
        }, username1);

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                try
                {
                    // Reading another user's node subscription by id must throw
                    // AccessDeniedException.
                    deviceSyncService.getNodeSyncSubscription(nodeSubscription1.getSubscriptionId());
                    Assert.fail("Access should have been denied");
                }
                catch (AccessDeniedException e)
                {}

                try
                {
                    // Removing it must fail the same way, so the subscription survives username2's
                    // attempt.
                    deviceSyncService.removeNodeSyncSubscription(nodeSubscription1.getSubscriptionId());
                    Assert.fail("Access should have been denied");
                }
                catch (AccessDeniedException e)
                {}

                return null;
            }
        }, username2);
    }
    
    /**
     * Work in a transaction that fails must yield a TransactionRolledBackEvent carrying that
     * transaction's id and no other event from the rolled-back site creation.
     */
    @Test
    public void test005TransactionRollback() throws Exception
    {
        mockConsumer.reset();
        // Mutable holder for the transaction id. The anonymous callback cannot assign a captured
        // local, but it can append to this final StringBuilder.
        final StringBuilder transactionId = new StringBuilder();

        // Try to create a site instance
        try
        {
            AuthenticationUtil.runAs(new RunAsWork<Void>()
            {
                public Void doWork() throws Exception
                {
                    RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                    // Called with readOnly false and requiresNew true, so the work gets its own
                    // read-write transaction whose id is recorded below.
                    helper.doInTransaction(new RetryingTransactionCallback<Void>()
                    {
                        public Void execute() throws Throwable
                        {
                            String siteId = GUID.generate();
                            siteService.createSite("", siteId, siteId, siteId, SiteVisibility.PUBLIC);
                            NodeRef siteContainer = siteService.createContainer(siteId, "doclib", ContentModel.TYPE_FOLDER, null);
                            fileFolderService.create(siteContainer, GUID.generate(), ContentModel.TYPE_CONTENT);
                            // The id is recorded before the exception, so the rollback event can
                            // be matched to this transaction.
                            transactionId.append(AlfrescoTransactionSupport.getTransactionId());

                            // Simulate some exception
                            throw new Exception();
                        }
                    }, false, true);
                    return null;
                }
            }, username1);
        } catch (Exception e)
        {
            // The forced exception comes back out of doInTransaction and runAs; it is logged so
            // the test can go on to check the events.
            LOGGER.error(e);
        }

        // Polls up to ten times with sleeps of 1 s, 2 s, and so on up to 10 s, at most 55 s in
        // all. It stops as soon as the last message is a RepositoryEventImpl whose transaction id
        // equals the recorded one.
        int sleepTime = 1000;
        for (int i = 0; i < 10; i++)
        {
            List<Object> messages = mockConsumer.getMessages();
            // Only the last message is inspected on each pass; earlier messages from the same
            // transaction do not end the wait.
            Object lastMessage = messages.size() > 0 ? messages.get(messages.size() - 1) : null;
            if (lastMessage != null && lastMessage instanceof RepositoryEventImpl
                    && ((RepositoryEventImpl) lastMessage).getTxnId().equals(transactionId.toString()))
            {
                break;
            }
            Thread.sleep(sleepTime);
            sleepTime += 1000;
        }

        // After the wait, the last message must be this transaction's rollback event. When there
        // is an earlier message, the one just before it must carry a different transaction id, so
        // nothing else was emitted for the failed work.
        List<Object> messages = mockConsumer.getMessages();
        Object transactionRolledBackEvent = messages.get(messages.size() - 1);
        if (messages.size() > 1)
        {
            assertTrue("No other event should be generated for our transaction", !((RepositoryEventImpl) messages.get(messages.size() - 2))
                    .getTxnId().equals(transactionId.toString()));
        }

        Assert.assertTrue("A TransactionRolledBackEvent should be generated", transactionRolledBackEvent instanceof TransactionRolledBackEvent);
        Assert.assertTrue("The TransactionRolledBackEvent wasn't emitted from the correct transaction", ((TransactionRolledBackEvent)transactionRolledBackEvent).getTxnId().equals(transactionId.toString()));
    }

    /**
     * A committed transaction that creates a site, a container and a file must leave more than one
     * message, with a TransactionCommittedEvent last.
     */
    @Test
    public void test006TransactionCommit() throws Exception
    {
        mockConsumer.reset();

        // Try to create a site instance
        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                // The plain doInTransaction form is used; the work returns normally, so the
                // transaction commits.
                transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        String siteId = GUID.generate();
                        siteService.createSite("", siteId, siteId, siteId, SiteVisibility.PUBLIC);
                        NodeRef siteContainer = siteService.createContainer(siteId, "doclib", ContentModel.TYPE_FOLDER, null);
                        fileFolderService.create(siteContainer, GUID.generate(), ContentModel.TYPE_CONTENT);
                        return null;
                    }
                });
                return null;
            }
        }, username1);

        // Same growing-sleep poll as test005, up to 55 s. It waits for more than one message with
        // a TransactionCommittedEvent as the last one; the message counter and the message list
        // are read separately.
        int sleepTime = 1000;
        for (int i = 0; i < 10; i++)
        {
            int numMessages = mockConsumer.getCounter();
            if (numMessages > 1 && mockConsumer.getMessages().get(mockConsumer.getMessages().size() - 1) instanceof TransactionCommittedEvent)
            {
                break;
            }
            Thread.sleep(sleepTime);
            sleepTime += 1000;
        }

        Assert.assertTrue(mockConsumer.getCounter() > 1);
        Assert.assertTrue(mockConsumer.getMessages().get(mockConsumer.getMessages().size() - 1) instanceof TransactionCommittedEvent);
    }

    /**
     * Two site-creating transactions run one after the other, the second on a worker thread. Node
     * events of the first site must all come before any node event of the second, and node events
     * must name exactly two distinct sites.
     */
    @Test
    public void test007InterleavedTransactions() throws Exception
    {
        mockConsumer.reset();

        // Counted down in the first transaction's beforeCommit and awaited in the second's
        // afterCommit. The first doInTransaction returns before the worker task is submitted, so
        // the latch is already at zero when the second transaction commits and await returns at
        // once.
        final CountDownLatch latch = new CountDownLatch(1);

        // A single worker thread, so the second transaction runs on a thread other than the one
        // that ran the first.
        ExecutorService executor = Executors.newFixedThreadPool(1);

        // Create first site
        final String site1Id = GUID.generate();
        final String site2Id = GUID.generate();

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        // The listener is bound inside the transaction, so it is called as this
                        // transaction prepares to commit.
                        AlfrescoTransactionSupport.bindListener(new TransactionListenerAdapter()
                        {
                            @Override
                            public void beforeCommit(boolean readOnly)
                            {
                                latch.countDown();
                            }
                        });
                        siteService.createSite("", site1Id, site1Id, site1Id, SiteVisibility.PUBLIC);
                        NodeRef siteContainer = siteService.createContainer(site1Id, "doclib", ContentModel.TYPE_FOLDER, null);
                        fileFolderService.create(siteContainer, GUID.generate(), ContentModel.TYPE_CONTENT);
                        return null;
                    }
                });
                return null;
            }
        }, username1);

        // The worker creates the second site as username1 in its own retrying transaction and
        // returns null. get() below blocks until it finishes and rethrows any failure wrapped in
        // an ExecutionException.
        Future<NodeRef> backgroundTask = executor.submit(new Callable<NodeRef>()
        {
            public NodeRef call()
            {
                return AuthenticationUtil.runAs(new RunAsWork<NodeRef>()
                {
                    public NodeRef doWork() throws Exception
                    {
                        return transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<NodeRef>()
                        {
                            public NodeRef execute() throws Throwable
                            {
                                // Bound to the worker's transaction; it waits on the latch only
                                // after that transaction has committed.
                                AlfrescoTransactionSupport.bindListener(new TransactionListenerAdapter()
                                {
                                    @Override
                                    public void afterCommit()
                                    {
                                        try
                                        {
                                            latch.await();
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                siteService.createSite("", site2Id, site2Id, site2Id, SiteVisibility.PUBLIC);
                                NodeRef siteContainer = siteService.createContainer(site2Id, "doclib", ContentModel.TYPE_FOLDER, null);
                                fileFolderService.create(siteContainer, GUID.generate(), ContentModel.TYPE_CONTENT);
                                return null;
                            }
                        });
                    }
                }, username1);
            }
        });

        backgroundTask.get();
        executor.shutdown();
        
        boolean gotSite2Event = false;
        Set<String> siteIdsInEvents = new HashSet<>();
        
        // First pass: collects the distinct non-empty site ids carried by node events. The final
        // assertion expects exactly two of them.
        for(Object message : getMessagesCloned()) {
            if (message instanceof NodeEvent)
            {
                NodeEvent nodeEvent = (NodeEvent) message;

                String siteId = nodeEvent.getSiteId();
                if(siteId != null && !siteId.isEmpty())
                {
                    siteIdsInEvents.add(siteId);
                }
            }
        }
        
        // Second pass checks ordering. Once an event for site2Id has been seen, any later event
        // for site1Id fails the test.
        for (Object message : getMessagesCloned()) {
            if (message instanceof NodeEvent)
            {

                NodeEvent nodeEvent = (NodeEvent) message;

                String siteId = nodeEvent.getSiteId();
                if (site2Id.equals(siteId))
                {
                    gotSite2Event = true;
                }

                if (gotSite2Event && site1Id.equals(siteId))
                {
                    fail("Event ordering is incorrect");
                }
            }
        }

        assertEquals(2L, siteIdsInEvents.size());
    }
    
    /**
     * Moving a file away from a secondary parent must be reported in the move's transaction as one
     * NodeRemovedEvent with the path through the old secondary parent, followed by one
     * NodeAddedEvent with the path through the new folder.
     */
    @Test
    public void test008GenerateDeleteAndCreateEvent_WhenMovingFileFromSecondaryParentChildAssociation() throws Exception
    {
        this.mockConsumer.reset();
        String siteId = GUID.generate();
        final String fileName = GUID.generate();
        String secondaryAssocFolderName = "secondaryAssocFolder";
        String secondaryAssocFolderMoveToName = "secondaryAssocFolderMoveTo";
        final StringBuilder transactionId = new StringBuilder();

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            // Fields of the anonymous RunAsWork carry the nodes from the setup transaction into
            // the move transaction, since both callbacks are nested inside doWork and assigning
            // captured locals is not allowed.
            private NodeRef childFile;
            private NodeRef secondaryAssocFolder;
            private NodeRef secondaryAssocFolderMoveTo;

            public Void doWork() throws Exception
            {
                transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        siteService.createSite("", siteId, siteId, siteId, SiteVisibility.PUBLIC);
                        NodeRef primaryAssocFolder = siteService.createContainer(siteId, "primaryAssocFolder", ContentModel.TYPE_FOLDER, null);
                        secondaryAssocFolder = siteService.createContainer(siteId, "secondaryAssocFolder", ContentModel.TYPE_FOLDER, null);
                        secondaryAssocFolderMoveTo = siteService.createContainer(siteId, "secondaryAssocFolderMoveTo", ContentModel.TYPE_FOLDER, null);

                        // The file's primary parent is primaryAssocFolder. addChild then gives it
                        // a second, non-primary parent, secondaryAssocFolder, with a child
                        // association name in the content model namespace whose local name is the
                        // file name.
                        childFile = fileFolderService.create(primaryAssocFolder, fileName, ContentModel.TYPE_CONTENT).getNodeRef();
                        nodeService.addChild(secondaryAssocFolder, childFile, ContentModel.ASSOC_CONTAINS, QName.createQName("http://www.alfresco.org/model/content/1.0", fileName));
                        return null;
                    }
                });
                // The move runs in a transaction of its own, so its id picks out only the move's
                // events.
                transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        // moveFrom names secondaryAssocFolder as the parent to move from and
                        // secondaryAssocFolderMoveTo as the target; the null new name keeps the
                        // file's name, as the events' name checks expect.
                        fileFolderService.moveFrom(childFile, secondaryAssocFolder, secondaryAssocFolderMoveTo, null);
                        return null;
                    }
                });
                return null;
            }
        }, username1);

        // Asks for one removal and one addition from the move's transaction. The assertions then
        // read them by index, removal first.
        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 1, NodeRemovedEvent.class),
                new ExpectedEvent(transactionId.toString(), 1, NodeAddedEvent.class));

        this.assertNrOfEvents(events, 2);

        NodeRemovedEvent nodeRemovedEvent = castWithAssert(events.get(0), "NODEREMOVED", NodeRemovedEvent.class);
        assertEquals("The event should contain info about our file's name", fileName, nodeRemovedEvent.getName());
        assertEquals("The event should have only one path", 1, nodeRemovedEvent.getPaths().size());
        // For example, site "s1" and file "f1" give /Company Home/Sites/s1/secondaryAssocFolder/f1
        // for the removal, the old secondary path rather than the primary one.
        assertEquals("The event doesn't contain the correct source path", MessageFormat.format(EVENT_PATH_TEMPLATE, siteId, "secondaryAssocFolder", fileName), nodeRemovedEvent.getPaths().get(0));

        NodeAddedEvent nodeAddedEvent = castWithAssert(events.get(1), "NODEADDED", NodeAddedEvent.class);
        assertEquals("The event should contain info about our file's name", fileName, nodeAddedEvent.getName());
        assertEquals("The event should have only one path", 1, nodeAddedEvent.getPaths().size());
        // The addition path runs through secondaryAssocFolderMoveTo, the folder the association
        // was moved into.
        assertEquals("The event doesn't contain the correct target path", MessageFormat.format(EVENT_PATH_TEMPLATE, siteId, "secondaryAssocFolderMoveTo", fileName), nodeAddedEvent.getPaths().get(0));

    }

    /**
     * Writing content to a file that also has a secondary parent must produce exactly one
     * NodeContentPutEvent, and its one path must run through the primary parent.
     */
    @Test
    public void test009GenerateEventWithPrimaryPath_WhenEditingSecondaryFile() throws Exception
    {
        this.mockConsumer.reset();
        String siteId = GUID.generate();
        final String fileName = GUID.generate();
        String primaryAssocFolderName = "primaryAssocFolder";

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        siteService.createSite("", siteId, siteId, siteId, SiteVisibility.PUBLIC);
                        NodeRef primaryAssocFolder = siteService.createContainer(siteId, "primaryAssocFolder", ContentModel.TYPE_FOLDER, null);
                        NodeRef secondaryAssocFolder = siteService.createContainer(siteId, "secondaryAssocFolder", ContentModel.TYPE_FOLDER, null);

                        NodeRef childFile = fileFolderService.create(primaryAssocFolder, fileName, ContentModel.TYPE_CONTENT).getNodeRef();
                        nodeService.addChild(secondaryAssocFolder, childFile, ContentModel.ASSOC_CONTAINS, QName.createQName("http://www.alfresco.org/model/content/1.0", fileName));

                        // The true argument asks for an updating writer, so putting the stream
                        // stores the file's cm:content within this transaction.
                        ContentWriter writer = contentService.getWriter(childFile, ContentModel.PROP_CONTENT, true);
                        InputStream is = new ByteArrayInputStream("dummy content".getBytes());
                        writer.putContent(is);

                        return null;
                    }
                });
                return null;
            }
        }, username1);

        // Polls with sleeps of 1 s rising to 10 s. The counter is not reset between passes, but a
        // pass that finds any event ends the loop, so the count comes from a single pass. Every
        // NodeContentPutEvent received since the reset counts, whatever its transaction, and
        // contentPutEvent ends up as the last one seen.
        int nodeContentPutEventSize = 0;
        int sleepTime = 1000;
        NodeContentPutEvent contentPutEvent = null;

        for (int i = 0; i < 10; i++)
        {
            for (Object message : this.getMessagesCloned())
            {
                if (message instanceof NodeContentPutEvent)
                {
                    nodeContentPutEventSize++;
                    contentPutEvent = (NodeContentPutEvent) message;
                }
            }
            if (nodeContentPutEventSize > 0)
            {
                break;
            }
            Thread.sleep(sleepTime);
            sleepTime += 1000;
        }

        assertEquals("Only one content put event should be generated for the secondary parent child association", 1, nodeContentPutEventSize);

        assertEquals("The event should contain info about our file's name", fileName, contentPutEvent.getName());
        assertEquals("The event should have only one path", 1, contentPutEvent.getPaths().size());
        // For site "s1" and file "f1" the expected path is /Company
        // Home/Sites/s1/primaryAssocFolder/f1, even though the file is also reachable through
        // secondaryAssocFolder.
        assertEquals("The event doesn't contain the correct primary path", MessageFormat.format(EVENT_PATH_TEMPLATE, siteId, "primaryAssocFolder", fileName), contentPutEvent.getPaths().get(0));

    }

    /**
     * A document created over CMIS in a folder with an inbound copy rule is copied into TO within
     * the same transaction. The events for the source and for the copy are then checked by the
     * names they carry.
     */
    @Test
    public void test010TestRuleEvents() throws AlfrescoRuntimeException, InterruptedException
    {
        final String siteId = GUID.generate();
        final String sourceDocName = "test010TestRuleEventsTestFile.txt";
        mockConsumer.reset();
        
        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                NodeRef folderTO = helper.doInTransaction(new RetryingTransactionCallback<NodeRef>()
                {
                    public NodeRef execute() throws Throwable
                    {
                        siteService.createSite("", siteId, siteId, siteId, SiteVisibility.PUBLIC);
                        NodeRef folderFROM = siteService.createContainer(siteId, "FROM", ContentModel.TYPE_FOLDER, null);
                        NodeRef folderTO = siteService.createContainer(siteId, "TO", ContentModel.TYPE_FOLDER, null);

                        // create rule
                        Map<String, Serializable> params = new HashMap<>(1);
                        // The copy action's only parameter: the folder the rule copies into.
                        params.put("destination-folder", folderTO);
                        // Inbound rule running the copy action under the no-condition condition,
                        // saved on FROM, so documents arriving in FROM are copied into TO.
                        Rule test010TestRuleEventsCopyToFolderRule = createRule("inbound", "copy", params, "no-condition", null);
                        serviceRegistry.getRuleService().saveRule(folderFROM, test010TestRuleEventsCopyToFolderRule);

                        
                        // Creates the document through a local CMIS session as username1 instead
                        // of through the node service, so the rule fires for a node created over
                        // CMIS.
                        createDocumentWithCMIS(folderFROM, sourceDocName);

                        Thread.sleep(100);
                        return folderTO;
                    }
                });

                // The copy is taken as TO's first child association; its cm:name must equal the
                // source document's name.
                NodeRef destNodeRef = nodeService.getChildAssocs(folderTO).get(0).getChildRef();
                Assert.assertNotNull(destNodeRef);
                Assert.assertEquals(nodeService.getProperty(destNodeRef, ContentModel.PROP_NAME).toString(), sourceDocName);

                Set<NodeAddedEvent> nodeAddedEventsWithSourceName = new HashSet<>();
                Set<NodeAddedEvent> nodeAddedEventsWithDestId = new HashSet<>();
                Set<NodeContentPutEvent> nodeContentPutEventsWithSourceName = new HashSet<>();
                Set<NodeContentPutEvent> nodeContentPutEventsWithDestId = new HashSet<>();
                Set<NodeRenamedEvent> nodeRenamedEventsWithSourceName = new HashSet<>();
                Set<NodeRenamedEvent> nodeRenamedEventsWithDestId = new HashSet<>();

                // Sorts the received events by whether their name is the source document name or
                // the copy's node id; the call takes about one second.
                processEvents(destNodeRef, nodeAddedEventsWithSourceName, nodeAddedEventsWithDestId, nodeContentPutEventsWithSourceName,
                        nodeContentPutEventsWithDestId, nodeRenamedEventsWithSourceName, nodeRenamedEventsWithDestId, sourceDocName);
                
                // Expected counts: the source name appears in one NodeAddedEvent and one
                // NodeContentPutEvent and in no rename. The copy's node id appears as a name in
                // one NodeAddedEvent, one NodeContentPutEvent and one NodeRenamedEvent.
                Assert.assertEquals(nodeAddedEventsWithSourceName.size(), 1L);
                Assert.assertEquals(nodeAddedEventsWithDestId.size(), 1L);
                Assert.assertEquals(nodeContentPutEventsWithSourceName.size(), 1L);
                Assert.assertEquals(nodeContentPutEventsWithDestId.size(), 1L);
                Assert.assertEquals(nodeRenamedEventsWithSourceName.size(), 0L);
                Assert.assertEquals(nodeRenamedEventsWithDestId.size(), 1L);

                return null;
            }
        }, username1);

    }
    
    /**
     * Changing a site's title is reported as a NodeRenamedEvent on the st:site node, carrying the
     * old and new titles. For siteId "abc" the title goes from "abc_title" to "abc_title_renamed",
     * in the same transaction that creates the site.
     */
    @Test
    public void test011TestSiteRenameEvent() throws Exception
    {   
        String siteId = GUID.generate();
        final String siteTitle = siteId + "_title";
        mockConsumer.reset();
        final StringBuilder transactionId = new StringBuilder();
                
        SiteInfo siteInfo = AuthenticationUtil.runAs(new RunAsWork<SiteInfo>()
        {
            public SiteInfo doWork() throws Exception
            {
                SiteInfo siteInfo = transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<SiteInfo>()
                {
                    public SiteInfo execute() throws Throwable
                    {
                        // The title differs from the short name, so the event's names can be told
                        // apart from the site id.
                        SiteInfo siteInfo = siteService.createSite("", siteId, siteTitle, siteId, SiteVisibility.PUBLIC);
                        siteInfo.setTitle(siteInfo.getTitle() + "_renamed");
                        siteService.updateSite(siteInfo);
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        Thread.sleep(100);
                        return siteInfo;
                    }
                });
                return siteInfo;
            }
        },username1);

        assertNotNull(siteInfo);
        assertNotNull(siteInfo.getNodeRef());
        assertEquals(siteTitle + "_renamed", siteInfo.getTitle());

        // Asks for one NodeRenamedEvent from the recorded transaction; the site creation in that
        // same transaction is not part of the expectation.
        List<RepositoryEvent> events = getTransactionEvents(
                new ExpectedEvent(transactionId.toString(), 1, NodeRenamedEvent.class));

        assertNrOfEvents(events, 1);

        NodeRenamedEvent siteNodeRenamedEvent = castWithAssert(events.get(0),
                "NODERENAMED", NodeRenamedEvent.class);
        String assertEqualsErrorMessage = "siteNodeRenamedEvent.getNodeType() does not equal \"st:site\"";
        assertEquals(assertEqualsErrorMessage, "st:site", siteNodeRenamedEvent.getNodeType());

        assertEqualsErrorMessage = "siteNodeRenamedEvent.getName() does not equal \"" + siteTitle + "\"";
        // The event's name is the title before the change, and newName is the title after it.
        assertEquals(assertEqualsErrorMessage, siteTitle, siteNodeRenamedEvent.getName());

        assertEqualsErrorMessage = "siteNodeRenamedEvent.getNewName() does not equal \"" + siteTitle + "_renamed\"";
        assertEquals(assertEqualsErrorMessage, siteTitle + "_renamed", siteNodeRenamedEvent.getNewName());
    }

    /**
     * Granting Contributor to username3 on folder1 of username1's site must yield one
     * LocalPermissionGrantedEvent naming the permission, the authority, the folder's name and its
     * documentLibrary path.
     */
    @Test
    public void test012GenerateLocalPermissionGrantedEvent() throws Exception
    {
        mockConsumer.reset();
        final StringBuilder transactionId = new StringBuilder();

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                helper.doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        // Runs as username1, who created the site and the folder in setup; the
                        // allow flag true makes this a grant.
                        permissionService.setPermission(testData.publicSiteFolder.getNodeRef(), username3, "Contributor", true);
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return null;
                    }
                }, false, true);

                return null;
            }
        }, username1);

        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 1, LocalPermissionGrantedEvent.class));

        assertNrOfEvents(events, 1);
        
        LocalPermissionGrantedEvent localPermissionGrantedEvent = castWithAssert(events.get(0),
                "LOCALPERMISSIONGRANTED", LocalPermissionGrantedEvent.class);

        assertEquals("The event doesn't have the correct permission.", "Contributor".toString(), localPermissionGrantedEvent.getPermission());
        assertEquals("The event doesn't have the correct authority.", username3, localPermissionGrantedEvent.getAuthority());

        // Path of folder1 in the site from setup, for example /Company
        // Home/Sites/siteX/documentLibrary/folder1.
        assertEquals("Event doesn't have the correct path.", MessageFormat.format(EVENT_PATH_TEMPLATE, testData.publicSiteId, "documentLibrary", "folder1"),
                localPermissionGrantedEvent.getPaths().get(0));
        assertEquals("Event doesn't have correct name.", "folder1", localPermissionGrantedEvent.getName());
    }

    /**
     * setPermission with allow set to false on folder1 is expected to produce one
     * LocalPermissionRevokedEvent with the permission, the authority, the name and the path. setup
     * builds a new folder for this test, so it does not rely on test012's grant.
     */
    @Test
    public void test013GenerateLocalPermissionRevokedEvent() throws Exception
    {
        mockConsumer.reset();
        final StringBuilder transactionId = new StringBuilder();

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                helper.doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        // Same call as test012 with the allow flag false.
                        permissionService.setPermission(testData.publicSiteFolder.getNodeRef(), username3, "Contributor", false);
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return null;
                    }
                }, false, true);

                return null;
            }
        }, username1);

        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 1, LocalPermissionRevokedEvent.class));
        assertNrOfEvents(events, 1);

        LocalPermissionRevokedEvent localPermissionRevokedEvent = castWithAssert(events.get(0),
                "LOCALPERMISSIONREVOKED", LocalPermissionRevokedEvent.class);

        assertEquals("The event doesn't have the correct permission.", "Contributor".toString(), localPermissionRevokedEvent.getPermission());
        assertEquals("The event doesn't have the correct authority.", username3, localPermissionRevokedEvent.getAuthority());

        assertEquals("Event doesn't have the correct path.", MessageFormat.format(EVENT_PATH_TEMPLATE, testData.publicSiteId, "documentLibrary", "folder1"),
                localPermissionRevokedEvent.getPaths().get(0));
        assertEquals("Event doesn't have correct name.", "folder1", localPermissionRevokedEvent.getName());
    }

    /**
     * deletePermissions removes every local entry on folder1 in one call. The resulting
     * LocalPermissionRevokedEvent has both permission and authority null, because no single pair
     * applies.
     */
    @Test
    public void test014GenerateLocalPermissionRevokedEvent_AllAuthorities_AllPermissions() throws Exception
    {

        mockConsumer.reset();
        final StringBuilder transactionId = new StringBuilder();

        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                helper.doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        permissionService.deletePermissions(testData.publicSiteFolder.getNodeRef());
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return null;
                    }
                }, false, true);

                return null;
            }
        }, username1);

        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 1, LocalPermissionRevokedEvent.class));
        assertNrOfEvents(events, 1);

        LocalPermissionRevokedEvent localPermissionRevokedEvent = castWithAssert(events.get(0),
                "LOCALPERMISSIONREVOKED", LocalPermissionRevokedEvent.class);

        assertEquals("The event shouldn't have a specific permission, as all the permissions have been revoked.", null,
                localPermissionRevokedEvent.getPermission());
        assertEquals("The event shouldn't have a specific authority, as the permissions were revoked for all authorities.", null,
                localPermissionRevokedEvent.getAuthority());

        assertEquals("Event doesn't have the correct path.", MessageFormat.format(EVENT_PATH_TEMPLATE, testData.publicSiteId, "documentLibrary", "folder1"),
                localPermissionRevokedEvent.getPaths().get(0));
        assertEquals("Event doesn't have correct name.", "folder1", localPermissionRevokedEvent.getName());
    }

    /**
     * Runs as the system user. Turning off inheritance on folder1 with the two-argument call must
     * yield one InheritPermissionsDisabledEvent whose async flag is false.
     */
    @Test
    public void test015GenerateInheritPermissionsDisabledEvent() throws Exception
    {
        mockConsumer.reset();
        final StringBuilder transactionId = new StringBuilder();

        AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                helper.doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        // Two-argument form, without the async flag that test021 passes.
                        permissionService.setInheritParentPermissions(testData.publicSiteFolder.getNodeRef(), false);
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return null;
                    }
                }, false, true);

                return null;
            }
        });

        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 1, InheritPermissionsDisabledEvent.class));

        assertNrOfEvents(events, 1);

        InheritPermissionsDisabledEvent inheritPermissionsDisabledEvent = castWithAssert(events.get(0),
                "INHERITPERMISSIONSDISABLED", InheritPermissionsDisabledEvent.class);

        // Without the async argument, the single event carries async false.
        assertEquals("The execution should not be done asynchronously.", false, inheritPermissionsDisabledEvent.isAsync());

        assertEquals("Event doesn't have the correct path.", MessageFormat.format(EVENT_PATH_TEMPLATE, testData.publicSiteId, "documentLibrary", "folder1"),
                inheritPermissionsDisabledEvent.getPaths().get(0));
        assertEquals("Event doesn't have correct name.", "folder1", inheritPermissionsDisabledEvent.getName());
    }

    /**
     * Turning inheritance on for folder1 as the system user must yield one
     * InheritPermissionsEnabledEvent with the folder's name and path.
     */
    @Test
    public void test016GenerateInheritPermissionsEnabledEvent() throws Exception
    {
        mockConsumer.reset();
        final StringBuilder transactionId = new StringBuilder();

        AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                helper.doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        permissionService.setInheritParentPermissions(testData.publicSiteFolder.getNodeRef(), true);
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return null;
                    }
                }, false, true);

                return null;
            }
        });

        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 1, InheritPermissionsEnabledEvent.class));
        assertNrOfEvents(events, 1);

        InheritPermissionsEnabledEvent inheritPermissionsEnabledEvent = castWithAssert(events.get(0),
                "INHERITPERMISSIONSENABLED", InheritPermissionsEnabledEvent.class);
        assertEquals("Event doesn't have the correct path", MessageFormat.format(EVENT_PATH_TEMPLATE, testData.publicSiteId, "documentLibrary", "folder1"),
                inheritPermissionsEnabledEvent.getPaths().get(0));
        assertEquals("Event doesn't have correct name.", "folder1", inheritPermissionsEnabledEvent.getName());
    }
    
    /**
     * Creating and then deleting a group without cascade in one transaction must yield one
     * GroupDeletedEvent with cascade false.
     */
    @Test
    public void test017GenerateGroupDeletedEvent() throws Exception
    {
        mockConsumer.reset();
        final StringBuilder transactionId = new StringBuilder();

        AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                helper.doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        // createAuthority is passed the bare name "testGroup", while the calls
                        // after it address the group by its prefixed name "GROUP_testGroup".
                        authorityService.createAuthority(AuthorityType.GROUP, "testGroup");
                        authorityService.deleteAuthority("GROUP_testGroup", false);
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return null;
                    }
                }, false, true);

                return null;
            }
        });

        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 1, GroupDeletedEvent.class));

        assertNrOfEvents(events, 1);

        GroupDeletedEvent groupDeletedEvent = castWithAssert(events.get(0),
                "GROUPDELETED", GroupDeletedEvent.class);
        assertEquals("Event doesn't have correct name.", "GROUP_testGroup", groupDeletedEvent.getAuthorityName());
        // The false passed to deleteAuthority must come back as the event's cascade flag.
        assertEquals("Incorrect value for cascade.", false, groupDeletedEvent.isCascade());
    }

    /**
     * Deleting a group with cascade also deletes its subgroup. Two GroupDeletedEvents are expected
     * in the same transaction, the subgroup first and then the parent, both with cascade true.
     */
    @Test
    public void test018GenerateGroupDeletedEventWithCascade() throws Exception
    {
        mockConsumer.reset();
        final StringBuilder transactionId = new StringBuilder();

        AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                helper.doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        authorityService.createAuthority(AuthorityType.GROUP, "testGroup");
                        authorityService.createAuthority(AuthorityType.GROUP, "testSubGroup");
                        // Makes GROUP_testSubGroup a member of GROUP_testGroup, so the cascading
                        // delete below has a child to remove.
                        authorityService.addAuthority("GROUP_testGroup", "GROUP_testSubGroup");
                        authorityService.deleteAuthority("GROUP_testGroup", true);
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return null;
                    }
                }, false, true);

                return null;
            }
        });

        // Asks for two GroupDeletedEvents from the recorded transaction; the assertions read the
        // subgroup's event at index 0 and the parent's at index 1.
        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 2, GroupDeletedEvent.class));

        assertNrOfEvents(events, 2);

        GroupDeletedEvent groupDeletedEvent = castWithAssert(events.get(0),
                "GROUPDELETED", GroupDeletedEvent.class);
        assertEquals("Event doesn't have correct authority name.", "GROUP_testSubGroup", groupDeletedEvent.getAuthorityName());
        assertEquals("Incorrect value for cascade.", true, groupDeletedEvent.isCascade());
        
        groupDeletedEvent = castWithAssert(events.get(1),
                "GROUPDELETED", GroupDeletedEvent.class);
        assertEquals("Event doesn't have correct authority name.", "GROUP_testGroup", groupDeletedEvent.getAuthorityName());
        assertEquals("Incorrect value for cascade.", true, groupDeletedEvent.isCascade());
    }

    /**
     * Adding one group to another must yield one AuthorityAddedToGroupEvent naming the child
     * authority and the parent group. The groups stay in place after the test.
     */
    @Test
    public void test019GenerateAddToGroupEvent() throws Exception
    {
        mockConsumer.reset();
        final StringBuilder transactionId = new StringBuilder();
        
        AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                helper.doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        authorityService.createAuthority(AuthorityType.GROUP, "testGroup");
                        authorityService.createAuthority(AuthorityType.GROUP, "testSubGroup");
                        authorityService.addAuthority("GROUP_testGroup", "GROUP_testSubGroup");
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return null;
                    }
                }, false, true);

                return null;
            }
        });
        
        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 1, AuthorityAddedToGroupEvent.class));

        assertNrOfEvents(events, 1);

        AuthorityAddedToGroupEvent authorityAddedToGroupEvent = castWithAssert(events.get(0),
                "AUTHADDEDTOGROUP", AuthorityAddedToGroupEvent.class);
        assertEquals("Event doesn't have correct authority name.", "GROUP_testSubGroup", authorityAddedToGroupEvent.getAuthorityName());
        assertEquals("Event doesn't have correct parent group name.", "GROUP_testGroup", authorityAddedToGroupEvent.getParentGroup());
    }

    /**
     * Uses testGroup2 and testSubGroup2, apart from the groups test019 leaves behind. Adding and
     * then removing the subgroup in one transaction must yield one AuthorityRemovedFromGroupEvent.
     */
    @Test
    public void test020GenerateRemoveFromGroupEvent() throws Exception
    {
        mockConsumer.reset();
        final StringBuilder transactionId = new StringBuilder();
        
        AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                helper.doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        authorityService.createAuthority(AuthorityType.GROUP, "testGroup2");
                        authorityService.createAuthority(AuthorityType.GROUP, "testSubGroup2");
                        authorityService.addAuthority("GROUP_testGroup2", "GROUP_testSubGroup2");
                        authorityService.removeAuthority("GROUP_testGroup2", "GROUP_testSubGroup2");
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return null;
                    }
                }, false, true);

                return null;
            }
        });
        
        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 1, AuthorityRemovedFromGroupEvent.class));

        assertNrOfEvents(events, 1);

        AuthorityRemovedFromGroupEvent authorityRemovedFromGroupEvent = castWithAssert(events.get(0),
                "AUTHREMOVEDFROMGROUP", AuthorityRemovedFromGroupEvent.class);
        assertEquals("Event doesn't have correct authority name.", "GROUP_testSubGroup2", authorityRemovedFromGroupEvent.getAuthorityName());
        assertEquals("Event doesn't have correct parent group name.", "GROUP_testGroup2", authorityRemovedFromGroupEvent.getParentGroup());
    }

    /**
     * Disabling inheritance with the async flag gives events in more than one transaction: one for
     * folder1 from the calling transaction, and one for subFolder from another transaction whose
     * id the test does not know in advance.
     */
    @Test
    public void test021GenerateInheritPermissionsDisabledEvent_Async() throws Exception
    {
        mockConsumer.reset();
        final StringBuilder transactionId = new StringBuilder();

        // Create a subfolder
        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                helper.doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        // Builds folder1/subFolder/subSubFolder in a transaction of its own, so
                        // the hierarchy below folder1 exists before inheritance changes.
                        FileInfo subFolder = fileFolderService.create(testData.publicSiteFolder.getNodeRef(), "subFolder", ContentModel.TYPE_FOLDER);
                        fileFolderService.create(subFolder.getNodeRef(), "subSubFolder", ContentModel.TYPE_FOLDER);
                        return null;
                    }
                }, false, true);
                return null;
            }
        }, username1);

        // We'll expect 2 events. One marked as async (the event for the top-level folder)
        // And one for the sub-folder with the async flag set to false
        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
                helper.doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        // The third argument true requests the asynchronous mode.
                        permissionService.setInheritParentPermissions(testData.publicSiteFolder.getNodeRef(), false, true);
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return null;
                    }
                }, false, true);

                return null;
            }
        }, username1);

        // The second expectation has no transaction id, since the transaction of the follow-up
        // event is not recorded anywhere in the test.
        List<RepositoryEvent> events = getTransactionEvents(
                new ExpectedEvent(transactionId.toString(), 1, InheritPermissionsDisabledEvent.class),
                new ExpectedEvent(null, 1, InheritPermissionsDisabledEvent.class)
);

        assertNrOfEvents(events, 2);

        InheritPermissionsDisabledEvent inheritPermsDisabledEvent = castWithAssert(events.get(0),
                "INHERITPERMISSIONSDISABLED", InheritPermissionsDisabledEvent.class);

        // The folder1 event from the calling transaction carries async true.
        assertEquals("The execution should be done asynchronously.", true, inheritPermsDisabledEvent.isAsync());
        assertEquals("Event doesn't have correct name", "folder1", inheritPermsDisabledEvent.getName());
        assertEquals("Event doesn't have the correct path", MessageFormat.format(EVENT_PATH_TEMPLATE, testData.publicSiteId, "documentLibrary", "folder1"),
                inheritPermsDisabledEvent.getPaths().get(0));

        inheritPermsDisabledEvent = castWithAssert(events.get(1), "INHERITPERMISSIONSDISABLED",
                InheritPermissionsDisabledEvent.class);

        assertEquals("The execution should be done asynchronously.", false, inheritPermsDisabledEvent.isAsync());
        assertEquals("Event doesn't have correct name", "subFolder", inheritPermsDisabledEvent.getName());
        // subFolder's path is built by passing "folder1/subFolder" as the template's last
        // argument.
        assertEquals("Event doesn't have the correct path", MessageFormat.format(EVENT_PATH_TEMPLATE, testData.publicSiteId, "documentLibrary", "folder1/subFolder"),
                inheritPermsDisabledEvent.getPaths().get(0));

        // The two events must come from different transactions, and the folder1 event's timestamp
        // must not be later than the subFolder one.
        assertTrue("Events are generated in different transactions.", !events.get(0).getTxnId().equals(events.get(1).getTxnId()));
        assertTrue("Event with async=false should be generated after the event with async=true.",
                events.get(0).getTimestamp() <= events.get(1).getTimestamp());
    }

    /**
     * Adding a secondary parent to a file is reported as a NodeAddedEvent whose path runs through
     * the secondary parent and whose parent node ids are those of the secondary folder.
     */
    @Test
    public void test022GenerateCreateEvent_WhenCreatingSecondaryParentChildAssociation() throws Exception
    {
        mockConsumer.reset();
        String siteId = "siteId_" + GUID.generate();
        final String fileName = "secFile_" + GUID.generate();
        String secondaryAssocFolderName = "secondaryAssocFolder";
        final StringBuilder transactionId = new StringBuilder();

        // Site, folders, file and secondary association all come from one new transaction whose id
        // is recorded. The secondary folder is returned so the expected parent ids can be computed
        // from it.
        NodeRef secondaryAssocFolder = AuthenticationUtil.runAs(new RunAsWork<NodeRef>()
        {
            public NodeRef doWork() throws Exception
            {
                return transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<NodeRef>()
                {
                    public NodeRef execute() throws Throwable
                    {
                        siteService.createSite("", siteId, siteId, siteId, SiteVisibility.PUBLIC);
                        NodeRef primaryAssocFolder = siteService.createContainer(siteId, "primaryAssocFolder", ContentModel.TYPE_FOLDER, null);
                        NodeRef secondaryAssocFolder = siteService.createContainer(siteId, "secondaryAssocFolder", ContentModel.TYPE_FOLDER, null);

                        // Create a secondary child assoc
                        NodeRef secFile = fileFolderService.create(primaryAssocFolder, fileName, ContentModel.TYPE_CONTENT).getNodeRef();
                        // Links the file under secondaryAssocFolder as a second parent; the file's
                        // primary parent stays primaryAssocFolder.
                        nodeService.addChild(secondaryAssocFolder, secFile, ContentModel.ASSOC_CONTAINS,
                                QName.createQName("http://www.alfresco.org/model/content/1.0", fileName));

                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return secondaryAssocFolder;
                    }
                }, false, true);
            }
        }, username1);

        // 1 event has to be generated. A NodeAddedEvent
        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 1,
                NodeAddedEvent.class));

        assertNrOfEvents(events, 1);

        NodeAddedEvent nodeAddedEvent = castWithAssert(events.get(0), "NODEADDED", NodeAddedEvent.class);

        // Expected parent ids are built as the system user from the secondary folder's primary
        // paths only (the true argument to getPaths), then compared with the event's list of
        // lists.
        final List<List<String>> expectedParentNodeIds = AuthenticationUtil.runAsSystem(new RunAsWork<List<List<String>>>()
        {
            public List<List<String>> doWork() throws Exception
            {
                List<Path> secParentPath = nodeService.getPaths(secondaryAssocFolder, true);
                List<List<String>> expectedParentNodeIds = getNodeIds(secParentPath);

                return expectedParentNodeIds;
            }
        });

        assertEquals("Event doesn't have correct name.", fileName, nodeAddedEvent.getName());
        assertEquals("Event doesn't have the correct path.", MessageFormat.format(EVENT_PATH_TEMPLATE, siteId, "secondaryAssocFolder", fileName),
                nodeAddedEvent.getPaths().get(0));
        assertEquals("Event doesn't have correct parentNodeIds.", expectedParentNodeIds, nodeAddedEvent.getParentNodeIds());
    }

    /**
     * Removing a file's secondary association in a later transaction must be reported as one
     * NodeRemovedEvent with the path through the secondary folder and that folder's parent node
     * ids.
     */
    @Test
    public void test023GenerateDeleteEvent_WhenDeletingSecondaryParentChildAssociation() throws Exception
    {
        mockConsumer.reset();
        String siteId = "siteId_" + GUID.generate();
        final String fileName = "secFile_" + GUID.generate();
        String secondaryAssocFolderName = "secondaryAssocFolder";
        final StringBuilder transactionId = new StringBuilder();

        NodeRef secondaryAssocFolder = AuthenticationUtil.runAs(new RunAsWork<NodeRef>()
        {
            public NodeRef doWork() throws Exception
            {
                // First transaction of the unit test. Creation of the sub-structure.
                final NodeRef secondaryAssocFolder = transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<NodeRef>()
                {
                    public NodeRef execute() throws Throwable
                    {
                        siteService.createSite("", siteId, siteId, siteId, SiteVisibility.PUBLIC);
                        NodeRef primaryAssocFolder = siteService.createContainer(siteId, "primaryAssocFolder", ContentModel.TYPE_FOLDER, null);
                        NodeRef secondaryAssocFolder = siteService.createContainer(siteId, "secondaryAssocFolder", ContentModel.TYPE_FOLDER, null);

                        // Create a secondary child assoc
                        NodeRef secFile = fileFolderService.create(primaryAssocFolder, fileName, ContentModel.TYPE_CONTENT).getNodeRef();

                        nodeService.addChild(secondaryAssocFolder, secFile, ContentModel.ASSOC_CONTAINS,
                                QName.createQName("http://www.alfresco.org/model/content/1.0", fileName));

                        return secondaryAssocFolder;
                    }
                });

                // Second transaction to delete assoc.
                transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<Void>()
                {
                    public Void execute() throws Throwable
                    {
                        // Finds the file by name directly inside secondaryAssocFolder, then
                        // removes only that secondary child association; the file keeps its
                        // primary parent.
                        NodeRef secondaryAssocFile = fileFolderService.searchSimple(secondaryAssocFolder, fileName);
                        nodeService.removeChild(secondaryAssocFolder, secondaryAssocFile);
                        transactionId.append(AlfrescoTransactionSupport.getTransactionId());
                        return null;
                    }
                }, false, true);

                return secondaryAssocFolder;
            }
        }, username1);

        // 1 event has to be generated. A NodeRemovedEvent
        List<RepositoryEvent> events = getTransactionEvents(new ExpectedEvent(transactionId.toString(), 1,
                NodeRemovedEvent.class));

        assertNrOfEvents(events, 1);

        NodeRemovedEvent nodeRemovedEvent = castWithAssert(events.get(0), "NODEREMOVED", NodeRemovedEvent.class);

        // Parent ids are computed after the removal from the secondary folder itself, which the
        // removal does not change.
        final List<List<String>> expectedParentNodeIds = AuthenticationUtil.runAsSystem(new RunAsWork<List<List<String>>>()
        {
            public List<List<String>> doWork() throws Exception
            {
                List<Path> secParentPath = nodeService.getPaths(secondaryAssocFolder, true);
                List<List<String>> expectedParentNodeIds = getNodeIds(secParentPath);

                return expectedParentNodeIds;
            }
        });

        assertEquals("Event doesn't have correct name", fileName, nodeRemovedEvent.getName());
        assertEquals("Event doesn't have the correct path", MessageFormat.format(EVENT_PATH_TEMPLATE, siteId, "secondaryAssocFolder", fileName),
                nodeRemovedEvent.getPaths().get(0));
        assertEquals("Event doesn't have correct parentNodeIds.", expectedParentNodeIds, nodeRemovedEvent.getParentNodeIds());
    }

    /**
     * Scans all received messages ten times, sleeping 100 ms after each pass and never stopping
     * early, so it takes about one second. NodeAddedEvent, NodeContentPutEvent and
     * NodeRenamedEvent messages go into the matching set when their name equals the source
     * document name or else the copy's node id. Later passes meet the same events again, and the
     * sets keep one entry each as far as the events' equality allows.
     */
    private void processEvents(NodeRef destNodeRef, Set<NodeAddedEvent> nodeAddedEventsWithSourceName, Set<NodeAddedEvent> nodeAddedEventsWithDestId,
            Set<NodeContentPutEvent> nodeContentPutEventsWithSourceName, Set<NodeContentPutEvent> nodeContentPutEventsWithDestId,
            Set<NodeRenamedEvent> nodeRenamedEventsWithSourceName, Set<NodeRenamedEvent> nodeRenamedEventsWithDestId, String sourceDocName)
            throws InterruptedException
    {
        int sleepTime = 100;
        for (int i = 0; i < 10; i++)
        {
            for (Object message : this.getMessagesCloned())
            {
                if (message instanceof NodeAddedEvent)
                {
                    if (((NodeAddedEvent) message).getName().equals(sourceDocName))
                    {
                        nodeAddedEventsWithSourceName.add((NodeAddedEvent) message);
                    }
                    else if (((NodeAddedEvent) message).getName().equals(destNodeRef.getId()))
                    {
                        nodeAddedEventsWithDestId.add((NodeAddedEvent) message);
                    }
                }
                else if (message instanceof NodeContentPutEvent)
                {
                    if (((NodeContentPutEvent) message).getName().equals(sourceDocName))
                    {
                        nodeContentPutEventsWithSourceName.add((NodeContentPutEvent) message);
                    }
                    else if (((NodeContentPutEvent) message).getName().equals(destNodeRef.getId()))
                    {
                        nodeContentPutEventsWithDestId.add((NodeContentPutEvent) message);
                    }
                }
                else if (message instanceof NodeRenamedEvent)
                {
                    if (((NodeRenamedEvent) message).getName().equals(sourceDocName))
                    {
                        nodeRenamedEventsWithSourceName.add((NodeRenamedEvent) message);
                    }
                    else if (((NodeRenamedEvent) message).getName().equals(destNodeRef.getId()))
                    {
                        nodeRenamedEventsWithDestId.add((NodeRenamedEvent) message);
                    }
                }
            }
            Thread.sleep(sleepTime);
        }
    }

    /**
     * Creates a cmis:document named docName in the given folder through a new CMIS session. The
     * folder's node id is used as its CMIS object id, and the content is a random GUID string sent
     * as text/plain. The document is created as a major version.
     */
    private Document createDocumentWithCMIS(NodeRef folder, String docName)
    {
        String docContent = GUID.generate();

        final Session cmisSession = getCmisSession();
        Folder cmisFolderFROM = (Folder) cmisSession.getObject(folder.getId());

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
        properties.put(PropertyIds.NAME, docName);

        // getBytes uses the platform default charset; the stream length comes from the same byte
        // array, so length and content always agree.
        byte[] content = docContent.getBytes();
        InputStream stream = new ByteArrayInputStream(content);
        ContentStream contentStream = new ContentStreamImpl(docName, BigInteger.valueOf(content.length), "text/plain", stream);

        return cmisFolderFROM.createDocument(properties, contentStream, VersioningState.MAJOR);
    }

    /**
     * Builds a rule from names only: an action with its parameters, one condition with its
     * parameters (null in test010), and a rule type such as "inbound". Nothing is saved here; the
     * caller passes the rule to the rule service.
     */
    private Rule createRule(String ruleTypeName, String actionName, Map<String, Serializable> actionParams, String conditionName,
            Map<String, Serializable> conditionParams)
    {
        ActionService actionService = serviceRegistry.getActionService();
        Action action = actionService.createAction(actionName, actionParams);
        ActionCondition condition = actionService.createActionCondition(conditionName, conditionParams);
        action.addActionCondition(condition);
        Rule rule = new Rule();
        rule.setRuleType(ruleTypeName);
        rule.setAction(action);
        return rule;
    }

    /**
     * Opens a CMIS session over the LOCAL binding, served in-process by
     * AlfrescoLocalCmisServiceFactory and authenticated as username1 with USER1_PASS. The factory
     * needs the connector that setup registers. The repository list is read inside a retrying
     * transaction as username1.
     */
    private Session getCmisSession()
    {
        SessionFactory factory = SessionFactoryImpl.newInstance();
        final Map<String, String> parameters = new HashMap<String, String>();

        // user credentials
        String alfrescoClientIdHeader = GUID.generate();
        parameters.put(SessionParameter.USER, username1);
        parameters.put(SessionParameter.PASSWORD, USER1_PASS);

        // connection settings
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.LOCAL.value());
        // The local factory is named by class, so the CMIS client creates it in-process instead of
        // contacting a server.
        parameters.put(SessionParameter.LOCAL_FACTORY, AlfrescoLocalCmisServiceFactory.class.getName());

        // client id header
        parameters.put(SessionParameter.HEADER + ".0", "alfrescoClientId : " + alfrescoClientIdHeader);

        return AuthenticationUtil.runAs(new RunAsWork<Session>()
        {
            public Session doWork()
            {
                return transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionCallback<Session>()
                {
                    public Session execute() throws Throwable
                    {
                        List<Repository> repositories = factory.getRepositories(parameters);
                        // The session is opened on the first repository returned; an empty list
                        // makes get(0) throw IndexOutOfBoundsException.
                        Session session = repositories.get(0).createSession();
                        return session;
                    }
                });
            }
        }, username1);
    }

}
