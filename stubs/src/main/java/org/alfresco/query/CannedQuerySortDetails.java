// Stand-in for the host's CannedQuerySortDetails: the (field, order) pairs to sort by.
package org.alfresco.query;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.util.Pair;

public class CannedQuerySortDetails
{
    public enum SortOrder { ASCENDING, DESCENDING }

    private final List<Pair<Object, SortOrder>> sortPairs = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public CannedQuerySortDetails(List<? extends Pair<?, SortOrder>> sortPairs)
    {
        sortPairs.forEach(pair -> this.sortPairs.add((Pair<Object, SortOrder>) pair));
    }

    public List<Pair<Object, SortOrder>> getSortPairs() { return sortPairs; }
}
