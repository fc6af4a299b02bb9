/*
 * Models a node subscription of a sync REST API for tests: the JSON for one or many subscriptions
 * is parsed into objects, which are checked against expected objects, and a few fields are written
 * back as a POST body. parseNodeSubscriptions unwraps the list response and calls
 * parseNodeSubscription for each entry, and expected then compares the result field by field
 * through AssertUtil. The state is mapped to NodeSyncSubscription.State by enum name, while the
 * subscription type is only written outward, in toPOSTJSON. Equality uses id alone and ordering
 * uses createdAt.
 */
package org.alfresco.repo.sync.api.data;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.alfresco.events.types.SubscriptionType;
import org.alfresco.repo.sync.service.entity.NodeSyncSubscription;
import org.alfresco.rest.api.tests.PublicApiDateFormat;
import org.alfresco.rest.api.tests.client.PublicApiClient;
import org.alfresco.rest.api.tests.client.data.AssertUtil;
import org.alfresco.rest.api.tests.client.data.ExpectedComparison;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Assert;

public class NodeSubscription implements Comparable<NodeSubscription>, Serializable, ExpectedComparison
{
    private static final long serialVersionUID = 4412020518404050193L;
    private String deviceSubscriptionId;
    private String id; // nodeSubscriptionId
    private String targetNodeId;
    private String targetPath;
    private Date createdAt;
    private SubscriptionType subscriptionType;
    /**
     * Filled only when parsing; toPOSTJSON never sends it.
     */
    private NodeSyncSubscription.State state;

    /**
     * Leaves every field null, for building request bodies or expectations through the setters.
     */
    public NodeSubscription()
    {
    }

    /**
     * Takes deviceSubscriptionId first and the subscription's own id second; swapping them still
     * compiles, since both are strings.
     */
    public NodeSubscription(String deviceSubscriptionId, String id, String targetNodeId, String targetPath, Date createdAt,
            SubscriptionType subscriptionType, NodeSyncSubscription.State state)
    {
        this.deviceSubscriptionId = deviceSubscriptionId;
        this.targetNodeId = targetNodeId;
        this.id = id;
        this.targetPath = targetPath;
        this.createdAt = createdAt;
        this.subscriptionType = subscriptionType;
        this.state = state;
    }

    /**
     * Copies id, targetNodeId, deviceSubscriptionId, targetPath and createdAt from the given
     * subscription, so subscriptionType and state stay null; the same Date instance is shared with
     * the source.
     */
    public NodeSubscription(NodeSubscription nodeSyncSubscription)
    {
        this.id = nodeSyncSubscription.getId();
        this.targetNodeId = nodeSyncSubscription.getTargetNodeId();
        this.deviceSubscriptionId = nodeSyncSubscription.getDeviceSubscriptionId();
        this.targetPath = nodeSyncSubscription.getTargetPath();
        this.createdAt = nodeSyncSubscription.getCreatedAt();
    }

    public SubscriptionType getSubscriptionType()
    {
        return subscriptionType;
    }

