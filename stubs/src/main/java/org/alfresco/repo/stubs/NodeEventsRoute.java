// Stand-in for the host's default node events route: the repository's node events stream (the source)
// to the host's events topic (the target), as JSON in the "defaultDataFormat" format.
package org.alfresco.repo.stubs;

import org.apache.camel.builder.RouteBuilder;

public class NodeEventsRoute extends RouteBuilder
{
    private String routeId;
    private String source;
    private String target;

    public void setRouteId(String routeId) { this.routeId = routeId; }
    public void setSource(String source) { this.source = source; }
    public void setTarget(String target) { this.target = target; }

    @Override
    public void configure()
    {
        from(source).routeId(routeId).marshal("defaultDataFormat").to(target);
    }
}
