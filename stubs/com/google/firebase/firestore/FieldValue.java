/*
 * Stand-in for com.google.firebase.firestore.FieldValue (Firebase Firestore, not served): the
 * markers the local store turns into a removed field or the time of writing.
 */
package com.google.firebase.firestore;

public abstract class FieldValue {
    private static final FieldValue DELETE = new FieldValue() {};
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue() {};

    FieldValue() {
    }

    public static FieldValue delete() {
        return DELETE;
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    boolean isDelete() {
        return this == DELETE;
    }
}
