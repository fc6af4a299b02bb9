/*
 * Loads the host's Spring context from the classpath, prints its bean names in sorted order and
 * keeps the main thread waiting until the context closes. A shutdown hook closes the context when
 * the JVM exits, and a listener on ContextClosedEvent releases the latch that the main thread
 * waits on.
 */
package examples;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The repository host's start: loads the stand-in host's Spring context, which imports every
 * part's module context found on the classpath, and runs until stopped (Ctrl+C).
 */
public class RepositoryHost
{
    public static void main(String[] args) throws InterruptedException
    {
        final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("alfresco/application-context.xml");
        // A context that is no longer active right after loading was closed during start-up, so
        // the method returns before it adds the listener or the hook, and nothing waits.
        if (!context.isActive())
        {
            System.out.println("Repository host stopped at start: a module's start-up check closed its context");
            return;
        }
        final CountDownLatch stopped = new CountDownLatch(1);
        // Counts down on any close of the context, whether the shutdown hook or some other caller
        // triggers it.
        context.addApplicationListener(event -> {
            if (event instanceof org.springframework.context.event.ContextClosedEvent)
            {
                stopped.countDown();
            }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            context.close();
            System.out.println("Repository host stopped");
        }));
        String[] beans = context.getBeanDefinitionNames();
        Arrays.sort(beans);
        System.out.println("Repository host started with " + beans.length + " beans: " + String.join(", ", beans));
        System.out.println("Running; press Ctrl+C to stop");
        // Blocks the main thread until the listener above releases the latch.
        stopped.await();
    }
}
