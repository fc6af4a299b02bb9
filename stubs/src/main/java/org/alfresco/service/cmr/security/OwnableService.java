// Stand-in for the host's OwnableService: the owner of a node (its creator unless set).
package org.alfresco.service.cmr.security;

import org.alfresco.service.cmr.repository.NodeRef;

public interface OwnableService
{
    String getOwner(NodeRef nodeRef);

    void setOwner(NodeRef nodeRef, String userName);
}
