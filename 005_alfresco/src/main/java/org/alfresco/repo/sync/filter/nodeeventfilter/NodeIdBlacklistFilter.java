/*
 * Second pass that drops every event whose node ID was collected by the aspect or classification
 * filter. The exception is an event that one of those filters set aside as a skip-type event. Both
 * lists are filled through the add methods before the filter runs, and they only grow.
 */
package org.alfresco.repo.sync.filter.nodeeventfilter;

import java.util.LinkedList;
import java.util.List;

import org.alfresco.events.types.NodeEvent;
import org.alfresco.repo.sync.filter.SyncEventFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filter out all generated events that match any of the nodeIds that have been blacklisted by the other filtering
 * modules.
 *
 */
public class NodeIdBlacklistFilter extends SyncEventFilter<NodeEvent> {
    private static final Log logger = LogFactory.getLog(NodeIdBlacklistFilter.class);

    private List<String> blackListedNodeIds = new LinkedList<String>();

    private List<NodeEvent> excludedEventsForFiltering = new LinkedList<NodeEvent>();

    public void addBlackListedNodeIds(List<String> blackListedNodeIds) {
        this.blackListedNodeIds.addAll(blackListedNodeIds);
    }

    public void addExcludedEventsForFiltering(List<NodeEvent> excludedEventsForFiltering) {
        this.excludedEventsForFiltering.addAll(excludedEventsForFiltering);
    }

    public NodeIdBlacklistFilter() {
        // Passes null for the skip list because filterCondition here never reads skipFilterEvents.
        super(null);
    }

    @Override
    protected boolean filterCondition(NodeEvent nodeEvent) {
        // Example: node n was blacklisted from one of its events. A later removal event of n that
        // was recorded as excluded passes, while every other event of n is dropped. Both lookups
        // are linear list scans using equals.
        return !excludedEventsForFiltering.contains(nodeEvent) && blackListedNodeIds.contains(nodeEvent.getNodeId());
    }

    @Override
    protected void filterAction(NodeEvent nodeEvent) {
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Filtered out event %s, because the nodeId %s is blacklisted by another filter.", nodeEvent, nodeEvent.getNodeId()));
        }
    }
}
