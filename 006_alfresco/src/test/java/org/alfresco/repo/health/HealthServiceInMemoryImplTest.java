package org.alfresco.repo.health;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.alfresco.service.cmr.health.HealthService;
import org.alfresco.service.cmr.health.HealthStatus;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Before;
import org.junit.Test;

public class HealthServiceInMemoryImplTest {

    private static final Log logger = LogFactory.getLog(HealthServiceInMemoryImplTest.class);
    
	private static final int TEST_MESSAGE_CACHE_CAPACITY = 20;

	/** The health service to test. */
	private HealthService healthService;
	
    @Before
    public void setup() throws InterruptedException {
        healthService = new HealthServiceInMemoryImpl();
        ((HealthServiceInMemoryImpl)healthService).setMessageCacheCapacityPerInstance(TEST_MESSAGE_CACHE_CAPACITY);
        ((HealthServiceInMemoryImpl)healthService).init();
        
        
        String[] serviceInstanceIds = new String[]{"A1","B1","C1","A2","C2","A3"};
        logger.debug("Filling the health service cache...");
        
        // We feed the health service with a number of health statuses
        // Team A has 3 instances in good health
        // Team B has 1 instance in good health
        // Team C has 2 instances in good health
        for(int n=0;n<3;n++){
			for(int i=0;i<serviceInstanceIds.length;i++){
	        	String id = serviceInstanceIds[i];
	        	HealthStatus status = new HealthStatus();
	        	status.setAvailable(true);
	        	// The service type is the id's first character, e.g. "A2" belongs to "A".
	        	status.setServiceType(id.substring(0, 1));
	        	status.setServiceInstanceId(id);
	        	status.setTimestamp(new Date());
	        	healthService.record(status);
	        	// The 10 ms pause gives each recorded status a distinct, increasing timestamp, so
	        	// "last status" is well defined despite new Date() having only millisecond
	        	// resolution.
	        	Thread.sleep(10);
	        }
        }
    }
    
	@Test
	public void testGetLastInstanceStatus() {

		Set<HealthStatus> statusesA1 = healthService.getStatuses("A", "A1");
		Iterator<HealthStatus> iteratorA1 = statusesA1.iterator();
		// Setup recorded three statuses for A1, so next() has an element here. The test expects
		// iteration to end at the latest status.
		HealthStatus lastStatusA1 = iteratorA1.next();
		while (iteratorA1.hasNext()) {
			lastStatusA1 = iteratorA1.next();
		}
		Assert.assertEquals(lastStatusA1, healthService.getLastStatus("A", "A1"));
	}

	@Test
	public void testGetLastStatus() {
		Map<String, HealthStatus> lastStatusMapA = healthService.getLastStatusPerInstance("A");
		ArrayList<String> sortedKeys = new ArrayList<>(lastStatusMapA.keySet());
		// Sorted because the map's key order is not something the assertion can rely on.
		Collections.sort(sortedKeys);
		
		Assert.assertEquals("[A1, A2, A3]", sortedKeys.toString());
		
		Assert.assertEquals(healthService.getLastStatus("A", "A1"), lastStatusMapA.get("A1"));
	}

	@Test
	public void testIsAvailable() throws InterruptedException{
        // At start all three teams are available
	    Assert.assertTrue(healthService.isAvailable("A"));
	    Assert.assertTrue(healthService.isAvailable("B"));
	    
	    // We add a failing instance in A
	    HealthStatus statusA1 = new HealthStatus();
	    statusA1.setAvailable(false);
	    statusA1.setServiceType("A");
	    statusA1.setServiceInstanceId("A1");
	    statusA1.setTimestamp(new Date());
    	healthService.record(statusA1);
	    
	    // Team A must still be available since the last status of A1 is "false" but there are still 2 instances available
    	Assert.assertTrue(healthService.isAvailable("A"));
    	
    	// We fail B1
    	HealthStatus statusB1 = new HealthStatus();
	    statusB1.setAvailable(false);
	    statusB1.setServiceType("B");
	    statusB1.setServiceInstanceId("B1");
	    statusB1.setTimestamp(new Date());
    	healthService.record(statusB1);

    	// Now B must be unavailable since the last status of B1 is "false" and it is the only instance
    	Assert.assertFalse(healthService.isAvailable("B"));

    	// We test if C is available, with a minimum availability timestamp given
    	long randomSleepMs = 200;
    	// Only C's setup statuses exist. They are at least 200 ms old after the sleep, so they
    	// fall outside a 100 ms window while still counting without a window.
    	long validServiceAvailabilityDuration = randomSleepMs/2;
    	Thread.sleep(randomSleepMs);
        Assert.assertTrue(healthService.isAvailable("C"));
        Assert.assertFalse(healthService.isAvailable("C",validServiceAvailabilityDuration));
    }
    
    protected void floodFailingInstance(String serviceType, String instanceId) throws InterruptedException{
    	// Records capacity + 1 statuses (21 with the capacity of 20 set in setup), so this
    	// instance's cache overflows.
    	for(int i=0;i<TEST_MESSAGE_CACHE_CAPACITY+1;i++){
	    	HealthStatus status = new HealthStatus();
	    	status.setAvailable(false);
	    	status.setServiceType(serviceType);
	    	status.setServiceInstanceId(instanceId);
	    	status.setTimestamp(new Date());
	    	healthService.record(status);
    	}
    }
    
	@Test
	public void testCapacity() throws InterruptedException {
	    // We first produce a lot of health statuses about a failing instance belonging to team D.
	    // And check that this has no impact on other team's availability
	    floodFailingInstance("D", "D1");
	    // Failures under D1 must not affect team A, which has no instance in D.
	    Assert.assertTrue(healthService.isAvailable("A"));

    	// We now produce a lot of health statuses about a each of the failing instance belonging to team A.
	    // Since we have only 3 instances defined for team A there should be no other influence than this.
    	// Obviously, there will be no instance to prove the availability of this service
	    floodFailingInstance("A", "A1");
	    floodFailingInstance("A", "A2");
	    floodFailingInstance("A", "A3");
    	// All three A instances have now been flooded with failing statuses, so none remains to
    	// show A available.
    	Assert.assertFalse(healthService.isAvailable("A"));
    }
	

}
