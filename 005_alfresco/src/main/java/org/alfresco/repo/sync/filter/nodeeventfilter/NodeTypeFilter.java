/*
 * Drops events whose node type is not in the configured whitelist, unless the all-types flag is
 * set. It records no node IDs, so it removes only the events it matches.
 */
package org.alfresco.repo.sync.filter.nodeeventfilter;

import java.util.Collection;

import org.alfresco.events.types.NodeEvent;
import org.alfresco.repo.sync.filter.SyncEventFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filter out events of nodes whose type is not whitelisted, unless all node types are whitelisted.
 *
 */
public class NodeTypeFilter extends SyncEventFilter<NodeEvent> {

    private static final Log logger = LogFactory.getLog(NodeTypeFilter.class);
    private Collection<String> whitelistNodeTypes;
    private boolean whitelistAllNodeTypes = false;

    public NodeTypeFilter(final Collection<String> whitelistNodeTypes, final boolean whitelistAllNodeTypes) {
        // Passes null for the skip list because filterCondition never reads skipFilterEvents.
        super(null);
        this.whitelistNodeTypes = whitelistNodeTypes;
        this.whitelistAllNodeTypes = whitelistAllNodeTypes;
    }

    @Override
    protected boolean filterCondition(NodeEvent nodeEvent) {
        // Example: with the flag false and a whitelist holding only type A, an event of type B is
        // filtered. With the flag true, every event passes and the whitelist is not consulted.
        return !whitelistAllNodeTypes && !whitelistNodeTypes.contains(nodeEvent.getNodeType());
    }

    @Override
    protected void filterAction(NodeEvent nodeEvent) {
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Filtered out event %s because the node type is blacklisted.", nodeEvent));
        }
    }
}
