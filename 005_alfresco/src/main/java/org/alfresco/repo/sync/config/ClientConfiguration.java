package org.alfresco.repo.sync.config;

import java.util.List;

/**
 * Configuration for a sync client: the file name patterns it does not sync.
 */
public class ClientConfiguration
{
    private List<String> ignorePatterns;

    public ClientConfiguration(List<String> ignorePatterns)
    {
        this.ignorePatterns = ignorePatterns;
    }

    public List<String> getIgnorePatterns()
    {
        return ignorePatterns;
    }
}
