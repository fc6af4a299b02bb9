/*
 * Checks that the usage component's subscriber count follows creation and removal: two test users
 * get three subscriptions between them, and the count is checked after every add and remove.
 */
package org.alfresco.repo.sync.service;

import org.alfresco.repo.sync.DeviceSyncUsageComponent;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DeviceSyncUsageComponentIntegrationTest extends AbstractIntegrationTest
{
    private DeviceSyncUsageComponent deviceSyncUsageComponent;

    private String username1;

    private String username2;;

    @Override
    @Before
    public void setup() throws Exception
    {
        super.setup();

        deviceSyncUsageComponent = applicationContext.getBean("deviceSyncUsageComponent", DeviceSyncUsageComponent.class);
        username1 = createTestUser();
        username2 = createTestUser();
    }

    @Test
    public void testCountSubscribers() throws Exception
    {
        // Taken as a baseline because the shared repository may already hold subscribers; every
        // assertion is relative to it.
        long count = deviceSyncUsageComponent.countSubscribers();

        String user1WinOSSubscriptionId = createSubscriber(username1, "testWinOS").getSubscriptionId();
        Assert.assertEquals(count + 1L, deviceSyncUsageComponent.countSubscribers());

        // A second device OS for the same user adds another subscriber, so the count tracks
        // subscriptions, not users.
        String user1MacOSSubscriptionId = createSubscriber(username1, "testMacOS").getSubscriptionId();
        Assert.assertEquals(count + 2L, deviceSyncUsageComponent.countSubscribers());

        String user2WinOSSubscriptionId = createSubscriber(username2, "testWinOS").getSubscriptionId();
        Assert.assertEquals(count + 3L, deviceSyncUsageComponent.countSubscribers());

        removeSubscriber(username1, user1WinOSSubscriptionId);
        Assert.assertEquals(count + 2L, deviceSyncUsageComponent.countSubscribers());

        removeSubscriber(username2, user2WinOSSubscriptionId);
        Assert.assertEquals(count + 1L, deviceSyncUsageComponent.countSubscribers());

        removeSubscriber(username1, user1MacOSSubscriptionId);
        // Removing all three in a different order from their creation returns the count to the
        // baseline.
        Assert.assertEquals(count, deviceSyncUsageComponent.countSubscribers());
    }
}
