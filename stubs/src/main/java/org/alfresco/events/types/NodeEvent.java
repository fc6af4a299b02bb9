// Stand-in for the events library's NodeEvent: a repository event about one node.
package org.alfresco.events.types;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public interface NodeEvent extends RepositoryEvent
{
    String getNodeId();

    /** The node's type as a prefix string, e.g. "cm:content". */
    String getNodeType();

    /** The node's aspects as prefix strings. */
    Set<String> getAspects();

    Map<String, Serializable> getNodeProperties();
}
