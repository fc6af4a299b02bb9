package org.alfresco.repo.sync.service.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.ibatis.IdsEntity;
import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.repo.domain.query.QueryException;
import org.alfresco.repo.sync.api.model.Txn;
import org.alfresco.repo.sync.api.model.TxnList;
import org.alfresco.repo.sync.service.DeviceSyncModel;
import org.alfresco.repo.sync.service.dao.entity.TxnQueryEntity;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mybatis.spring.SqlSessionTemplate;

/**
 * iBatis implementation of the Device Sync DAO.
 */
public class DeviceSyncDAOImpl implements DeviceSyncDAO
{
    /** Logger */
    protected Log logger = LogFactory.getLog(getClass());

    private final static String QUERY_SELECT_COUNT_SUBSCRIBERS = "alfresco.query.deviceSync.select_CountSubscribers";
    private final static String QUERY_SELECT_TXNS = "alfresco.query.deviceSync.transactions.select_Txns";

    private SqlSessionTemplate template;
    private DictionaryService dictionaryService;
    private QNameDAO qnameDAO;
    /**
     * Window of commit time that checkTxns scans. It is measured back from the commit time of the
     * first row the query returns. The default is 5000 ms.
     */
    private long maxCheckTxnLagMs = 5000;
    
    /**
     * Set the maximum lag time to use in checking.
     * 
     * @param maxCheckTxnLagMs
     *            the maximum lag (in ms) time to use in checking (defaults to 5000)
     */
    public void setMaxCheckTxnLagMs(long maxCheckTxnLagMs)
    {
        this.maxCheckTxnLagMs = maxCheckTxnLagMs;
    }
    
    /**
     * Set the Dictionary Service.
     * 
     * @param dictionaryService
     *            the {@link DictionaryService}
     */
    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }
    
    /**
     * Set the {@link QNameDAO}.
     * 
     * @param qnameDAO 
     *            the {@link QNameDAO}
     */
    public void setQnameDAO(QNameDAO qnameDAO)
    {
        this.qnameDAO = qnameDAO;
    }
    
    /**
     * Set the template for SQL MAp
     * 
     * @param template
     *            the SqlSessionTemplate
     */
    public void setTemplate(SqlSessionTemplate template)
    {
        this.template = template;
    }
    
    public void init()
    {
    }

    @Override
    public long countSubscribers()
    {
        long ret = 0l;
        
        // Build up the list of predicate qname ids.
        Set<QName> searchTypeQNames = new HashSet<QName>(5);
        Collection<QName> qnames = dictionaryService.getSubTypes(DeviceSyncModel.TYPE_DEVICE_SUBSCRIPTION, true);
        searchTypeQNames.addAll(qnames);
        // The base type is added explicitly, so it is searched whether or not the subtype lookup
        // includes it.
        searchTypeQNames.add(DeviceSyncModel.TYPE_DEVICE_SUBSCRIPTION);
        
        // If no ids come back, the query is skipped and the count stays 0.
        Set<Long> searchTypeQNameIds = qnameDAO.convertQNamesToIds(searchTypeQNames, false);

        if((searchTypeQNameIds != null) && (searchTypeQNameIds.size() > 0))
        {
            IdsEntity idsParam = new IdsEntity();        
            // Set the ids param for the query.
            idsParam.setIds(new ArrayList<Long>(searchTypeQNameIds));
        
            // Execute the query
            try
            {
                // A null result leaves the count at 0. A non-Long result raises
                // ClassCastException, which is reported separately below.
                Long result = template.selectOne(QUERY_SELECT_COUNT_SUBSCRIBERS, idsParam);
                if (result != null)
                {
                    ret = result;
                }
                // Debug
                if (logger.isDebugEnabled())
                {
                    logger.debug(
                            "Executed query: \n" +
                            "   Query:  " + QUERY_SELECT_COUNT_SUBSCRIBERS + "\n" +
                            "   Params: " + idsParam + "\n" +
                            "   Result: " + result);
                }
            }
            catch (ClassCastException e)
            {
                throw new QueryException(
                        "Count query results must return exactly one Long value: \n" +
                        "   Query:  " + QUERY_SELECT_COUNT_SUBSCRIBERS + "\n" +
                        "   Params: " + idsParam,
                        e);
            }
            catch (Exception e)
            {
                // Any other failure is wrapped in QueryException naming the query and its params.
                throw new QueryException(
                        "Failed to execute query: \n" +
                        "   Query:  " + QUERY_SELECT_COUNT_SUBSCRIBERS + "\n" +
                        "   Params: " + idsParam,
                        e);
            }
        }
        
        // Done
        return ret;
    }

    /**
     * txnList and its list must be non-null. An empty input returns an empty list without
     * querying. Otherwise the result holds the given transactions whose ids were not seen in the
     * scanned window.
     */
    @Override
    public TxnList checkTxns(TxnList txnList)
    {
        // That is the list to return.
        TxnList ret = new TxnList();
        List<Txn> txns = new LinkedList<Txn>();
        ret.setTxns(txns);
        
        // Act only if the given list is not empty.
        if(!txnList.getTxns().isEmpty())
        {
            // Build up a map of the given transactions.
            Map<String, Txn> txnsById = new HashMap<String, Txn>();
            // Duplicate ids collapse to one entry, with the last one kept, so each id appears at
            // most once in the result.
            for(Txn txn : txnList.getTxns())
            {
                txnsById.put(txn.getTxnId(), txn);
            }

            // Start filtering them removing them from the provided map. 
            int skip = 0, limit = 100;
            // -1 means "not yet read". maxTs takes the commit time of the first row only. For
            // example, with maxTs 10000 and a lag of 5000, scanning stops at the first row with
            // time 5000 or less.
            long maxTs = -1, txnTs = -1;
            List<Txn> repoTxns = null;                        
            do
            {
                // Read next page of items.
                TxnQueryEntity txnQuery = new TxnQueryEntity(skip, limit);
                // Pages of 100 are read at skip 0, 100, 200 and so on. An empty page ends the
                // scan.
                repoTxns = template.selectList(QUERY_SELECT_TXNS, txnQuery);
                
                // Process page.
                for (Txn txn : repoTxns)
                {
                    txnTs = txn.getCommitTimeMs();
                    
                    // Init MAX
                    if (maxTs == -1)
                    {
                        maxTs = txnTs;
                    }
                    
                    // Check.
                    txnsById.remove(txn.getTxnId());
                    
                    // Break for the max lag time.
                    if(maxTs - txnTs >= maxCheckTxnLagMs)
                    {
                        // This only leaves the page. The loop condition sees the same difference
                        // and ends paging.
                        break;
                    }
                }
                
                skip += limit;
                
                // Stop if timestamp difference is >= than lag.
            } while ((maxTs - txnTs) < maxCheckTxnLagMs && !repoTxns.isEmpty());
            
            // Set the rest in the result list.
            for(Map.Entry<String, Txn> entry : txnsById.entrySet())
            {
                // Iteration order comes from the HashMap, not from the input order.
                txns.add(entry.getValue());
            }
            
            return ret;
        }     
        
        // Done.
        return ret;
    }
}
