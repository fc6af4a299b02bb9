package org.alfresco.repo.sync.service.dao.entity;

/**
 * Parameters of the transactions query: the rows to skip and the most rows to return.
 */
public class TxnQueryEntity
{
    private final int skip;
    private final int limit;

    public TxnQueryEntity(int skip, int limit)
    {
        this.skip = skip;
        this.limit = limit;
    }

    public int getSkip()
    {
        return skip;
    }

    public int getLimit()
    {
        return limit;
    }
}
