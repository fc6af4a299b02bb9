package org.alfresco.repo.sync.filter;

import java.util.Collection;

/**
 * Base class for event filtering. Implement this class to create a new filter
 * and add the filter implementation to the SyncEventFilterApplier class so it
 * will effectively filter out events.
 *
 */
public abstract class SyncEventFilter<T> {
    protected SyncEventFilter<T> nextEventFilter;
    /**
     * Events of these types will not be processed further in the filtering
     * steps. Adding event types to this list allows custom filters to avoid
     * applying their filter logic on certain event types.
     */
    protected Collection<String> skipFilterEvents;

    /**
     * Sets the filter consulted when this one lets an event through. Null ends the chain.
     */
    public void setNextFilter(SyncEventFilter<T> eventFilter) {
        this.nextEventFilter = eventFilter;
    }

    /**
     * Create a new SyncEventFilter
     *
     * @param filterSkipEvents Events of these types will not be processed
     * further in the filtering steps. Adding event types to this list allows
     * custom filters to avoid applying their filter logic on certain event
     * types..
     */
    public SyncEventFilter(final Collection<String> filterSkipEvents) {
        skipFilterEvents = filterSkipEvents;
    }

    /**
     * Returns true if the event has been filtered out.
     *
     */
    public boolean filterOutEvent(final T event) {
        // The first filter whose condition holds runs its action and stops the chain. Later
        // filters never see that event.
        if (filterCondition(event)) {
            filterAction(event);
            return true;
        } else {
            return forwardToNextFilter(event);
        }
    }

    /**
     * Whether a certain event should be filtered out. Return true if this
     * event should be filtered out.
     *
     */
    protected abstract boolean filterCondition(T event);

    /**
     * Execute the actual removal. Apply additional filtering logic or transfer
     * the event to other (post filtering) modules
     *
     */
    protected abstract void filterAction(T event);

    /**
     * Return true if the filtering of the event was already handled by the next
     * filter in the filtering pipeline.
     */
    private boolean forwardToNextFilter(T event) {
        // An event that reaches the end of the chain without matching is kept (false).
        return nextEventFilter != null && nextEventFilter.filterOutEvent(event);
    }

}
