// Stand-in for the REST framework's EntityNotFoundException: an error the framework answers with an HTTP status.
package org.alfresco.rest.framework.core.exceptions;

public class EntityNotFoundException extends ApiException
{
    private static final long serialVersionUID = 1L;

    public EntityNotFoundException(String entityId)
    {
        super("The entity with id: " + entityId + " was not found");
    }
}
