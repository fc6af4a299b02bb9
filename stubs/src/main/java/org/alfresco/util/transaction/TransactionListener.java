// Stand-in for the host's TransactionListener: told when the transaction it is bound to ends.
package org.alfresco.util.transaction;

public interface TransactionListener
{
    void beforeCommit(boolean readOnly);

    void afterCommit();

    void afterRollback();
}
