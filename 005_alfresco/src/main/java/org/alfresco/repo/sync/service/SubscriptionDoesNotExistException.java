/*
 * Unchecked SyncSubscriptionException that puts the missing id in its message; for example, id abc
 * gives "Subscription with id abc does not exist".
 */
package org.alfresco.repo.sync.service;

public class SubscriptionDoesNotExistException extends SyncSubscriptionException
{
    private static final long serialVersionUID = -1999876505546508010L;

    public SubscriptionDoesNotExistException(String subscriptionId)
    {
        super("Subscription with id " + subscriptionId + " does not exist");
    }

}
