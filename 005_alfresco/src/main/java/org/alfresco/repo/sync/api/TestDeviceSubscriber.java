package org.alfresco.repo.sync.api;

import java.util.Date;
import java.util.Properties;

import org.alfresco.repo.sync.api.data.DeviceSubscriber;
import org.alfresco.repo.sync.service.MockDeviceRepoDescriptorImpl;
import org.alfresco.rest.api.tests.client.PublicApiClient;
import org.alfresco.rest.api.tests.client.RequestContext;
import org.alfresco.service.common.ClientVersionValidatorImpl;
import org.junit.Assert;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests share the static subscription below and run in name order: 001 creates it, 002 and 003
 * read it, 004 removes it, and 005 runs last so its subscriptions never affect the earlier counts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestDeviceSubscriber extends AbstractSubscriptionApiTest
{
    /**
     * Static because JUnit makes a new instance for each test method, so only static fields carry
     * the created subscription from one test to the next.
     */
    private static String user1SubscriberId = null;
    private static DeviceSubscriber user1DeviceSubscription = null;

    @Before
    public void setupTest() {
        // Every test calls the API as user1 on the default tenant, so the counts below only see
        // user1's subscriptions.
        subscriptionApiClient.setRequestContext(new RequestContext("-default-", user1));
    }

    @Test
    public void test001CreatingADeviceSubscription() throws Exception {
        DeviceSubscriber expectedDeviceSubscription = new DeviceSubscriber(null, new Date(), null,"testOS");
        user1DeviceSubscription = sync.createDeviceSubscriber(new DeviceSubscriber("testOS"));
        user1SubscriberId = user1DeviceSubscription.getId();
        user1DeviceSubscription.expected(expectedDeviceSubscription);
    }
    
    @Test
    public void test002RetrievalOfCreatedDeviceSubscriptions() throws Exception {
        // We need to create a test object
        if (user1DeviceSubscription == null)
        {
            // Creates the subscription when this test runs on its own; in the normal order test001
            // has already set it.
            test001CreatingADeviceSubscription();
        }
        
        // We should see only 1 device subscription as only one has been created.
        PublicApiClient.ListResponse<DeviceSubscriber> allDeviceSubscriptionInfo =
                sync.getDeviceSubscribers(allItemsPagingParams);

        // Exactly one is expected, which holds only if test001 ran once and nothing else created a
        // subscription for user1 before this point.
        Assert.assertEquals("Only one subscription has been created so far.", 1, allDeviceSubscriptionInfo.getPaging().getTotalItems().intValue());
        Assert.assertEquals("Only one subscription should be retrieved.", 1, allDeviceSubscriptionInfo.getPaging().getCount().intValue());
        Assert.assertEquals("There aren't any subscriptions to retrieve.", false, allDeviceSubscriptionInfo.getPaging().getHasMoreItems());
        Assert.assertEquals("Only one subscriptions has been created.", 1, allDeviceSubscriptionInfo.getList().size());

        DeviceSubscriber allDeviceSubscriptions = allDeviceSubscriptionInfo.getList().get(0);
        allDeviceSubscriptions.expected(user1DeviceSubscription);
    }

    @Test
    public void test003RetrievingASpecificDeviceSubscription() throws Exception {
        // We need to create a test object
        if (user1DeviceSubscription == null)
        {
            test001CreatingADeviceSubscription();
        }

        DeviceSubscriber deviceSubscription = sync.getDeviceSubscriber(user1SubscriberId);
        deviceSubscription.expected(user1DeviceSubscription);
    }

    @Test
    public void test004RemovingADeviceSubscription() throws Exception {
        // We need to create a test object
        if (user1DeviceSubscription == null)
        {
            test001CreatingADeviceSubscription();
        }

        // After removal the list must be empty, so test001 must have created the only subscription
        // user1 had.
        sync.removeDeviceSubscriber(user1SubscriberId);
        
        // We should see that there's no subscription available
        PublicApiClient.ListResponse<DeviceSubscriber> allDeviceSubscriptionInfo =
                sync.getDeviceSubscribers(allItemsPagingParams);

        Assert.assertEquals("There's no subscription for this user.", 0, allDeviceSubscriptionInfo.getPaging().getTotalItems().intValue());
        Assert.assertEquals("There's no subscription for this user.", 0, allDeviceSubscriptionInfo.getPaging().getCount().intValue());
        Assert.assertEquals("There aren't any subscriptions to retrieve.", false, allDeviceSubscriptionInfo.getPaging().getHasMoreItems());
        Assert.assertEquals("There's no subscription for this user.", 0, allDeviceSubscriptionInfo.getList().size());
    }

    /**
     * Checks that creating a device subscriber is accepted or rejected with 400 Bad Request
     * depending on the repository version and the client version sent.
     */
    @Test
    public void test005DeviceSubscriptionWithClientVersionEnforcement() throws Exception
    {
        MockDeviceRepoDescriptorImpl mockRepoDescriptor = applicationContext.getBean("device_repoDescriptor", MockDeviceRepoDescriptorImpl.class);
        ClientVersionValidatorImpl clientVersionValidator = applicationContext.getBean("device_clientVersionValidator",
                                                                                       ClientVersionValidatorImpl.class);
        Properties globalProperties = applicationContext.getBean("global-properties", Properties.class);

        // The repository version and minimum client version are captured here so the finally block
        // can put them back for any later test using the same application context.
        String defaultRepoVersion = mockRepoDescriptor.getRepositoryInfo().getVersionLabel();
        String defaultClintMinVersion = globalProperties.getProperty("dsync.client.version.min");
        try
        {
            // Repo 5.2 without a client version: the API will throw 400
            mockRepoDescriptor.setRepoVersion("5.2");

            DeviceSubscriber deviceSubscription = new DeviceSubscriber(null, new Date(), null,"testOS");
            // The final argument is the expected HTTP status; the call fails the test if the
            // server answers anything other than 400.
            sync.create("private", "subscribers", null, null, null,deviceSubscription.toPOSTJSON().toString(), 400);

            // Repo 6.0 without a client version: the API will throw 400
            mockRepoDescriptor.setRepoVersion("6.0");
            sync.create("private", "subscribers", null, null, null, deviceSubscription.toPOSTJSON().toString(), 400);

            // Repo 5.1.4 without a client version: the API will be able to subscribe
            mockRepoDescriptor.setRepoVersion("5.1.4");
            // The older repository version 5.1.4 accepts a request with no client version at all.
            DeviceSubscriber result = sync.createDeviceSubscriber(deviceSubscription);
            Assert.assertNotNull(result.getId());
            Assert.assertEquals("testOS", result.getDeviceOS());

            // From here on the minimum client version is 1.2; the finally block restores the
            // captured value.
            clientVersionValidator.setClientMinVersion("1.2");
            // Client v1.0.1 is below the minimum client version 1.2: the API will throw 400
            deviceSubscription.setClientVersion("1.0.1");
            sync.create("private", "subscribers", null, null, null, deviceSubscription.toPOSTJSON().toString(), 400);

            // Client v1.3.0: the API will be able to subscribe
            deviceSubscription.setClientVersion("1.3.0");
            result = sync.createDeviceSubscriber(deviceSubscription);
            Assert.assertNotNull(result.getId());
            Assert.assertEquals("testOS", result.getDeviceOS());

            // Repo 5.2 with client v1.2.0.1: the API will be able to subscribe
            mockRepoDescriptor.setRepoVersion("5.2");
            deviceSubscription.setClientVersion("1.2.0.1");
            result = sync.createDeviceSubscriber(deviceSubscription);
            Assert.assertNotNull(result.getId());
            Assert.assertEquals("testOS", result.getDeviceOS());

            // Repo 5.2 with client v1.0.1.1: the API will throw 400
            deviceSubscription.setClientVersion("1.0.1.1");
            sync.create("private", "subscribers", null, null, null, deviceSubscription.toPOSTJSON().toString(), 400);
        }
        finally {
            mockRepoDescriptor.setRepoVersion(defaultRepoVersion);
            clientVersionValidator.setClientMinVersion(defaultClintMinVersion);
        }
    }
}
