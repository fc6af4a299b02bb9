/*
 * Holds the expected values of a node sync subscription and checks an actual subscription against
 * them in assertEqual. The device subscription is compared through its own assertEqual, the node
 * subscription ref only when one is expected, the target ref and path by null-safe equality, and
 * createdAt as a lower bound.
 */
package org.alfresco.repo.sync.service;

import java.util.Date;

import org.alfresco.events.types.SubscriptionType;
import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.util.EqualsHelper;
import org.junit.Assert;

public class ExpectedNodeSyncSubscription extends NodeSyncSubscription
{
    /**
     * Copies all seven fields from an existing subscription; its device subscription is kept as
     * is, so assertEqual later works only if that object is an ExpectedDeviceSubscription.
     */
    public ExpectedNodeSyncSubscription(final NodeSyncSubscription nodeSyncSubscription)
    {
        super(nodeSyncSubscription.getDeviceSubscription(),
              nodeSyncSubscription.getNodeSubscriptionNodeRef(),
              nodeSyncSubscription.getState(),
              nodeSyncSubscription.getSubscriptionType(),
              nodeSyncSubscription.getTargetNodeRef(),
              nodeSyncSubscription.getTargetNodePath(),
              nodeSyncSubscription.getCreatedAt());
    }
    
    /**
     * Passes null as the node subscription ref, so assertEqual skips that check; this suits
     * subscriptions whose ref is not known until the service creates them.
     */
    public ExpectedNodeSyncSubscription(final ExpectedDeviceSubscription deviceSubscription,
                                        final NodeSyncSubscription.State state,
                                        final SubscriptionType subscriptionType,
                                        final NodeRef targetNodeRef,
                                        final String targetNodePath,
                                        final Long createdAt)
    {
        super(deviceSubscription, null, state, subscriptionType, targetNodeRef, targetNodePath, createdAt);
    }

    /**
     * Takes a plain DeviceSubscription, so the caller must pass an ExpectedDeviceSubscription for
     * the cast in assertEqual to succeed.
     */
    public ExpectedNodeSyncSubscription(final DeviceSubscription deviceSubscription,
                                        final NodeRef nodeSubscriptionNodeRef,
                                        final NodeSyncSubscription.State state,
                                        final SubscriptionType subscriptionType,
                                        final NodeRef targetNodeRef,
                                        final String targetNodePath,
                                        final Long createdAt)
    {
        super(deviceSubscription, nodeSubscriptionNodeRef, state, subscriptionType, targetNodeRef, targetNodePath, createdAt);
    }

    public void assertEqual(final NodeSyncSubscription nodeSubscription)
    {
        // The cast throws ClassCastException if the stored device subscription is not an
        // ExpectedDeviceSubscription; only the constructor at 193 guarantees the type.
        ExpectedDeviceSubscription expectedDS = (ExpectedDeviceSubscription) getDeviceSubscription();
        expectedDS.assertEqual(nodeSubscription.getDeviceSubscription());
        
        final NodeRef expectedNodeSubscriptionNodeRef = getNodeSubscriptionNodeRef();
        // With a null expected ref, any actual ref is accepted, null included.
        if(expectedNodeSubscriptionNodeRef != null)
        {
            // Expected is non-null here, so the equality check alone would fail on a null actual;
            // this assertion gives that case its own failure point.
            Assert.assertNotNull(nodeSubscription.getNodeSubscriptionNodeRef());
            Assert.assertTrue(EqualsHelper.nullSafeEquals(this.getNodeSubscriptionNodeRef(), 
                                                          nodeSubscription.getNodeSubscriptionNodeRef()));
        }
        
        // Both refs null counts as equal.
        Assert.assertTrue(EqualsHelper.nullSafeEquals(this.getTargetNodeRef(),
                                                      nodeSubscription.getTargetNodeRef()));
        Assert.assertTrue(this.getTargetNodePath() + " and " + nodeSubscription.getTargetNodePath() + " are not equal",
                          EqualsHelper.nullSafeEquals(this.getTargetNodePath(),
                                                      nodeSubscription.getTargetNodePath()));
        
        final Long expectedCreatedAt = getCreatedAt();
        // A null expected createdAt skips the check. Otherwise it is a lower bound, not equality:
        // the actual time must not be earlier, so expected 1000 passes with actual 1000 or 1001.
        if(expectedCreatedAt != null)
        {
            final Long actualCreatedAt = nodeSubscription.getCreatedAt();
            Assert.assertNotNull(actualCreatedAt);
            // Date.before compares millisecond values, so this fails only when actual is strictly
            // less than expected.
            Assert.assertFalse(new Date(actualCreatedAt.longValue()).before(new Date(expectedCreatedAt.longValue())));
        }
    }
}
