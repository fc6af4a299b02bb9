// Stand-in for the host's TenantService: tenant domains of user names.
package org.alfresco.repo.tenant;

public interface TenantService
{
    boolean isEnabled();

    String getCurrentUserDomain();

    String getDomainUser(String baseUserName, String tenantDomain);
}