    public void setSubscriptionType(SubscriptionType subscriptionType)
    {
        this.subscriptionType = subscriptionType;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTargetPath()
    {
        return targetPath;
    }

    public void setTargetPath(String targetPath)
    {
        this.targetPath = targetPath;
    }

    public Date getCreatedAt()
    {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt)
    {
        this.createdAt = createdAt;
    }

    public String getDeviceSubscriptionId()
    {
        return deviceSubscriptionId;
    }

    public void setDeviceSubscriptionId(String deviceSubscriptionId)
    {
        this.deviceSubscriptionId = deviceSubscriptionId;
    }

    public String getTargetNodeId()
    {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId)
    {
        this.targetNodeId = targetNodeId;
    }

    public NodeSyncSubscription.State getState()
    {
        return state;
    }

    public void setState(NodeSyncSubscription.State state)
    {
        this.state = state;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NodeSubscription other = (NodeSubscription) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "NodeSubscription [" +
                "subscriptionType=" + subscriptionType +
                ", deviceSubscriptionId=" + deviceSubscriptionId +
                ", id=" + id +
                ", targetNodeId=" + targetNodeId +
                ", targetPath=" + targetPath +
                ", createdAt=" + createdAt +
                ", state=" + state + "]";
    }

    /**
     * Reads five string fields and the state; subscriptionType is not read, so it is null on every
     * parsed object.
     */
    public static NodeSubscription parseNodeSubscription(JSONObject jsonObject) throws ParseException
    {
        final String deviceSubscriptionId = (String) jsonObject.get("deviceSubscriptionId");
        final String targetNodeId = (String) jsonObject.get("targetNodeId");
        final String targetPath = (String) jsonObject.get("targetPath");
        final String id = (String) jsonObject.get("id");
        // A createdAt the PublicApiDateFormat pattern cannot read throws ParseException here,
        // before the object is built.
        final Date createdAt = PublicApiDateFormat.getDateFormat().parse((String) jsonObject.get("createdAt"));
        // Enum valueOf throws NullPointerException when state is missing and
        // IllegalArgumentException for a name that is not a State constant, such as a different
        // letter case.
        final NodeSyncSubscription.State state = NodeSyncSubscription.State.valueOf((String) jsonObject.get("state"));

        return new NodeSubscription(deviceSubscriptionId, id, targetNodeId, targetPath, createdAt, null, state);
    }

    /**
     * Each subscription sits at list.entries[i].entry, entries keep their order, and paging is
     * parsed from the list object itself; a missing list or entries fails the test via
     * assertNotNull.
     */
    public static PublicApiClient.ListResponse<NodeSubscription> parseNodeSubscriptions(JSONObject jsonObject) throws ParseException
    {
        final List<NodeSubscription> nodeSubscriptions = new ArrayList<>();
        final JSONObject jsonList = (JSONObject) jsonObject.get("list");
        Assert.assertNotNull(jsonList);
        final JSONArray jsonEntries = (JSONArray) jsonList.get("entries");
        Assert.assertNotNull(jsonEntries);
        for (int i = 0; i < jsonEntries.size(); i++)
        {
            final JSONObject jsonEntry = (JSONObject) jsonEntries.get(i);
            final JSONObject entry = (JSONObject) jsonEntry.get("entry");
            nodeSubscriptions.add(parseNodeSubscription(entry));
        }

        PublicApiClient.ExpectedPaging paging = PublicApiClient.ExpectedPaging.parsePagination(jsonList);

        return new PublicApiClient.ListResponse<NodeSubscription>(paging, nodeSubscriptions);
    }

    @Override
    public void expected(Object o)
    {
        Assert.assertTrue(o instanceof NodeSubscription);
        final NodeSubscription expected = (NodeSubscription) o;
        AssertUtil.assertEquals("id", expected.getId(), this.id);
        AssertUtil.assertEquals("deviceSubscriptionId", expected.getDeviceSubscriptionId(), this.getDeviceSubscriptionId());
        AssertUtil.assertEquals("targetPath", expected.getTargetPath(), this.getTargetPath());
        AssertUtil.assertEquals("targetNodeId", expected.getTargetNodeId(), this.getTargetNodeId());
        AssertUtil.assertEquals("subscriptionType", expected.getSubscriptionType(), this.getSubscriptionType());
        AssertUtil.assertEquals("state", expected.getState(), this.getState());
        // A null createdAt on either side throws NullPointerException rather than an assertion
        // failure.
        Assert.assertTrue(this.createdAt.after(expected.getCreatedAt()) || this.createdAt.equals(expected.getCreatedAt()));
    }

    @Override
    public int compareTo(NodeSubscription o)
    {
        return o.getCreatedAt().compareTo(this.createdAt);
    }

    public JSONObject toPOSTJSON()
    {
        JSONObject subscriptionJson = new JSONObject();

        SubscriptionType subscriptionType = this.getSubscriptionType();
        if (subscriptionType != null)
        {
            // Sent as the enum's toString text.
            subscriptionJson.put("subscriptionType", subscriptionType.toString());
        }
        String targetNodeId = this.getTargetNodeId();
        if (targetNodeId != null)
        {
            subscriptionJson.put("targetNodeId", targetNodeId);
        }

        String targetPath = this.getTargetPath();
        if (targetPath != null)
        {
            subscriptionJson.put("targetPath", targetPath);
        }
        return subscriptionJson;
    }
}
