// Stand-in for the host's StatsService: statistics over the nodes a search query matches.
package org.alfresco.service.cmr.search;

public interface StatsService
{
    StatsResultSet query(StatsParameters searchParameters);
}
