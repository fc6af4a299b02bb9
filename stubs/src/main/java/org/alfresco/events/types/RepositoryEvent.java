// Stand-in for the events library's RepositoryEvent: an event raised in a repository transaction.
package org.alfresco.events.types;

public interface RepositoryEvent extends Event
{
    String getTxnId();
}
