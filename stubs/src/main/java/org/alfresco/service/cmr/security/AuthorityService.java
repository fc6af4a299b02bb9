// Stand-in for the host's AuthorityService: groups ("GROUP_" names) and their members, users and groups.
package org.alfresco.service.cmr.security;

import java.util.Set;

public interface AuthorityService
{
    /** The full name of the authority, e.g. GROUP and "sales" give "GROUP_sales". */
    String getName(AuthorityType type, String shortName);

    boolean authorityExists(String name);

    /** Creates the authority and, if a parent is given, adds it to that parent group; returns its full name. */
    String createAuthority(AuthorityType type, String parentName, String shortName);

    void addAuthority(String parentName, String childName);

    /** The groups the authority belongs to of the given type (any if null), directly or also through groups. */
    Set<String> getContainingAuthorities(AuthorityType type, String name, boolean immediate);
}
