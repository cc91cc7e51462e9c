/*
 * Stand-in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth), which no registry
 * serves. It makes the credential; the stand-in FirebaseAuth answers Google sign-in as unavailable.
 */
package com.google.firebase.auth;

import auth.AuthCredential;
import auth.ProviderUserData;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new ProviderUserData(PROVIDER_ID, idToken, accessToken, null, null, null, null);
    }
}
