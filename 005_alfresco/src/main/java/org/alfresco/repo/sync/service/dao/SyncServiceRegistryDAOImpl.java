package org.alfresco.repo.sync.service.dao;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.alfresco.query.EmptyPagingResults;
import org.alfresco.query.PagingResults;
import org.alfresco.repo.sync.service.entity.SyncServiceInfo;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncServiceRegistryDAOImpl implements SyncServiceRegistryDAO
{
    private static final Log LOGGER = LogFactory.getLog(SyncServiceRegistryDAOImpl.class);

    /** The setting naming the host (and port) of the instance metadata service asked for the public host name. */
    public static final String METADATA_HOST_PROPERTY = "dsync.metadata.host";
    public static final String DEFAULT_METADATA_HOST = "169.254.169.254";

    private String metadataHost = DEFAULT_METADATA_HOST;
	
	private SyncServiceSelector syncServiceSelector;
    /**
     * Keys are strings, so iteration is lexicographic: with eleven entries, "10" comes before "2",
     * and getSyncers and list follow that order.
     */
    private Map<String, SyncServiceInfo> syncers = new TreeMap<String,SyncServiceInfo>();
    
    public void setMetadataHost(String metadataHost)
    {
        this.metadataHost = metadataHost;
    }

    public void setSyncServiceUris(String syncServiceUrisStr)
    {
    	// String.split drops trailing empty pieces but keeps leading and inner ones. For example,
    	// ",a" yields ["", "a"], so the empty first piece becomes a derived URI with id "0". An
    	// empty setting yields [""], which is one derived URI.
    	String[] syncServiceUris = syncServiceUrisStr.split(",");
    	setSyncServiceUris(Arrays.asList(syncServiceUris));
    }

	private void setSyncServiceUris(List<String> syncServiceUris)
	{	    
        List<String> processedSyncServiceUris = new LinkedList<String>();
        
        for(String syncServiceUri : syncServiceUris)
        {
            // Trimming happens before the checks, so " localhost " is still treated as local.
            syncServiceUri = syncServiceUri.trim();
            if(LOGGER.isDebugEnabled())
                LOGGER.debug("Given syncServiceUri is :" + "["+syncServiceUri+"]");
            
            // If no uri is set, or it is localhost / 127.0.0.1, derive the uri from the host name.
            if(syncServiceUri == null || syncServiceUri.equals("")
                    || syncServiceUri.equals("127.0.0.1") || syncServiceUri.equalsIgnoreCase("localhost"))
            {
                try 
                {
                    // Each blank or local entry triggers its own metadata request, so two such
                    // entries mean two round trips of up to 2 s each.
                    String hostname = getHostname();
                    StringBuilder sb = new StringBuilder("https://");
                    sb.append(hostname);
                    sb.append(":9090/alfresco");
                    processedSyncServiceUris.add(sb.toString());
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug("Setting syncServiceUri as :" + "["+sb.toString()+"]");
                }
                catch (IOException e) 
                {                 
                    LOGGER.error(e);
                    // A hostname failure aborts the whole setting, and no entries are stored for
                    // any URI in it.
                    throw new RuntimeException("Unable to determine hostname", e);
                }
            }
            else
            {
                processedSyncServiceUris.add(syncServiceUri);
                if(LOGGER.isDebugEnabled())
                    LOGGER.debug("Setting syncServiceUri as :" + "["+syncServiceUri+"]");
            }
        }

        // Ids are given by position after processing and start at 0. A later call overwrites ids
        // 0..n-1 and leaves any higher ids from an earlier, longer list in place.
        int syncerId = 0;
		for(String syncServiceUri : processedSyncServiceUris)
		{
		    updateSyncService(String.valueOf(syncerId++),syncServiceUri);
		}
		
	}
	
    public void init()
    {
    }

    
    /**
     * Reads the first token from the metadata host's public-hostname URL, with 2 s limits. On a refused connection or a
     * timeout it falls back to the canonical local host name, then to "localhost". Other
     * IOExceptions propagate.
     */
    private String getHostname() throws IOException {
        
        String hostname = null;
        URL url = new URL("http://" + metadataHost + "/latest/meta-data/public-hostname");
        URLConnection urlConn = url.openConnection();
        urlConn.setConnectTimeout(2000);
        urlConn.setReadTimeout(2000);
        
        Scanner s = null;
        try
        {
            // Only the first whitespace-delimited token is used. If the response body is empty,
            // hostname stays null and null is returned.
            s = new Scanner(urlConn.getInputStream());
            if (s.hasNext())
            {
                hostname = s.next();
            }
        }
        // On a connection failure or socket timeout fall back to a default value
        catch (ConnectException | SocketTimeoutException e)
        {
            try
            {
                // We'll get the local hostname instead
                hostname = InetAddress.getLocalHost().getCanonicalHostName();                   
            }
            catch(UnknownHostException e2)
            {
                // Ok we cant get that either so just return localhost
                hostname = "localhost";
            }
        }
        finally
        {              
            if (s != null)
            {
                s.close();
            }
        }
        
        return hostname;
    }

    private SyncServiceInfo updateSyncService(String syncerId, String syncServiceUri)
    {
    	SyncServiceInfo syncServiceInfo = new SyncServiceInfo(syncerId, syncServiceUri, -1L);
        // An entry with the same id is replaced.
        syncers.put(syncerId, syncServiceInfo);
        return syncServiceInfo;
    }
    
    @Override
    public List<SyncServiceInfo> getSyncers()
    {
        // Callers get a snapshot copy in key order, so later registry changes don't show in it and
        // it can't be modified.
        return Collections.unmodifiableList(new ArrayList<SyncServiceInfo>(syncers.values()));
    }
    
    @Override
    public void registerSelector(SyncServiceSelector syncServiceSelector)
    {
        // The last registration wins. Each AbstractSyncServiceSelector constructor calls this, so
        // creating a second selector replaces the first.
        this.syncServiceSelector = syncServiceSelector;
    }

	@Override
	public SyncServiceInfo getSyncService(String id)
	{
		return syncers.get(id);
	}

	@Override
	public SyncServiceInfo getSyncService(NodeRef personNodeRef)
	{
		// Fails with NullPointerException if no selector has registered yet.
		return syncServiceSelector.select(personNodeRef);
	}

	@Override
    public PagingResults<SyncServiceInfo> list(final int skipCount, final int maxItems)
	{
		PagingResults<SyncServiceInfo> results = null;
		
		final List<SyncServiceInfo> list = new ArrayList<>(1);
		list.addAll(syncers.values());
		
		// maxItems is ignored. A skipCount of 0 returns all entries as a single page with
		// hasMoreItems false, and any other skipCount returns an empty result. For example,
		// list(0, 1) over three syncers returns all three.
		if(skipCount == 0)
		{	
    		results = new PagingResults<SyncServiceInfo>()
    		{
    			@Override
                public List<SyncServiceInfo> getPage()
    			{
    				return list;
    			}
    	
    			@Override
                public boolean hasMoreItems()
    			{
    				return false;
    			}
    	
    			@Override
                public Pair<Integer, Integer> getTotalResultCount()
    			{
    				// Both the lower and upper bounds equal the page size, because the page holds
    				// the whole registry.
    				return new Pair<Integer, Integer>(list.size(), list.size());
    			}
    			
		       @Override
               public String getQueryExecutionId()
               {
                    return null;
                }
    		};
		}
    	else
    	{
    		results = new EmptyPagingResults<SyncServiceInfo>();
    	}
		return results;
	}
	
	@Override
	public void purgeRegistrations()
	{
		throw new UnsupportedOperationException();
	}
}
