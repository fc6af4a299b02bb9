/*
 * Loads the host application context and feeds one heartbeat straight to its HeartbeatMonitor
 * bean. It then checks that the HealthService bean recorded the heartbeat as the last status for
 * that type and instance, and that the type reports available.
 */
package org.alfresco.repo.health.gytheio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.alfresco.service.cmr.health.HealthService;
import org.alfresco.service.cmr.health.HealthStatus;
import org.gytheio.health.heartbeat.Heartbeat;
import org.gytheio.health.heartbeat.HeartbeatMonitor;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class GytheioHeartbeatListenerTest
{
    @Test
    public void heartbeatReachesTheHealthServiceThroughTheHostContext() throws Exception
    {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("alfresco/application-context.xml"))
        {
            HeartbeatMonitor monitor = context.getBean(HeartbeatMonitor.class);
            HealthService healthService = context.getBean(HealthService.class);
            long now = System.currentTimeMillis();

            // The heartbeat carries now and a detail entry queue of 3. The recorded Date must give
            // back exactly now in milliseconds.
            monitor.onReceive(new Heartbeat("transformer", "t1", true, now, Collections.<String, Object>singletonMap("queue", 3)));

            HealthStatus status = healthService.getLastStatus("transformer", "t1");
            assertEquals(now, status.getTimestamp().getTime());
            assertEquals(3, status.getDetail().get("queue"));
            assertTrue(healthService.isAvailable("transformer"));
        }
    }
}
