// Stand-in for the REST framework's InvalidArgumentException: an error the framework answers with an HTTP status.
package org.alfresco.rest.framework.core.exceptions;

public class InvalidArgumentException extends ApiException
{
    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message)
    {
        super(message);
    }
}
