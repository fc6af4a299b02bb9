package org.alfresco.repo.sync.jmx;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Raw listener type, so it receives every event, and it ignores all of them.
 */
public class MockManagedResourceExporter<T extends ApplicationEvent> implements ApplicationListener
{
     public void onApplicationEvent(ApplicationEvent event)
     {
         // This method needs to be void... Nothing to implement.
     }
}
