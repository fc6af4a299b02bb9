// Stand-in for the host's VersionService: here only switching versioning on for a node.
package org.alfresco.service.cmr.version;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface VersionService
{
    /** Makes the node versionable with the given version properties, if it is not already. */
    void ensureVersioningEnabled(NodeRef nodeRef, Map<QName, Serializable> versionProperties);
}
