/*
 * Stand-in for com.google.firebase.functions.FirebaseFunctions (firebase-functions), which no
 * registry serves. The server's functions are not had; HttpsCallableReference answers the calls
 * the code makes from what this device knows.
 */
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
