/*
 * Stand-in for com.google.firebase.firestore.Query (Firebase Firestore, not served): the filters
 * the code uses, answered from the local documents.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Each where call copies the filter list and adds one {field, op, value} triple, so a Query never
 * changes after it is built. get scans the collection's direct documents and keeps those that
 * every filter accepts, and values of different kinds never match.
 */
public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters;

    Query(FirebaseFirestore firestore, String path, List<Object[]> filters) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
    }

    private Query where(String field, String op, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, op, FirebaseFirestore.normalize(value)});
        return new Query(firestore, path, more);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> result = new ArrayList<>();
        String orderField = null;
        for (DocumentSnapshot document : firestore.list(path)) {
            boolean matches = true;
            for (Object[] filter : filters) {
                Object value = document.getData().get((String) filter[0]);
                Integer order = compare(value, filter[2]);
                if ("==".equals(filter[1])) {
                    matches &= order != null && order == 0;
                } else {
                    matches &= order != null && order > 0;
                    orderField = (String) filter[0];
                }
            }
            if (matches) result.add(document);
        }
        // With a range filter the results are ordered by that field first, then by id.
        if (orderField != null) {
            final String field = orderField;
            Collections.sort(result, new Comparator<DocumentSnapshot>() {
                @Override
                public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                    Integer order = Query.compare(a.getData().get(field), b.getData().get(field));
                    return order != null && order != 0 ? order : a.getId().compareTo(b.getId());
                }
            });
        }
        // Unlike Firestore, whose get finishes later, the returned task is already complete.
        return Tasks.forResult(new QuerySnapshot(result));
    }

    /** Compares values of the same kind; null when they cannot be compared. */
    static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp && b instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Map || a instanceof List) return a.equals(b) ? 0 : null;
        return null;
    }
}
