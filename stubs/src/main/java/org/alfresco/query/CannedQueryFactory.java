// Stand-in for the host's CannedQueryFactory: builds canned queries from their parameters.
package org.alfresco.query;

public interface CannedQueryFactory<R>
{
    CannedQuery<R> getCannedQuery(CannedQueryParameters parameters);
}
