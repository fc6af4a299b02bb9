// Stand-in for the host's AbstractCannedQueryFactory: a factory that registers itself in the named
// registry under its registry key (by default its bean name).
package org.alfresco.query;

import org.alfresco.util.GUID;
import org.alfresco.util.registry.NamedObjectRegistry;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractCannedQueryFactory<R> implements CannedQueryFactory<R>, InitializingBean, BeanNameAware
{
    private NamedObjectRegistry<CannedQueryFactory<? extends Object>> registry;
    private String name;

    public void setRegistry(NamedObjectRegistry<CannedQueryFactory<? extends Object>> registry) { this.registry = registry; }

    @Override
    public void setBeanName(String name) { this.name = name; }

    @Override
    public void afterPropertiesSet()
    {
        registry.register(name, this);
    }

    protected String getQueryExecutionId() { return name + "-" + GUID.generate(); }
}
