/*
 * Takes the download URI of the uploaded image, makes it the user's profile photo through a
 * UserProfileChangeRequest, and passes the update's success to a SaveCompleteListener that holds
 * this listener.
 */
package app.util;

import com.google.firebase.auth.UserProfileChangeRequest;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
public class DownloadUrlListener implements OnSuccessListener<Uri> {
  public final StorageUploadListener storageUploadListener;

  public DownloadUrlListener(StorageUploadListener storageUploadListener) {
    this.storageUploadListener = storageUploadListener;
  }

  @Override
  public void onSuccess(Uri uri) {
    UserProfileChangeRequest profileUpdate = new UserProfileChangeRequest.Builder().setPhotoUri(uri).build();
    storageUploadListener.user.updateProfile(profileUpdate).addOnSuccessListener(new SaveCompleteListener(this));
  }
}
