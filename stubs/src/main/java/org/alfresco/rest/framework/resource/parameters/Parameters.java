// Stand-in for the REST framework's Parameters: what the request asked for (here its paging).
package org.alfresco.rest.framework.resource.parameters;

public interface Parameters
{
    Paging getPaging();
}
