/*
 * Stand-in for com.onesignal.OSNotification (OneSignal push SDK, not served): one received push.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    final String title;
    final String body;
    private final JSONObject additionalData;

    OSNotification(String title, String body, JSONObject additionalData) {
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
