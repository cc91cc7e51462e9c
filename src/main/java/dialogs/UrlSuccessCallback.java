/*
 * Success half of the fallback load: once the "16.html" download URL resolves, it shows the
 * FallbackLoader's dialog and loads the URL into its web view.
 */
package dialogs;

import android.net.Uri;
import com.google.android.gms.tasks.OnSuccessListener;

public class UrlSuccessCallback implements OnSuccessListener<Uri> {
    private final FallbackLoader fallbackLoader;

    public UrlSuccessCallback(FallbackLoader fallbackLoader) {
        this.fallbackLoader = fallbackLoader;
    }

    @Override
    public void onSuccess(Uri uri) {
        new PopUpVisibilityOld().show(true, fallbackLoader.dialog);
        fallbackLoader.webView.loadUrl(uri.toString());
    }
}
