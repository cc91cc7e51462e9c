/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no registry serves.
 * A bucket is a folder on this device: <root>/<bucket name>, where root is the system property
 * "firebase.storage.root", or else firebase-storage in the app's files dir.
 */
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private final File bucket;

    private FirebaseStorage(File bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance(String url) {
        String root = System.getProperty("firebase.storage.root");
        if (root == null) {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            root = new File(context.getFilesDir(), "firebase-storage").getAbsolutePath();
        }
        return new FirebaseStorage(new File(root, Uri.parse(url).getAuthority()));
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }
}
