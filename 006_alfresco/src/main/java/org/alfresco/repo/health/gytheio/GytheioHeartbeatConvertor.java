package org.alfresco.repo.health.gytheio;

import java.util.Date;
import java.util.HashMap;

import org.alfresco.service.cmr.health.HealthStatus;
import org.gytheio.health.heartbeat.Heartbeat;

/**
 * Gytheio {@link Heartbeat} to {@link HealthStatus} message convertor
 */
public class GytheioHeartbeatConvertor
{
    /**
     * Details key to indicate the summariser data in the details map.
     */
    public static final String DETAILS_KEY_SUMMARY = "GYTHEIO_SUMMARY";

    /**
     * Convert a {@link Heartbeat} to a {@link HealthStatus} message.
     * 
     * @param heartbeat Heartbeat
     * @return HealthStatus
     */
    public static HealthStatus convert(Heartbeat heartbeat)
    {
        HealthStatus status = new HealthStatus();
        status.setServiceType(heartbeat.getServiceType());
        status.setServiceInstanceId(heartbeat.getServiceInstanceId());
        status.setAvailable(heartbeat.isAvailable());
        // The heartbeat timestamp is epoch milliseconds, wrapped as a Date.
        status.setTimestamp(new Date(heartbeat.getTimestamp()));
        // With null details, detail is left unset on the status.
        if (heartbeat.getDetails() != null)
        {
            // Copied, so later changes to the heartbeat's map do not alter the recorded status.
            status.setDetail(new HashMap<String, Object>(heartbeat.getDetails()));
        }
        return status;
    }

}
