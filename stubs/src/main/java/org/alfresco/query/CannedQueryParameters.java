// Stand-in for the host's CannedQueryParameters: the query's parameter bean, page, sorting and how far
// to count the total (0: not at all).
package org.alfresco.query;

import java.util.Collections;

public class CannedQueryParameters
{
    private final Object parameterBean;
    private final CannedQueryPageDetails pageDetails;
    private final CannedQuerySortDetails sortDetails;
    private final int totalResultCountMax;
    private final String queryExecutionId;

    /**
     * A negative totalResultCountMax is kept in this stub, whereas the host's class throws
     * IllegalArgumentException.
     */
    public CannedQueryParameters(Object parameterBean, CannedQueryPageDetails pageDetails, CannedQuerySortDetails sortDetails,
            int totalResultCountMax, String queryExecutionId)
    {
        this.parameterBean = parameterBean;
        this.pageDetails = pageDetails != null ? pageDetails : new CannedQueryPageDetails(0, Integer.MAX_VALUE);
        this.sortDetails = sortDetails != null ? sortDetails : new CannedQuerySortDetails(Collections.emptyList());
        this.totalResultCountMax = totalResultCountMax;
        this.queryExecutionId = queryExecutionId;
    }

    public Object getParameterBean() { return parameterBean; }

    public CannedQueryPageDetails getPageDetails() { return pageDetails; }

    public CannedQuerySortDetails getSortDetails() { return sortDetails; }

    public int getTotalResultCountMax() { return totalResultCountMax; }

    public String getQueryExecutionId() { return queryExecutionId; }
}
