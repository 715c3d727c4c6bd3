/* Stand-in for Firebase Realtime Database: a small in-memory replacement, not the real library. */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** A path in the in-memory database. */
public class DatabaseReference {
    static final Gson GSON = new Gson();

    private static long lastPushStamp;

    private final FirebaseDatabase db;
    private final String[] path;

    DatabaseReference(FirebaseDatabase db, String[] path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        String[] more = FirebaseDatabase.split(key);
        String[] p = Arrays.copyOf(path, path.length + more.length);
        System.arraycopy(more, 0, p, path.length, more.length);
        return new DatabaseReference(db, p);
    }

    /**
     * A child with a new key: "-" and 16 digits (epoch millis times 1000 plus a counter), so
     * string order is creation order.
     */
    public DatabaseReference push() {
        long stamp;
        synchronized (DatabaseReference.class) {
            stamp = Math.max(System.currentTimeMillis() * 1000, lastPushStamp + 1);
            lastPushStamp = stamp;
        }
        return child(String.format("-%016d", stamp));
    }

    /** Stores value as a tree (objects by their fields, through Gson). Null or empty removes. */
    public void setValue(Object value) {
        db.set(path, value == null ? null : toTree(GSON.toJsonTree(value)));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(listener);
    }

    /** Maps (and arrays, keyed "0", "1", ...) become key-ordered TreeMaps; empty ones become null. */
    private static Object toTree(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        TreeMap<String, Object> map = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                Object v = toTree(en.getValue());
                if (v != null) map.put(en.getKey(), v);
            }
        } else if (e.isJsonArray()) {
            int i = 0;
            for (JsonElement item : e.getAsJsonArray()) {
                Object v = toTree(item);
                if (v != null) map.put(Integer.toString(i), v);
                i++;
            }
        } else {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            return number(p.getAsNumber());
        }
        return map.isEmpty() ? null : map;
    }

    /** Whole numbers are kept as Long, others as Double. */
    private static Object number(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) {
            return n.longValue();
        }
        try {
            BigDecimal d = new BigDecimal(n.toString());
            BigInteger whole = d.toBigIntegerExact();
            if (whole.bitLength() < 64) return whole.longValue();
        } catch (ArithmeticException | NumberFormatException ignored) {
            // not a whole number (or NaN / Infinity)
        }
        return n.doubleValue();
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
