package org.alfresco.repo.sync.service.dao;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Scanner;

/**
 * Standalone program that prints the host name, as the metadata host (system property
 * dsync.metadata.host, default 169.254.169.254) gives it. Here only a socket timeout falls back to the local
 * name. A refused connection or any other IOException propagates out of main.
 */
public final class GetHostname {

	private String getHostname() throws IOException {
		
		String hostname = null;
		URL url = new URL("http://" + System.getProperty(SyncServiceRegistryDAOImpl.METADATA_HOST_PROPERTY,
		        SyncServiceRegistryDAOImpl.DEFAULT_METADATA_HOST) + "/latest/meta-data/public-hostname");
        URLConnection urlConn = url.openConnection();
        // The 2 s connect and read limits bound the wait before the fallback.
        urlConn.setConnectTimeout(2000);
        urlConn.setReadTimeout(2000);
        
        Scanner s = null;
        try
        {
            s = new Scanner(urlConn.getInputStream());
            if (s.hasNext())
            {
                // Only the first whitespace-delimited token is used. An empty response leaves the
                // result null.
                hostname = s.next();
            }
        }
        // On a socket timeout fall back to a default value
        catch (SocketTimeoutException e)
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
	
	public static void main(String[] args) throws Exception {
		System.out.println(new GetHostname().getHostname());
	}
}
