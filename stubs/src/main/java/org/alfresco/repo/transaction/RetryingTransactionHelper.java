// Stand-in for the host's RetryingTransactionHelper: runs a callback in the current transaction, or
// in a new one that commits when the callback returns and rolls back when it throws (no retries).
package org.alfresco.repo.transaction;

import org.alfresco.repo.stubs.TransactionServiceImpl;

public class RetryingTransactionHelper
{
    public interface RetryingTransactionCallback<Result>
    {
        Result execute() throws Throwable;
    }

    private final TransactionServiceImpl transactionService;

    public RetryingTransactionHelper(TransactionServiceImpl transactionService)
    {
        this.transactionService = transactionService;
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> callback)
    {
        return doInTransaction(callback, false, false);
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> callback, boolean readOnly)
    {
        return doInTransaction(callback, readOnly, false);
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> callback, boolean readOnly, boolean requiresNew)
    {
        return transactionService.run(callback, readOnly, requiresNew);
    }
}
