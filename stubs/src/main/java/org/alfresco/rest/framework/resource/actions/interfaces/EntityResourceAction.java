// Stand-in for the REST framework's EntityResourceAction: the actions an entity resource offers.
package org.alfresco.rest.framework.resource.actions.interfaces;

import java.util.List;

import org.alfresco.rest.framework.resource.parameters.CollectionWithPagingInfo;
import org.alfresco.rest.framework.resource.parameters.Parameters;

/**
 * Lacks the framework's Update action and its other variants.
 */
public interface EntityResourceAction
{
    interface Create<E> { List<E> create(List<E> entity, Parameters parameters); }

    interface Read<E> { CollectionWithPagingInfo<E> readAll(Parameters params); }

    interface ReadById<E> { E readById(String id, Parameters parameters); }

    interface Delete { void delete(String id, Parameters parameters); }
}
