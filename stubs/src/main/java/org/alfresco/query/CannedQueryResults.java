// Stand-in for the host's CannedQueryResults: the paged results of a canned query.
package org.alfresco.query;

public interface CannedQueryResults<R> extends PagingResults<R>
{
}
