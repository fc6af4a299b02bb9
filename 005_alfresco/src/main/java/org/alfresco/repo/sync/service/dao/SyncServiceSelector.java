/*
 * Chooses which sync service instance serves a given person node.
 */
package org.alfresco.repo.sync.service.dao;

import org.alfresco.repo.sync.service.entity.SyncServiceInfo;
import org.alfresco.service.cmr.repository.NodeRef;

public interface SyncServiceSelector
{
    SyncServiceInfo select(NodeRef personNodeRef);
}
