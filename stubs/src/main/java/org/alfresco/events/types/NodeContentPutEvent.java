// Stand-in for the events library's NodeContentPutEvent: the node event of type NODECONTENTPUT.
package org.alfresco.events.types;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class NodeContentPutEvent extends BasicNodeEventImpl
{
    private static final long serialVersionUID = 1L;
    public static final String EVENT_TYPE = "NODECONTENTPUT";

    public NodeContentPutEvent()
    {
    }

    public NodeContentPutEvent(String txnId, long timestamp, String nodeId, String nodeType, Set<String> aspects, Map<String, Serializable> nodeProperties)
    {
        super(EVENT_TYPE, txnId, timestamp, nodeId, nodeType, aspects, nodeProperties);
    }
}
