// Stand-in for the host's TransactionListenerAdapter: a listener that does nothing unless overridden.
package org.alfresco.util.transaction;

public abstract class TransactionListenerAdapter implements TransactionListener
{
    @Override
    public void beforeCommit(boolean readOnly) { }

    @Override
    public void afterCommit() { }

    @Override
    public void afterRollback() { }
}
