package org.alfresco.repo.sync;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.repo.sync.service.entity.DeviceSubscription;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.util.transaction.TransactionListenerAdapter;
import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;

/**
 * Sends each device sync event, a {@link SyncEvent} of the type its callback stands for, into the
 * repository's node events stream (the endpoint, in the host's Camel context), from where the device sync
 * route takes it to the device sync topic. An event carries the id of the transaction it was raised in;
 * the events of a transaction are sent in their order once it commits, and none if it rolls back. Outside
 * a transaction an event is sent at once.
 */
public class SyncEventsServiceImpl implements SyncEventsService
{
    private static final String PENDING_EVENTS = SyncEventsServiceImpl.class.getName() + ".pending";

    private CamelContext camelContext;
    private String endpoint;
    private ProducerTemplate producer;

    public void setCamelContext(CamelContext camelContext)
    {
        this.camelContext = camelContext;
    }

    public void setEndpoint(String endpoint)
    {
        this.endpoint = endpoint;
    }

    public void init()
    {
        producer = camelContext.createProducerTemplate();
    }

    @Override
    public void createDeviceSubscription(DeviceSubscription deviceSubscription)
    {
        send(new SyncEvent("DEVICESUBSCRIPTION", txnId(), now(), deviceSubscription));
    }

    @Override
    public void removeDeviceSubscription(DeviceSubscription deviceSubscription)
    {
        send(new SyncEvent("DEVICESUBSCRIPTIONREMOVED", txnId(), now(), deviceSubscription));
    }

    @Override
    public void subscribeNode(NodeSyncSubscription nodeSyncSubscription)
    {
        send(new SyncEvent("SYNCNODESUBSCRIBE", txnId(), now(), nodeSyncSubscription));
    }

    @Override
    public void unsubscribeNode(NodeSyncSubscription nodeSyncSubscription)
    {
        send(new SyncEvent("SYNCNODEUNSUBSCRIBE", txnId(), now(), nodeSyncSubscription));
    }

    @Override
    public void syncNodeRemoved(NodeSyncSubscription nodeSyncSubscription)
    {
        send(new SyncEvent("SYNCNODEREMOVED", txnId(), now(), nodeSyncSubscription));
    }

    @Override
    public void nodeCheckedOut(NodeRef nodeRef)
    {
        send(new SyncEvent("NODECHECKEDOUT", txnId(), now(), nodeRef));
    }

    private static String txnId()
    {
        return AlfrescoTransactionSupport.getTransactionId();
    }

    private static long now()
    {
        return System.currentTimeMillis();
    }

    private void send(SyncEvent event)
    {
        if (event.getTxnId() == null)
        {
            producer.sendBody(endpoint, event);
            return;
        }
        List<SyncEvent> pending = AlfrescoTransactionSupport.getResource(PENDING_EVENTS);
        if (pending == null)
        {
            List<SyncEvent> events = new ArrayList<>();
            AlfrescoTransactionSupport.bindResource(PENDING_EVENTS, events);
            AlfrescoTransactionSupport.bindListener(new TransactionListenerAdapter()
            {
                @Override
                public void afterCommit()
                {
                    events.forEach(e -> producer.sendBody(endpoint, e));
                }
            });
            pending = events;
        }
        pending.add(event);
    }
}
