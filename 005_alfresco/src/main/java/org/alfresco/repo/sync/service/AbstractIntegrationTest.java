/*
 * Serves as a Spring-wired base for device sync integration tests. setup reads the service
 * registry, the device sync service and a mock event consumer from the context. Subclasses then
 * create users and subscriptions and check the repository events that the consumer captured. The
 * user and subscription helpers run through AuthenticationUtil, either as the system user or as a
 * given user. getTransactionEvents polls the consumer, matches its messages in order against a
 * queue of ExpectedEvent entries, and the assert helpers check what it returns.
 */
package org.alfresco.repo.sync.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.alfresco.events.types.RepositoryEvent;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.util.PropertyMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations={"/alfresco/application-context.xml",
                                 "/alfresco/opencmis-context.xml",
                                 "/alfresco/web-scripts-application-context.xml",
                                 "/alfresco/module/alfresco-device-sync-test/module-context.xml"})
public abstract class AbstractIntegrationTest
{
    @Autowired
    protected ApplicationContext applicationContext;
    protected ServiceRegistry serviceRegistry;
    protected DeviceSyncService deviceSyncService;
    protected MockConsumer mockConsumer;

    // Pause in milliseconds between polls in getTransactionEvents; with ten polls, waiting for
    // missing events takes about ten seconds.
    private static final int THREAD_SLEEP_TIME_LOOP_EVENT_CHECK = 1000;

    // Runs before each test; a subclass overriding it must call super.setup() first, because every
    // helper below uses these fields.
    @Before
    public void setup() throws Exception
    {
        serviceRegistry = applicationContext.getBean("ServiceRegistry", ServiceRegistry.class);
        deviceSyncService = applicationContext.getBean("DeviceSyncService", DeviceSyncService.class);
        mockConsumer = (MockConsumer) applicationContext.getBean("mockConsumer");
    }

