package org.alfresco.repo.sync.filter;

import java.util.LinkedList;
import java.util.List;

import org.alfresco.events.types.Event;
import org.alfresco.events.types.NodeEvent;
import org.alfresco.repo.sync.filter.nodeeventfilter.NodeAspectFilter;
import org.alfresco.repo.sync.filter.nodeeventfilter.NodeClassificationFilter;
import org.alfresco.repo.sync.filter.nodeeventfilter.NodeIdBlacklistFilter;
import org.alfresco.repo.sync.filter.nodeeventfilter.NodeTypeFilter;

/**
 * This class executes a list of filters on a list of events.
 */
public class SyncEventFilterApplier {
    public NodeAspectFilter getNodeAspectFilter() {
        return null;
    }

    public NodeIdBlacklistFilter getNodeIdBlacklistFilter() {
        return null;
    }

    public NodeClassificationFilter getNodeClassificationFilter() {
        return null;
    }

    public NodeTypeFilter getNodeTypeFilter() {
        return null;
    }

    /**
     * If required, filter out blacklisted events by mutating the
     * listOfEventsToFilter. Apply the filters in a fixed sequence. The order of
     * the filters matter for a correct filtering.
     *
     * Internally, a linked list of NodeEventFilters is defined. Each filter in
     * this list has:
     * <li>a next filter assigned (that takes over filtering of the remaining events which weren't filtered by the current filter.)</li>
     * <li>a filterCondition() method, which is a condition that the event has to meet to be filtered out.</li>
     * <li>a filterAction() method which executes the filter.</li>
     */
    public List<Event> filterEvents(List<Event> listOfEventsToFilter) {
        // Only NodeEvents are filtered. Every other event type in the list is always kept.
        List<NodeEvent> nodeEvents = getNodeEventList(listOfEventsToFilter);

        if (nodeEvents.size() > 0) {
            NodeTypeFilter nodeTypeFilter = getNodeTypeFilter();
            NodeAspectFilter nodeAspectFilter = getNodeAspectFilter();
            NodeIdBlacklistFilter nodeIdBlackListFilter = getNodeIdBlacklistFilter();
            NodeClassificationFilter nodeClassificationFilter = getNodeClassificationFilter();

            // The chain runs type, then aspect, then classification. An event dropped for its type
            // never reaches the later checks, so its node is not blacklisted by them.
            nodeTypeFilter.setNextFilter(nodeAspectFilter);
            nodeAspectFilter.setNextFilter(nodeClassificationFilter);

            applyFilter(nodeTypeFilter, nodeEvents, listOfEventsToFilter);

            // Second pass over the remaining events drops every other event of a blacklisted node,
            // including ones listed earlier than the event that blacklisted it. Events whose type
            // was on a filter's skip list survive because they were recorded as excluded.
            if (nodeAspectFilter.getAspectBlackListedNodeIds().size() > 0 || nodeClassificationFilter.getClassifiedBlackListedNodeIds().size() > 0) {
                nodeIdBlackListFilter.addExcludedEventsForFiltering(nodeAspectFilter.getEventsExcludedFromAspectFiltering());
                nodeIdBlackListFilter.addExcludedEventsForFiltering(nodeClassificationFilter.getEventsExcludedFromClassificationFiltering());
                nodeIdBlackListFilter.addBlackListedNodeIds(nodeAspectFilter.getAspectBlackListedNodeIds());
                nodeIdBlackListFilter.addBlackListedNodeIds(nodeClassificationFilter.getClassifiedBlackListedNodeIds());
                applyFilter(nodeIdBlackListFilter, nodeEvents, listOfEventsToFilter);
            }
        }

        // The same list instance that was passed in, now mutated.
        return listOfEventsToFilter;
    }

    /**
     * Apply the provided filter on all nodeEvents specified and remove the
     * filtered out events from nodeEvents list and listOfEvents list.
     */
    private <T> void applyFilter(SyncEventFilter<T> nodeEventFilter, List<T> nodeEvents, List<Event> listOfEvents) {
        // Removal waits until the loop ends, since removing from nodeEvents while iterating it
        // would throw ConcurrentModificationException.
        List<T> eventsToRemove = new LinkedList<T>();

        for (T nodeEvent : nodeEvents) {
            if (nodeEventFilter.filterOutEvent(nodeEvent)) {
                eventsToRemove.add(nodeEvent);
            }
        }
        if (eventsToRemove.size() > 0) {
            // removeAll matches by equals, so any event equal to a filtered one is removed from
            // both lists.
            listOfEvents.removeAll(eventsToRemove);
            nodeEvents.removeAll(eventsToRemove);
        }
    }

    /**
     * Filter out node events from a general event list containing other
     * event types like TransactionEvents as well.
     */
    private List<NodeEvent> getNodeEventList(List<Event> listOfEventsToFilter) {
        List<NodeEvent> nodeEvents = new LinkedList<NodeEvent>();
        for (Event event : listOfEventsToFilter) {
            if (event instanceof NodeEvent) {
                nodeEvents.add((NodeEvent) event);
            }
        }
        return nodeEvents;
    }

}
