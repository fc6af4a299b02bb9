// Stand-in for the REST framework's ApiException: an error the framework answers with an HTTP status.
package org.alfresco.rest.framework.core.exceptions;

import org.alfresco.error.AlfrescoRuntimeException;

public class ApiException extends AlfrescoRuntimeException
{
    private static final long serialVersionUID = 1L;

    public ApiException(String msgId)
    {
        super(msgId);
    }
}
