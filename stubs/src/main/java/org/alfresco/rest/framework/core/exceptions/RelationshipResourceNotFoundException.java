// Stand-in for the REST framework's RelationshipResourceNotFoundException: an error the framework answers with an HTTP status.
package org.alfresco.rest.framework.core.exceptions;

public class RelationshipResourceNotFoundException extends ApiException
{
    private static final long serialVersionUID = 1L;

    public RelationshipResourceNotFoundException(String entityId, String relationshipId)
    {
        super("The relationship resource was not found for the entity with id: " + entityId + " and a relationship id of " + relationshipId);
    }
}
