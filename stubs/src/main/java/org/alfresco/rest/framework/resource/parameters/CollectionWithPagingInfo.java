// Stand-in for the REST framework's CollectionWithPagingInfo: a page of a collection with its paging.
package org.alfresco.rest.framework.resource.parameters;

import java.util.Collection;

public class CollectionWithPagingInfo<T>
{
    private final Collection<T> collection;
    private final Paging paging;
    private final boolean hasMoreItems;
    private final Integer totalItems;

    private CollectionWithPagingInfo(Collection<T> collection, Paging paging, boolean hasMoreItems, Integer totalItems)
    {
        this.collection = collection;
        this.paging = paging;
        this.hasMoreItems = hasMoreItems;
        this.totalItems = totalItems;
    }

    public static <T> CollectionWithPagingInfo<T> asPaged(Paging paging, Collection<T> aCollection, boolean hasMoreItems, Integer totalItems)
    {
        return new CollectionWithPagingInfo<>(aCollection, paging, hasMoreItems, totalItems);
    }

    public Collection<T> getCollection() { return collection; }

    public Paging getPaging() { return paging; }

    public boolean hasMoreItems() { return hasMoreItems; }

    public Integer getTotalItems() { return totalItems; }
}
