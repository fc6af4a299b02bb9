/*
 * Registers a shared EventMonitor as a JMX model MBean named by the given prefix plus
 * ",Name=EventMonitor". The monitor and prefix come through the constructor and the exporter
 * through a setter, which must be called before init. The MBean info is built from the monitor's
 * JMX annotations.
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
import org.springframework.jmx.export.MBeanExportOperations;
import org.springframework.jmx.export.annotation.AnnotationJmxAttributeSource;
import org.springframework.jmx.export.assembler.MBeanInfoAssembler;
import org.springframework.jmx.export.assembler.MetadataMBeanInfoAssembler;

public class EventMonitorExporter
{
    private EventMonitor eventMonitor;
    private MBeanExportOperations exporter;
    private MBeanInfoAssembler assembler;

    private String mbeanNamePrefix;

    public EventMonitorExporter(EventMonitor eventMonitor, String mbeanNamePrefix)
    {
        this.eventMonitor = eventMonitor;
        this.mbeanNamePrefix = mbeanNamePrefix;
        this.assembler = new MetadataMBeanInfoAssembler(new AnnotationJmxAttributeSource());
    }

    public void setJmxExporter(MBeanExportOperations exporter)
    {
        this.exporter = exporter;
    }

    protected void registerEventMonitorBeans()
            throws NullPointerException, RuntimeOperationsException, MBeanException, JMException, InvalidTargetObjectTypeException
    {
        // With the prefix "sync:Type=Monitor", this gives the name
        // "sync:Type=Monitor,Name=EventMonitor"; the prefix must form a valid ObjectName with the
        // suffix.
        String name = mbeanNamePrefix + ",Name=EventMonitor";
        ObjectName objectName = new ObjectName(name);
        ModelMBean mbean = new RequiredModelMBean();
        mbean.setModelMBeanInfo(assembler.getMBeanInfo(eventMonitor, name));
        // "ObjectReference" makes the model MBean call the getters and reset directly on the
        // eventMonitor instance, so JMX reads see the live counters.
        mbean.setManagedResource(eventMonitor, "ObjectReference");
        exporter.registerManagedResource(mbean, objectName);
    }

    /**
     * Registers the event monitor mbean with the mbean server
     */
    public void init()
    {
        try
        {
            registerEventMonitorBeans();
        }
        catch (Exception e)
        {
            // Checked JMX failures are rethrown as an unchecked AlfrescoRuntimeException with the
            // cause attached.
            throw new AlfrescoRuntimeException("Unable to initialise device sync admin mbeans", e);
        }
    }
}
