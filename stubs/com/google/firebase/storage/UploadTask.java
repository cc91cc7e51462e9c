/*
 * Stand-in for com.google.firebase.storage.UploadTask (Firebase Storage, not served): the code only
 * names its result type.
 */
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
    }
}
