/*
 * Starts the host context twice under conditions that the shared test context does not use. The
 * first start loads the application context with a class loader that hides every resource under
 * /test-classes/. A temporary appender catches ERROR events from DeviceSyncComponentChecker, and
 * the refresh must end with the context inactive and exactly one error. The second start sets
 * events.includeEventTypes before the test context is built. It then creates, removes and
 * recreates a subscriber and checks which events reach the topic.
 */
package org.alfresco.repo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.alfresco.repo.sync.checkup.DeviceSyncComponentChecker;
import org.alfresco.repo.sync.service.DeviceSyncService;
import org.apache.camel.CamelContext;
import org.apache.camel.ConsumerTemplate;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts of the host with the module under other conditions than the other tests: with the real licence
 * check, and with event types left out of the host's included event types.
 */
public class DeviceSyncStartSettingsTest
{
    @Test
    public void withoutAnEnterpriseLicenceTheCheckerLogsItsErrorAndClosesTheContext()
    {
        // A thread-safe list, since the appender may be called from whichever thread logs.
        List<String> errors = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger(DeviceSyncComponentChecker.class);
        AppenderSkeleton appender = new AppenderSkeleton()
        {
            @Override
            protected void append(LoggingEvent event)
            {
                // Only ERROR and above are kept, so warnings do not disturb the exact
                // single-message check.
                if (event.getLevel().isGreaterOrEqual(Level.ERROR))
                {
                    errors.add(event.getRenderedMessage());
                }
            }

            @Override
            public void close()
            {
            }

            @Override
            public boolean requiresLayout()
            {
                return false;
            }
        };
        logger.addAppender(appender);
        // The host's context as the start loads it: the test module's folder is out of the module search.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[] { "alfresco/application-context.xml" }, false);
        context.setClassLoader(new ClassLoader(getClass().getClassLoader())
        {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException
            {
                // Each resource lookup drops URLs under /test-classes/, while everything else from
                // the parent loader is kept.
                return Collections.enumeration(Collections.list(super.getResources(name)).stream()
                        .filter(url -> !url.toString().contains("/test-classes/")).collect(Collectors.toList()));
            }
        });
        try
        {
            context.refresh();
            // An inactive context after refresh shows that the checker shut it down during
            // startup.
            assertFalse(context.isActive());
            assertEquals(List.of("This Alfresco edition is not supported by Sync Service."), errors);
        }
        finally
        {
            // Closed in finally even when inactive, and the appender is removed so it does not
            // catch later tests' logging.
            context.close();
            logger.removeAppender(appender);
        }
    }

    @Test
    public void anEventTypeLeftOutOfTheIncludedTypesIsNotSent() throws Exception
    {
        // Must be set before testContext is called and cleared afterwards, or later contexts would
        // inherit the narrowed list.
        System.setProperty("events.includeEventTypes", "DEVICESUBSCRIPTION, SYNCNODESUBSCRIBE");
        try (ClassPathXmlApplicationContext context = DeviceSyncHostJobsTest.testContext())
        {
            ConsumerTemplate topic = DeviceSyncHostJobsTest.topicQueue(context.getBean("alfrescoCamelContext", CamelContext.class));
            DeviceSyncService service = context.getBean("DeviceSyncService", DeviceSyncService.class);
            String user = DeviceSyncHostJobsTest.newUser(context);
            String first = DeviceSyncHostJobsTest.as(context, user, () -> service.createSubscriber("Android")).getSubscriptionId();
            DeviceSyncHostJobsTest.as(context, user, () -> { service.removeSubscriber(first); return null; });
            String second = DeviceSyncHostJobsTest.as(context, user, () -> service.createSubscriber("Android")).getSubscriptionId();

            // Three calls are made but only two events are awaited. Both are DEVICESUBSCRIPTION
            // with the two created ids, so the removal sent no event of its own type.
            List<com.fasterxml.jackson.databind.JsonNode> events = DeviceSyncHostJobsTest.received(topic, 2);
            assertEquals(List.of("DEVICESUBSCRIPTION", "DEVICESUBSCRIPTION"), DeviceSyncHostJobsTest.types(events));
            assertEquals(List.of(first, second), List.of(events.get(0).path("deviceSubscriptionId").asText(),
                    events.get(1).path("deviceSubscriptionId").asText()));
        }
        finally
        {
            System.clearProperty("events.includeEventTypes");
        }
    }
}
