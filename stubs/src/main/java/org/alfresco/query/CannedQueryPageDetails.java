// Stand-in for the host's CannedQueryPageDetails: which results make up the page.
package org.alfresco.query;

public class CannedQueryPageDetails
{
    private final int skipResults;
    private final int pageSize;

    public CannedQueryPageDetails(int skipResults, int pageSize)
    {
        this.skipResults = skipResults;
        this.pageSize = pageSize;
    }

    public int getSkipResults() { return skipResults; }

    public int getPageSize() { return pageSize; }
}
