/*
 * Stand-in for com.google.firebase.functions.HttpsCallableReference (firebase-functions), which
 * no registry serves. The server code is not had; each call the app makes is answered here:
 * - EMAIL_get_provider: {"data": 1} when an e-mail/password account with that e-mail is kept on
 *   this device (the only provider the sign-in stand-in has), {"data": 0} otherwise;
 * - referallink: {"link": invite link for the referring user}, built locally; called with a
 *   rewardAmount (the invited, signed-in user claims the reward of the inviter's link): an inviter
 *   that is an account here and not the caller, for a caller not rewarded before, gets the
 *   invitation counted (Realtime Database v1/users/<inviter>/cg/rf/rt, which the inviter's app
 *   reads), the amount is added to the flowers of both the caller and the inviter
 *   (v1/users/<uid>/ea/fl, the balance the app takes) and the reply is {"reward": amount};
 *   else {"error": {"code": 2}} (no such inviter), 4 (the caller used an invitation before) or
 *   5 (the caller's own link);
 * - Payment_Fail: the error code is recorded in the app's preferences, {"data": "ok"};
 * - RESTORE_PURCHASE: no purchase is recorded here, so it always refuses, in the reply form the app
 *   reads, {"error": {"message": ...}}: the order id is not a Play order id, or no purchase with it
 *   is recorded for the package; it never restores anything;
 * - IN_GAME_PURCHASE (hints for flowers the user earned, no store purchase): for the signed-in
 *   caller with at least `flowers` in v1/users/<uid>/ea/fl, those flowers are taken and `hints` added
 *   to v1/users/<uid>/bo/hi/<hintType> (1 easy, 2 smart), in transactions, and the reply is
 *   {"data": "ok"}; too few flowers: {"error": {"code": 2}}, nothing changed; no signed-in caller or
 *   a hint type other than 1 or 2: {"error": {"code": 1}};
 * - PROMOCODE_activate (it would grant paid access) and any other name always fail with
 *   PERMISSION_DENIED.
 */
package com.google.firebase.functions;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.internal.AccountStore;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : new HashMap<>();
        HashMap<String, Object> result = new HashMap<>();
        switch (name) {
            case "EMAIL_get_provider": {
                Object email = args.get("email");
                boolean known = email != null && new AccountStore(FirebaseApp.getInstance()).findByEmail(String.valueOf(email)) != null;
                result.put("data", known ? 1 : 0);
                return Tasks.forResult(new HttpsCallableResult(result));
            }
            case "referallink":
                if (args.containsKey("rewardAmount")) {
                    return Tasks.forResult(new HttpsCallableResult(claimReward(String.valueOf(args.get("referralUserId")), args.get("rewardAmount"))));
                }
                // Base of the invite links, read at each call: a setting (system property) may point it elsewhere.
                result.put("link", System.getProperty("invite.base.url", "https://invite.example/") + "?invitedby=" + args.get("referralUserId"));
                return Tasks.forResult(new HttpsCallableResult(result));
            case "RESTORE_PURCHASE": {
                String orderId = String.valueOf(args.get("order_id"));
                HashMap<String, Object> error = new HashMap<>();
                error.put("message", !orderId.matches("GPA\\.\\d{4}-\\d{4}-\\d{4}-\\d{5}(\\.\\.\\d+)?")
                        ? "\"" + orderId + "\" is not a Google Play order id."
                        : "No purchase with order id " + orderId + " is recorded for " + args.get("package_name") + ".");
                result.put("error", error);
                return Tasks.forResult(new HttpsCallableResult(result));
            }
            case "IN_GAME_PURCHASE":
                return Tasks.forResult(new HttpsCallableResult(buyHints(args.get("flowers"), args.get("hints"), args.get("hintType"))));
            case "Payment_Fail":
                recordPaymentFailure(args.get("error_code"));
                result.put("data", "ok");
                return Tasks.forResult(new HttpsCallableResult(result));
            default:
                return Tasks.forException(new FirebaseFunctionsException("Permission denied: " + name + " is not available on this device.",
                        FirebaseFunctionsException.Code.PERMISSION_DENIED, null));
        }
    }

    /** The reward of an invitation for the signed-in caller, or the error code of the refusal. */
    private static HashMap<String, Object> claimReward(String inviter, Object amount) {
        AccountStore accounts = new AccountStore(FirebaseApp.getInstance());
        String caller = accounts.getSignedInUid();
        SharedPreferences claims = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase_functions_referrals", Context.MODE_PRIVATE);
        HashMap<String, Object> result = new HashMap<>();
        int code = inviter.equals(caller) ? 5 : accounts.findByUid(inviter) == null || caller == null ? 2
                : claims.contains("invited:" + caller) ? 4 : 0;
        if (code != 0) {
            HashMap<String, Object> error = new HashMap<>();
            error.put("code", code);
            result.put("error", error);
            return result;
        }
        claims.edit().putString("invited:" + caller, inviter).apply();
        DatabaseReference users = FirebaseDatabase.getInstance().getReference("v1").child("users");
        add(users.child(inviter).child("cg").child("rf").child("rt"), 1);
        int reward = Integer.parseInt(String.valueOf(amount));
        add(users.child(inviter).child("ea").child("fl"), reward);
        add(users.child(caller).child("ea").child("fl"), reward);
        result.put("reward", amount);
        return result;
    }

    /** Hints for the signed-in caller's flowers, or the error code of the refusal. */
    private static HashMap<String, Object> buyHints(Object flowers, Object hints, Object hintType) {
        String caller = new AccountStore(FirebaseApp.getInstance()).getSignedInUid();
        final int price = Integer.parseInt(String.valueOf(flowers));
        final boolean[] paid = {false};
        String type = String.valueOf(hintType);
        boolean valid = caller != null && (type.equals("1") || type.equals("2"));
        DatabaseReference user = FirebaseDatabase.getInstance().getReference("v1").child("users").child(String.valueOf(caller));
        if (valid) {
            user.child("ea").child("fl").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData value) {
                    int balance = value.getValue() == null ? 0 : Integer.parseInt(String.valueOf(value.getValue()));
                    paid[0] = price >= 0 && balance >= price;
                    if (!paid[0]) return Transaction.abort();
                    value.setValue(balance - price);
                    return Transaction.success(value);
                }

                @Override
                public void onComplete(DatabaseError error, boolean committed, DataSnapshot data) {
                }
            });
        }
        HashMap<String, Object> result = new HashMap<>();
        if (paid[0]) {
            add(user.child("bo").child("hi").child(type), Integer.parseInt(String.valueOf(hints)));
            result.put("data", "ok");
            return result;
        }
        HashMap<String, Object> error = new HashMap<>();
        error.put("code", valid ? 2 : 1);
        result.put("error", error);
        return result;
    }

    /** Adds to the number kept at ref (none: 0) in a transaction, as the server does. */
    private static void add(DatabaseReference ref, final int amount) {
        ref.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData value) {
                value.setValue(value.getValue() == null ? amount : Integer.parseInt(String.valueOf(value.getValue())) + amount);
                return Transaction.success(value);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot data) {
            }
        });
    }

    private static void recordPaymentFailure(Object errorCode) {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("firebase_functions_payment_fail", Context.MODE_PRIVATE);
        try {
            JSONArray failures = new JSONArray(prefs.getString("failures", "[]"));
            failures.put(new JSONObject().put("error_code", String.valueOf(errorCode)).put("time", System.currentTimeMillis()));
            prefs.edit().putString("failures", failures.toString()).apply();
        } catch (JSONException ignored) {
        }
    }
}
