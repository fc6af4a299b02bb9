// Stand-in for the host's GetChildrenCannedQueryFactory: builds GetChildrenCannedQuery for a parent node.
package org.alfresco.repo.node.getchildren;

import java.util.List;
import java.util.Set;

import org.alfresco.query.AbstractCannedQueryFactory;
import org.alfresco.query.CannedQuery;
import org.alfresco.query.CannedQueryPageDetails;
import org.alfresco.query.CannedQueryParameters;
import org.alfresco.query.PagingRequest;
import org.alfresco.repo.security.permissions.impl.acegi.MethodSecurityBean;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

public class GetChildrenCannedQueryFactory extends AbstractCannedQueryFactory<NodeRef>
{
    private NodeService nodeService;
    private MethodSecurityBean<NodeRef> methodSecurity;

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }

    public void setMethodSecurity(MethodSecurityBean<NodeRef> methodSecurity) { this.methodSecurity = methodSecurity; }

    @Override
    public CannedQuery<NodeRef> getCannedQuery(CannedQueryParameters parameters)
    {
        return new GetChildrenCannedQuery(nodeService, methodSecurity, parameters);
    }

    /** Name pattern, association types and filter properties are not supported here (must be null). */
    public CannedQuery<NodeRef> getCannedQuery(NodeRef parentRef, String pattern, Set<QName> assocTypeQNames, Set<QName> childTypeQNames,
            List<?> filterProps, List<Pair<QName, Boolean>> sortProps, PagingRequest pagingRequest)
    {
        // Alfresco's factory filters children by name pattern, association types and property
        // filters, while this stub throws UnsupportedOperationException whenever any of the three
        // is given.
        if (pattern != null || assocTypeQNames != null || filterProps != null)
        {
            throw new UnsupportedOperationException("Only parent, child types, sorting and paging are supported");
        }
        GetChildrenCannedQuery.Params params = new GetChildrenCannedQuery.Params(parentRef, childTypeQNames, sortProps);
        CannedQueryPageDetails page = new CannedQueryPageDetails(pagingRequest.getSkipCount(), pagingRequest.getMaxItems());
        return getCannedQuery(new CannedQueryParameters(params, page, null, pagingRequest.getRequestTotalCountMax(), getQueryExecutionId()));
    }
}
