/*
 * Lists the node subscriptions linked to one device subscription, as a canned query whose
 * permission checks come from its base class. queryAndFilter resolves the device subscription
 * through DeviceSyncService, follows its node-subscription target associations and bulk-caches the
 * target nodes. isApplyPostQuerySorting reports that sorting is needed, so applyPostQuerySorting
 * orders the results, and creation date is the only accepted sort field. The query and the
 * comparator share the NodeService, which the comparator uses to read each node's created property
 * while sorting.
 */
package org.alfresco.repo.sync.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.query.CannedQueryParameters;
import org.alfresco.query.CannedQuerySortDetails;
import org.alfresco.query.CannedQuerySortDetails.SortOrder;
import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.repo.security.permissions.impl.acegi.AbstractCannedQueryPermissions;
import org.alfresco.repo.security.permissions.impl.acegi.MethodSecurityBean;
import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.util.Pair;

public class GetNodeSubscriptionsCannedQuery extends AbstractCannedQueryPermissions<NodeRef> {

    private NodeDAO nodeDAO;
    private NodeService nodeService;
    private DeviceSyncService deviceSyncService;


    /**
     * This is the only sort field the comparator accepts; any other name makes sorting throw.
     */
    static final String FIELD_CREATED_AT = "createdAt";

    public GetNodeSubscriptionsCannedQuery(
            MethodSecurityBean<NodeRef> methodSecurity,
            CannedQueryParameters params,
            final NodeDAO nodeDAO,
            final NodeService nodeService,
            final DeviceSyncService deviceSyncService) {
        super(params, methodSecurity);
        this.nodeDAO = nodeDAO;
        this.nodeService =nodeService;
        this.deviceSyncService = deviceSyncService;
    }

    @Override
    protected List<NodeRef> queryAndFilter(CannedQueryParameters parameters)
    {
        // The parameter bean must be a GetNodeSubscriptionsCannedQueryParams, or this cast throws
        // ClassCastException.
        GetNodeSubscriptionsCannedQueryParams params = (GetNodeSubscriptionsCannedQueryParams) parameters.getParameterBean();

        String deviceSubscriptionId = params.getDeviceSubscriptionId();

        if (deviceSubscriptionId != null) {
            // The next line assumes getSubscriber found a subscription for this id.
            DeviceSubscription deviceSubscription =  deviceSyncService.getSubscriber(deviceSubscriptionId);
            NodeRef deviceSubscriptioNodeRef = deviceSubscription.getSubscriptionNodeRef();

            List<AssociationRef> nodeSubscriptionAssocs =
                    nodeService.getTargetAssocs(deviceSubscriptioNodeRef, DeviceSyncModel.ASSOC_NODE_SUBSCRIPTION);
            List<NodeRef> nodeRefs = new ArrayList<NodeRef>(nodeSubscriptionAssocs.size());
            for (AssociationRef assocRef : nodeSubscriptionAssocs) {
                nodeRefs.add(assocRef.getTargetRef());
            }

            // The targets are loaded in bulk up front because sorting later reads each node's
            // created date.
            nodeDAO.cacheNodes(nodeRefs);
            return nodeRefs;

        } else {
            // A null id is rejected instead of listing every subscription.
            throw new IllegalArgumentException("Must provide a device subscription id.");
        }
    }

    @Override
    protected boolean isApplyPostQuerySorting() {
        return true;
    }

    @Override
    protected List<NodeRef> applyPostQuerySorting(
            List<NodeRef> results,
            CannedQuerySortDetails sortDetails)
    {
        List<Pair<Object, SortOrder>> sortPairs = sortDetails.getSortPairs();
        // With no sort pairs the query order is kept. Only the first pair is used and any later
        // pairs are ignored.
        if (sortPairs.size() > 0)
        {
            Collections.sort(results, new NodeSubscriptionComparator(
                    (String) sortPairs.get(0).getFirst(),sortPairs.get(0).getSecond()));
        }

        return results;
    }

    private class NodeSubscriptionComparator implements Comparator<NodeRef> {

        private boolean sortByCreatedAt;
        private SortOrder sortOrder;

        public NodeSubscriptionComparator(String fieldName, SortOrder sortOrder)
        {

            // Any field other than createdAt throws here, when the comparator is built and before
            // any comparison runs.
            if (FIELD_CREATED_AT.equals(fieldName)) {
                sortByCreatedAt = true;
                this.sortOrder = sortOrder;
            } else {
                throw new IllegalArgumentException("Node subscriptions should be sorted by createdAt. Asked use " + fieldName);
            }
        }

        @Override
        public int compare(NodeRef nodeSubscription1, NodeRef nodeSubscription2)
        {
            NodeRef subscription1 = nodeSubscription1;
            NodeRef subscription2 = nodeSubscription2;

            // descending order compares the nodes the other way round
            if (sortOrder.equals(SortOrder.DESCENDING))
            {
                subscription1 = nodeSubscription2;
                subscription2 = nodeSubscription1;
            }

            Date d1 = null;
            Date d2 = null;

            if (sortByCreatedAt)
            {
                d1 = (Date)nodeService.getProperty(subscription1, ContentModel.PROP_CREATED);
                d2 = (Date)nodeService.getProperty(subscription2, ContentModel.PROP_CREATED);
            }

            int ret = 0;
            // In ascending order, nodes without a created date sort before dated ones. For
            // example, dates 5 and null give the order null, 5 ascending and 5, null descending.
            if (d1 == null && d2 == null)
            {
                ret = 0;
            }
            else if (d1 == null)
            {
                ret = -1;
            }
            else if (d2 == null)
            {
                ret = 1;
            } else {
                ret = d1.compareTo(d2);
            }

            return ret;
        }
    }
}
