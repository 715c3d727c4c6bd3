/* Stand-in for Firebase Realtime Database: a small in-memory replacement, not the real library. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One in-memory JSON-like tree per process. Inner nodes are TreeMaps ordered by {@link #KEY_ORDER}
 * and are never changed once built (a write copies the maps along its path), so a snapshot can
 * hold a node as it was. Leaves are String, Boolean, Long or Double. Listener callbacks are posted
 * to the main looper.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Keys that are 32-bit integers come first, in numeric order; then the rest, as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private Object root;
    private final List<Registration> listeners = new ArrayList<>();
    private Handler mainHandler;

    private static final class Registration {
        final String[] path;
        final ValueEventListener listener;

        Registration(String[] path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static String[] split(String path) {
        List<String> out = new ArrayList<>();
        if (path != null) {
            for (String s : path.split("/")) {
                if (!s.isEmpty()) out.add(s);
            }
        }
        return out.toArray(new String[0]);
    }

    private static Integer intKey(String k) {
        if (!k.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long v = Long.parseLong(k);
        return v == (int) v ? (int) v : null;
    }

    synchronized void addListener(String[] path, ValueEventListener listener) {
        listeners.add(new Registration(path, listener));
        post(listener, snapshotAt(path));
    }

    synchronized void removeListener(ValueEventListener listener) {
        listeners.removeIf(r -> r.listener == listener);
    }

    /** Stores an already converted tree (null removes) and tells the listeners whose value changed. */
    synchronized void set(String[] path, Object value) {
        List<DataSnapshot> before = new ArrayList<>();
        for (Registration r : listeners) before.add(snapshotAt(r.path));
        root = setAt(root, path, 0, value);
        for (int i = 0; i < listeners.size(); i++) {
            Registration r = listeners.get(i);
            DataSnapshot now = snapshotAt(r.path);
            if (!Objects.equals(before.get(i).node(), now.node())) post(r.listener, now);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = setAt(copy.get(path[i]), path, i + 1, value);
        if (child == null) copy.remove(path[i]);
        else copy.put(path[i], child);
        return copy.isEmpty() ? null : copy;
    }

    private DataSnapshot snapshotAt(String[] path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(path.length == 0 ? null : path[path.length - 1], node);
    }

    private void post(ValueEventListener listener, DataSnapshot snapshot) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> listener.onDataChange(snapshot));
    }
}
