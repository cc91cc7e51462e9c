package app.util;

import auth.n0_2;

import android.net.Uri;

/**
 * Second step of the chain: puts the download URL on the user profile, then hands off to
 * SaveCompleteListener.
 */
public class DownloadUrlListener implements pe.h_2<Uri> {
  public final StorageUploadListener storageUploadListener;

  public DownloadUrlListener(StorageUploadListener storageUploadListener) {
    this.storageUploadListener = storageUploadListener;
  }

  @Override
  public void c(Uri uri) {
    n0_2 profileUpdate = new n0_2.a_2().c(uri).a();
    storageUploadListener.user.N2(profileUpdate).j(new SaveCompleteListener(this));
  }
}
