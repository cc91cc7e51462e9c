/*
 * Stand-in for com.google.firebase.auth.FirebaseUserMetadata (firebase-auth), which no registry
 * serves: the type of a user's sign-in timestamps (app.auth.UserMetadata).
 */
package com.google.firebase.auth;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public interface FirebaseUserMetadata extends SafeParcelable {
}
