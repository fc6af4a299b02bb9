// Stand-in for the events library's NodeRemovedEvent: the node event of type NODEREMOVED.
package org.alfresco.events.types;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class NodeRemovedEvent extends BasicNodeEventImpl
{
    private static final long serialVersionUID = 1L;
    public static final String EVENT_TYPE = "NODEREMOVED";

    public NodeRemovedEvent()
    {
    }

    public NodeRemovedEvent(String txnId, long timestamp, String nodeId, String nodeType, Set<String> aspects, Map<String, Serializable> nodeProperties)
    {
        super(EVENT_TYPE, txnId, timestamp, nodeId, nodeType, aspects, nodeProperties);
    }
}
