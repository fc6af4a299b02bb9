// Stand-in for the host's descriptor service: a community server of the configured version (default
// 5.2.0) with no enterprise licence: the licence mode is UNKNOWN and clustering is off. No setting
// changes the licence.
package org.alfresco.repo.stubs;

import org.alfresco.service.cmr.admin.RepoUsage.LicenseMode;
import org.alfresco.service.descriptor.Descriptor;
import org.alfresco.service.descriptor.DescriptorService;
import org.alfresco.service.license.LicenseDescriptor;

public class DescriptorServiceImpl implements DescriptorService
{
    private String version = "5.2.0";

    /** "major.minor.revision". */
    public void setVersion(String version) { this.version = version; }

    @Override
    public Descriptor getServerDescriptor()
    {
        String[] parts = (version + ".0.0").split("\\.");
        return new Descriptor()
        {
            @Override public String getVersionMajor() { return parts[0]; }
            @Override public String getVersionMinor() { return parts[1]; }
            @Override public String getVersionRevision() { return parts[2]; }
            @Override public String getEdition() { return "Community"; }
        };
    }

    @Override
    public LicenseDescriptor getLicenseDescriptor()
    {
        return new LicenseDescriptor()
        {
            @Override public LicenseMode getLicenseMode() { return LicenseMode.UNKNOWN; }
            @Override public boolean isClusterEnabled() { return false; }
        };
    }
}
