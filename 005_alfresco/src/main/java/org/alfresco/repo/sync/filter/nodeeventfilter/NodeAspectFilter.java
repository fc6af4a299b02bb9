/*
 * Drops node events for nodes that carry an excluded aspect and records each such node ID, so a
 * later ID-based pass can drop every other event of that node too. filterCondition first lets
 * skip-type events through and keeps them in a separate list. For all other events, isBlacklisted
 * scans the node's aspects, with an exception for removal-like events on excluded smart-folder
 * aspects. Both lists are read back through the getters, and this class only ever adds to them.
 */
package org.alfresco.repo.sync.filter.nodeeventfilter;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.alfresco.events.types.NodeEvent;
import org.alfresco.repo.sync.filter.SyncEventFilter;
import org.alfresco.service.common.QNameFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filter out events of nodes that have aspects which are blacklisted.
 *
 */
public class NodeAspectFilter extends SyncEventFilter<NodeEvent> {

    private static final Log logger = LogFactory.getLog(NodeAspectFilter.class);

    /**
     * Matching any aspect of an event against this filter is what can make the event's node
     * blacklisted.
     */
    private QNameFilter excludedAspects = new QNameFilter();

    /**
     * Consulted only after an aspect has already matched excludedAspects, and only for the four
     * event types listed in isSmartFolderSkipFilterEvent.
     */
    private QNameFilter excludedSmartFolderAspects = new QNameFilter();

    /**
     * filterAction adds one entry per filtered event, so the same node ID can appear more than
     * once.
     */
    private List<String> aspectBlackListedNodeIds = new LinkedList<String>();

    /**
     * Skip-type events set aside by filterCondition; passing them on lets the ID blacklist pass
     * keep these exact events even when their node ID is blacklisted.
     */
    private List<NodeEvent> eventsExcludedFromAspectFiltering = new LinkedList<NodeEvent>();

    public List<String> getAspectBlackListedNodeIds() {
        return aspectBlackListedNodeIds;
    }

    public List<NodeEvent> getEventsExcludedFromAspectFiltering() {
        return eventsExcludedFromAspectFiltering;
    }

    public NodeAspectFilter(final Collection<String> excludedAspects, final Collection<String> excludedSmartFolderAspects, final Collection<String> filterSkipEvents) {
        super(filterSkipEvents);
        this.excludedSmartFolderAspects.addAll(excludedSmartFolderAspects);
        this.excludedAspects.addAll(excludedAspects);
    }

    @Override
    protected boolean filterCondition(NodeEvent nodeEvent) {
        // The skip check runs before any aspect check, so a skip-type event is never blacklisted
        // here, whatever aspects it has.
        if (skipFilterEvents.contains(nodeEvent.getType())) {
            eventsExcludedFromAspectFiltering.add(nodeEvent);
            return false;
        }
        return isBlacklisted(nodeEvent);
    }

    @Override
    protected void filterAction(NodeEvent nodeEvent) {
        aspectBlackListedNodeIds.add(nodeEvent.getNodeId());
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Filtered out event %s because the node has aspects that are blacklisted.", nodeEvent));
            logger.info(String.format("Added nodeId %s to a list of blacklisted nodeIds. All events with this nodeId will be filtered out in a subsequent step.", nodeEvent.getNodeId()));
        }
    }

    /**
     * A null or empty aspect set gives false. The scan stops at the first aspect that
     * excludedAspects matches, and that aspect alone decides the result. For example, a
     * NODEREMOVED event whose matched aspect is also an excluded smart-folder aspect gives false.
     * The same aspect on any other event type gives true.
     */
    private boolean isBlacklisted(final NodeEvent nodeEvent) {
        Set<String> aspects = nodeEvent.getAspects();
        boolean isAspectExcluded = false;
        if (aspects != null && !aspects.isEmpty()) {
            for (String aspect : aspects) {
                if (excludedAspects.isExcluded(aspect)) {
                    if (isRemovalEventWithSmartFolderAspect(nodeEvent, aspect)) {
                        return isAspectExcluded;
                    } else {
                        isAspectExcluded = true;
                        break;
                    }
                }
            }
        }
        return isAspectExcluded;
    }

    /**
     * Smart folders can be synced to clients. Removal, move, rename and classification events of a node
     * carrying an excluded smart folder aspect are not blocked, so clients which already synced the smart
     * folder are notified.
     */
    private boolean isRemovalEventWithSmartFolderAspect(NodeEvent nodeEvent, String aspect) {
        // True only when both hold: the event type is one of the four smart-folder types, and the
        // aspect is in the smart-folder exclusion set.
        boolean meetsConditionForSkippingFilter = false;
        if (isSmartFolderSkipFilterEvent(nodeEvent)) {
            if (excludedSmartFolderAspects.isExcluded(aspect)) {
                if (logger.isInfoEnabled()) {
                    logger.info(String.format("The following event will not be excluded. Allow clients which already synced smart folders, to be notified of folder removal: %s",
                        nodeEvent));
                }
                meetsConditionForSkippingFilter = true;
            }
        }

        return meetsConditionForSkippingFilter;
    }

    private boolean isSmartFolderSkipFilterEvent(NodeEvent nodeEvent) {
        // Exact string comparisons against the event's type, so any other type string fails this
        // test.
        return nodeEvent.getType().equals("NODEREMOVED")
            || nodeEvent.getType().equals("NODEMOVED")
            || nodeEvent.getType().equals("NODERENAMED")
            || nodeEvent.getType().equals("FILECLASSIFIED");
    }
}
