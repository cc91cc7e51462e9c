/*
 * Shows a full-screen dialog with a WebView holding an HTML page fetched from Firebase Storage. It
 * returns at once when the Activity is finishing or the migration state is 0. While the dialog
 * runs, the Activity is locked to portrait. It first asks for a page named after the current
 * course and falls back to a fixed page name. The dialog is shown only after one of the download
 * URLs resolves, and user-driven orientation comes back on dismiss or when neither URL resolves.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.AppUtils;

import com.norvotix.turkish.R;
import com.norvotix.widgets.avi.AVLoadingIndicatorView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class WebPageDialog
{
    /**
     * Written as false by both the cancel and the close-window paths.
     */
    public boolean dismissed;

    /**
     * Vars
     */

    public Context context;

    /**
     * Constructor
     */

    public WebPageDialog(Context _c)
    {
        context = _c;
    }

    public void show()
    {
        if (((Activity) context).isFinishing())
            return;

        if(AppUtils.getMigrationState(context) == 0)
            return;

        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Setup and display happen only inside the getWindow() check below.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.migrate_old_new_dialog_layout_web_view);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    dismissed = false;
                }
            });

            FirebaseStorage storage = FirebaseStorage.getInstance("gs://storage-bucket.example");
            StorageReference storageRef = storage.getReference();

            String folderName = "html_pages/oldapp_newapp/";
            // The suffix is empty for the default language and "_1" otherwise. It is added to both
            // page names.
            String langCode = (AppUtils.isDefaultLanguage(context, AppUtils.getCurrentCourseId(context))) ? "" : "_1";
            final StorageReference reference = storageRef.child(folderName + "16" + langCode + ".html");
            // For example, course id 5 in a non-default language gives
            // html_pages/oldapp_newapp/5_1.html, with fallback html_pages/oldapp_newapp/16_1.html.
            final StorageReference languageReference = storageRef.child(folderName + AppUtils.getCurrentCourseId(context) + langCode + ".html");

            final AVLoadingIndicatorView progress = dialog.findViewById(R.id.whats_new_progress);
            final WebView webView = dialog.findViewById(R.id.dialog_web_view);
            // A page script calling window.close lands here. The dialog is then closed, which
            // fires the dismiss listener and restores orientation.
            webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onCloseWindow(WebView window)
                {
                    super.onCloseWindow(window);
                    if (context != null && !((Activity) context).isFinishing())
                    {
                        dismissed = false;
                        new DialogVisibility().show(false, dialog);
                    }
                }
            });

            // JavaScript is enabled so the loaded page's scripts, including its window.close call,
            // can run.
            webView.getSettings().setJavaScriptEnabled(true);
            // The progress indicator follows page loading, shown on start and hidden on finish,
            // but only while the Activity is alive.
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    if (context != null && !((Activity) context).isFinishing())
                        progress.hide();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    super.onPageStarted(view, url, favicon);
                    if (context != null && !((Activity) context).isFinishing())
                        progress.show();
                }
            });

            // The dialog becomes visible only on success, so if both lookups fail the user sees
            // nothing.
            languageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
            {
                @Override
                public void onSuccess(Uri downloadUrl)
                {
                    if (context != null && !((Activity) context).isFinishing())
                    {
                        new DialogVisibility().show(true, dialog);
                        webView.loadUrl(downloadUrl.toString());
                    }
                }
            }).addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(Exception exception)
                {
                    // Fall back to the default page
                    reference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
                    {
                        @Override
                        public void onSuccess(Uri downloadUrl)
                        {
                            if (context != null && !((Activity) context).isFinishing())
                            {
                                new DialogVisibility().show(true, dialog);
                                webView.loadUrl(downloadUrl.toString());
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener()
                    {
                        // Neither page resolved, so the dialog is never shown and only the
                        // portrait lock is undone.
                        @Override
                        public void onFailure(Exception e)
                        {
                            if (context != null && !((Activity) context).isFinishing())
                                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        }
                    });
                }
            });

            // Orientation is restored on dismiss, or when no page resolves, and only while the
            // activity is not finishing. This listener is set only when the window exists.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    if (context != null && !((Activity) context).isFinishing())
                        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            });
        }
    }
}
