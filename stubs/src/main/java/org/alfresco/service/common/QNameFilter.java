// Stand-in for the host's QNameFilter: a set of excluded names as prefix strings ("cm:thumbnail"),
// where "*" matches any run of characters ("smf:*").
package org.alfresco.service.common;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

public class QNameFilter
{
    private final Set<String> excluded = new CopyOnWriteArraySet<>();

    public QNameFilter()
    {
    }

    public QNameFilter(Collection<String> excluded) { addAll(excluded); }

    public void addAll(Collection<String> names) { excluded.addAll(names); }

    public boolean isExcluded(String name)
    {
        for (String pattern : excluded)
        {
            if (pattern.equals(name) || (pattern.contains("*")
                    && Pattern.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"), name)))
            {
                return true;
            }
        }
        return false;
    }
}
