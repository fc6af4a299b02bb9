package org.alfresco.repo.sync.api.model;

import java.util.List;

/**
 * A list of transactions, as posted by a sync client and answered by SyncTransactionsWebScript.
 */
public class TxnList
{
    private List<Txn> txns;

    public List<Txn> getTxns()
    {
        return txns;
    }

    public void setTxns(List<Txn> txns)
    {
        this.txns = txns;
    }
}
