/*
 * Stand-in for com.google.firebase.database.Query (Firebase Realtime Database, not served): the
 * ordering, range and limit the code asks for, answered from the local tree.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private String orderByChild;
    private Double startAt;
    private Integer limitToFirst;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private Query with(String orderByChild, Double startAt, Integer limitToFirst) {
        Query query = new Query(database, path);
        query.orderByChild = orderByChild;
        query.startAt = startAt;
        query.limitToFirst = limitToFirst;
        return query;
    }

    public Query orderByChild(String path) {
        return with(path, startAt, limitToFirst);
    }

    public Query startAt(double value) {
        return with(orderByChild, value, limitToFirst);
    }

    public Query limitToFirst(int limit) {
        return with(orderByChild, startAt, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.deliver(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.watch(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unwatch(path, listener);
    }

    DataSnapshot snapshot() {
        Object value = database.read(path);
        if (!(value instanceof Map)) {
            return new DataSnapshot(getRef(), value);
        }
        final Map<?, ?> children = (Map<?, ?>) value;
        List<String> keys = new ArrayList<>();
        for (Object key : children.keySet()) keys.add(String.valueOf(key));
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                if (orderByChild != null) {
                    int byValue = compareValues(childValue(children.get(a)), childValue(children.get(b)));
                    if (byValue != 0) return byValue;
                }
                // With no orderByChild, children are ordered by key alone; Firebase orders a query
                // by priority first, which this local tree does not keep.
                return compareKeys(a, b);
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys) {
            if (limitToFirst != null && result.size() >= limitToFirst) break;
            if (startAt != null && compareValues(orderByChild != null ? childValue(children.get(key)) : key, startAt) < 0) continue;
            result.put(key, sortedByKey(children.get(key)));
        }
        return new DataSnapshot(getRef(), result.isEmpty() ? null : result);
    }

    /** Nested children come in key order, as the database gives them. */
    private static Object sortedByKey(Object node) {
        if (!(node instanceof Map)) return node;
        List<String> keys = new ArrayList<>();
        for (Object key : ((Map<?, ?>) node).keySet()) keys.add(String.valueOf(key));
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return compareKeys(a, b);
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys) result.put(key, sortedByKey(((Map<?, ?>) node).get(key)));
        return result;
    }

    private Object childValue(Object node) {
        for (String part : FirebaseDatabase.split(new ArrayList<String>(), orderByChild)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return node;
    }

    /** The database's order: null, false, true, numbers, strings, then nodes. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    /** Keys that are whole numbers come first in numeric order, the rest follow as text. */
    private static int compareKeys(String a, String b) {
        Long x = asLong(a);
        Long y = asLong(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    }

    private static Long asLong(String key) {
        try {
            // Any key that Long.parseLong accepts counts as numeric, up to 64 bits, while Firebase
            // puts only keys that parse as 32-bit integers first in numeric order.
            return Long.parseLong(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
