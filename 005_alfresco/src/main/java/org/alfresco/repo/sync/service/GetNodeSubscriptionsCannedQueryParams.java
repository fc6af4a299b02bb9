/*
 * Parameter bean for GetNodeSubscriptionsCannedQuery holding the device subscription id; a null id
 * makes that query throw IllegalArgumentException.
 */
package org.alfresco.repo.sync.service;

public class GetNodeSubscriptionsCannedQueryParams {

    private String deviceSubscriptionId;

    public GetNodeSubscriptionsCannedQueryParams(String deviceSubscriptionId)
    {
        this.deviceSubscriptionId = deviceSubscriptionId;
    }

    public String getDeviceSubscriptionId()
    {
        return deviceSubscriptionId;
    }

}
