package org.alfresco.repo.sync.service;

import org.alfresco.service.common.RepoDescriptor;

/**
 * {@link RepoDescriptor} implementation returning a configurable repository version and edition for tests.
 *
 */
public class MockDeviceRepoDescriptorImpl implements RepoDescriptor
{
    private static final String VERSION = "5.1";
    private static final String EDITION = "Enterprise";
    private String repoVersion;
    private String repoEdition;
    
    public MockDeviceRepoDescriptorImpl()
    {
        // defaults
        repoVersion = VERSION;
        repoEdition = EDITION;
    }
    
    /**
     * A null argument keeps the current value, so the defaults stay when a property is unset and a
     * setter can never clear a value.
     */
    public void setRepoVersion(final String repoVersion)
    {
        if(repoVersion != null)
        {
            this.repoVersion = repoVersion;
        }
    }

    public void setRepoEdition(final String repoEdition)
    {
        if(repoEdition != null)
        {
            this.repoEdition = repoEdition;
        }
    }

    /**
     * Returns the configured version label and edition
     * @return {@link RepoInfo} repository info
     */
    @Override
    public RepoInfo getRepositoryInfo()
    {
        // A new RepoInfo is built on each call from the current fields, so later setter calls show
        // up in later results.
        return new RepoInfo().setVersionLabel(repoVersion).setEdition(repoEdition);
    }
}
