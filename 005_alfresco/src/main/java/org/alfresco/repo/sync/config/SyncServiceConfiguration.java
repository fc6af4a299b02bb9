/*
 * Bundles the sync filters, the minimum client version string and the repository information that
 * Configuration.getSyncServiceConfiguration returns; only the filters can be replaced after
 * construction.
 */
package org.alfresco.repo.sync.config;

import org.alfresco.service.common.RepoDescriptor.RepoInfo;

/**
 * Sync service configuration
 */
public class SyncServiceConfiguration
{
	private SyncFilters filters;
	private String dsyncClientVersionMin;
	private RepoInfo repoInfo;

	/**
	 * Leaves every field null; only filters can be filled in later, through setFilters.
	 */
	public SyncServiceConfiguration()
	{
	}

	/**
	 * 
	 * @param filters See {@link SyncFilters}
	 * @param dsyncClientVersionMin Semantic versioning configuration for the min required client version
	 * @param repoInfo Repository information
	 */
	public SyncServiceConfiguration(SyncFilters filters, 
			String dsyncClientVersionMin,
			RepoInfo repoInfo)
	{
		super();
		this.filters = filters;
		this.dsyncClientVersionMin = dsyncClientVersionMin;
		this.repoInfo = repoInfo;
	}

    public SyncFilters getFilters()
    {
        return filters;
    }

    public void setFilters(SyncFilters filters)
    {
        this.filters = filters;
    }

	/**
	 * Returns the configured string as it is; no version parsing happens here.
	 */
	public String getDsyncClientVersionMin() {
		return dsyncClientVersionMin;
	}

	public RepoInfo getRepoInfo()
	{
		return repoInfo;
	}

	@Override
	public String toString()
	{
		// 150 is only a starting capacity; the builder grows as needed.
		StringBuilder sb = new StringBuilder(150);
		sb.append("SyncServiceConfiguration [filters=").append(filters)
				.append(", dsyncClientVersionMin=").append(dsyncClientVersionMin)
				.append(", repoInfo=").append(repoInfo)
				.append(']');
		return sb.toString();
	}

}
