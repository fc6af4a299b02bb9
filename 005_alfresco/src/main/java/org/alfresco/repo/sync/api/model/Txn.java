/*
 * Value object pairing a change transaction id with its commit time in milliseconds, built by
 * Jackson from the JSON fields txnId and commitTimeMs.
 */
package org.alfresco.repo.sync.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Txn
{
    private String changeTxnId;
    private long commitTimeMs;

    /**
     * The JSON name txnId fills changeTxnId, which getTxnId returns under that name.
     */
    @JsonCreator
    public Txn(@JsonProperty("txnId") String changeTxnId, @JsonProperty("commitTimeMs") long commitTimeMs)
    {
        this.changeTxnId = changeTxnId;
        this.commitTimeMs = commitTimeMs;
    }

    public String getTxnId()
    {
        return changeTxnId;
    }

    public long getCommitTimeMs()
    {
        return commitTimeMs;
    }
}
