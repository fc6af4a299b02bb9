/*
 * Unchecked exception for sync subscription failures that passes its message text to
 * AlfrescoRuntimeException; SubscriptionDoesNotExistException extends it.
 */
package org.alfresco.repo.sync.service;

import org.alfresco.error.AlfrescoRuntimeException;

public class SyncSubscriptionException extends AlfrescoRuntimeException
{
    private static final long serialVersionUID = -5980445719632112985L;

    public SyncSubscriptionException(String message)
    {
        super(message);
    }
}
