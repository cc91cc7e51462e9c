/*
 * Stand-in for com.google.firebase.firestore.CollectionReference (Firebase Firestore, not served).
 */
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, new ArrayList<Object[]>());
    }

    public DocumentReference document(String documentPath) {
        // The path is joined unchecked; Firestore throws when the result is not a document path.
        return new DocumentReference(firestore, path + "/" + documentPath);
    }
}
