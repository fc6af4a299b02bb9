/*
 * Publishes each registered sync service as a read-only JMX attribute named "Syncer <id>" whose
 * value is its URI, and accepts writes to the single setting dsync.service.uris. A write stores
 * the setting in the AttributeService under the path .DeviceSyncMBean/attributes inside a
 * transaction, then pushes it into the registry DAO. On each context refresh the stored value is
 * read back and pushed into the DAO again, so a written value outlives a restart. Transactions run
 * through doWork inherited from MBeanSupport.
 */
package org.alfresco.repo.sync.jmx;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.alfresco.query.PagingResults;
import org.alfresco.repo.sync.service.dao.SyncServiceRegistryDAOImpl;
import org.alfresco.repo.sync.service.entity.SyncServiceInfo;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.attributes.AttributeService;
import org.alfresco.service.transaction.TransactionService;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class DeviceSyncDynamicMBean extends MBeanSupport implements DynamicMBean, ApplicationListener
{
    /**
     * First key of the AttributeService path; every read and write here pairs it with "attributes"
     * as the second key.
     */
    private static final String ROOT_ATTRIBUTE_PATH = ".DeviceSyncMBean";
    /**
     * Names that setAttribute accepts; only dsync.service.uris is added, so any other name is
     * rejected.
     */
    private Set<String> updateableProperties;
    private final SyncServiceRegistryDAOImpl syncServiceRegistryDAO;
    private final AttributeService attributeService;

    public DeviceSyncDynamicMBean(SyncServiceRegistryDAOImpl syncServiceRegistryDAO, AttributeService attributeService, TransactionService transactionService)
    {
        super(transactionService);
        this.syncServiceRegistryDAO = syncServiceRegistryDAO;
        this.attributeService = attributeService;
        updateableProperties = new HashSet<String>();
        updateableProperties.add("dsync.service.uris");
    }

    /**
     * Reads the stored map, merges in the new attribute through combineWithPersisted, stores the
     * result in a transaction, then hands the URI string to the registry DAO. Storing comes first,
     * so if the transaction throws, the DAO keeps its old value.
     */
    private void setAttributeImpl(final Attribute attribute) throws AttributeNotFoundException
    {
        String attrName = attribute.getName();
        if(updateableProperties.contains(attrName))
        {
            Map<String, String> persistedValues = getPersistedValues();
            List<Attribute> valueToSet = Collections.singletonList(attribute);
            final Map<String, String> attributeMap = combineWithPersisted(valueToSet, persistedValues);

            // The sync service uris are kept as a single string value
            String syncServiceUris = String.valueOf(attribute.getValue());
            // The key is set explicitly whatever the merge produced; String.valueOf turns a null
            // value into the text "null".
            attributeMap.put("dsync.service.uris", syncServiceUris);

            RetryingTransactionCallback<Void> callback = new RetryingTransactionCallback<Void>()
            {
                @Override
                public Void execute() throws Throwable
                {
                    attributeService.setAttribute((Serializable) attributeMap, new Serializable[] { ROOT_ATTRIBUTE_PATH,
                    "attributes" });
                    return null;
                }
            };

            doWork(callback, false);
            syncServiceRegistryDAO.setSyncServiceUris(syncServiceUris);
        }
        else
        {
            // Thrown for every name outside updateableProperties, including the "Syncer <id>"
            // names that getMBeanInfo lists.
            throw new AttributeNotFoundException();
        }
    }

    /**
     * Returns the stored map, or a new empty HashMap when nothing has been stored yet at this
     * path.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getPersistedValues()
    {
        RetryingTransactionCallback<Map<String, String>> callback = new RetryingTransactionCallback<Map<String, String>>()
        {
            @Override
            public Map<String, String> execute() throws Throwable
            {
                Map<String, String> attributeMap = (Map<String, String>) attributeService.getAttribute(new Serializable[] { ROOT_ATTRIBUTE_PATH,
                "attributes" });
                attributeMap = (attributeMap == null) ? new HashMap<String, String>() : attributeMap;
                return attributeMap;
            }
        };
        return doWork(callback, true);
    }

    /**
     * Loads properties managed by this mbean from persistence layer
     */
    @SuppressWarnings("unchecked")
    private void loadProperties()
    {
        // Runs with the same doWork flag as getPersistedValues and calls the DAO inside the
        // transaction; the callback's return value is unused.
        doWork(new RetryingTransactionCallback<Map<String, String>>()
        {
            @Override
            public Map<String, String> execute() throws Throwable
            {
                Map<String, String> persistedProperties = (Map<String, String>) attributeService.getAttribute(new Serializable[] {
                        ROOT_ATTRIBUTE_PATH, "attributes" });
                persistedProperties = (persistedProperties == null) ? new HashMap<String, String>() : persistedProperties;
                String syncServiceUris = persistedProperties.get("dsync.service.uris");
                // When no URI string is stored, the DAO is left as it is rather than cleared.
                if(syncServiceUris != null)
                {
                    syncServiceRegistryDAO.setSyncServiceUris(syncServiceUris);
                }

                return null;
            }
        }, true);
    }

    /**
     * Strips the "Syncer " prefix to get the id, so "Syncer 42" looks up id "42" and returns its
     * URI. Names without the prefix return null instead of throwing.
     */
    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        Object value = null;
        if (attribute.startsWith("Syncer "))
        {
            String syncerId = attribute.substring("Syncer ".length());
            SyncServiceInfo syncServiceInfo = syncServiceRegistryDAO.getSyncService(syncerId);
            value = syncServiceInfo.getUri();
        }
        return value;
    }

    @Override
    public AttributeList getAttributes(String[] attributes)
    {
        // The result can be shorter than the request, since names that throw are left out. Names
        // without the prefix appear with a null value.
        AttributeList list = new AttributeList();
        for (String attr : attributes)
        {
            try
            {
                Object value = getAttribute(attr);
                list.add(new Attribute(attr, value));
            }
            catch (Exception e)
            {
                // Just skip the ones that cause a problem to be retrieved.
            }
        }
        return list;
    }

    @Override
    public MBeanInfo getMBeanInfo()
    {
        // Fetches all syncers in one page from offset 0, so the attribute list is rebuilt from the
        // registry on every call and follows new registrations without re-registering the MBean.
        PagingResults<SyncServiceInfo> syncers = syncServiceRegistryDAO.list(0, Integer.MAX_VALUE);
        MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[syncers.getPage().size()];
        int i = 0;
        for (SyncServiceInfo syncServiceInfo : syncers.getPage())
        {
            String id = syncServiceInfo.getId(); 
            String syncServiceUri = syncServiceInfo.getUri();
            // Each attribute is readable, not writable and not an is-getter. Its type name is
            // String when the URI is null, otherwise the URI's runtime class.
            attrs[i++] = new MBeanAttributeInfo("Syncer " + id,
                    syncServiceUri == null ? String.class.getName() : syncServiceUri.getClass().getName(), "Property " + id,
                    true, false, false);
        }
        // Declares no constructors, operations or notifications.
        return new MBeanInfo(getClass().getName(), "Property Dynamic MBean", attrs, null, null, null);
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
        // No operations are exposed, so every invocation fails.
        throw new ReflectionException(new NoSuchMethodException(actionName));
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException,
            ReflectionException
    {
        setAttributeImpl(attribute);
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes)
    {
        // The list holds the attributes written.
        AttributeList ret = new AttributeList();
        Iterator<Object> as = attributes.iterator();
        while (as.hasNext())
        {
            Attribute attr = (Attribute) as.next();
            try
            {
                // Each attribute is written in its own transaction. An unknown name aborts the
                // loop with a RuntimeException, and attributes written before it stay stored.
                setAttributeImpl(attr);
                ret.add(attr);
            }
            catch (AttributeNotFoundException e)
            {
                throw new RuntimeException(e);
            }
        }
        return ret;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event)
    {
        // Other application events are ignored; every refresh reloads the stored URIs into the
        // DAO.
        if(event instanceof ContextRefreshedEvent)
        {
            loadProperties();
        }
    }
}
