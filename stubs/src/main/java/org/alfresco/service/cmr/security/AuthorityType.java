// Stand-in for the host's AuthorityType: the kinds of authority and the prefixes of their names.
package org.alfresco.service.cmr.security;

public enum AuthorityType
{
    ADMIN("ROLE_ADMINISTRATOR"), EVERYONE("GROUP_EVERYONE"), OWNER("ROLE_OWNER"), GUEST("ROLE_GUEST"),
    GROUP("GROUP_"), ROLE("ROLE_"), USER("");

    private final String prefix;

    AuthorityType(String prefix) { this.prefix = prefix; }

    /** The prefix of GROUP and ROLE names, or the whole name of the fixed authorities. */
    public String getPrefixString() { return prefix; }

    public static AuthorityType getAuthorityType(String authority)
    {
        for (AuthorityType type : new AuthorityType[] { ADMIN, EVERYONE, OWNER, GUEST })
        {
            if (type.prefix.equals(authority))
            {
                return type;
            }
        }
        return authority.startsWith(GROUP.prefix) ? GROUP : authority.startsWith(ROLE.prefix) ? ROLE : USER;
    }
}
