// Stand-in for the REST framework's Params: the parameters it hands to a resource action.
package org.alfresco.rest.framework.resource.parameters;

public class Params implements Parameters
{
    private final Paging paging;

    private Params(Paging paging) { this.paging = paging; }

    public static Params valueOf(Paging paging) { return new Params(paging == null ? Paging.DEFAULT : paging); }

    @Override
    public Paging getPaging() { return paging; }
}
