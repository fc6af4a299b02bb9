package org.alfresco.service.cmr.health;

import java.util.Map;
import java.util.Set;

/**
 * An interface to store and retrieve {@link HealthStatus} messages
 * and to provide {@link HealthStatus} related utility functions for 
 * monitoring microservices.
 */
public interface HealthService
{
    /**
     * Service type name for ContentServices nodes.
     */
    public static final String TYPE_CONTENT_SERVICES = "ContentServicesNode";

    /**
     * Returns the most recent status from all microservice instances for the given service type.
     * 
     * @param serviceType String non-null service type
     * @return the most recent HealthStatus per service instance
     */
    Map<String, HealthStatus> getLastStatusPerInstance(String serviceType);

    /**
     * Returns the most recent status for a single service instance.
     * 
     * @param serviceType String non-null service type
     * @param serviceInstanceId String microservice instance id
     * @return the most recent HealthStatus for the service instance
     */
    HealthStatus getLastStatus(String serviceType, String serviceInstanceId);

    /**
     * Returns all known {@link HealthStatus} messages for a particular microservice instance.
     * 
     * @param serviceType String non-null service type
     * @param serviceInstanceId String microservice instance id
     * @return one or more {@link HealthStatus} messages
     */
    Set<HealthStatus> getStatuses(String serviceType, String serviceInstanceId);

    /**
     * Record {@link HealthStatus} message
     * 
     * @param status HealthStatus non-null health status
     * @throws InterruptedException
     */
    void record(HealthStatus status) throws InterruptedException;

    /**
     * Returns true if the service type is currently available.
     * 
     * To determine availability at least one service instance needs to have reported an available
     * status within the default time window.
     * 
     * @param serviceType
     * @return true if at least 1 service instance has an available state within the allowed time window.
     */
    boolean isAvailable(String serviceType);

    /**
     * Returns true if the service type is currently available.
     * 
     * To determine availability at least one service instance needs to have reported an available
     * status within the supplied time window.
     * 
     * @param serviceType
     * @param durationMs time window in milliseconds
     * @return true if at least 1 service instance has an available state within the allowed time window.
     */
    boolean isAvailable(String serviceType, long durationMs);

}
