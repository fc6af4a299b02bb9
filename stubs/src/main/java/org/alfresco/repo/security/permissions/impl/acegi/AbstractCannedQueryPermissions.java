// Stand-in for the host's AbstractCannedQueryPermissions: a canned query whose results pass the
// permission filter of its MethodSecurityBean before the page is cut.
package org.alfresco.repo.security.permissions.impl.acegi;

import java.util.List;

import org.alfresco.query.AbstractCannedQuery;
import org.alfresco.query.CannedQueryParameters;

public abstract class AbstractCannedQueryPermissions<R> extends AbstractCannedQuery<R>
{
    private final MethodSecurityBean<R> methodSecurity;

    protected AbstractCannedQueryPermissions(CannedQueryParameters parameters, MethodSecurityBean<R> methodSecurity)
    {
        super(parameters);
        this.methodSecurity = methodSecurity;
    }

    @Override
    protected boolean isApplyPostQueryPermissions() { return methodSecurity != null; }

    @Override
    protected List<R> applyPostQueryPermissions(List<R> results, int requestedCount) { return methodSecurity.applyPermissions(results); }
}
