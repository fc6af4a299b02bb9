/*
 * Exposes node statistics as the nodes-stats REST entity: reading an id forwards it, with the
 * request parameters, to the injected NodeStats and returns the result. init fails if nodeStats
 * was never set, so it has to run after the setter.
 */
package org.alfresco.repo.sync.api;

import org.alfresco.repo.sync.api.model.NodeStatInfo;
import org.alfresco.rest.framework.core.exceptions.EntityNotFoundException;
import org.alfresco.rest.framework.resource.EntityResource;
import org.alfresco.rest.framework.resource.actions.interfaces.EntityResourceAction;
import org.alfresco.rest.framework.resource.parameters.Parameters;
import org.alfresco.util.PropertyCheck;

@EntityResource(name = "nodes-stats", title = "Node Stats")
public class NodeStatsEntityResource implements EntityResourceAction.ReadById<NodeStatInfo>
{
   private NodeStats nodeStats;

   public void setNodeStats(NodeStats nodeStats)
   {
      this.nodeStats = nodeStats;
   }

   public void init()
   {
      // The label string is what the failure message names as the missing property.
      PropertyCheck.mandatory(this, "nodeStats ", nodeStats);
   }

   @Override
   public NodeStatInfo readById(String id, Parameters parameters) throws EntityNotFoundException
   {
      return nodeStats.getStats(id, parameters);
   }
}
