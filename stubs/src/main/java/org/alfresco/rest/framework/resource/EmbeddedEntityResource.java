// Stand-in for the REST framework's EmbeddedEntityResource: a property that holds the id of an entity
// served by another resource, embedded under propertyName.
package org.alfresco.rest.framework.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EmbeddedEntityResource
{
    String propertyName();

    Class<?> entityResource();
}
