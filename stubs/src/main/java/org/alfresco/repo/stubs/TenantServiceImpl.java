// Stand-in for the host's tenant service with tenants switched off: one domain, the empty one.
package org.alfresco.repo.stubs;

import org.alfresco.repo.tenant.TenantService;

public class TenantServiceImpl implements TenantService
{
    @Override
    public boolean isEnabled() { return false; }

    @Override
    public String getCurrentUserDomain() { return ""; }

    @Override
    public String getDomainUser(String baseUserName, String tenantDomain) { return baseUserName; }
}