    // Creates a person as the system user and returns its username. Each name is built from the
    // current millisecond, for example user<millis>, so users created in different milliseconds
    // get distinct names.
    protected String createTestUser()
    {
        return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>()
        {
            @Override
            public String doWork() throws Exception
            {
                // creating test person
                long timeMillis = System.currentTimeMillis();
                String firstName = "fName" + timeMillis;
                String lastName = "lName" + timeMillis;
                String username = "user" + timeMillis;
                String emailAddress = String.format("%s.%s@acme.test", firstName, lastName);

                PropertyMap properties = new PropertyMap(5);
                properties.put(ContentModel.PROP_USERNAME, username);
                properties.put(ContentModel.PROP_FIRSTNAME, firstName);
                properties.put(ContentModel.PROP_LASTNAME, lastName);
                properties.put(ContentModel.PROP_EMAIL, emailAddress);
                properties.put(ContentModel.PROP_PASSWORD, "password");

                serviceRegistry.getPersonService().createPerson(properties);
                return username;
            }
        });
    }

    // Creates a subscription for the device OS with the given user as the authenticated user;
    // runAs restores the previous user afterwards.
    protected DeviceSubscription createSubscriber(String username, final String deviceOS)
    {
        return AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<DeviceSubscription>()
        {
            @Override
            public DeviceSubscription doWork() throws Exception
            {
                return deviceSyncService.createSubscriber(deviceOS);
            }

        }, username);
    }

    protected void removeSubscriber(String username, final String subscriptionId)
    {
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
        {
            @Override
            public Void doWork() throws Exception
            {
                deviceSyncService.removeSubscriber(subscriptionId);
                return null;
            }
        }, username);
    }

    // Pairs with getTransactionEvents, which returns a short list instead of failing when events
    // are missing.
    protected void assertNrOfEvents(List<RepositoryEvent> events, int expectedSize)
    {
        Assert.assertTrue("Incorrect number of events. Expected: " + expectedSize, events.size() == expectedSize);
    }

    // Accepts the given class or any subclass, checks the type string, then returns the event cast
    // so a test can read subclass fields.
    protected <T> T castWithAssert(RepositoryEvent repoEvent, String expectedEventType, Class<T> expectedEventClass)
    {
        Assert.assertTrue("Event class should be: " + expectedEventClass.getName(), expectedEventClass.isAssignableFrom(repoEvent.getClass()));
        Assert.assertEquals("EVENT_TYPE should be: " + expectedEventType, expectedEventType,
                    repoEvent.getType());
        return expectedEventClass.cast(repoEvent);
    }

    // Each ExpectedEvent consumes that many matching messages before the next entry becomes
    // current, and a message that does not match the current entry is dropped. Example: entries
    // (txn, 2, A) and (txn, 1, B) with captured messages A, B, A, B return [A, A, B]. The first B
    // is dropped because it arrives while A is still current. Returns once every entry is
    // satisfied, otherwise after ten polls with whatever matched.
    protected List<RepositoryEvent> getTransactionEvents(ExpectedEvent ... expectedEvents) throws Exception
    {
        // Add all expected events to a linked list.
        LinkedList<ExpectedEvent> expectedEventsList = new LinkedList<ExpectedEvent>(Arrays.asList(expectedEvents));
        ExpectedEvent currentExpectedEvent = expectedEventsList.peek();

        List<RepositoryEvent> events = new ArrayList<RepositoryEvent>();

        // Try to read the messages for 10 loops. The loop is broken if all expected events were found.
        for (int i = 0; i < 10; i++)
        {
            List<Object> messages = getMessagesCloned();

            // The snapshot is taken before the reset, so the messages in it are examined only in
            // this poll; a message dropped here is not seen again.
            mockConsumer.reset();

            for (Object msgEvent : messages)
            {
                // A null transaction id on the entry matches events from any transaction.
                if (msgEvent instanceof RepositoryEvent &&
                    currentExpectedEvent.eventClass.isAssignableFrom(msgEvent.getClass())
                    && (currentExpectedEvent.transactionId == null || ((RepositoryEvent) msgEvent).getTxnId().equals(currentExpectedEvent.transactionId)))
                {
                    // If the event received is the expected event, then:
                    // 1. Decrement the number of expected events
                    // 2. Add the repositoryEvent to the caller parameter, where we store all returned repository events.
                    currentExpectedEvent.expectedNrOfEvents--;
                    events.add((RepositoryEvent) msgEvent);

                    // If all expected events were found (events received) then:
                    // 1. remove this expected event from the list of expected events
                    // 2. set the next one as current
                    if (currentExpectedEvent.expectedNrOfEvents == 0)
                    {
                        // peek returns null once the queue is empty, which is why the emptiness
                        // check right below returns before the next message is tested.
                        expectedEventsList.remove();
                        currentExpectedEvent = expectedEventsList.peek();
                    }
                }
                // If all expected events have been found, then return the List which contains the repository events.
                if (expectedEventsList.size() == 0)
                {
                    return events;
                }
            }
            // wait for a bit before reading messages again.
            Thread.sleep(THREAD_SLEEP_TIME_LOOP_EVENT_CHECK);
        }
        return events;
    }

    // One queue entry for getTransactionEvents. Its count is decremented in place while matching,
    // so an instance is used up by a single call.
    protected static class ExpectedEvent
    {
        private String transactionId;
        private int expectedNrOfEvents;
        private Class eventClass;

        public ExpectedEvent(String transactionId, int expectedNrOfEvents, Class eventClass)
        {
            this.transactionId = transactionId;
            this.expectedNrOfEvents = expectedNrOfEvents;
            this.eventClass = eventClass;
        }
    }

    // A shallow copy gives the loop a fixed list that the following reset does not change; the
    // cast requires getMessages to return an ArrayList.
    protected ArrayList<Object> getMessagesCloned()
    {
        return (ArrayList<Object>) ((ArrayList<Object>) mockConsumer.getMessages()).clone();
    }

    // Returns one list per path, holding the ids of the nodes its child-association elements point
    // to, from the last element back to the first; other element kinds are skipped. For
    // associations leading to R, F and D in that order, the entry is [D, F, R].
    protected List<List<String>> getNodeIds(List<Path> nodePaths)
    {
        List<List<String>> pathNodeIds = new ArrayList<List<String>>(nodePaths.size());
        for (Path path : nodePaths)
        {
            List<String> nodeIds = new ArrayList<String>(path.size());
            // Traverse the path from last to first
            for (int i = path.size() - 1; i >= 0; i--)
            {
                Path.Element element = path.get(i);
                if (element instanceof Path.ChildAssocElement)
                {
                    Path.ChildAssocElement childAssocElem = (Path.ChildAssocElement) element;
                    NodeRef childNodeRef = childAssocElem.getRef().getChildRef();
                    nodeIds.add(childNodeRef.getId());
                }
            }
            pathNodeIds.add(nodeIds);
        }
        return pathNodeIds;
    }
}
