/*
 * Exercises the sync node-subscription REST API end to end for a device subscriber: creating
 * subscriptions, listing and fetching them, duplicates, removal, a deleted target node,
 * site-membership access rules and paging. The tests run in name order and share results through
 * static fields, so each later test builds on the subscriptions earlier ones left behind. Every
 * test that needs earlier state first checks the shared field for null and, if it is unset, calls
 * the earlier test itself, so a single test can also run alone. Calls go through the sync client
 * under a request context set per user, while repository changes made as user2 use
 * AuthenticationUtil.runAs.
 */
package org.alfresco.repo.sync.api;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.alfresco.events.types.SubscriptionType;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.sync.api.data.DeviceSubscriber;
import org.alfresco.repo.sync.api.data.NodeSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.rest.api.tests.client.PublicApiClient;
import org.alfresco.rest.api.tests.client.PublicApiException;
import org.alfresco.rest.api.tests.client.RequestContext;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteRole;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.http.HttpStatus;

/**
 * Name-ascending order is required because the expected counts and list positions in later tests
 * assume test001 through test010 have already run in that sequence.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestNodeSubscriptions extends AbstractSubscriptionApiTest
{
 
	/**
	 * user1's device subscriber, created once and reused as the parent id in every node
	 * subscription call made as user1.
	 */
	private static DeviceSubscriber user1DeviceSubscription;
	/**
	 * The first subscription to user1's public site folder, which later listings expect to find at
	 * index 0.
	 */
	private static NodeSubscription user1PublicSiteSubscription;
	/**
	 * The second subscription to the same folder, created in test005 and deleted again in test006.
	 */
	private static NodeSubscription user1PublicSiteSubscriptionDuplicate;
	/**
	 * user1's subscription to user2's public site folder; its target is deleted in test008, but
	 * the subscription stays in user1's listing.
	 */
	private static NodeSubscription user1SubscriptionToUser2PublicSite;
	/**
	 * user1's subscription to user2's moderated document library, made only after user1 is given
	 * site membership.
	 */
	private static NodeSubscription user1SubscriptionToUser2ModeratedSite;
 
    @Test
    public void test001CreatingANodeSubscription() throws Exception
    {
        // As user1 Create a device subscription
    	setRequestContext(user1);
    	createUser1DeviceSubscription();
    	
    	// As user1 create a subscription to user1's public site
    	final NodeRef targetNodeRef = testData.user1PublicSiteFolder.getNodeRef();
    	final String expectedTargetNodePath = this.getTargetNodePath(targetNodeRef);
    	// The expected value carries the device id, the target id and the path read from the
    	// repository, a VALID state and a fresh Date; the id and the subscription type are left
    	// null.
    	final NodeSubscription expectedUser1PublicSiteSubscription = 
    			new NodeSubscription(user1DeviceSubscription.getId(), null, targetNodeRef.getId(), expectedTargetNodePath, new Date(), null, NodeSyncSubscription.State.VALID);
    	
    	// Only the target node id and the CONTENT type are sent; the returned subscription holds
    	// whatever the server filled in.
    	user1PublicSiteSubscription = sync.createNodeSubscription(
    			user1DeviceSubscription.getId(),
				new NodeSubscription(null, null, targetNodeRef.getId(), null, null, SubscriptionType.CONTENT, null));
    	user1PublicSiteSubscription.expected(expectedUser1PublicSiteSubscription);
    }
    
    
    /**
     * Needs only the device subscriber, not test001's subscription, so it creates the device
     * subscriber directly if none exists yet.
     */
    @Test
    public void test002SubscribingToAModeratedSiteWithoutMembership() throws Exception
    {
    	// As user1: subscribe to user2's moderated site
    	if (user1DeviceSubscription == null)
    		createUser1DeviceSubscription();
    	
    	try
    	{
			// user1 is not yet a member of user2's moderated site at this point; test009 repeats
			// this request after membership is granted.
			final NodeRef targetNodeRef = testData.user2ModeratedDocLibrary;
	    	sync.createNodeSubscription(
	    			user1DeviceSubscription.getId(),
					new NodeSubscription(null, null, targetNodeRef.getId(), null, null, SubscriptionType.CONTENT, null));
	    	
	    	// Reached only if creation succeeds; a PublicApiException skips this line and goes to
	    	// the status check below.
	    	Assert.fail("Should not be able to subscribe to node for which you don't have READ permission");
    	
    	} catch (PublicApiException e)
        {
            // A node that the caller cannot read is reported as 404 Not Found rather than as a
            // permission error, so this check pins that status.
            Assert.assertEquals(e.getHttpResponse().getStatusCode(), HttpStatus.NOT_FOUND.value());
        }
    }
    
    
    @Test
    public void test003RetrievalOfAllNodeSubscriptions() throws Exception
    {
    	// As user1: retrieve all subscriptions
    	if (user1PublicSiteSubscription == null)
    		test001CreatingANodeSubscription();
    	
    	// The count of exactly one depends on test002's request having been refused; a
    	// subscription created there would make the total 2.
    	final PublicApiClient.ListResponse<NodeSubscription> user1NodeSubscriptions = 
    			sync.getNodeSubscriptions(user1DeviceSubscription.getId(), allItemsPagingParams);
        // totalItems, count, hasMoreItems and the list size are checked separately, because paging
        // metadata and the returned page can disagree.
        Assert.assertEquals("Only one node subscription has been created so far.",
        		1, user1NodeSubscriptions.getPaging().getTotalItems().intValue());
        Assert.assertEquals("Only one node subscription should be retrieved.",
        		1, user1NodeSubscriptions.getPaging().getCount().intValue());
        Assert.assertEquals("There shouldn't be any other node subscriptions.", 
        		false, user1NodeSubscriptions.getPaging().getHasMoreItems());
        Assert.assertEquals("Only one node subscription has been created so far for.",
        		1, user1NodeSubscriptions.getList().size());
        final NodeSubscription user1NodeSubscription = user1NodeSubscriptions.getList().get(0);
        user1NodeSubscription.expected(user1PublicSiteSubscription);
    }
    
    
    @Test
    public void test004RetrievalOfASpecificNodeSubscription() throws Exception
    {
    	// As user1: retrieve a specific subscriptions
    	if (user1PublicSiteSubscription == null)
    		test001CreatingANodeSubscription();
    	
    	// Fetching by the id that the create call returned must give back the same subscription as
    	// the listing.
    	final NodeSubscription user1NodeSubscription = sync.getNodeSubscription(user1DeviceSubscription.getId(), user1PublicSiteSubscription.getId());
        user1NodeSubscription.expected(user1PublicSiteSubscription);
    }
    
    
    @Test
    public void test005ReSubscribingToTheSameSite() throws Exception
    {
    	// As user1: subscribe to user1's public site again
    	if (user1PublicSiteSubscription == null)
    		test001CreatingANodeSubscription();
    	
    	final NodeRef targetNodeRef = testData.user1PublicSiteFolder.getNodeRef();
    	// The server accepts a second subscription to the same folder and gives it its own id
    	// instead of rejecting or merging the duplicate.
    	user1PublicSiteSubscriptionDuplicate = sync.createNodeSubscription(
            	user1DeviceSubscription.getId(),
				new NodeSubscription(null, null, targetNodeRef.getId(), null, null, SubscriptionType.CONTENT, null));
    	
    	final PublicApiClient.ListResponse<NodeSubscription> user1NodeSubscriptions = 
    			sync.getNodeSubscriptions(user1DeviceSubscription.getId(), allItemsPagingParams);
        Assert.assertEquals("There should be 2 duplicate subscriptions to the same folder.",
        		2, user1NodeSubscriptions.getPaging().getTotalItems().intValue());
        Assert.assertEquals("There should be 2 duplicate subscriptions to the same folder.",
        		2, user1NodeSubscriptions.getPaging().getCount().intValue());
        Assert.assertEquals("There shouldn't be any other node subscriptions.", 
        		false, user1NodeSubscriptions.getPaging().getHasMoreItems());
        Assert.assertEquals("There should be 2 duplicate subscriptions to the same folder.",
        		2, user1NodeSubscriptions.getList().size());
        // The list order is assumed to follow creation order: the original first and the duplicate
        // second.
        final NodeSubscription user1NodeSubscription = user1NodeSubscriptions.getList().get(0);
        user1NodeSubscription.expected(user1PublicSiteSubscription);
        final NodeSubscription user1NodeSubscriptionDuplicate = user1NodeSubscriptions.getList().get(1);
        user1NodeSubscriptionDuplicate.expected(user1PublicSiteSubscriptionDuplicate);
    }
    
    
    @Test
    public void test006RemovingANodeSubscription() throws Exception
    {
    	// As user1: remove one of the duplicates
    	if (user1PublicSiteSubscriptionDuplicate == null)
    		test005ReSubscribingToTheSameSite();
    	
    	// Removing by the duplicate's id must leave the original untouched, which the listing
    	// below confirms by matching the single remaining entry to the first subscription.
    	sync.removeNodeSubscription(user1DeviceSubscription.getId(), user1PublicSiteSubscriptionDuplicate.getId());
    	
    	final PublicApiClient.ListResponse<NodeSubscription> user1NodeSubscriptions = 
    			sync.getNodeSubscriptions(user1DeviceSubscription.getId(), allItemsPagingParams);
        Assert.assertEquals("There should only 1 subscription since the duplicate subscription has been removed.",
        		1, user1NodeSubscriptions.getPaging().getTotalItems().intValue());
        Assert.assertEquals("There should only 1 subscription since the duplicate subscription has been removed.",
        		1, user1NodeSubscriptions.getPaging().getCount().intValue());
        Assert.assertEquals("There shouldn't be any other node subscriptions.", 
        		false, user1NodeSubscriptions.getPaging().getHasMoreItems());
        Assert.assertEquals("There should only 1 subscription since the duplicate subscription has been removed.",
        		1, user1NodeSubscriptions.getList().size());
        final NodeSubscription user1NodeSubscription = user1NodeSubscriptions.getList().get(0);
        user1NodeSubscription.expected(user1PublicSiteSubscription);
    }

    
    @Test
    public void test007SubscribingToAnotherUsersPublicSite() throws Exception
    {
    	// Subscribe to user2's public site.
    	if (user1PublicSiteSubscription == null)
    		test001CreatingANodeSubscription();
    	
    	// This is the first target owned by another user; as a public site folder, user1 can read
    	// it without being a member.
    	final NodeRef targetNodeRef = testData.user2PublicSiteFolder.getNodeRef();
    	final String expectedTargetNodePath = this.getTargetNodePath(targetNodeRef);
    	final NodeSubscription expectedUser1SubscriptionToUser2PublicSite = 
    			new NodeSubscription(user1DeviceSubscription.getId(), null, targetNodeRef.getId(), expectedTargetNodePath, new Date(), null, NodeSyncSubscription.State.VALID);
    	user1SubscriptionToUser2PublicSite = sync.createNodeSubscription(
            	user1DeviceSubscription.getId(),
				new NodeSubscription(null, null, targetNodeRef.getId(), null, null, SubscriptionType.CONTENT, null));
    	user1SubscriptionToUser2PublicSite.expected(expectedUser1SubscriptionToUser2PublicSite);
	
    	// Only count and hasMoreItems are checked here, not totalItems; after test006 the expected
    	// total is 2: user1's own folder and this new one.
    	final PublicApiClient.ListResponse<NodeSubscription> user1NodeSubscriptions = sync.getNodeSubscriptions(user1DeviceSubscription.getId(), allItemsPagingParams);
        Assert.assertEquals("There should be 2 node subscriptions, one for user1's site and one for user2's site.",
        		2,  user1NodeSubscriptions.getPaging().getCount().intValue());
        Assert.assertEquals("There shouldn't be any other node subscriptions.", 
        		false, user1NodeSubscriptions.getPaging().getHasMoreItems());
        Assert.assertEquals("There should be 2 node subscriptions, one for user1's site and one for user2's site.",
        	    2,  user1NodeSubscriptions.getList().size());
        
        final NodeSubscription user1NodeSubscription = user1NodeSubscriptions.getList().get(0);
        user1NodeSubscription.expected(user1PublicSiteSubscription);
        
        final NodeSubscription user1NodeSubscription2 = user1NodeSubscriptions.getList().get(1);
        user1NodeSubscription2.expected(user1SubscriptionToUser2PublicSite);
    }
	
	
    /**
     * Shows that deleting a subscription's target does not remove the subscription; the entry is
     * kept, marked MISSING_NODE.
     */
    @Test
    public void test008RemovingTheTargetNodeOfANodeSubscription() throws Exception
    {
    	// As user2: remove the node targeted by the subscription you have just created (user2's public site).
    	if (user1SubscriptionToUser2PublicSite == null)
    		test007SubscribingToAnotherUsersPublicSite();
    	
    	// The delete runs as user2, the site owner, through runAs instead of through the API
    	// client, so user1's request context is left unchanged.
    	AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
    	{	
			@Override
			public Void doWork() throws Exception
			{
				// As user2: remove the node targeted by the subscription you have just created. 
	    		nodeService.deleteNode(testData.user2PublicSiteFolder.getNodeRef());
				return null;
			}
			
		}, user2);
    	
    	// The deleted folder's subscription still counts, so the listing holds two entries and the
    	// second one is the broken one.
    	final PublicApiClient.ListResponse<NodeSubscription> user1NodeSubscriptions = 
    			sync.getNodeSubscriptions(user1DeviceSubscription.getId(), allItemsPagingParams);
    	Assert.assertEquals("There should be 2 node subscriptions, one for user1's site and one for user2's site.",
        	    2,  user1NodeSubscriptions.getList().size());
        
        final NodeSubscription user1NodeSubscription = user1NodeSubscriptions.getList().get(0);
        user1NodeSubscription.expected(user1PublicSiteSubscription);
        
        final NodeSubscription user1NodeSubscriptionInvalid = user1NodeSubscriptions.getList().get(1);
        // Once the target is gone, both the path and the target node id come back null, so
        // expected() cannot be used on this entry and each field is asserted on its own.
        Assert.assertTrue("The target node path should be null, since the node was deleted.", 
        		user1NodeSubscriptionInvalid.getTargetPath() == null);
        Assert.assertTrue("The target node id should be null, since the node was deleted.",
        		user1NodeSubscriptionInvalid.getTargetNodeId() == null);
        Assert.assertTrue("The state is not correct, should be " + NodeSyncSubscription.State.MISSING_NODE,
        		user1NodeSubscriptionInvalid.getState().equals(NodeSyncSubscription.State.MISSING_NODE));
    }
    
    
    @Test
    public void test009SubscribingToAModeratedSiteWithMembership() throws Exception
    {
    	// As user2: user1 is made CONTRIBUTOR member
    	if (user1SubscriptionToUser2PublicSite == null)
    		test007SubscribingToAnotherUsersPublicSite();
    	
    	// Membership is changed as user2 through the site service directly; without it, user1's
    	// subscription attempt fails with 404, as test002 shows.
    	AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
    	{	
			@Override
			public Void doWork() throws Exception
			{
				//User2 gives USER user1 contributor permissions 
	    		siteService.setMembership(testData.user2ModeratedSiteId, user1, SiteRole.SiteContributor.toString());
				return null;
			}
			
		}, user2);
    	
    	// As user1: subscribe to user2's moderated site
    	final NodeRef targetNodeRef = testData.user2ModeratedDocLibrary;
    	final String expectedTargetNodePath = this.getTargetNodePath(targetNodeRef);
    	final NodeSubscription expectedUser1SubscriptionToUser2ModeratedSite = 
    			new NodeSubscription(user1DeviceSubscription.getId(), null, targetNodeRef.getId(), expectedTargetNodePath, new Date(), null, NodeSyncSubscription.State.VALID);
    	user1SubscriptionToUser2ModeratedSite = sync.createNodeSubscription(
            	user1DeviceSubscription.getId(),
				new NodeSubscription(null, null, targetNodeRef.getId(), null, null, SubscriptionType.CONTENT, null));
    	user1SubscriptionToUser2ModeratedSite.expected(expectedUser1SubscriptionToUser2ModeratedSite);
	
    	// Three entries: user1's own folder, the MISSING_NODE entry from test008 and this new one,
    	// which is expected last at index 2.
    	final PublicApiClient.ListResponse<NodeSubscription> user1NodeSubscriptions = sync.getNodeSubscriptions(user1DeviceSubscription.getId(), allItemsPagingParams);
        Assert.assertEquals("There should be 3 subscriptions for user1.",
        	    3,  user1NodeSubscriptions.getList().size());
        
        final NodeSubscription user1NodeSubscription = user1NodeSubscriptions.getList().get(2);
        user1NodeSubscription.expected(user1SubscriptionToUser2ModeratedSite);
    }
    
	
    @Test
    public void test010RetrieveNodeSubscriptionsOfAnotherUser() throws Exception
    {
    	if (user1PublicSiteSubscription == null)
    		test001CreatingANodeSubscription();
    	
    	// As user2: Create a device subscription
    	setRequestContext(user2);
    	// user2 gets a separate device subscriber, so its node subscriptions are listed under a
    	// different parent id than user1's.
    	final DeviceSubscriber user2DeviceSubscription = sync.createDeviceSubscriber(new DeviceSubscriber("testOS"));
    	
    	
    	// Create a subscription to user1's public site
    	final NodeRef targetNodeRef = testData.user1PublicSiteFolder.getNodeRef();
    	final String expectedTargetNodePath = this.getTargetNodePath(targetNodeRef);
    	final NodeSubscription expectedUser2SubscriptionToUser1PublicSite = 
    			new NodeSubscription(user2DeviceSubscription.getId(), null, targetNodeRef.getId(), expectedTargetNodePath, new Date(), null, NodeSyncSubscription.State.VALID);
    	// Subscribing to user1's public site folder needs no membership, in the same way as
    	// user1's subscription to user2's public site.
    	final NodeSubscription user2SubscriptionToUser1PublicSite = sync.createNodeSubscription(
    			user2DeviceSubscription.getId(),
				new NodeSubscription(null, null, targetNodeRef.getId(), null, null, SubscriptionType.CONTENT, null));
    	user2SubscriptionToUser1PublicSite.expected(expectedUser2SubscriptionToUser1PublicSite);
    	
    	
    	// Get the node subscriptions of user 2
    	final PublicApiClient.ListResponse<NodeSubscription> user2NodeSubscriptions = sync.getNodeSubscriptions(user2DeviceSubscription.getId(), allItemsPagingParams);
    	// user1's three subscriptions on the same folders must not show up here; the listing is
    	// scoped to user2's device subscriber.
    	Assert.assertEquals("Only one node subscription has been created so far.",
        		1, user2NodeSubscriptions.getPaging().getTotalItems().intValue());
        Assert.assertEquals("Only one node subscription should be retrieved.",
        		1, user2NodeSubscriptions.getPaging().getCount().intValue());
        Assert.assertEquals("There shouldn't be any other node subscriptions.", 
        		false, user2NodeSubscriptions.getPaging().getHasMoreItems());
        Assert.assertEquals("Only one node subscription has been created so far for.",
        		1, user2NodeSubscriptions.getList().size());
        final NodeSubscription user2NodeSubscription = user2NodeSubscriptions.getList().get(0);
        user2NodeSubscription.expected(user2SubscriptionToUser1PublicSite);
        
        
        // User2 should not be able to access user1 subscriptions
        try
        {
        	// Listing another user's device subscriber is refused with 404, the same status used
        	// for an unreadable node, so the subscriber's existence is not revealed.
        	sync.getNodeSubscriptions(user1DeviceSubscription.getId(), getPagingParams("0", "1"));
        	Assert.fail("User2 should not be able to access user1's node subscriptions.");
        	
        } catch (PublicApiException e)
        {
            Assert.assertEquals(e.getHttpResponse().getStatusCode(), HttpStatus.NOT_FOUND.value());
        }
    }
    
    
    @Test
    public void test011RetrievalOfNodeSubscriptionsWithSkipCountAndMaxItems() throws Exception
    {
    	// As user1, retrieve the subscriptions one page of one item at a time
    	if (user1SubscriptionToUser2ModeratedSite == null)
    		test009SubscribingToAModeratedSiteWithMembership();
    	
    	// Needed because test010 left the context set to user2, under whom user1's device
    	// subscriber answers 404.
    	setRequestContext(user1);
    	// The paging arguments are read as skip count then max items, as the checks bear out:
    	// ("0", "1") returns the first of the three subscriptions.
    	PublicApiClient.ListResponse<NodeSubscription> user1NodeSubscriptions = 
    			sync.getNodeSubscriptions(user1DeviceSubscription.getId(), getPagingParams("0", "1"));
    	Assert.assertEquals("There should be 3 subscriptions in total.",
        		3, user1NodeSubscriptions.getPaging().getTotalItems().intValue());
        Assert.assertEquals("Only one node subscription should be retrieved.",
        		1, user1NodeSubscriptions.getPaging().getCount().intValue());
        // With 3 items, skip 0 and max 1, only index 0 is returned and 0 + 1 < 3, so hasMoreItems
        // must be true.
        Assert.assertEquals("There should still be node subscriptions to be retrieved.", 
        		true, user1NodeSubscriptions.getPaging().getHasMoreItems());
        Assert.assertEquals("There should be 1 subscription in this page.",
        		1, user1NodeSubscriptions.getList().size());
        NodeSubscription user1NodeSubscription = user1NodeSubscriptions.getList().get(0);
        user1NodeSubscription.expected(user1PublicSiteSubscription);
        
        
        // Skip 2 and max 1 return index 2, the moderated-site subscription; index 1, the
        // MISSING_NODE entry, is jumped over.
        user1NodeSubscriptions = sync.getNodeSubscriptions(user1DeviceSubscription.getId(), getPagingParams("2", "1"));
    	Assert.assertEquals("There should be 3 subscriptions in total.",
        		3, user1NodeSubscriptions.getPaging().getTotalItems().intValue());
        Assert.assertEquals("Only one node subscription should be retrieved.",
        		1, user1NodeSubscriptions.getPaging().getCount().intValue());
        // 2 + 1 equals the total of 3, so no item lies beyond this page and hasMoreItems must be
        // false.
        Assert.assertEquals("There shouldn't be any more subscriptions to retrieve since one was skipped.", 
        		false, user1NodeSubscriptions.getPaging().getHasMoreItems());
        Assert.assertEquals("There should be 1 subscription in this page.",
        		1, user1NodeSubscriptions.getList().size());
        user1NodeSubscription = user1NodeSubscriptions.getList().get(0);
        user1NodeSubscription.expected(user1SubscriptionToUser2ModeratedSite);
    }
    
    
    /**
     * Sets the context to user1 first, so the device subscriber is always created as user1,
     * whichever user the client was last set to.
     */
    protected void createUser1DeviceSubscription() throws PublicApiException, ParseException, JsonGenerationException, JsonMappingException, IOException
    {	
    	setRequestContext(user1);
    	// Stored in the static field so that later tests and their null-guard fallbacks reuse the
    	// same device subscriber id.
    	user1DeviceSubscription = sync.createDeviceSubscriber(new DeviceSubscriber("testOS"));
    }
    
    
    /**
     * Sets the request context to user
     *     
     * @param contextUser
     *            The user id to set
     */
    protected void setRequestContext(final String contextUser)
    {
        // Each call builds a new RequestContext, with "-default-" as the first argument and the
        // given user as the second, so all later client calls are sent as that user until the next
        // switch.
        subscriptionApiClient.setRequestContext(new RequestContext("-default-", contextUser));
    }
}
