/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * registry serves. There is no server: the tree is kept in memory and in the app's files dir
 * (firebase-database.json), and reads, queries, listeners and transactions are answered from it.
 */
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final File file;
    private final List<Query> watchers = new ArrayList<>();
    private final List<ValueEventListener> watcherListeners = new ArrayList<>();

    private FirebaseDatabase(File file) {
        this.file = file;
        if (file != null && file.exists()) {
            try {
                root.putAll(fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))));
            } catch (IOException | JSONException ignored) {
                // an unreadable file starts an empty tree
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            instance = new FirebaseDatabase(context != null ? new File(context.getFilesDir(), "firebase-database.json") : null);
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(new ArrayList<>(), path));
    }

    static List<String> split(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        for (String part : path.split("/")) {
            if (!part.isEmpty()) result.add(part);
        }
        return result;
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /** Writes each value at its path under base (null removes), saves the tree and tells the listeners. */
    synchronized void write(List<String> base, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            List<String> path = split(base, entry.getKey());
            put(root, path, 0, normalize(entry.getValue()));
        }
        save();
        for (int i = 0; i < watchers.size(); i++) {
            List<String> watched = watchers.get(i).path;
            int n = Math.min(watched.size(), base.size());
            // Every listener whose path is an ancestor or descendant of the written path gets a
            // fresh snapshot, even when its data did not change; the Firebase client fires
            // onDataChange only when the data at that location changes.
            if (watched.subList(0, n).equals(base.subList(0, n))) {
                deliver(watchers.get(i), watcherListeners.get(i));
            }
        }
    }

    synchronized void watch(Query query, ValueEventListener listener) {
        watchers.add(query);
        watcherListeners.add(listener);
        deliver(query, listener);
    }

    synchronized void unwatch(List<String> path, ValueEventListener listener) {
        for (int i = watchers.size() - 1; i >= 0; i--) {
            if (watcherListeners.get(i) == listener && watchers.get(i).path.equals(path)) {
                watchers.remove(i);
                watcherListeners.remove(i);
            }
        }
    }

    void deliver(final Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = query.snapshot();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, List<String> path, int index, Object value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null) node.remove(key);
            else node.put(key, value);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) return;
            child = new LinkedHashMap<String, Object>();
            node.put(key, child);
        }
        put((Map<String, Object>) child, path, index + 1, value);
        // the database keeps no empty nodes
        if (((Map<String, Object>) child).isEmpty()) node.remove(key);
    }

    /** Integers are kept as Long and floats as Double, as the database returns them; ServerValue.TIMESTAMP becomes the time of writing. */
    static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // The time comes from this device's clock, where Firebase fills in the server's time.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return System.currentTimeMillis();
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) result.put(String.valueOf(entry.getKey()), child);
            }
            return result.isEmpty() ? null : result;
        }
        if (value instanceof List) {
            Map<String, Object> result = new LinkedHashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) result.put(String.valueOf(i), child);
            }
            return result.isEmpty() ? null : result;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        // Objects of any other type are stored unchanged in this stub; the Firebase client turns a
        // bean into a map of its properties and rejects types it cannot store.
        return value;
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            result.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return result;
    }

    private void save() {
        if (file == null) return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new JSONObject(root).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the tree stays in memory
        }
    }

    private static Map<String, Object> fromJson(JSONObject json) throws JSONException {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            result.put(key, value instanceof JSONObject ? fromJson((JSONObject) value) : normalize(value));
        }
        return result;
    }
}
