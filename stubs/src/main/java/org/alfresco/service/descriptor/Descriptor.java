// Stand-in for the host's Descriptor: the server's version and edition.
package org.alfresco.service.descriptor;

public interface Descriptor
{
    String getVersionMajor();

    String getVersionMinor();

    String getVersionRevision();

    String getEdition();
}
