/*
 * Stand-in for com.google.firebase.firestore.QuerySnapshot (Firebase Firestore, not served).
 */
package com.google.firebase.firestore;

import java.util.List;

/**
 * Holds the documents that Query.get matched.
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }
}
