// Stand-in for the events library's TransactionCommittedEvent: the repository event of type TRANSACTION_COMMITTED.
package org.alfresco.events.types;

public class TransactionCommittedEvent extends RepositoryEventImpl
{
    private static final long serialVersionUID = 1L;
    public static final String EVENT_TYPE = "TRANSACTION_COMMITTED";

    public TransactionCommittedEvent()
    {
    }

    public TransactionCommittedEvent(String txnId, long timestamp)
    {
        super(EVENT_TYPE, txnId, timestamp);
    }
}
