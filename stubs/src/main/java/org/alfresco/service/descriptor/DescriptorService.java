// Stand-in for the host's DescriptorService: describes the running server and its licence.
package org.alfresco.service.descriptor;

import org.alfresco.service.license.LicenseDescriptor;

public interface DescriptorService
{
    Descriptor getServerDescriptor();

    LicenseDescriptor getLicenseDescriptor();
}
