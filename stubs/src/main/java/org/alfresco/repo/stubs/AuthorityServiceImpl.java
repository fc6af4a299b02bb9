// Stand-in for the host's authority service: groups and their members (users and groups) in memory;
// users exist as authorities when a person has their name.
package org.alfresco.repo.stubs;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PersonService;

public class AuthorityServiceImpl implements AuthorityService
{
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();
    private PersonService personService;

    public void setPersonService(PersonService personService) { this.personService = personService; }

    @Override
    public String getName(AuthorityType type, String shortName)
    {
        if (type == AuthorityType.GROUP || type == AuthorityType.ROLE)
        {
            // A short name that already carries the prefix is kept as it is, while Alfresco's
            // getName adds the prefix again.
            return shortName.startsWith(type.getPrefixString()) ? shortName : type.getPrefixString() + shortName;
        }
        return type == AuthorityType.USER ? shortName : type.getPrefixString();
    }

    @Override
    public boolean authorityExists(String name)
    {
        switch (AuthorityType.getAuthorityType(name))
        {
            case GROUP:
            case ROLE:
                return members.containsKey(name);
            case USER:
                return personService.personExists(name);
            default:
                return true;
        }
    }

    @Override
    public String createAuthority(AuthorityType type, String parentName, String shortName)
    {
        if (type != AuthorityType.GROUP && type != AuthorityType.ROLE)
        {
            throw new IllegalArgumentException("Only groups and roles can be created, not " + type);
        }
        String name = getName(type, shortName);
        if (members.putIfAbsent(name, ConcurrentHashMap.newKeySet()) != null)
        {
            throw new IllegalArgumentException("Authority already exists: " + name);
        }
        if (parentName != null)
        {
            addAuthority(parentName, name);
        }
        return name;
    }

    @Override
    public void addAuthority(String parentName, String childName)
    {
        // Unknown names give IllegalArgumentException here, and nothing stops a group from being
        // added below its own member. Alfresco throws UnknownAuthorityException for unknown names
        // and rejects such cycles.
        if (!members.containsKey(parentName) || !authorityExists(childName))
        {
            throw new IllegalArgumentException("Unknown authority: " + (members.containsKey(parentName) ? childName : parentName));
        }
        members.get(parentName).add(childName);
    }

    @Override
    public Set<String> getContainingAuthorities(AuthorityType type, String name, boolean immediate)
    {
        Set<String> found = new LinkedHashSet<>();
        Deque<String> todo = new ArrayDeque<>(Set.of(name));
        while (!todo.isEmpty())
        {
            String member = todo.poll();
            members.forEach((group, groupMembers) -> {
                if (groupMembers.contains(member) && found.add(group) && !immediate)
                {
                    todo.add(group);
                }
            });
        }
        return ofType(found, type);
    }

    private static Set<String> ofType(Set<String> names, AuthorityType type)
    {
        names.removeIf(n -> type != null && AuthorityType.getAuthorityType(n) != type);
        return names;
    }
}
