/*
 * Shows a full-screen dialog with a web page stored in Firebase Storage, chosen by subscription
 * type and locale, plus an OK button. The dialog is not shown when it is built. It appears only
 * once the page's download URL resolves, and if that fails FallbackLoader tries "16.html" in the
 * same folder. Confirming with OK may open a login prompt for signed-out users, whose go-to button
 * posts two events on the default EventBus after a delay. The shown flag and the
 * StoreLoginCallback tell callers whether the dialog is open and when it closes.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.events.ActionEvent;
import app.progress2.Step;
import app.util.AppUtils;
import app.util.ClickBinder;
import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import org.greenrobot.eventbus.EventBus;

public class StoreLoginDialog {

    public interface StoreLoginCallback {
        boolean onResult();
    }

    private Context context;
    /**
     * Set true as soon as showWebDialog builds a dialog, before the page URL has resolved, and
     * false again on cancel or OK.
     */
    private boolean shown = false;
    private StoreLoginHolder holder;
    /**
     * Made anew on each showWebDialog call and used by showLoginPrompt, which therefore only runs
     * after a dialog has been built.
     */
    private MessageDialog promptDialog;

    public StoreLoginDialog(Context context) {
        this.context = context;
    }

    public boolean isShown() {
        return shown;
    }

    public static class StoreLoginHolder {
        private StoreLoginCallback callback;
    }

    private StoreLoginHolder getOrCreateHolder() {
        if (this.holder != null) return this.holder;
        this.holder = new StoreLoginHolder();
        return this.holder;
    }

    public void setCallback(StoreLoginCallback callback) {
        getOrCreateHolder().callback = callback;
    }

    public void showWebDialog(int subscriptionType) {
        // Needs an Activity context, and nothing is built when the activity is finishing or the
        // share state reads 0.
        if (!((Activity) context).isFinishing() && AppUtils.getFbShareState(context) != 0) {

            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_layout_web_view);
            dialog.setCancelable(true);

            shown = true;

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                LinearLayout okBtn = dialog.findViewById(R.id.ok_btn);
                TextViewCustom okBtnTxt = dialog.findViewById(R.id.okBtn_txt);
                okBtnTxt.setText(context.getResources().getString(R.string.dialog_button_ok_text));

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        shown = false;
                        if (holder != null && holder.callback != null)
                            holder.callback.onResult();
                    }
                });

                new ClickBinder(okBtn, true).bind(new ClickBinder.ClickCallback() {

                    @Override
                    public boolean onClick(View clickedView) {
                        shown = false;
                        PopUpVisibilityOld visibilityOld = new PopUpVisibilityOld();
                        visibilityOld.show(false, dialog);

                        // The login prompt appears only for signed-out users whose subscription
                        // type is not 2, and the callback runs either way.
                        if (!AppUtils.isSignedIn(context) && subscriptionType != 2) {
                            showLoginPrompt(context);
                        }

                        if (holder != null && holder.callback != null)
                            holder.callback.onResult();

                        return false;
                    }
                });

                promptDialog = new MessageDialog(context);
                String language = AppUtils.getLocaleCode(context);

                String childNode = "subscription-free/android/";

                // Types 1 and 5 read from the paid folder and every other type from the free one.
                // For example, type 5 with locale code "en" asks for
                // "subscription-paid/android/en.html".
                if (subscriptionType == 1 || subscriptionType == 5) {
                    childNode = "subscription-paid/android/";
                }

                FirebaseStorage storage = FirebaseStorage.getInstance("gs://storage-bucket.example");
                StorageReference storageRef = storage.getReference();


                StorageReference reference = storageRef.child(childNode + language + ".html");
                WebView webView = dialog.findViewById(R.id.dialog_web_view);
                // Setting a WebViewClient keeps page navigation inside this web view instead of
                // handing links to another app.
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        new StringBuilder().append("onPageFinished ").append(url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        new StringBuilder().append("onPageStarted web ").append(url);
                    }
                });

                reference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The dialog only appears here, once a URL exists to load.
                        new PopUpVisibilityOld().show(true, dialog);
                        webView.loadUrl(uri.toString());
                    }
                });

                // FallbackLoader gets the folder prefix, not the full path, so it can append its
                // own file name.
                reference.getDownloadUrl().addOnFailureListener(new FallbackLoader(this, storageRef, childNode, dialog, webView));
            }
        }
    }

    /**
     * The title, message and two button labels come from string resources, and the prompt's left
     * button does nothing beyond returning false.
     */
    private void showLoginPrompt(Context context) {
        Resources resources = context.getResources();
        promptDialog.showSimple(
                resources.getString(R.string.dialog_store_login_title),
                resources.getString(R.string.dialog_store_login_message),
                resources.getString(R.string.dialog_store_login_later),
                resources.getString(R.string.dialog_store_login_go_to),
                true
        );
        promptDialog.setListeners(new MessageDialog.ButtonListener() {
            @Override
            public boolean onLeftClick() {
                return false;
            }

            @Override
            public boolean onRightClick() {

                // Handler() binds to the Looper of the thread handling the click, and the two
                // events go out 1000 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        EventBus.getDefault().post(new ActionEvent(0L, 2, 0, -1));
                        EventBus.getDefault().post(new Step(18));


                    }
                }, 1000);
                return false;
            }
        });
    }
}
