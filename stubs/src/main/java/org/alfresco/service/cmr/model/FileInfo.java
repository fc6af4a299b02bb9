// Stand-in for the host's FileInfo: a file or folder node with its name and type.
package org.alfresco.service.cmr.model;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface FileInfo
{
    NodeRef getNodeRef();

    String getName();

    QName getType();

    boolean isFolder();
}
