package org.alfresco.repo.sync.jmx;

/**
 * Holds a change transaction id and its commit time, both set only in the constructor.
 */
public class Txn
{
    private String changeTxnId;
    private long commitTimeMs;

    public Txn(String changeTxnId, long commitTimeMs)
    {
        this.changeTxnId = changeTxnId;
        this.commitTimeMs = commitTimeMs;
    }

    public String getChangeTxnId()
    {
        return changeTxnId;
    }

    public long getCommitTimeMs()
    {
        return commitTimeMs;
    }
}
