/*
 * Models a device subscription from a public REST API and turns its JSON into objects for test
 * assertions. parseDeviceSubscribers walks a list response and hands each entry to
 * parseDeviceSubscriber. That method reads the fields, parses the date with PublicApiDateFormat
 * and passes the nested object to SyncService.parseSyncService. Tests then call expected on a
 * parsed object with a hand-built expected one, and toPOSTJSON goes the other way, writing the
 * object as a JSON request body. Identity rests on id alone, while ordering rests on createdAt.
 */
package org.alfresco.repo.sync.api.data;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.alfresco.rest.api.tests.PublicApiDateFormat;
import org.alfresco.rest.api.tests.client.PublicApiClient;
import org.alfresco.rest.api.tests.client.data.ExpectedComparison;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Assert;

public class DeviceSubscriber implements Comparable<DeviceSubscriber>, Serializable, ExpectedComparison {
    private static final long serialVersionUID = -1948827695607044258L;
    private String id; // deviceSubscriptionId
    private Date createdAt;
    private SyncService syncService;
    private String deviceOS;
    private String clientVersion;

    /**
     * Leaves id, createdAt, syncService and clientVersion null; toPOSTJSON then writes them as
     * null properties, since a default ObjectMapper includes null values.
     */
    public DeviceSubscriber(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public DeviceSubscriber(String id, Date createdAt, SyncService syncService, String deviceOS) throws ParseException {
        this(id, createdAt, syncService, deviceOS, null);
    }

    public DeviceSubscriber(String id, Date createdAt, SyncService syncService, String deviceOS, String clientVersion)
            throws ParseException {
        this.id = id;
        this.createdAt = createdAt;
        this.syncService = syncService;
        this.deviceOS = deviceOS;
        this.clientVersion = clientVersion;
    }

    public SyncService getSyncService() {
        return this.syncService;
    }

    public void setSyncService(SyncService syncService) {
        this.syncService = syncService;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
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
        DeviceSubscriber other = (DeviceSubscriber) obj;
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
        return "DeviceSubscriber [" +
                "syncService=" + syncService +
                ", id=" + id +
                ", createdAt=" + createdAt + "]";
    }

    /**
     * Reads id, createdAt, deviceOS and clientVersion as strings and syncService as a nested
     * object; a value of another JSON type fails its cast with ClassCastException, and a createdAt
     * the PublicApiDateFormat pattern cannot read throws ParseException.
     */
    public static DeviceSubscriber parseDeviceSubscriber(JSONObject jsonObject) throws ParseException {

        final String deviceSubscriptionId = (String) jsonObject.get("id");
        final String createdAtStr = (String) jsonObject.get("createdAt");
        final String deviceOS = (String) jsonObject.get("deviceOS");
        final String clientVersion = (String) jsonObject.get("clientVersion");
        final Date createdAt = PublicApiDateFormat.getDateFormat().parse(createdAtStr);

        final JSONObject syncServiceJSON = (JSONObject) jsonObject.get("syncService");
        SyncService syncService = SyncService.parseSyncService(syncServiceJSON);

        return new DeviceSubscriber(deviceSubscriptionId, createdAt, syncService,
                deviceOS, clientVersion);
    }

    /**
     * Expects the shape {list: {entries: [{entry: {...}}, ...]}} plus the paging fields
     * parsePagination reads from the same list object; a missing list or entries fails the test
     * via assertNotNull, and entries keep their response order.
     */
    public static PublicApiClient.ListResponse<DeviceSubscriber> parseDeviceSubscribers(JSONObject jsonObject)
            throws ParseException {
        final List<DeviceSubscriber> deviceSubscribers = new ArrayList<>();
        final JSONObject jsonList = (JSONObject) jsonObject.get("list");
        Assert.assertNotNull(jsonList);
        final JSONArray jsonEntries = (JSONArray) jsonList.get("entries");
        Assert.assertNotNull(jsonEntries);
        for (int i = 0; i < jsonEntries.size(); i++) {
            final JSONObject jsonEntry = (JSONObject) jsonEntries.get(i);
            final JSONObject entry = (JSONObject) jsonEntry.get("entry");
            deviceSubscribers.add(parseDeviceSubscriber(entry));
        }

        PublicApiClient.ExpectedPaging paging = PublicApiClient.ExpectedPaging.parsePagination(jsonList);

        return new PublicApiClient.ListResponse<DeviceSubscriber>(paging, deviceSubscribers);
    }

    @Override
    public void expected(Object o) {
        Assert.assertTrue(o instanceof DeviceSubscriber);
        DeviceSubscriber expected = (DeviceSubscriber) o;

        if (expected.getId() != null) {
            Assert.assertEquals("Subscription device os does not match the input device os.", this.getId(),
                    expected.getId());
        }
        Assert.assertEquals("The actual subscription device os doesn't match the expected device os.",
                expected.getDeviceOS(), this.getDeviceOS());
        Assert.assertTrue("Subscription date is not correct.", this.getCreatedAt().after(expected.getCreatedAt())
                || this.getCreatedAt().equals(expected.getCreatedAt()));
        Assert.assertTrue("Sync service shouldn't be null", this.getSyncService() != null);
        if (expected.getSyncService() != null) {
            Assert.assertEquals(expected.getSyncService().toString(), this.getSyncService().toString());
        }
    }

    @Override
    public int compareTo(DeviceSubscriber o) {
        return o.getCreatedAt().compareTo(this.createdAt);
    }

    /**
     * Serializes through Jackson using the bean getters, so every property with a getter,
     * including the nested syncService, goes into the body.
     */
    public String toPOSTJSON() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (IOException e) {
            throw new RuntimeException("Could not format this object as JSON");
        }

    }
}
