/*
 * Stand-in for com.google.firebase.auth.UserProfileChangeRequest (firebase-auth), which no
 * registry serves. The project's auth.ProfileInfo is its copy of this request; this class gives it
 * the real name and a builder that builds this type.
 */
package com.google.firebase.auth;

import android.net.Uri;

import auth.ProfileInfo;

public class UserProfileChangeRequest extends ProfileInfo {
    public UserProfileChangeRequest(String displayName, String photoUrl, boolean displayNameDeleted, boolean photoUriDeleted) {
        super(displayName, photoUrl, displayNameDeleted, photoUriDeleted);
    }

    public static class Builder extends ProfileInfo.Builder {
        @Override
        public Builder setDisplayName(String displayName) {
            super.setDisplayName(displayName);
            return this;
        }

        @Override
        public Builder setPhotoUri(Uri uri) {
            super.setPhotoUri(uri);
            return this;
        }

        @Override
        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName, photoUri == null ? null : photoUri.toString(), displayNameDeleted, photoUriDeleted);
        }
    }
}
