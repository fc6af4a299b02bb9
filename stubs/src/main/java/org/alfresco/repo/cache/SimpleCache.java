// Stand-in for the host's SimpleCache: a key-value cache.
package org.alfresco.repo.cache;

import java.io.Serializable;

public interface SimpleCache<K extends Serializable, V>
{
    V get(K key);

    void put(K key, V value);

    void remove(K key);
}
