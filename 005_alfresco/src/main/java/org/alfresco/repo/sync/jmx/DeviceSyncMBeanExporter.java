/*
 * Builds and registers a JMX model MBean for DeviceSyncAdmin. Setters supply the service, the JMX
 * exporter and the name prefix, and all must be called before init, because registration reads
 * each field. init creates the admin object and derives its MBean info from its JMX annotations.
 * It then registers the object under the prefix followed by ",Name=DeviceSyncAdmin".
 */
package org.alfresco.repo.sync.jmx;

import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.ModelMBean;
import javax.management.modelmbean.RequiredModelMBean;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.sync.service.DeviceSyncService;
import org.springframework.jmx.export.MBeanExportOperations;
import org.springframework.jmx.export.annotation.AnnotationJmxAttributeSource;
import org.springframework.jmx.export.assembler.MBeanInfoAssembler;
import org.springframework.jmx.export.assembler.MetadataMBeanInfoAssembler;

public class DeviceSyncMBeanExporter
{
    private MBeanExportOperations exporter;
    private DeviceSyncService deviceSyncService;
    /**
     * Builds model MBean info from the Spring JMX annotations found on the managed object's class.
     */
    private MBeanInfoAssembler assembler = new MetadataMBeanInfoAssembler(new AnnotationJmxAttributeSource());
    private String mbeanNamePrefix;

    public void setDeviceSyncService(DeviceSyncService deviceSyncService)
    {
        this.deviceSyncService = deviceSyncService;
    }

    public void setJmxExporter(MBeanExportOperations exporter)
    {
        this.exporter = exporter;
    }

    public void setMbeanNamePrefix(String mbeanNamePrefix)
    {
        this.mbeanNamePrefix = mbeanNamePrefix;
    }

    /**
     * DeviceSync related mbeans
     *
     * @throws NullPointerException
     * @throws RuntimeOperationsException
     * @throws MBeanException
     * @throws JMException
     * @throws InvalidTargetObjectTypeException
     */
    protected void registerDeviceSyncBeans() throws NullPointerException, RuntimeOperationsException, MBeanException, JMException,
            InvalidTargetObjectTypeException
    {
        DeviceSyncAdmin deviceSyncAdmin = new DeviceSyncAdmin(deviceSyncService);
        // The suffix is appended directly, so the prefix must already be a valid ObjectName start;
        // for example, "sync:Type=Admin" gives "sync:Type=Admin,Name=DeviceSyncAdmin".
        String name = mbeanNamePrefix + ",Name=DeviceSyncAdmin";
        ObjectName objectName = new ObjectName(name);
        ModelMBean mbean = new RequiredModelMBean();
        mbean.setModelMBeanInfo(assembler.getMBeanInfo(deviceSyncAdmin, name));
        // "ObjectReference" makes the RequiredModelMBean invoke operations directly on this
        // deviceSyncAdmin instance.
        mbean.setManagedResource(deviceSyncAdmin, "ObjectReference");
        exporter.registerManagedResource(mbean, objectName);
    }

    /**
     * Registers DeviceSync mbeans with the mbean server
     */
    public void init()
    {
        try
        {    
            registerDeviceSyncBeans();
        }
        catch (Exception e)
        {
            // Any checked JMX failure, such as a malformed name, is rethrown as an unchecked
            // AlfrescoRuntimeException carrying the cause.
            throw new AlfrescoRuntimeException("Unable to initialise device sync admin mbeans", e);
        }
    }
}
