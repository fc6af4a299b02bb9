/*
 * Holds a device's name, repository node reference and registration time, with no setters; the
 * device id is not stored separately but read from the node reference.
 */
package org.alfresco.repo.sync.service;

import org.alfresco.service.cmr.repository.NodeRef;

public class DeviceInfo
{
    public static final String FIELD_NAME  = "name";
    public static final String FIELD_DEVICE_ID = "deviceId";
    public static final String FIELD_REGISTRATION_DATE = "registrationDate";

    private String name;
    private NodeRef deviceNodeRef;
    private Long registrationDate;

    public DeviceInfo(String name, NodeRef deviceNodeRef, Long registrationDate)
    {
        this.name = name;
        this.deviceNodeRef = deviceNodeRef;
        this.registrationDate = registrationDate;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The id comes from the node reference on each call, so a DeviceInfo built with a null node
     * reference throws here.
     */
    public String getDeviceId()
    {
        return deviceNodeRef.getId();
    }

    public NodeRef getDeviceNodeRef()
    {
        return deviceNodeRef;
    }

    public Long getRegistrationDate()
    {
        return registrationDate;
    }
}
