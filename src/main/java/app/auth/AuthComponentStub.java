package app.auth;

/**
 * Adds no members to FirebaseAuthSettings, so it inherits everything unchanged.
 */
public final class AuthComponentStub extends com.google.firebase.auth.FirebaseAuthSettings {}
