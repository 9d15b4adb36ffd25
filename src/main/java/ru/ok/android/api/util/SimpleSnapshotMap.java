/*
 * Every change copies the backing HashMap into a new instance, so a built map is never modified
 * and older snapshots stay valid. A call that changes nothing returns this, and removing the last
 * key returns the shared EMPTY.
 */
package ru.ok.android.api.util;

import java.util.HashMap;

/**
 * Immutable map. with and without return a new map, or this same instance when nothing changes.
 */
public final class SimpleSnapshotMap<K, V> {

    private static final SimpleSnapshotMap<Object, Object> EMPTY =
            new SimpleSnapshotMap<>(new HashMap<Object, Object>());

    private final HashMap<K, V> map;

    private SimpleSnapshotMap(HashMap<K, V> map) {
        this.map = map;
    }

    @SuppressWarnings("unchecked")
    public static <K, V> SimpleSnapshotMap<K, V> empty() {
        // The cast works for any K and V because EMPTY holds no entries and is never modified.
        return (SimpleSnapshotMap<K, V>) EMPTY;
    }

    public SimpleSnapshotMap<K, V> with(K key, V value) {
        // containsKey is checked as well as the value. Adding key k with null to a map without k
        // still copies, while a map that already maps k to null returns itself.
        if (map.containsKey(key) && ObjectsCompat.equals(map.get(key), value)) {
            return this;
        }
        HashMap<K, V> copy = new HashMap<>(map);
        copy.put(key, value);
        return new SimpleSnapshotMap<>(copy);
    }

    public SimpleSnapshotMap<K, V> without(K key) {
        if (!map.containsKey(key)) {
            return this;
        }
        HashMap<K, V> copy = new HashMap<>(map);
        copy.remove(key);
        return copy.isEmpty() ? SimpleSnapshotMap.<K, V>empty() : new SimpleSnapshotMap<>(copy);
    }

    public V get(K key) {
        return map.get(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

}
