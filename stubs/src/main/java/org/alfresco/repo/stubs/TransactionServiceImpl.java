// Stand-in for the host's transaction service: one transaction per thread at a time, with an id,
// bound listeners and resources, and the nodes it changed. When a transaction that changed nodes
// commits, the commit hooks are told (the place where a host database records its transactions).
// Node changes made outside a transaction are committed each in a transaction of their own.
// Rolling back tells the listeners; the in-memory store keeps what was already changed.
package org.alfresco.repo.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.GUID;
import org.alfresco.util.transaction.TransactionListener;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionServiceImpl implements TransactionService
{
    private static final Log logger = LogFactory.getLog(TransactionServiceImpl.class);
    private static final ThreadLocal<Txn> CURRENT = new ThreadLocal<>();

    /** Told of each committed transaction that changed or deleted nodes, before its afterCommit listeners. */
    public interface CommitHook
    {
        void committed(Txn txn);
    }

    public static final class Txn
    {
        private final String id = GUID.generate();
        private final boolean readOnly;
        private final List<TransactionListener> listeners = new ArrayList<>();
        private final Map<Object, Object> resources = new HashMap<>();
        private final Set<NodeRef> changedNodes = new LinkedHashSet<>();
        private final Set<NodeRef> deletedNodes = new LinkedHashSet<>();
        private long commitTimeMs;

        Txn(boolean readOnly) { this.readOnly = readOnly; }

        public String getId() { return id; }
        public boolean isReadOnly() { return readOnly; }
        public List<TransactionListener> getListeners() { return listeners; }
        public Map<Object, Object> getResources() { return resources; }
        /** Nodes created or changed and still there. */
        public Set<NodeRef> getChangedNodes() { return changedNodes; }
        public Set<NodeRef> getDeletedNodes() { return deletedNodes; }
        public long getCommitTimeMs() { return commitTimeMs; }
    }

    private final List<CommitHook> commitHooks = new CopyOnWriteArrayList<>();
    private final RetryingTransactionHelper retryingTransactionHelper = new RetryingTransactionHelper(this);

    public static Txn current() { return CURRENT.get(); }

    public void addCommitHook(CommitHook hook) { commitHooks.add(hook); }

    @Override
    public RetryingTransactionHelper getRetryingTransactionHelper() { return retryingTransactionHelper; }

    /** Records a node change in the running transaction, or commits it in a transaction of its own. */
    public void nodeChanged(NodeRef nodeRef, boolean deleted)
    {
        Txn txn = CURRENT.get();
        if (txn == null)
        {
            run(() -> { nodeChanged(nodeRef, deleted); return null; }, false, false);
        }
        else if (deleted)
        {
            txn.changedNodes.remove(nodeRef);
            txn.deletedNodes.add(nodeRef);
        }
        else
        {
            txn.changedNodes.add(nodeRef);
        }
    }

    public <R> R run(RetryingTransactionCallback<R> callback, boolean readOnly, boolean requiresNew)
    {
        Txn outer = CURRENT.get();
        if (outer != null && !requiresNew)
        {
            return call(callback);
        }
        Txn txn = new Txn(readOnly);
        CURRENT.set(txn);
        R result;
        try
        {
            result = call(callback);
            for (int i = 0; i < txn.listeners.size(); i++)
            {
                txn.listeners.get(i).beforeCommit(readOnly);
            }
            txn.commitTimeMs = System.currentTimeMillis();
            if (!txn.changedNodes.isEmpty() || !txn.deletedNodes.isEmpty())
            {
                commitHooks.forEach(hook -> hook.committed(txn));
            }
        }
        catch (RuntimeException | Error e)
        {
            CURRENT.set(outer);
            txn.listeners.forEach(listener -> ended(listener, false));
            throw e;
        }
        CURRENT.set(outer);
        txn.listeners.forEach(listener -> ended(listener, true));
        return result;
    }

    private static <R> R call(RetryingTransactionCallback<R> callback)
    {
        try
        {
            return callback.execute();
        }
        catch (RuntimeException | Error e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw new RuntimeException("Transaction callback failed: " + e.getMessage(), e);
        }
    }

    private static void ended(TransactionListener listener, boolean committed)
    {
        try
        {
            if (committed)
            {
                listener.afterCommit();
            }
            else
            {
                listener.afterRollback();
            }
        }
        catch (RuntimeException e)
        {
            logger.error("Transaction listener " + listener + " failed", e);
        }
    }
}
