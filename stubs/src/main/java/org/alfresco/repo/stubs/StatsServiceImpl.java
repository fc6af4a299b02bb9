// Stand-in for the host's stats service over the stand-in node store. It reads the query's terms
// TYPE:"prefix:name" (the type or one derived from it), -TYPE:"..." (not of that type) and
// ANCESTOR:"nodeRef" (below that node), all of which must hold, and sums the content size of the
// matching nodes (field "content.size": the size of their cm:content).
package org.alfresco.repo.stubs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.StatsParameters;
import org.alfresco.service.cmr.search.StatsResultSet;
import org.alfresco.service.cmr.search.StatsService;
import org.alfresco.service.namespace.NamespaceException;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class StatsServiceImpl implements StatsService
{
    private static final Pattern TERM = Pattern.compile("(-?)(TYPE|ANCESTOR):\"([^\"]+)\"");

    private NodeService nodeService;
    private NamespaceService namespaceService;

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }

    public void setNamespaceService(NamespaceService namespaceService) { this.namespaceService = namespaceService; }

    @Override
    public StatsResultSet query(StatsParameters parameters)
    {
        List<NodeRef> ancestors = new ArrayList<>();
        Predicate<NodeRef> matches = n -> true;
        // Only TYPE, -TYPE and ANCESTOR terms are read here, and any other text in the query is
        // skipped. The host's service hands the whole query to its search index. A sum is also
        // worked out only for the field content.size, and any other field sums to 0.
        Matcher m = TERM.matcher(parameters.getQuery());
        while (m.find())
        {
            boolean negated = !m.group(1).isEmpty();
            if (m.group(2).equals("ANCESTOR"))
            {
                ancestors.add(new NodeRef(m.group(3)));
                continue;
            }
            QName type;
            try
            {
                type = QName.createQName(m.group(3), namespaceService);
            }
            catch (NamespaceException e)
            {
                type = null; // a prefix no model defines: no node is of that type
            }
            QName t = type;
            Predicate<NodeRef> ofType = n -> t != null && ModelClasses.isSubClass(nodeService.getType(n), t);
            matches = matches.and(negated ? ofType.negate() : ofType);
        }
        if (ancestors.size() != 1)
        {
            throw new UnsupportedOperationException("Only queries below one ANCESTOR are supported: " + parameters.getQuery());
        }
        List<NodeRef> below = new ArrayList<>();
        collect(ancestors.get(0), below);
        long count = 0;
        long sum = 0;
        String field = parameters.getStatsParameters().get("field");
        for (NodeRef node : below)
        {
            if (matches.test(node))
            {
                count++;
                Serializable content = nodeService.getProperty(node, ContentModel.PROP_CONTENT);
                sum += "content.size".equals(field) && content instanceof ContentData ? ((ContentData) content).getSize() : 0;
            }
        }
        long found = count;
        long total = sum;
        return new StatsResultSet()
        {
            @Override public long getNumberFound() { return found; }
            @Override public Long getSum() { return total; }
        };
    }

    private void collect(NodeRef parent, List<NodeRef> below)
    {
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(parent))
        {
            if (assoc.isPrimary())
            {
                below.add(assoc.getChildRef());
                collect(assoc.getChildRef(), below);
            }
        }
    }
}
