// Stand-in for the host's PagingRequest: skip count, page size and how far to count the total.
package org.alfresco.query;

public class PagingRequest
{
    private final int skipCount;
    private final int maxItems;
    private int requestTotalCountMax;

    public PagingRequest(int skipCount, int maxItems)
    {
        this.skipCount = skipCount;
        this.maxItems = maxItems;
    }

    public int getSkipCount() { return skipCount; }

    public int getMaxItems() { return maxItems; }

    public int getRequestTotalCountMax() { return requestTotalCountMax; }

    /** A count above zero asks for the total number of results. */
    public void setRequestTotalCountMax(int requestTotalCountMax) { this.requestTotalCountMax = requestTotalCountMax; }
}
