// Stand-in for the host's GetChildrenCannedQuery: the children of a node, of the given types (or any),
// sorted by the given properties (true: ascending), filtered by permission.
package org.alfresco.repo.node.getchildren;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.alfresco.query.CannedQueryParameters;
import org.alfresco.repo.security.permissions.impl.acegi.AbstractCannedQueryPermissions;
import org.alfresco.repo.security.permissions.impl.acegi.MethodSecurityBean;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

public class GetChildrenCannedQuery extends AbstractCannedQueryPermissions<NodeRef>
{
    /** The parameter bean: parent, child types and sort properties. */
    public record Params(NodeRef parentRef, Set<QName> childTypeQNames, List<Pair<QName, Boolean>> sortProps) { }

    private final NodeService nodeService;

    public GetChildrenCannedQuery(NodeService nodeService, MethodSecurityBean<NodeRef> methodSecurity, CannedQueryParameters parameters)
    {
        super(parameters, methodSecurity);
        this.nodeService = nodeService;
    }

    @Override
    protected List<NodeRef> queryAndFilter(CannedQueryParameters parameters)
    {
        Params params = (Params) parameters.getParameterBean();
        // Children come from NodeService.getChildAssocs and are filtered and sorted in memory
        // here, while Alfresco's GetChildrenCannedQuery selects and orders them in a database
        // query.
        List<NodeRef> children = nodeService.getChildAssocs(params.parentRef()).stream().map(ChildAssociationRef::getChildRef)
                .filter(c -> params.childTypeQNames() == null || params.childTypeQNames().contains(nodeService.getType(c)))
                .collect(Collectors.toList());
        if (params.sortProps() != null)
        {
            Comparator<NodeRef> order = (a, b) -> 0;
            for (Pair<QName, Boolean> sort : params.sortProps())
            {
                Comparator<NodeRef> byProp = Comparator.comparing(n -> comparable(nodeService.getProperty(n, sort.getFirst())),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                order = order.thenComparing(Boolean.FALSE.equals(sort.getSecond()) ? byProp.reversed() : byProp);
            }
            children.sort(order);
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    private static Comparable<Object> comparable(Serializable value)
    {
        return value instanceof Comparable ? (Comparable<Object>) value : value == null ? null : (Comparable<Object>) (Object) value.toString();
    }
}
