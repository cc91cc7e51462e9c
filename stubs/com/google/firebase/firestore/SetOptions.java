/*
 * Stand-in for com.google.firebase.firestore.SetOptions (Firebase Firestore, not served).
 */
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
