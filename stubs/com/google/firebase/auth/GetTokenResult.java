/*
 * Stand-in for com.google.firebase.auth.GetTokenResult (firebase-auth), which no registry serves:
 * an id token with its claims.
 */
package com.google.firebase.auth;

import java.util.Map;

public class GetTokenResult {
    private final String token;
    private final Map<String, Object> claims;

    public GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims;
    }

    public String getToken() {
        return token;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }

    /**
     * The firebase.sign_in_provider claim ("password", "anonymous", "custom" ...), or null.
     */
    public String getSignInProvider() {
        Object firebase = claims.get("firebase");
        return firebase instanceof Map ? (String) ((Map<?, ?>) firebase).get("sign_in_provider") : null;
    }
}
