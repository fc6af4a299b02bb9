// Stand-in for the host's StatsParameters: a search query in a language, and the statistics asked of it
// (e.g. "field" -> "content.size").
package org.alfresco.service.cmr.search;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatsParameters
{
    private final String language;
    private final String query;
    private final boolean dateSearch;
    private final Map<String, String> statsParameters = new LinkedHashMap<>();

    public StatsParameters(String language, String query, boolean dateSearch)
    {
        this.language = language;
        this.query = query;
        this.dateSearch = dateSearch;
    }

    public void addStatsParameter(String name, String value) { statsParameters.put(name, value); }

    public String getLanguage() { return language; }

    public String getQuery() { return query; }

    public boolean isDateSearch() { return dateSearch; }

    public Map<String, String> getStatsParameters() { return statsParameters; }
}
