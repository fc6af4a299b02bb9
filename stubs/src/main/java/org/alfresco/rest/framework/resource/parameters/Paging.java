// Stand-in for the REST framework's Paging: skip count and page size of a request.
package org.alfresco.rest.framework.resource.parameters;

public class Paging
{
    public static final int DEFAULT_SKIP_COUNT = 0;
    public static final int DEFAULT_MAX_ITEMS = 100;
    public static final Paging DEFAULT = valueOf(DEFAULT_SKIP_COUNT, DEFAULT_MAX_ITEMS);

    private final int skipCount;
    private final int maxItems;

    private Paging(int skipCount, int maxItems)
    {
        this.skipCount = skipCount;
        this.maxItems = maxItems;
    }

    public static Paging valueOf(int skipCount, int maxItems) { return new Paging(skipCount, maxItems); }

    public int getSkipCount() { return skipCount; }

    public int getMaxItems() { return maxItems; }
}
