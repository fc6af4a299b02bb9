// Stand-in for the host's TransactionService: hands out the helper that runs code in a transaction.
package org.alfresco.service.transaction;

import org.alfresco.repo.transaction.RetryingTransactionHelper;

public interface TransactionService
{
    RetryingTransactionHelper getRetryingTransactionHelper();
}
