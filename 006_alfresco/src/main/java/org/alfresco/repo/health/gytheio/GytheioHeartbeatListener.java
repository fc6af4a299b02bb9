package org.alfresco.repo.health.gytheio;

import org.alfresco.service.cmr.health.HealthService;
import org.alfresco.service.cmr.health.HealthStatus;
import org.gytheio.health.heartbeat.Heartbeat;
import org.gytheio.health.heartbeat.HeartbeatMonitor;

/**
 * A {@link HeartbeatMonitor} implementation which stores {@link Heartbeat} data into
 * a {@link HealthService}.
 */
public class GytheioHeartbeatListener implements HeartbeatMonitor
{
    private HealthService healthService;

    public void setHealthService(HealthService healthService)
    {
        this.healthService = healthService;
    }

    @Override
    public void onReceive(Object message)
    {
        // Assumes every message is a Heartbeat; any other type throws ClassCastException.
        // healthService must be set before messages arrive.
        HealthStatus status = GytheioHeartbeatConvertor.convert((Heartbeat) message);
        try
        {
            // onReceive cannot throw InterruptedException, so an interrupted record drops this
            // status and keeps the thread's interrupt flag for the caller.
            healthService.record(status);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

}
