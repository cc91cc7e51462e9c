/*
 * Starts the profile-photo chain after a storage upload succeeds. If the activity is not
 * finishing, it marks flag 1 as uploaded for the user. Unless flag 3 is already set, it then
 * requests the file's download URL and passes it to a DownloadUrlListener. That listener and
 * SaveCompleteListener reach the activity, user and id through this object's fields.
 */
package app.util;

import android.app.Activity;

import com.google.android.gms.tasks.OnSuccessListener;
public class StorageUploadListener implements OnSuccessListener<com.google.firebase.storage.UploadTask.TaskSnapshot> {
  public final Activity activity;
  public final com.google.firebase.storage.StorageReference storageRef;
  public final String userId;
  public final com.google.firebase.auth.FirebaseUser user;

  public StorageUploadListener(Activity activity, String userId, com.google.firebase.storage.StorageReference ref, com.google.firebase.auth.FirebaseUser user) {
    this.activity = activity;
    this.userId = userId;
    this.storageRef = ref;
    this.user = user;
  }

  @Override
  public void onSuccess(com.google.firebase.storage.UploadTask.TaskSnapshot snapshot) {
    if (!activity.isFinishing()) {
      AppPreferences.setProfileImageUploaded(activity, userId, 1, true);

      if (!AppPreferences.isProfileImageUploaded(activity, userId, 3))
        storageRef.getDownloadUrl().addOnSuccessListener(new DownloadUrlListener(this));
    }
  }
}
