/*
 * Builds the sync configuration once, at construction. It keeps the filters, the minimum client
 * version and the repository descriptor. It also turns a semicolon-separated exclusion string into
 * a client configuration registered under a single device OS key, which later calls only read.
 */
package org.alfresco.repo.sync.config;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.alfresco.service.common.RepoDescriptor;
import org.alfresco.util.ParameterCheck;

/**
 * Configuration bean that exposes client ignore patterns, filters and repository info.
 * 
 */
public class ConfigurationImpl implements Configuration
{
	private SyncFilters filters;
	private String dsyncClientVersionMin;
	private RepoDescriptor repoDescriptor;
	
	private Map<String, ClientConfiguration>  clientConfigByDeviceOS = new HashMap<>();

	/**
	 * dsyncClientVersionMin and repoDescriptor are checked up front; syncExcludedFileNamePatterns
	 * must also be non-null, because StringTokenizer dereferences it.
	 */
	public ConfigurationImpl(SyncFilters filters, String syncExcludedFileNamePatterns,
			RepoDescriptor repoDescriptor,
			String dsyncClientVersionMin)
	{
		ParameterCheck.mandatory("dsyncClientVersionMin", dsyncClientVersionMin);
		ParameterCheck.mandatory("repoDescriptor", repoDescriptor);

		this.filters = filters;
		this.dsyncClientVersionMin =  dsyncClientVersionMin;
		
		// Build list of ignore patterns.
		List<String> ignorePatterns = new LinkedList<String>();
		// Empty segments are dropped and each token is trimmed, so "*.tmp; ~*" gives "*.tmp" and
		// "~*", while "a;;b" gives just a and b.
		StringTokenizer st = new StringTokenizer(syncExcludedFileNamePatterns, ";");
		while (st.hasMoreTokens())
		{
		    ignorePatterns.add(st.nextToken().trim());
		}
		ClientConfiguration syncClientConfig = new ClientConfiguration(ignorePatterns);
		clientConfigByDeviceOS.put("Alfresco-Desktop-Sync-Client-Java", syncClientConfig);
		
		this.repoDescriptor = repoDescriptor;
	}
	
	/**
	 * Builds a new object on each call, so repository info is read from the descriptor every time.
	 */
	@Override
	public SyncServiceConfiguration getSyncServiceConfiguration() {
		return new SyncServiceConfiguration(filters, dsyncClientVersionMin, getRepoInfo());
	}

	/**
	 * Returns null for any OS other than the single key registered in the constructor.
	 */
	@Override
	public ClientConfiguration getSyncClientConfiguration(String deviceOS) {
		return clientConfigByDeviceOS.get(deviceOS);
	}
	
	private RepoDescriptor.RepoInfo getRepoInfo()
	{
		return repoDescriptor.getRepositoryInfo();
	}
	
}
