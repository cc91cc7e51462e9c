/*
 * Stand-in for Firebase Firestore (com.google.firebase:firebase-firestore), which no registry
 * serves. There is no server: documents are kept in memory and in the app's files dir
 * (firebase-firestore.json), and gets and queries are answered from them.
 */
package com.google.firebase.firestore;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps each document as a nested map under its full slash-separated path in one sorted map,
 * loaded from the JSON file when built and rewritten whole after every write or delete when a file
 * is set, while reads hand out deep copies. A write goes through apply, which merges nested maps
 * when merge is set, and normalize, which stores whole numbers as Long and floats as Double.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final File file;

    private FirebaseFirestore(File file) {
        this.file = file;
        if (file != null && file.exists()) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String path = keys.next();
                    documents.put(path, fromJson(json.getJSONObject(path)));
                }
            } catch (IOException | JSONException ignored) {
                // an unreadable file starts an empty store
            }
        }
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            instance = new FirebaseFirestore(context != null ? new File(context.getFilesDir(), "firebase-firestore.json") : null);
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : copy(data);
    }

    /** Documents directly in the collection at path, ordered by id. */
    synchronized List<DocumentSnapshot> list(String path) {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(path + "/").entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(path + "/")) break;
            if (key.indexOf('/', path.length() + 1) < 0) {
                result.add(new DocumentSnapshot(new DocumentReference(this, key), copy(entry.getValue())));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Map<String, Object> data, boolean merge) {
        // Without merge, a FieldValue.delete() value is silently dropped here, while Firestore
        // rejects it in a set without merge by throwing IllegalArgumentException.
        Map<String, Object> target = merge && documents.containsKey(path) ? documents.get(path) : new LinkedHashMap<String, Object>();
        apply(target, data);
        documents.put(path, target);
        save();
    }

    synchronized void delete(String path) {
        documents.remove(path);
        save();
    }

    @SuppressWarnings("unchecked")
    private static void apply(Map<String, Object> target, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof FieldValue && ((FieldValue) value).isDelete()) {
                target.remove(entry.getKey());
            } else if (value instanceof Map && target.get(entry.getKey()) instanceof Map) {
                apply((Map<String, Object>) target.get(entry.getKey()), (Map<String, Object>) value);
            } else {
                target.put(entry.getKey(), normalize(value));
            }
        }
    }

    /** Integers are kept as Long and floats as Double, as the store returns them. */
    static Object normalize(Object value) {
        // A serverTimestamp marker becomes the device clock at the time of writing, whereas
        // Firestore fills in the server's time.
        if (value instanceof FieldValue) return new Timestamp(new Date());
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getValue() instanceof FieldValue && ((FieldValue) entry.getValue()).isDelete())) {
                    result.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
                }
            }
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) result.add(normalize(item));
            return result;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> data) {
        return (Map<String, Object>) copyValue(data);
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
            }
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) result.add(copyValue(item));
            return result;
        }
        return value;
    }

    private void save() {
        if (file == null) return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
                json.put(entry.getKey(), toJson(entry.getValue()));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
            // the documents stay in memory
        }
    }

    // A Timestamp is saved as {"__seconds": s, "__nanoseconds": n}.
    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Timestamp) {
            return new JSONObject().put("__seconds", ((Timestamp) value).getSeconds()).put("__nanoseconds", ((Timestamp) value).getNanoseconds());
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        }
        if (value instanceof List) {
            JSONArray json = new JSONArray();
            for (Object item : (List<?>) value) json.put(toJson(item));
            return json;
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static Map<String, Object> fromJson(JSONObject json) throws JSONException {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, fromJsonValue(json.get(key)));
        }
        return result;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.length() == 2 && json.has("__seconds") && json.has("__nanoseconds")) {
                return new Timestamp(json.getLong("__seconds"), json.getInt("__nanoseconds"));
            }
            return fromJson(json);
        }
        if (value instanceof JSONArray) {
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) result.add(fromJsonValue(((JSONArray) value).get(i)));
            return result;
        }
        return value == JSONObject.NULL ? null : normalize(value);
    }
}
