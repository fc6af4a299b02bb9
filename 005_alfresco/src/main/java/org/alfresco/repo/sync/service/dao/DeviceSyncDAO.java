package org.alfresco.repo.sync.service.dao;

import org.alfresco.repo.sync.api.model.TxnList;

/**
 * Data access for counting device subscriptions and for filtering a client's transaction list
 * against transactions read from the repository.
 */
public interface DeviceSyncDAO
{
    /**
     * The count of current subscriptions.
     * 
     * @return the total number of current subscriptions.
     */
    long countSubscribers();

    /**
     * Checks which Transactions are known and filters them from the provided list.
     * 
     * @param txnList A list of {@link org.alfresco.repo.sync.api.model.Txn} elements to filter
     * @return Returns the filtered list of {@link org.alfresco.repo.sync.api.model.Txn}s
     */
    TxnList checkTxns(TxnList txnList);
}
