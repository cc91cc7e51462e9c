/*
 * Stand-in for com.google.firebase.storage.StorageMetadata (Firebase Storage, not served): the time
 * the file on this device was last written.
 */
package com.google.firebase.storage;

public class StorageMetadata {
    private final long updatedTimeMillis;

    StorageMetadata(long updatedTimeMillis) {
        this.updatedTimeMillis = updatedTimeMillis;
    }

    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }
}
