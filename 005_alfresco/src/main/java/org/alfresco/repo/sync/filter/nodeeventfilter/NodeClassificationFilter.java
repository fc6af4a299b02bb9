/*
 * Drops node events whose properties flag the node as classified, read from the property key that
 * RMClassifiedChecker defines. Each dropped event's node ID is recorded for the later ID-based
 * pass. Events whose type is in the skip list are let through and collected separately.
 */
package org.alfresco.repo.sync.filter.nodeeventfilter;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.alfresco.events.types.NodeEvent;
import org.alfresco.repo.sync.filter.RMClassifiedChecker;
import org.alfresco.repo.sync.filter.SyncEventFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Filter out nodes that are marked as being classified in RM.
 *
 */
public class NodeClassificationFilter extends SyncEventFilter<NodeEvent> {
    private static final Log logger = LogFactory.getLog(NodeClassificationFilter.class);

    /**
     * One entry is added per filtered event, so duplicates are possible, and this class only adds
     * to the list.
     */
    private List<String> classifiedBlackListedNodeIds = new LinkedList<String>();

    /**
     * The ID blacklist pass uses these events to spare them even when their node ID is
     * blacklisted.
     */
    private List<NodeEvent> eventsExcludedFromClassificationFiltering = new LinkedList<NodeEvent>();

    public List<NodeEvent> getEventsExcludedFromClassificationFiltering() {
        return eventsExcludedFromClassificationFiltering;
    }

    public List<String> getClassifiedBlackListedNodeIds() {
        return classifiedBlackListedNodeIds;
    }

    public NodeClassificationFilter(final Collection<String> filterSkipEvents) {
        super(filterSkipEvents);
    }

    @Override
    protected void filterAction(NodeEvent nodeEvent) {
        classifiedBlackListedNodeIds.add(nodeEvent.getNodeId());
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Filtered out event %s because the node is classified.", nodeEvent));
            logger.info(String.format("Added nodeId %s to a list of blacklisted nodeIds. All events with this nodeId will be filtered out in a subsequent step.", nodeEvent.getNodeId()));
        }
    }

    @Override
    protected boolean filterCondition(NodeEvent nodeEvent) {
        if (skipFilterEvents.contains(nodeEvent.getType())) {
            eventsExcludedFromClassificationFiltering.add(nodeEvent);
            return false;
        }
        // The property is cast to Boolean and unboxed, so the event's properties are expected to
        // hold a Boolean under this key.
        return (Boolean) nodeEvent.getNodeProperties().get(RMClassifiedChecker.PROP_CUSTOM_NODE_IS_CLASSIFIED);
    }
}
