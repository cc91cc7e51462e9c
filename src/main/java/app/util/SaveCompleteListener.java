package app.util;

/**
 * Last step of the profile-image chain. It records step 3 for the user unless the activity is
 * finishing.
 */
public class SaveCompleteListener implements pe.h_2<Void> {
  public final DownloadUrlListener downloadUrlListener;

  public SaveCompleteListener(DownloadUrlListener downloadUrlListener) {
    this.downloadUrlListener = downloadUrlListener;
  }

  @Override
  public void c(Void aVoid) {
    if (!downloadUrlListener.storageUploadListener.activity.isFinishing()) {
      AppPreferences.setProfileImagesUploaded(downloadUrlListener.storageUploadListener.activity, downloadUrlListener.storageUploadListener.userId, 3, true);
    }
  }
}
