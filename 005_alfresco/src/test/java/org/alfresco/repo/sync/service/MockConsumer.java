/*
 * Records every body passed to onReceive in a list and counts the calls; reset empties both.
 */
package org.alfresco.repo.sync.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MockConsumer
{
    private AtomicInteger counter;

    private List<Object> messages;
    
    public MockConsumer()
    {
        counter = new AtomicInteger(0);
        messages = new ArrayList<>(50);
    }

    /**
     * Returns the live list, not a copy, so reset also empties a list obtained earlier.
     */
    public List<Object> getMessages()
    {
        return messages;
    }

    public void onReceive(Object body)
    {
        messages.add(body);
        counter.incrementAndGet();
    }

    public void reset()
    {
        counter.set(0);
        messages.clear();
    }

    public int getCounter() 
    {
        return counter.get();
    }
}
