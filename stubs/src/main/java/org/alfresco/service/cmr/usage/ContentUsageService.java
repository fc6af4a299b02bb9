// Stand-in for the host's ContentUsageService: users' content quotas in bytes.
package org.alfresco.service.cmr.usage;

public interface ContentUsageService
{
    void setUserQuota(String userName, long quota);

    /** The user's quota in bytes, or -1 if none is set. */
    long getUserQuota(String userName);
}
