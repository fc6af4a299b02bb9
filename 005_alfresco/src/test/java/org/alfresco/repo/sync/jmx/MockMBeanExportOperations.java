package org.alfresco.repo.sync.jmx;

import javax.management.ObjectName;

import org.springframework.jmx.export.MBeanExportException;
import org.springframework.jmx.export.MBeanExportOperations;

public class MockMBeanExportOperations implements MBeanExportOperations
{
    /**
     * No ObjectName is produced, so callers always get null back.
     */
    public ObjectName registerManagedResource(Object managedResource) throws MBeanExportException
    {
        return null;
    }

    public void registerManagedResource(Object managedResource, ObjectName objectName) throws MBeanExportException
    {
        // This method needs to be void... Nothing to implement
    }

    /**
     * Nothing is ever registered, so there is nothing to remove.
     */
    public void unregisterManagedResource(ObjectName objectName)
    {
        // This method needs to be void... Nothing to implement
    }
}
