package org.alfresco.repo.sync.jmx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.transaction.TransactionService;

/**
 * Base of the device sync MBeans: runs their work in a repository transaction as the system user (a
 * JMX call has no repository user) and merges changed attributes into the persisted ones.
 */
public abstract class MBeanSupport
{
    private final TransactionService transactionService;

    protected MBeanSupport(TransactionService transactionService)
    {
        this.transactionService = transactionService;
    }

    protected <T> T doWork(final RetryingTransactionCallback<T> callback, final boolean readOnly)
    {
        return AuthenticationUtil.runAsSystem(
                () -> transactionService.getRetryingTransactionHelper().doInTransaction(callback, readOnly));
    }

    /**
     * The persisted attribute values with the given attributes' values (as strings) put over them.
     */
    protected Map<String, String> combineWithPersisted(List<Attribute> attributes, Map<String, String> persisted)
    {
        Map<String, String> combined = new HashMap<String, String>(persisted);
        for (Attribute attribute : attributes)
        {
            combined.put(attribute.getName(), String.valueOf(attribute.getValue()));
        }
        return combined;
    }
}
