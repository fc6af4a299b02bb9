/*
 * Unchecked exception that passes its message id unchanged to AlfrescoRuntimeException.
 */
package org.alfresco.repo.sync.service;

import org.alfresco.error.AlfrescoRuntimeException;

public class MaxSubscribersException extends AlfrescoRuntimeException
{

    private static final long serialVersionUID = 1364325910285740483L;

    public MaxSubscribersException(String msgId)
    {
        super(msgId);
    }
}
