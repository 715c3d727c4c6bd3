/* Stand-in for Firebase Realtime Database: a small in-memory replacement, not the real library. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The value at one path at one moment. */
public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    Object node() {
        return node;
    }

    public boolean exists() {
        return node != null;
    }

    /** The key of this path, null for the root. */
    public String getKey() {
        return key;
    }

    /** The children in key order; none for a leaf or a missing path. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                out.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return out;
    }

    /**
     * String, Boolean, Long, Double, a Map (in key order), a List (for keys "0".."n-1"), or null.
     * The returned containers are fresh copies.
     */
    public Object getValue() {
        return plain(node);
    }

    /** The value read into cls through Gson (objects by their fields); null if missing. */
    public <T> T getValue(Class<T> cls) {
        if (node == null) return null;
        return DatabaseReference.GSON.fromJson(DatabaseReference.GSON.toJsonTree(plain(node)), cls);
    }

    private static Object plain(Object n) {
        if (!(n instanceof Map)) return n;
        Map<?, ?> m = (Map<?, ?>) n;
        boolean isList = true;
        int i = 0;
        for (Object k : m.keySet()) {
            if (!k.equals(Integer.toString(i++))) {
                isList = false;
                break;
            }
        }
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (Object v : m.values()) list.add(plain(v));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + node + " }";
    }
}
