// Stand-in for the REST framework's WebApi: names the API (name, scope, version) of a package's resources.
package org.alfresco.rest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebApi
{
    String name();

    Api.SCOPE scope();

    int version();
}
