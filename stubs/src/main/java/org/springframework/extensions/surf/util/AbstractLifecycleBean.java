// Stand-in for the web-script framework's AbstractLifecycleBean: a bean told when its own application
// context has started (onBootstrap, on its refresh) and when it closes (onShutdown).
package org.springframework.extensions.surf.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

public abstract class AbstractLifecycleBean implements ApplicationListener<ApplicationEvent>, ApplicationContextAware
{
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

    protected ApplicationContext getApplicationContext() { return applicationContext; }

    @Override
    public void onApplicationEvent(ApplicationEvent event)
    {
        if (event instanceof ContextRefreshedEvent)
        {
            ApplicationContext context = ((ContextRefreshedEvent) event).getApplicationContext();
            if (context != null && context.equals(applicationContext))
            {
                onBootstrap(event);
            }
        }
        else if (event instanceof ContextClosedEvent)
        {
            ApplicationContext context = ((ContextClosedEvent) event).getApplicationContext();
            if (context != null && context.equals(applicationContext))
            {
                onShutdown(event);
            }
        }
    }

    protected abstract void onBootstrap(ApplicationEvent event);

    protected abstract void onShutdown(ApplicationEvent event);
}
