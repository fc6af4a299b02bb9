// Stand-in for the host's LicenseDescriptor: the installed licence's mode and whether it allows a cluster.
package org.alfresco.service.license;

import org.alfresco.service.cmr.admin.RepoUsage.LicenseMode;

public interface LicenseDescriptor
{
    LicenseMode getLicenseMode();

    boolean isClusterEnabled();
}
