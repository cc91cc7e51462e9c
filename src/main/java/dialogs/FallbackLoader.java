/*
 * Second attempt for the web dialog's page: when the locale file's download URL cannot be
 * resolved, it asks the same storage folder for "16.html" and passes a success to
 * UrlSuccessCallback, which shows the dialog and loads the page.
 */
package dialogs;

import android.app.Dialog;
import android.webkit.WebView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.storage.StorageReference;

// Loads "16.html" instead when the page for the locale cannot be fetched
public class FallbackLoader implements OnFailureListener {
    private final StorageReference storageRef;
    /**
     * Folder prefix ending in a slash, so "subscription-free/android/" becomes
     * "subscription-free/android/16.html".
     */
    private final String path;
    /**
     * Public so UrlSuccessCallback can read it, as it also does with webView.
     */
    public final Dialog dialog;
    public final WebView webView;

    public FallbackLoader(StoreLoginDialog storeLoginDialog, StorageReference storageRef, String path, Dialog dialog, WebView webView) {
        this.storageRef = storageRef;
        this.path = path;
        this.dialog = dialog;
        this.webView = webView;
    }

    @Override
    public void onFailure(Exception e) {
        new StringBuilder().append("onFailure").append(e.getMessage());

        StorageReference reference = storageRef.child(path + "16.html");
        reference.getDownloadUrl().addOnSuccessListener(new UrlSuccessCallback(this));
        reference.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                new StringBuilder().append("onFailure 16 ").append(e.getMessage());
            }
        });
    }

}
