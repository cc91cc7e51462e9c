package app.util;

import android.app.Activity;

/**
 * First step after the upload. It records step 1 and fetches the download URL only while step 3 is
 * unset. Nothing is done if the activity is finishing.
 */
public class StorageUploadListener implements pe.h_2<com.google.firebase.storage.f_2.b_2> {
  public final Activity activity;
  public final xk.i_2 storageRef;
  public final String userId;
  public final ah.u_2 user;

  public StorageUploadListener(Activity activity, String userId, xk.i_2 ref, ah.u_2 user) {
    this.activity = activity;
    this.userId = userId;
    this.storageRef = ref;
    this.user = user;
  }

  @Override
  public void c(com.google.firebase.storage.f_2.b_2 snapshot) {
    if (!activity.isFinishing()) {
      AppPreferences.setProfileImagesUploaded(activity, userId, 1, true);

      if (!AppPreferences.isProfileImagesUploaded(activity, userId, 3))
        storageRef.j().j(new DownloadUrlListener(this));
    }
  }
}
