/*
 * Stand-in for com.google.firebase.database.ServerValue (Firebase Realtime Database, not served):
 * the placeholder that the local database replaces with the time of writing.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
