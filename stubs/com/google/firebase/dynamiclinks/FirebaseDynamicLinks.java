/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which no
 * registry serves. There is no link service: short links are built on this device (the long link
 * is kept in shared preferences "firebase_dynamic_links" under the short link), and the link is read
 * from the intent that opened the app, as a long link's "link" parameter or through a short link
 * built here.
 */
package com.google.firebase.dynamiclinks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    static SharedPreferences shortLinks() {
        return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("firebase_dynamic_links", Context.MODE_PRIVATE);
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null) return Tasks.forResult(null);
        String longLink = shortLinks().getString(data.toString(), data.toString());
        String link = Uri.parse(longLink).getQueryParameter("link");
        return Tasks.forResult(link != null ? new PendingDynamicLinkData(Uri.parse(link)) : null);
    }
}
