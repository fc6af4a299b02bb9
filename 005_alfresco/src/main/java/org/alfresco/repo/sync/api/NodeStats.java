/*
 * Contract for computing content statistics for a node given by its id.
 */
package org.alfresco.repo.sync.api;

import org.alfresco.repo.sync.api.model.NodeStatInfo;
import org.alfresco.rest.framework.resource.parameters.Parameters;

public interface NodeStats
{
   NodeStatInfo getStats(String nodeId, Parameters parameters);
}
