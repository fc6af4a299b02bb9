// Stand-in for the host's EmptyPagingResults: a page with nothing in it and a total of zero.
package org.alfresco.query;

import java.util.Collections;
import java.util.List;

import org.alfresco.util.Pair;

public class EmptyPagingResults<R> implements PagingResults<R>
{
    @Override
    public List<R> getPage() { return Collections.emptyList(); }

    @Override
    public boolean hasMoreItems() { return false; }

    @Override
    public Pair<Integer, Integer> getTotalResultCount() { return new Pair<>(0, 0); }

    @Override
    public String getQueryExecutionId() { return null; }
}
