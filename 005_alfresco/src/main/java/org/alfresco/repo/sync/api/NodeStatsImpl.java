/*
 * Computes the total content size and the number of content items beneath a folder. getStats turns
 * the id into a NodeRef, requires the node to be a folder, requires READ permission, then runs a
 * statistics query over the search index limited to descendants of that folder. The sum of the
 * content.size field and the count of matching documents are returned as a NodeStatInfo. init must
 * run after all three setters, because it fails when any collaborator is missing.
 */
package org.alfresco.repo.sync.api;

import java.util.Collections;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.sync.api.model.NodeStatInfo;
import org.alfresco.rest.api.Nodes;
import org.alfresco.rest.framework.core.exceptions.InvalidArgumentException;
import org.alfresco.rest.framework.core.exceptions.PermissionDeniedException;
import org.alfresco.rest.framework.resource.parameters.Parameters;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.search.StatsParameters;
import org.alfresco.service.cmr.search.StatsResultSet;
import org.alfresco.service.cmr.search.StatsService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.util.PropertyCheck;

public class NodeStatsImpl implements NodeStats
{
   /**
    * The index field whose values are summed by the stats query.
    */
   private static final String CONTENT_SIZE_FIELD = "content.size";

   private StatsService statsService;
   private Nodes nodes;
   private PermissionService permissionService;

   public void setStatsService(StatsService stats)
   {
      this.statsService = stats;
   }

   public void setNodes(Nodes nodes)
   {
      this.nodes = nodes;
   }

   public void setPermissionService(PermissionService permissionService)
   {
      this.permissionService = permissionService;
   }

   public void init()
   {
      PropertyCheck.mandatory(this, "statsService", statsService);
      PropertyCheck.mandatory(this, "nodes", nodes);
      PropertyCheck.mandatory(this, "permissionService", permissionService);
   }

   @Override
   public NodeStatInfo getStats(String nodeId, Parameters parameters)
   {
      NodeRef nodeRef = nodes.validateNode(nodeId);
      // The type check comes before the permission check, so a non-folder id gets
      // InvalidArgumentException even when the caller lacks read access.
      if(!nodes.nodeMatches(nodeRef, Collections.singleton(ContentModel.TYPE_FOLDER), null))
      {
         throw new InvalidArgumentException("NodeId of a folder is expected.");
      }

      if(permissionService.hasPermission(nodeRef, PermissionService.READ) != AccessStatus.ALLOWED)
      {
         throw new PermissionDeniedException();
      }

      // ANCESTOR matches nodes at any depth below the folder, and the negated clauses leave the
      // listed thumbnail, post, link and rating types out of both the sum and the count.
      String query = "TYPE:\"cm:content\" AND ANCESTOR:\"" + nodeRef.toString() + "\""
       + " AND -TYPE:\"cm:thumbnail\" AND -TYPE:\"cm:failedThumbnail\" AND -TYPE:\"fm:post\" AND -TYPE:\"lnk:link\" AND -TYPE:\"cm:rating\"";

      // The false argument and the field parameter set up a statistic over content.size across the
      // documents that match.
      StatsParameters params = new StatsParameters("solr-fts-alfresco", query, false);
      params.addStatsParameter("field", CONTENT_SIZE_FIELD);

      StatsResultSet result = statsService.query(params);

      // getSum gives the total size and getNumberFound the number of matches, boxed to Long for
      // the model.
      return new NodeStatInfo(result.getSum(), Long.valueOf(result.getNumberFound()));
   }
}
