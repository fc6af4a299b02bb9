// Stand-in for the events library's TransactionRolledBackEvent: the repository event of type TRANSACTION_ROLLEDBACK.
package org.alfresco.events.types;

public class TransactionRolledBackEvent extends RepositoryEventImpl
{
    private static final long serialVersionUID = 1L;
    public static final String EVENT_TYPE = "TRANSACTION_ROLLEDBACK";

    public TransactionRolledBackEvent()
    {
    }

    public TransactionRolledBackEvent(String txnId, long timestamp)
    {
        super(EVENT_TYPE, txnId, timestamp);
    }
}
