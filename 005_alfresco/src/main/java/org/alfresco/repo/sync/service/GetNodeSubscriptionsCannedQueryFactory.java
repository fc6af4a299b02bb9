/*
 * Builds, per call, the canned query that lists node subscriptions, handing it the node DAO, node
 * service, device sync service and method security set on the factory. Spring sets the
 * collaborators through the setters, then calls afterPropertiesSet, which checks three of them
 * before the base class finishes setting the factory up; only after that may getCannedQuery be
 * used.
 */
package org.alfresco.repo.sync.service;

import org.alfresco.query.AbstractCannedQueryFactory;
import org.alfresco.query.CannedQueryParameters;
import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.repo.security.permissions.impl.acegi.MethodSecurityBean;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.util.PropertyCheck;

/**
 * Builds {@link GetNodeSubscriptionsCannedQuery}; registered in the canned query registry under its
 * bean name.
 */
public class GetNodeSubscriptionsCannedQueryFactory extends AbstractCannedQueryFactory<NodeRef>
{
    private MethodSecurityBean<NodeRef> methodSecurity;
    private NodeDAO nodeDAO;
    private NodeService nodeService;
    private DeviceSyncService deviceSyncService;

    public void setMethodSecurity(MethodSecurityBean<NodeRef> methodSecurity)
    {
        this.methodSecurity = methodSecurity;
    }

    public void setNodeDAO(NodeDAO nodeDAO)
    {
        this.nodeDAO = nodeDAO;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setDeviceSyncService(DeviceSyncService deviceSyncService)
    {
        this.deviceSyncService = deviceSyncService;
    }

    @Override
    public void afterPropertiesSet()
    {
        // PropertyCheck.mandatory throws when the value is null, so a factory missing any of these
        // three fails at startup, before the base class sets it up, not later when a query is run.
        PropertyCheck.mandatory(this, "nodeDAO", nodeDAO);
        PropertyCheck.mandatory(this, "nodeService", nodeService);
        PropertyCheck.mandatory(this, "deviceSyncService", deviceSyncService);
        super.afterPropertiesSet();
    }

    @Override
    public GetNodeSubscriptionsCannedQuery getCannedQuery(CannedQueryParameters parameters)
    {
        // Every call gets a new query bound to its own parameters; only the collaborators are
        // shared between queries.
        return new GetNodeSubscriptionsCannedQuery(methodSecurity, parameters, nodeDAO, nodeService, deviceSyncService);
    }
}
