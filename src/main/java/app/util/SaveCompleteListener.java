/*
 * Ends the profile-photo chain: after the profile update succeeds and the activity is still
 * running, it sets upload flag 3 for the user, which StorageUploadListener checks to skip the URL
 * step later.
 */
package app.util;


import com.google.android.gms.tasks.OnSuccessListener;
public class SaveCompleteListener implements OnSuccessListener<Void> {
  public final DownloadUrlListener downloadUrlListener;

  public SaveCompleteListener(DownloadUrlListener downloadUrlListener) {
    this.downloadUrlListener = downloadUrlListener;
  }

  @Override
  public void onSuccess(Void aVoid) {
    if (!downloadUrlListener.storageUploadListener.activity.isFinishing()) {
      AppPreferences.setProfileImageUploaded(downloadUrlListener.storageUploadListener.activity, downloadUrlListener.storageUploadListener.userId, 3, true);
    }
  }
}
