// Stand-in for the events library's node event base: the node's id, type, aspects and properties.
package org.alfresco.events.types;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class BasicNodeEventImpl extends RepositoryEventImpl implements NodeEvent
{
    private static final long serialVersionUID = 1L;
    private String nodeId;
    private String nodeType;
    private Set<String> aspects;
    private Map<String, Serializable> nodeProperties;

    public BasicNodeEventImpl()
    {
    }

    public BasicNodeEventImpl(String type, String txnId, long timestamp, String nodeId, String nodeType, Set<String> aspects,
            Map<String, Serializable> nodeProperties)
    {
        super(type, txnId, timestamp);
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.aspects = aspects;
        this.nodeProperties = nodeProperties;
    }

    @Override
    public String getNodeId() { return nodeId; }
    public void setNodeId(String nodeId) { this.nodeId = nodeId; }

    @Override
    public String getNodeType() { return nodeType; }
    public void setNodeType(String nodeType) { this.nodeType = nodeType; }

    @Override
    public Set<String> getAspects() { return aspects; }
    public void setAspects(Set<String> aspects) { this.aspects = aspects; }

    @Override
    public Map<String, Serializable> getNodeProperties() { return nodeProperties; }
    public void setNodeProperties(Map<String, Serializable> nodeProperties) { this.nodeProperties = nodeProperties; }
}
