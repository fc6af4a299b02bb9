// Stand-in for the host's dictionary class hierarchy: each type or aspect's parent class, so that a
// behaviour bound to a class also fires for the classes derived from it. A class with no parent
// given derives from sys:base; parts define their own model classes with define().
package org.alfresco.repo.stubs;

import static org.alfresco.model.ContentModel.*;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.namespace.QName;

public final class ModelClasses
{
    private static final Map<QName, QName> PARENTS = new ConcurrentHashMap<>();

    static
    {
        define(TYPE_CONTAINER, TYPE_BASE);
        define(TYPE_STOREROOT, TYPE_CONTAINER);
        define(TYPE_CMOBJECT, TYPE_BASE);
        define(TYPE_FOLDER, TYPE_CMOBJECT);
        define(TYPE_SYSTEM_FOLDER, TYPE_FOLDER);
        define(TYPE_CONTENT, TYPE_CMOBJECT);
        define(TYPE_AUTHORITY, TYPE_BASE);
        define(TYPE_PERSON, TYPE_AUTHORITY);
    }

    private ModelClasses() { }

    public static void define(QName classQName, QName parent) { PARENTS.put(classQName, parent); }

    public static QName getParent(QName classQName)
    {
        return TYPE_BASE.equals(classQName) ? null : PARENTS.getOrDefault(classQName, TYPE_BASE);
    }

    /** True if the class is the other class or derives from it. */
    public static boolean isSubClass(QName classQName, QName ofClassQName)
    {
        for (QName c = classQName; c != null; c = getParent(c))
        {
            if (c.equals(ofClassQName))
            {
                return true;
            }
        }
        return false;
    }

    /** The defined classes below the class: its children, or with recursive all its descendants. */
    public static Set<QName> getSubClasses(QName classQName, boolean recursive)
    {
        Set<QName> result = new LinkedHashSet<>();
        PARENTS.forEach((c, parent) -> {
            if (recursive ? !c.equals(classQName) && isSubClass(c, classQName) : parent.equals(classQName))
            {
                result.add(c);
            }
        });
        return result;
    }
}
