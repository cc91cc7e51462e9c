/*
 * Part of the stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no registry
 * serves. There is no sign-in service: accounts are kept on this device, in the app's
 * SharedPreferences, with a salted SHA-256 of the password, and the signed-in account's uid is
 * remembered there too. FirebaseAuth and FirebaseFunctions ("EMAIL_get_provider") read it.
 */
package com.google.firebase.auth.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

public final class AccountStore {
    private static final SecureRandom random = new SecureRandom();
    private final SharedPreferences prefs;

    public AccountStore(FirebaseApp app) {
        this.prefs = app.getApplicationContext().getSharedPreferences("firebase_auth_accounts_" + app.getName(), Context.MODE_PRIVATE);
    }

    public JSONObject findByUid(String uid) {
        String json = uid == null ? null : prefs.getString("uid:" + uid, null);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject findByEmail(String email) {
        return email == null ? null : findByUid(prefs.getString("email:" + email.trim().toLowerCase(Locale.ROOT), null));
    }

    /**
     * A new account; a null email and password make an anonymous one.
     */
    public JSONObject create(String email, String password) {
        JSONObject account = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            account.put("uid", randomString(21));
            if (email != null) {
                String salt = randomString(16);
                account.put("email", email.trim());
                account.put("salt", salt);
                account.put("passwordHash", hash(salt, password));
            }
            account.put("emailVerified", false);
            account.put("createdAt", now);
            account.put("lastSignInAt", now);
        } catch (JSONException ignored) {
        }
        save(account);
        return account;
    }

    public boolean checkPassword(JSONObject account, String password) {
        return password != null && account.optString("passwordHash").equals(hash(account.optString("salt"), password));
    }

    public void save(JSONObject account) {
        SharedPreferences.Editor editor = prefs.edit().putString("uid:" + account.optString("uid"), account.toString());
        if (account.has("email")) {
            editor.putString("email:" + account.optString("email").toLowerCase(Locale.ROOT), account.optString("uid"));
        }
        editor.apply();
    }

    public void remove(JSONObject account) {
        SharedPreferences.Editor editor = prefs.edit().remove("uid:" + account.optString("uid"));
        if (account.has("email")) {
            editor.remove("email:" + account.optString("email").toLowerCase(Locale.ROOT));
        }
        editor.apply();
    }

    public String getSignedInUid() {
        return prefs.getString("signed_in", null);
    }

    public void setSignedInUid(String uid) {
        prefs.edit().putString("signed_in", uid).apply();
    }

    /**
     * An unsigned JWT for the account, valid for an hour, with the claims a real id token carries
     * (sub, email, firebase.sign_in_provider ...).
     */
    public static String newIdToken(JSONObject account, long issuedAt) {
        try {
            boolean anonymous = !account.has("email");
            JSONObject firebase = new JSONObject().put("sign_in_provider", anonymous ? "anonymous" : "password");
            JSONObject claims = new JSONObject()
                    .put("iss", "local")
                    .put("sub", account.optString("uid"))
                    .put("user_id", account.optString("uid"))
                    .put("iat", issuedAt / 1000)
                    .put("exp", issuedAt / 1000 + 3600)
                    .put("firebase", firebase);
            if (!anonymous) {
                claims.put("email", account.optString("email")).put("email_verified", account.optBoolean("emailVerified"));
            }
            // The header says alg none and the signature part is empty, whereas Firebase id tokens
            // are RS256-signed with a securetoken issuer, so verifiers such as the Admin SDK would
            // reject these tokens.
            return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
