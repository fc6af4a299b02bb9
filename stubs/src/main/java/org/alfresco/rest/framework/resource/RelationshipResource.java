// Stand-in for the REST framework's RelationshipResource: a class serving a relationship of an entity.
package org.alfresco.rest.framework.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RelationshipResource
{
    String name();

    Class<?> entityResource();

    String title() default "";
}
