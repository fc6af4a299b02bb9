// Stand-in for the host's permission service: entries (authority, permission, allowed) per node,
// inherited from the primary parent unless switched off. The check for the current user looks at the
// node, then up its parents: a matching denial there wins, else a matching grant allows; nothing
// found denies. Administrators (admin, the system user, members of GROUP_ALFRESCO_ADMINISTRATORS)
// are allowed everything. Groups of permissions: All and Coordinator hold every permission,
// Collaborator and Editor hold Read and Write, Consumer and Contributor hold Read, Write holds
// WriteProperties.
package org.alfresco.repo.stubs;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.security.PermissionService;

public class PermissionServiceImpl implements PermissionService
{
    public static final String ADMINISTRATORS_GROUP = "GROUP_ALFRESCO_ADMINISTRATORS";

    /**
     * Only these five names expand to other permissions here, and Read expands to nothing. In the
     * host's permission model, Read also covers ReadProperties, ReadChildren and ReadContent,
     * Contributor also covers AddChildren, and Write also covers WriteContent. So a check for one
     * of those finer permissions finds no grant in an entry that would give it in the host.
     */
    private static final Map<String, Set<String>> GROUPS = Map.of(
            COLLABORATOR, Set.of(READ, WRITE, WRITE_PROPERTIES),
            EDITOR, Set.of(READ, WRITE, WRITE_PROPERTIES),
            CONTRIBUTOR, Set.of(READ),
            CONSUMER, Set.of(READ),
            WRITE, Set.of(WRITE, WRITE_PROPERTIES));

    private record Entry(String authority, String permission, boolean allow) { }

    private final Map<NodeRef, List<Entry>> entries = new ConcurrentHashMap<>();
    private final Set<NodeRef> notInheriting = ConcurrentHashMap.newKeySet();
    private NodeService nodeService;
    private AuthorityService authorityService;
    private OwnableService ownableService;

    public void setNodeService(NodeService nodeService) { this.nodeService = nodeService; }
    public void setAuthorityService(AuthorityService authorityService) { this.authorityService = authorityService; }
    public void setOwnableService(OwnableService ownableService) { this.ownableService = ownableService; }

    @Override
    public String getOwnerAuthority() { return OWNER_AUTHORITY; }

    @Override
    public String getAllAuthorities() { return ALL_AUTHORITIES; }

    @Override
    public String getAllPermission() { return ALL_PERMISSIONS; }

    @Override
    public void setPermission(NodeRef nodeRef, String authority, String permission, boolean allow)
    {
        List<Entry> list = entries.computeIfAbsent(nodeRef, n -> new CopyOnWriteArrayList<>());
        synchronized (list)
        {
            list.removeIf(e -> e.authority.equals(authority) && e.permission.equals(permission));
            list.add(new Entry(authority, permission, allow));
        }
    }

    @Override
    public void setInheritParentPermissions(NodeRef nodeRef, boolean inheritParentPermissions)
    {
        if (inheritParentPermissions)
        {
            notInheriting.remove(nodeRef);
        }
        else
        {
            notInheriting.add(nodeRef);
        }
    }

    @Override
    public boolean getInheritParentPermissions(NodeRef nodeRef) { return !notInheriting.contains(nodeRef); }

    private static boolean isAdmin(String userName, Set<String> authorities)
    {
        return AuthenticationUtil.getSystemUserName().equals(userName) || AuthenticationUtil.getAdminUserName().equals(userName)
                || authorities.contains(ADMINISTRATORS_GROUP);
    }

    @Override
    public AccessStatus hasPermission(NodeRef nodeRef, String permission)
    {
        String user = AuthenticationUtil.getRunAsUser();
        if (user == null)
        {
            return AccessStatus.DENIED;
        }
        Set<String> authorities = new HashSet<>(authorityService.getContainingAuthorities(null, user, false));
        if (isAdmin(user, authorities))
        {
            return AccessStatus.ALLOWED;
        }
        // A node that does not exist is neither allowed nor denied to a user (callers then find it missing).
        if (!nodeService.exists(nodeRef))
        {
            // A null node gives DENIED here, while the host's permission service answers ALLOWED
            // for a null node.
            return nodeRef == null ? AccessStatus.DENIED : AccessStatus.UNDETERMINED;
        }
        authorities.add(user);
        authorities.add(ALL_AUTHORITIES);
        if (user.equals(ownableService.getOwner(nodeRef)))
        {
            authorities.add(OWNER_AUTHORITY);
        }
        for (NodeRef node = nodeRef; node != null; node = notInheriting.contains(node) ? null : nodeService.getPrimaryParent(node).getParentRef())
        {
            boolean allowed = false;
            for (Entry entry : entries.getOrDefault(node, List.of()))
            {
                if (authorities.contains(entry.authority) && grants(entry.permission, permission))
                {
                    if (!entry.allow)
                    {
                        return AccessStatus.DENIED;
                    }
                    allowed = true;
                }
            }
            if (allowed)
            {
                return AccessStatus.ALLOWED;
            }
        }
        return AccessStatus.DENIED;
    }

    private static boolean grants(String granted, String wanted)
    {
        return granted.equals(wanted) || ALL_PERMISSIONS.equals(granted) || COORDINATOR.equals(granted)
                || GROUPS.getOrDefault(granted, Set.of()).contains(wanted);
    }
}
