// Stand-in for the host's CannedQuery: a prepared query that runs once.
package org.alfresco.query;

public interface CannedQuery<R>
{
    CannedQueryResults<R> execute();
}
