/*
 * Holds the expected values of a device subscription and asserts an actual subscription against
 * them field by field.
 */
package org.alfresco.repo.sync.service;

import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;

public class ExpectedDeviceSubscription extends DeviceSubscription
{
    public ExpectedDeviceSubscription(String personId, Long createdAt, String syncServiceId, String deviceOS)
    {
        // No node ref is expected, so assertEqual only requires that the actual subscription has
        // one.
        super(personId, null, createdAt, syncServiceId, deviceOS);
    }

    /**
     * Use when the exact node ref is known, so that assertEqual also checks it for equality.
     */
    public ExpectedDeviceSubscription(String personId, NodeRef subscriptionNodeRef, Long createdAt, String syncServiceId, String deviceOS)
    {
        super(personId, subscriptionNodeRef, createdAt, syncServiceId, deviceOS);
    }

    /**
     * Person ids must be equal. A null expected node ref or subscription id only requires the
     * actual value to be present; a non-null one must also be equal. The creation time is a lower
     * bound: an expected value of 1000 passes for an actual 1000 or 1500 and fails for 999.
     */
    public void assertEqual(DeviceSubscription deviceSubscription)
    {
        Assert.assertEquals(getPersonId(), deviceSubscription.getPersonId());
        if (getSubscriptionNodeRef() != null)
        {
            Assert.assertNotNull(deviceSubscription.getSubscriptionNodeRef());
            Assert.assertEquals(getSubscriptionNodeRef(), deviceSubscription.getSubscriptionNodeRef());
        }
        else
        {
            Assert.assertNotNull(deviceSubscription.getSubscriptionNodeRef());
        }

        if (getSubscriptionId() != null)
        {
            Assert.assertNotNull(deviceSubscription.getSubscriptionId());
            Assert.assertEquals(getSubscriptionId(), deviceSubscription.getSubscriptionId());
        }
        else
        {
            Assert.assertNotNull(deviceSubscription.getSubscriptionId());
        }

        // The actual creation time must not be earlier than the expected one.
        Assert.assertTrue(deviceSubscription.getCreatedAt() >= getCreatedAt());
    }
}
