/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthSettings (firebase-auth), which no registry
 * serves. The code only extends it (app.auth.AuthComponentStub) and calls none of its settings.
 */
package com.google.firebase.auth;

public abstract class FirebaseAuthSettings {
}
