// Stand-in for the host's AbstractCannedQuery: runs queryAndFilter, then the optional sorting and
// permission steps, and cuts the requested page, counting the total when asked to.
package org.alfresco.query;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.util.Pair;

public abstract class AbstractCannedQuery<R> implements CannedQuery<R>
{
    private final CannedQueryParameters parameters;
    private boolean executed;

    protected AbstractCannedQuery(CannedQueryParameters parameters) { this.parameters = parameters; }

    protected abstract List<R> queryAndFilter(CannedQueryParameters parameters);

    protected boolean isApplyPostQuerySorting() { return false; }

    protected List<R> applyPostQuerySorting(List<R> results, CannedQuerySortDetails sortDetails) { return results; }

    protected boolean isApplyPostQueryPermissions() { return false; }

    protected List<R> applyPostQueryPermissions(List<R> results, int requestedCount) { return results; }

    @Override
    public synchronized CannedQueryResults<R> execute()
    {
        if (executed)
        {
            throw new IllegalStateException("A canned query runs only once");
        }
        executed = true;
        List<R> results = new ArrayList<>(queryAndFilter(parameters));
        if (isApplyPostQuerySorting())
        {
            results = applyPostQuerySorting(results, parameters.getSortDetails());
        }
        if (isApplyPostQueryPermissions())
        {
            // Permissions are checked over every result here, whereas the host's query passes the
            // number of results its parameters require.
            results = applyPostQueryPermissions(results, Integer.MAX_VALUE);
        }
        int total = results.size();
        int skip = Math.min(Math.max(parameters.getPageDetails().getSkipResults(), 0), total);
        // This stub cuts a single page of the page size, whereas the host's query also honours the
        // page count.
        int end = (int) Math.min((long) skip + Math.max(parameters.getPageDetails().getPageSize(), 0), total);
        List<R> page = new ArrayList<>(results.subList(skip, end));
        Pair<Integer, Integer> totals = parameters.getTotalResultCountMax() > 0 ? new Pair<>(total, total) : null;
        return new CannedQueryResults<R>()
        {
            @Override public List<R> getPage() { return page; }
            @Override public boolean hasMoreItems() { return end < total; }
            @Override public Pair<Integer, Integer> getTotalResultCount() { return totals; }
            @Override public String getQueryExecutionId() { return parameters.getQueryExecutionId(); }
        };
    }
}
