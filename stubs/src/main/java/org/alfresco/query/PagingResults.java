// Stand-in for the host's PagingResults: one page of results, whether more follow, and the total count.
package org.alfresco.query;

import java.util.List;

import org.alfresco.util.Pair;

public interface PagingResults<R>
{
    List<R> getPage();

    boolean hasMoreItems();

    /** (lower, upper) bounds of the total count, or null when it was not asked for. */
    Pair<Integer, Integer> getTotalResultCount();

    String getQueryExecutionId();
}
