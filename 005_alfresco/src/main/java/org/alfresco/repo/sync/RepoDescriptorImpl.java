/*
 * Builds a RepoInfo snapshot from the descriptor service, made up of a dotted version label and
 * the edition from the server descriptor plus the cluster flag from the license descriptor. The
 * service is injected by setter and checked in init, which must run before getRepositoryInfo is
 * used.
 */
package org.alfresco.repo.sync;

import org.alfresco.service.common.RepoDescriptor;
import org.alfresco.service.descriptor.Descriptor;
import org.alfresco.service.descriptor.DescriptorService;
import org.alfresco.util.PropertyCheck;

/**
 * A class that relies on the {@link DescriptorService} to obtain data about the repository.
 *
 */
public class RepoDescriptorImpl implements RepoDescriptor
{
    private DescriptorService descriptorService;

    public void setDescriptorService(DescriptorService descriptorService)
    {
        this.descriptorService = descriptorService;
    }

    public void init()
    {
        PropertyCheck.mandatory(this, "descriptorService", descriptorService);
    }

    @Override
    public RepoInfo getRepositoryInfo()
    {
        Descriptor serverDescriptor = descriptorService.getServerDescriptor();

        // The label is major.minor.revision; for example, 5, 2 and 0 give "5.2.0". The capacity of
        // 5 is only an initial size and grows for longer numbers.
        StringBuilder version = new StringBuilder(5)
                .append(serverDescriptor.getVersionMajor())
                .append(".")
                .append(serverDescriptor.getVersionMinor())
                .append(".")
                .append(serverDescriptor.getVersionRevision());

        // Each setter returns the RepoInfo, which lets the calls be chained straight into the
        // return value.
        return new RepoInfo()
                .setVersionLabel(version.toString())
                .setEdition(serverDescriptor.getEdition())
                .setClusterEnabled(descriptorService.getLicenseDescriptor().isClusterEnabled());
    }
}
