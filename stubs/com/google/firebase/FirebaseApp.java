/*
 * Stand-in for com.google.firebase.FirebaseApp (firebase-common), which no registry serves. It
 * names an app instance and hands the other stand-ins the application context.
 */
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> instances = new HashMap<>();

    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = instances.get(name);
        if (app == null) {
            app = new FirebaseApp(name);
            instances.put(name, app);
        }
        return app;
    }

    public String getName() {
        return name;
    }

    public Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
