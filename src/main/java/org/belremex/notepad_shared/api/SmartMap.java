/*
 * Map decorator that forwards every call to a wrapped map. It sets a modified flag when put,
 * remove, putAll or clear change the contents, and callers read or reset the flag with isModified
 * and setModified. Edits made through the keySet, values or entrySet views go straight to the
 * wrapped map and leave the flag as it was.
 */
package org.belremex.notepad_shared.api;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmartMap<K, V> implements Map<K, V>, Serializable {

    private final AtomicBoolean modified = new AtomicBoolean(false);

    private final Map<K, V> wrapped;

    private SmartMap(Map<K, V> wrapped) {
        this.wrapped = wrapped;
    }

    public static <K, V> SmartMap<K, V> wrap(Map<K, V> map) {
        return new SmartMap<>(map);
    }

    /**
     * The copy takes over the source's flag when the source is a SmartMap, and any other map
     * counts as modified. For example, copying an unmodified SmartMap gives false, while copying a
     * HashMap gives true.
     */
    public static <K, V> SmartMap<K, V> copyAndWrap(Map<K, V> map) {
        SmartMap<K, V> copy = new SmartMap<K, V>(new HashMap<K, V>(map));
        if (map instanceof SmartMap) {
            SmartMap smartMap = (SmartMap) map;
            copy.modified.set(smartMap.modified.get());
        } else {
            copy.modified.set(true);
        }
        return copy;
    }

    public boolean isModified() {
        return modified.get();
    }

    public void setModified(boolean modified) {
        this.modified.set(modified);
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return wrapped.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return wrapped.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return wrapped.get(key);
    }

    @Override
    public V put(K key, V value) {
        V old = wrapped.put(key, value);
        // Flags only a changed value: putting a value equal to the old one, or null where get
        // returned null, leaves the flag alone. For example, put("a", 1) over 1 does nothing,
        // while put("a", 1) over 2 sets the flag.
        if ((old == null && value != null) || (old != null && !old.equals(value))) {
            setModified(true);
        }
        return old;
    }

    @Override
    public V remove(Object key) {
        V old = wrapped.remove(key);
        // A null return means either no mapping or a null value, so removing a key mapped to null
        // does not set the flag.
        if (old != null) {
            setModified(true);
        }
        return old;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        wrapped.putAll(map);
        if (!map.isEmpty()) {
            setModified(true);
        }
    }

    @Override
    public void clear() {
        if (!isEmpty()) {
            setModified(true);
        }
        wrapped.clear();
    }

    @Override
    public Set<K> keySet() {
        return wrapped.keySet();
    }

    @Override
    public Collection<V> values() {
        return wrapped.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return wrapped.entrySet();
    }
}
