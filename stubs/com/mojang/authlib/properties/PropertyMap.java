// Stand-in for authlib's com.mojang.authlib.properties.PropertyMap: a multimap of profile properties by name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public Collection<Property> get(String key) {
        List<Property> values = map.get(key);
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public boolean put(String key, Property value) {
        return map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public boolean putAll(String key, Iterable<? extends Property> values) {
        boolean changed = false;
        for (Property value : values) {
            changed |= put(key, value);
        }
        return changed;
    }

    public Collection<Property> removeAll(Object key) {
        List<Property> removed = map.remove(key);
        return removed == null ? new ArrayList<>() : removed;
    }

    public java.util.Set<String> keySet() {
        return map.keySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
