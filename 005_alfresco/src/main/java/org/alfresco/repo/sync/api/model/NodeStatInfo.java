/*
 * Holds two read-only figures, a size in bytes and a document count, which only the constructor
 * sets. Both are Long objects, so either may be null, and the no-argument constructor leaves both
 * null.
 */
package org.alfresco.repo.sync.api.model;

/**
 * Node statistics used for client synchronization estimations.
 */
public class NodeStatInfo
{
    private Long sizeInBytes;
    private Long numberOfDocuments;
    
    public NodeStatInfo()
    {
        super();
    }

    public NodeStatInfo(Long sizeInBytes, Long numberOfDocuments)
    {
        super();
        this.sizeInBytes = sizeInBytes;
        this.numberOfDocuments = numberOfDocuments;
    }

    public Long getSizeInBytes()
    {
        return sizeInBytes;
    }

    public Long getNumberOfDocuments()
    {
        return numberOfDocuments;
    }

    @Override
    public String toString()
    {
        return "NodeStatInfo [sizeInBytes=" + sizeInBytes + ", numberOfDocuments=" + numberOfDocuments + ']';
    }
    
}
