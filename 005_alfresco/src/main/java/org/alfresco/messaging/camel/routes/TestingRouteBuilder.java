/*
 * Registers a Camel route that reads node events from an ActiveMQ virtual topic, turns each JSON
 * body into Java objects with Jackson, and passes them to the mockConsumer bean.
 */
package org.alfresco.messaging.camel.routes;

import org.alfresco.util.GUID;
import org.apache.camel.component.jackson.JacksonDataFormat;
import org.apache.camel.spring.SpringRouteBuilder;
import org.gytheio.messaging.jackson.ObjectMapperFactory;
import org.springframework.stereotype.Component;

@Component
public class TestingRouteBuilder extends SpringRouteBuilder
{
    @Override
    public void configure() throws Exception
    {
        JacksonDataFormat jacksonDataFormat = new JacksonDataFormat(ObjectMapperFactory.createInstance(), Object.class);

        // A fresh GUID in the consumer name gives each configured context its own virtual-topic
        // queue, so separate instances do not share messages.
        from("activemq:Consumer." + GUID.generate() + ".VirtualTopic.alfresco.repo.events.nodes").unmarshal(jacksonDataFormat).to("bean:mockConsumer");
    }
}
