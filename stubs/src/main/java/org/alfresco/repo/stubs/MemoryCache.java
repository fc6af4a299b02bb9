// Stand-in for the host's in-memory cache implementation: a concurrent map.
package org.alfresco.repo.stubs;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.repo.cache.SimpleCache;

public class MemoryCache<K extends Serializable, V> implements SimpleCache<K, V>
{
    private final Map<K, V> map = new ConcurrentHashMap<>();

    @Override
    public V get(K key) { return map.get(key); }

    @Override
    public void put(K key, V value) { map.put(key, value); }

    @Override
    public void remove(K key) { map.remove(key); }
}
