// Stand-in for the REST framework's PermissionDeniedException: an error the framework answers with an HTTP status.
package org.alfresco.rest.framework.core.exceptions;

public class PermissionDeniedException extends ApiException
{
    private static final long serialVersionUID = 1L;

    public PermissionDeniedException()
    {
        super("Permission was denied");
    }
}
