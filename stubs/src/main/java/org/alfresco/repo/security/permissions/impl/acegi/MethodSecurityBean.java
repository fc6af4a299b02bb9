// Stand-in for the host's MethodSecurityBean: keeps of a query's results the nodes that the current user
// holds the configured permission on (Read by default).
package org.alfresco.repo.security.permissions.impl.acegi;

import java.util.List;
import java.util.stream.Collectors;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;

public class MethodSecurityBean<R>
{
    private PermissionService permissionService;
    private String permission = PermissionService.READ;

    public void setPermissionService(PermissionService permissionService) { this.permissionService = permissionService; }

    public void setPermission(String permission) { this.permission = permission; }

    public List<R> applyPermissions(List<R> results)
    {
        return results.stream().filter(r -> !(r instanceof NodeRef) || permissionService.hasPermission((NodeRef) r, permission) == AccessStatus.ALLOWED)
                .collect(Collectors.toList());
    }
}
