// Stand-in for the events library's RepositoryEventImpl: type, transaction id and time of an event.
package org.alfresco.events.types;

public class RepositoryEventImpl implements RepositoryEvent
{
    private static final long serialVersionUID = 1L;
    private String type;
    private String txnId;
    private long timestamp;

    public RepositoryEventImpl()
    {
    }

    public RepositoryEventImpl(String type, String txnId, long timestamp)
    {
        this.type = type;
        this.txnId = txnId;
        this.timestamp = timestamp;
    }

    @Override
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    @Override
    public String getTxnId() { return txnId; }
    public void setTxnId(String txnId) { this.txnId = txnId; }

    @Override
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[type=" + type + ", txnId=" + txnId + ", timestamp=" + timestamp + "]"; }
}
