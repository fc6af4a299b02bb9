// Stand-in for the REST framework's RelationshipResourceAction: the actions a relationship resource offers,
// each given the id of the entity it belongs to.
package org.alfresco.rest.framework.resource.actions.interfaces;

import java.util.List;

import org.alfresco.rest.framework.resource.parameters.CollectionWithPagingInfo;
import org.alfresco.rest.framework.resource.parameters.Parameters;

public interface RelationshipResourceAction
{
    interface Create<E> { List<E> create(String entityResourceId, List<E> entity, Parameters parameters); }

    interface Read<E> { CollectionWithPagingInfo<E> readAll(String entityResourceId, Parameters params); }

    interface ReadById<E> { E readById(String entityResourceId, String id, Parameters parameters); }

    interface Delete { void delete(String entityResourceId, String id, Parameters parameters); }
}
