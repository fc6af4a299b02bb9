/*
 * Defines a Camel route that reads repository node events from a source endpoint, tags each event
 * with its transaction id and send time, reports it to an event monitor, marshals it and sends it
 * within a transaction to a target topic. By default the route is built with auto-start off, so it
 * stays idle until the Spring context is refreshed. When this component's own application context
 * is refreshed, it looks up the Camel context by bean id and stops the default events route if
 * that route exists and stopping is enabled. It then starts this route if starting on refresh is
 * enabled.
 */
package org.alfresco.messaging.camel.routes;

import org.alfresco.events.types.RepositoryEvent;
import org.alfresco.repo.sync.jmx.EventMonitor;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.Route;
import org.apache.camel.RuntimeCamelException;
import org.apache.camel.model.ModelCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.spring.SpringRouteBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Route builder that pushes repo node events to a different topic - {@code VirtualTopic.alfresco.repo.events.nodes}
 * and, once the application context is refreshed, can stop the default events route and start this one.
 *
 */
@Component
public class DeviceSyncRepoNodeEventsRouteBuilder extends SpringRouteBuilder implements ApplicationListener<ApplicationEvent>
{
    private static Log logger = LogFactory.getLog(DeviceSyncRepoNodeEventsRouteBuilder.class);

    /**
     * Endpoint the route consumes from; the injected property value replaces the initializer.
     */
    @Value("${messaging.events.repo.node.sourceQueue.endpoint}")
    public String source = "vm:alfresco.repo.events.nodes.enrichers";

    /**
     * Endpoint the marshalled events are sent to; jmsMessageType=Text asks the Camel JMS component
     * to send text messages.
     */
    @Value("${dsync.messaging.events.repo.node.target.endpoint}")
    public String target = "activemq:topic:VirtualTopic.alfresco.repo.events.nodes?jmsMessageType=Text";

    /**
     * Bean name of the Camel context; it is fetched from the refreshed application context and
     * cast to ModelCamelContext so routes can be stopped and started by id.
     */
    @Value("${messaging.camel.context.id}")
    public String camelContextId;

    /**
     * Id of the other route that is stopped on refresh; it is only looked up here, never defined.
     */
    @Value("${messaging.camel.route.default.id:alfresco.events -> topic:alfresco.repo.events}")
    public String defaultRepoNodeEventsRouteId;

    /**
     * Serves both as the id given to the route built in configure and as the key used to find and
     * start that same route on refresh.
     */
    @Value("${messaging.camel.route.devicesync.id:alfresco.events -> VirtualTopic:alfresco.repo.events}")
    public String deviceSyncRepoNodeEventsRouteId;

    // by default, don't publish events to the AMP VirtualTopic
    @Value("${messaging.camel.route.devicesync.autostart:false}")
    public boolean shouldAutoStartDeviceSyncAmpRoute;

    // by default, stop the default route that publishes events to the default non-VirtualTopic
    @Value("${messaging.camel.route.devicesync.shouldStopDefaultRoute:true}")
    public boolean shouldStopDefaultRoute;

    // by default, start the DeviceSync amp's route when the context is refreshed
    @Value("${messaging.camel.route.devicesync.shouldStartDeviceSyncAmpRoute:true}")
    public boolean shouldStartDeviceSyncAmpRouteOnContextInit;

    /**
     * Receives every message body that passes the processor, whether or not it was a
     * RepositoryEvent.
     */
    @Autowired
    @Qualifier("eventMonitor")
    public EventMonitor eventMonitor;

