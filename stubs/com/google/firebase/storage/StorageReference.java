/*
 * Stand-in for com.google.firebase.storage.StorageReference (Firebase Storage, not served): a file
 * under the bucket folder on this device; an upload copies a file there.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Each call here copies local files at once and returns a finished Task, unlike Firebase, which
 * transfers over the network in the background.
 */
public class StorageReference {
    private final File bucket;
    private final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(bucket, path.isEmpty() ? child : path + "/" + child);
    }

    private File file() {
        return new File(bucket, path);
    }

    private <T> Task<T> missing() {
        // This stub fails with a FileNotFoundException, where Firebase fails with a
        // StorageException.
        return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
    }

    public Task<Uri> getDownloadUrl() {
        // Gives a file: Uri, not the https download URL Firebase gives.
        return file().isFile() ? Tasks.forResult(Uri.fromFile(file())) : this.<Uri>missing();
    }

    public Task<StorageMetadata> getMetadata() {
        return file().isFile() ? Tasks.forResult(new StorageMetadata(file().lastModified())) : this.<StorageMetadata>missing();
    }

    /** An upload: the file at the uri is copied to this place in the bucket. */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        try {
            file().getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), file().toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(File destinationFile) {
        if (!file().isFile()) return missing();
        try {
            Files.copy(file().toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
