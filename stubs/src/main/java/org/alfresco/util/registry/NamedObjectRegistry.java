// Stand-in for the host's NamedObjectRegistry: objects registered under a name and looked up by it.
package org.alfresco.util.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NamedObjectRegistry<T>
{
    private final Map<String, T> objects = new ConcurrentHashMap<>();

    public void register(String name, T object) { objects.put(name, object); }

    /** The object registered under the name, or null. */
    public T getNamedObject(String name) { return objects.get(name); }
}
