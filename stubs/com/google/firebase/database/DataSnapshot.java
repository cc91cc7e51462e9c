/*
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not served):
 * a copy of one node of the local tree.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;
    private final DatabaseReference ref;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.key = ref.path.isEmpty() ? null : ref.path.get(ref.path.size() - 1);
        this.value = value;
    }

    /**
     * The node as the database hands it out: a node whose keys are the indexes 0, 1, 2, ... (more
     * than half of them present) comes back as a List, as an array written there does.
     */
    public Object getValue() {
        return read(value);
    }

    private static Object read(Object node) {
        if (!(node instanceof Map) || ((Map<?, ?>) node).isEmpty()) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            if (!String.valueOf(key).matches("0|[1-9][0-9]{0,8}")) {
                max = -1;
                break;
            }
            max = Math.max(max, Integer.parseInt(String.valueOf(key)));
        }
        if (max >= 0 && map.size() * 2 > max + 1) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(read(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(String.valueOf(entry.getKey()), read(entry.getValue()));
        }
        return result;
    }

    public String getKey() {
        return key;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String part : FirebaseDatabase.split(new ArrayList<String>(), path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return new DataSnapshot(ref.child(path), node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(String.valueOf(entry.getKey())), entry.getValue()));
            }
        }
        return children;
    }
}
