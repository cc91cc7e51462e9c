/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth), which no registry serves.
 * The project's auth.User is its copy of this type's model and app.auth.FirebaseUserImpl the user
 * the stand-in FirebaseAuth hands out; this class joins them under the real name.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import auth.User;

public abstract class FirebaseUser extends User {
    public abstract String getTenantId();

    public abstract boolean isAnonymous();

    /**
     * auth.User names a second uid getter and the verified flag; for the user they are the uid and
     * the e-mail's verified flag.
     */
    @Override
    public String getUid2() {
        return getUid();
    }

    @Override
    public boolean isVerified() {
        return isEmailVerified();
    }

    public Task<Void> reload() {
        return FirebaseAuth.getInstance(getFirebaseApp()).reload(this);
    }
}
