// Stand-in for the REST framework's EntityResource: a class serving the entity collection of this name.
package org.alfresco.rest.framework.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityResource
{
    String name();

    String title() default "";
}
