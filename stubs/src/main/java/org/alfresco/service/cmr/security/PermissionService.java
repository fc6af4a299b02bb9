// Stand-in for the host's PermissionService: permissions set on nodes for authorities, inherited from
// the parent unless switched off, and checked for the current user.
package org.alfresco.service.cmr.security;

import org.alfresco.service.cmr.repository.NodeRef;

public interface PermissionService
{
    String OWNER_AUTHORITY = "ROLE_OWNER";
    String ALL_AUTHORITIES = "GROUP_EVERYONE";
    String ADMINISTRATOR_AUTHORITY = "ROLE_ADMINISTRATOR";
    String ALL_PERMISSIONS = "All";
    String READ = "Read";
    String WRITE = "Write";
    String WRITE_PROPERTIES = "WriteProperties";
    String DELETE = "Delete";
    String CONSUMER = "Consumer";
    String CONTRIBUTOR = "Contributor";
    String EDITOR = "Editor";
    String COLLABORATOR = "Collaborator";
    String COORDINATOR = "Coordinator";

    String getOwnerAuthority();

    String getAllAuthorities();

    String getAllPermission();

    void setPermission(NodeRef nodeRef, String authority, String permission, boolean allow);

    void setInheritParentPermissions(NodeRef nodeRef, boolean inheritParentPermissions);

    boolean getInheritParentPermissions(NodeRef nodeRef);

    AccessStatus hasPermission(NodeRef nodeRef, String permission);
}