    /**
     * Camel calls this when the builder is added to its context; it defines one route, which
     * starts with the context only if the auto-start switch is true.
     */
    @Override
    public void configure() throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Repo node events routes config: ");
            logger.debug("Source is " + source);
            logger.debug("target is " + target);
        }

        RouteDefinition routeDef = from(source)
                .routeId(deviceSyncRepoNodeEventsRouteId)
                .autoStartup(shouldAutoStartDeviceSyncAmpRoute)
                .process(new Processor() {
                    // Runs once per exchange before marshalling, so the headers go on the message
                    // and the monitor sees the unmarshalled event object.
                    public void process(Exchange exchange) throws Exception {
                        Message message = exchange.getIn();
                        Object body = message.getBody();
                        if (body instanceof RepositoryEvent)
                        {
                            RepositoryEvent repoEvent = (RepositoryEvent) body;
                            String txnId = repoEvent.getTxnId();
                            long timestamp = System.currentTimeMillis();
                            // The same transaction id goes into txnId and JMSXGroupID; as a JMS
                            // group id, it lets a broker that supports message groups deliver all
                            // events of one transaction to the same consumer in order.
                            exchange.getIn().setHeader("txnId", txnId);
                            exchange.getIn().setHeader("JMSXGroupID", txnId);
                            // Send time in epoch milliseconds, taken when the processor runs
                            // rather than when the event was created.
                            exchange.getIn().setHeader("alf_send_timestamp", timestamp);
                        }
                        else
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("Exchange headers not set for event of type: " + body.getClass().getName());
                            }
                        }

                        eventMonitor.onEvent(message.getBody());
                    }
                })
                .marshal("defaultDataFormat");

        // Delivery to target runs under the transaction policy bean named
        // CAMEL_PROPAGATION_REQUIRED, and what reaches target is the body produced by
        // defaultDataFormat.
        routeDef.transacted()
                .ref("CAMEL_PROPAGATION_REQUIRED")
                .to(target)
                .end();
    }

    /**
     * Every application event arrives here, but only a ContextRefreshedEvent from this builder's
     * own context is acted on, because Spring also passes child contexts' refresh events to
     * listeners in parent contexts.
     */
    @Override
    public void onApplicationEvent(ApplicationEvent event)
    {
        if (event instanceof ContextRefreshedEvent)
        {
            ContextRefreshedEvent refreshEvent = (ContextRefreshedEvent) event;
            ApplicationContext refreshContext = refreshEvent.getApplicationContext();

            if (refreshContext != null && refreshContext.equals(this.getApplicationContext()))
            {
                ModelCamelContext modelCamelContext = (ModelCamelContext) refreshContext.getBean(camelContextId);

                try
                {
                    // The default route is stopped before this one is started; if stopping throws,
                    // this route is not started, and the failure is logged and rethrown unchecked
                    // out of event publication.
                    stopDefaultRoute(modelCamelContext);
                    startRouteOverridenByDeviceSyncAmp(modelCamelContext);
                }
                catch (Exception e)
                {
                    logger.error("Could not start the event routes due to " + e.getMessage(), e);
                    throw new RuntimeCamelException(e);
                }
            }
        }
    }

    /**
     * Starts this route by id only when starting on refresh is enabled; if both that switch and
     * auto-start are false, the route stays defined but idle.
     */
    private void startRouteOverridenByDeviceSyncAmp(ModelCamelContext modelCamelContext) throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Device sync amp route: " + modelCamelContext.getRoute(deviceSyncRepoNodeEventsRouteId).toString());
        }

        if (shouldStartDeviceSyncAmpRouteOnContextInit)
        {
            modelCamelContext.startRoute(deviceSyncRepoNodeEventsRouteId);
        }
    }

    /**
     * Stops the default route only when the Camel context has it and shouldStopDefaultRoute is
     * true; in every other case it does nothing.
     */
    private void stopDefaultRoute(ModelCamelContext modelCamelContext) throws Exception
    {
        Route defaultRoute = modelCamelContext.getRoute(defaultRepoNodeEventsRouteId);

        // If the route is null, the default events route is not enabled and there is nothing to stop.
        if (defaultRoute != null && shouldStopDefaultRoute)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Default route: " + defaultRoute.toString());
            }

            modelCamelContext.stopRoute(defaultRepoNodeEventsRouteId);
        }
    }
}
