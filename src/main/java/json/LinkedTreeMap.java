/*
 * Delegates put and entrySet to the Gson map; AbstractMap builds get, size and the other lookups
 * by walking that entry set.
 */
package json;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/** A map that keeps insertion order: Gson's LinkedTreeMap. */
public class LinkedTreeMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> map = new com.google.gson.internal.LinkedTreeMap<>();

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
