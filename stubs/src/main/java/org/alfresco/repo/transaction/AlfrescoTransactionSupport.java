// Stand-in for the host's AlfrescoTransactionSupport: the running transaction's id, listeners and resources.
package org.alfresco.repo.transaction;

import org.alfresco.repo.stubs.TransactionServiceImpl;
import org.alfresco.util.transaction.TransactionListener;

public abstract class AlfrescoTransactionSupport
{
    /** The running transaction's id, or null outside a transaction. */
    public static String getTransactionId()
    {
        TransactionServiceImpl.Txn txn = TransactionServiceImpl.current();
        return txn == null ? null : txn.getId();
    }

    /** The listener is told once when the running transaction commits or rolls back. */
    public static void bindListener(TransactionListener listener)
    {
        if (!required().getListeners().contains(listener))
        {
            required().getListeners().add(listener);
        }
    }

    public static void bindResource(Object key, Object resource) { required().getResources().put(key, resource); }

    @SuppressWarnings("unchecked")
    public static <R> R getResource(Object key)
    {
        TransactionServiceImpl.Txn txn = TransactionServiceImpl.current();
        return txn == null ? null : (R) txn.getResources().get(key);
    }

    private static TransactionServiceImpl.Txn required()
    {
        TransactionServiceImpl.Txn txn = TransactionServiceImpl.current();
        if (txn == null)
        {
            throw new IllegalStateException("No transaction is running");
        }
        return txn;
    }
}
