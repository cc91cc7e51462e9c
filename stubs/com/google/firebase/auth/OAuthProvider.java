/*
 * Stand-in for com.google.firebase.auth.OAuthProvider (firebase-auth), which no registry serves:
 * names a web sign-in provider (microsoft.com, yahoo.com, apple.com) with its parameters and
 * scopes. The stand-in FirebaseAuth answers such sign-ins as unavailable.
 */
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The custom parameters and scopes are stored but never read in this stub, whereas Firebase passes
 * them to the provider's web sign-in page.
 */
public class OAuthProvider {
    private final String providerId;
    private final Map<String, String> customParameters;
    private final List<String> scopes;

    private OAuthProvider(Builder builder) {
        this.providerId = builder.providerId;
        this.customParameters = builder.customParameters;
        this.scopes = builder.scopes;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public String getProviderId() {
        return providerId;
    }

    public static class Builder {
        private final String providerId;
        private final Map<String, String> customParameters = new HashMap<>();
        private List<String> scopes = new ArrayList<>();

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder addCustomParameter(String key, String value) {
            customParameters.put(key, value);
            return this;
        }

        public Builder setScopes(List<String> scopes) {
            this.scopes = new ArrayList<>(scopes);
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(this);
        }
    }
}
