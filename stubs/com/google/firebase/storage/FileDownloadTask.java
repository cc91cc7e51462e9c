/*
 * Stand-in for com.google.firebase.storage.FileDownloadTask (Firebase Storage, not served): the
 * download finishes at once on this device, so only its result type is kept.
 */
package com.google.firebase.storage;

public class FileDownloadTask {
    public static class TaskSnapshot {
    }
}
