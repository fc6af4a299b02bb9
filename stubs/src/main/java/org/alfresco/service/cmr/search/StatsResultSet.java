// Stand-in for the host's StatsResultSet: the number of matching nodes and the sum of the asked field.
package org.alfresco.service.cmr.search;

public interface StatsResultSet
{
    long getNumberFound();

    Long getSum();
}
