// Stand-in for the host's AlfrescoRuntimeException: the unchecked exception of the repository, with a message id.
package org.alfresco.error;

public class AlfrescoRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public AlfrescoRuntimeException(String msgId) { super(msgId); }

    public AlfrescoRuntimeException(String msgId, Throwable cause) { super(msgId, cause); }
}
