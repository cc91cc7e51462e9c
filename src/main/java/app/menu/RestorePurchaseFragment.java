/*
 * Lets a signed-in user restore a purchase by order id. The screen pairs the order EditText with a
 * second EditText that only shows a hint mask, plus a WebView shared through the Application that
 * renders a bundled help page. When the page finishes loading it reports its height through the
 * JavaScript interface, and resize sizes the WebView from that height. Typing updates the mask and
 * the restore button's opacity. The done key or the button runs restoreOrder, which checks sign-in
 * and the 24-character minimum before callRestoreFunction sends the normalized id to a Firebase
 * callable. showRestoreResult turns the server's status code or error message into a dialog.
 */
package app.menu;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.activities.Application;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;
import app.util.ClickBinder;

import app.events.ActionEvent;

import dialogs.InfoDialog;
import dialogs.LoadingDialog;
import dialogs.StoreLoginDialog;

public class RestorePurchaseFragment extends BaseFragment {

    /**
     * Assigned in onViewCreated. onSaveInstanceState stores its text under "orderID" whenever it
     * exists.
     */
    public EditText orderEditText;
    public LinearLayout webContainer;
    /**
     * Held by the Application and shared. This fragment only borrows it: it adds it to
     * webContainer here and detaches it in onDestroyView.
     */
    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_menu_restore_purchase_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 29 is the menu id this screen's back key also passes to closeMenu.
        setCurrentMenu(29);
        registerBackKey();
    }

    /**
     * Text brought back from saved state. It stays empty without a saved bundle, and becomes null
     * if the bundle lacks the key.
     */
    public String orderId = "";

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (orderEditText != null) {
            // Saved from the live field rather than from orderId, so edits made since the last
            // restore are kept.
            outState.putString("orderID", orderEditText.getText().toString());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString("orderID");
        }

        // Without a host nothing is bound, including the button and text listeners.
        if (getHostActivity() == null)
            return;

        EditText hintEditText = view.findViewById(R.id.hintEditText);
        orderEditText = view.findViewById(R.id.orderEditText);

        // Both fields accept several lines, so line breaks can reach the id; callRestoreFunction
        // strips them before sending.
        hintEditText.setSingleLine(false);
        orderEditText.setSingleLine(false);
        LinearLayout restoreButton = view.findViewById(R.id.restoreBtn);

        webContainer = view.findViewById(R.id.restore_web_view_container);
        webView = ((Application) getHostActivity().getApplication()).getWebView();

        // With no shared WebView the method stops here, before the saved id is put back and before
        // any listener is bound.
        if (webView == null)
            return;

        // A view can have only one parent, so the shared WebView is removed from any earlier
        // container before being added here.
        detachWebView();
        webContainer.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The button is dimmed to 0.6 unless the restored text passes isValidOrderId. The opacity
        // is only a cue, because restoreOrder checks again on press.
        if (orderId != null) {
            orderEditText.setText(orderId);
            if (isValidOrderId(orderEditText)) {
                restoreButton.setAlpha(1f);
            } else {
                restoreButton.setAlpha(0.6f);
            }
        } else {
            restoreButton.setAlpha(0.6f);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);

        // Once the local page finishes, injected JavaScript reads the body's height and calls
        // resize through the "MyApp" interface registered below.
        webView.loadUrl("file:///android_asset/restore_purchase.html");
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                webView.loadUrl("javascript:MyApp.resize(document.body.getBoundingClientRect().height)");
                super.onPageFinished(view, url);
            }
        });
        webView.addJavascriptInterface(this, "MyApp");

        orderEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any change brightens the button. afterTextChanged dims it again only if the
                // field ended empty, so non-empty text of any length shows full opacity.
                restoreButton.setAlpha(1f);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (orderEditText.getText().toString().isEmpty()) {
                    restoreButton.setAlpha(0.6f);
                    hintEditText.setHint(getResources().getString(R.string.r_p_en_a));
                } else if (orderEditText.getText().toString().charAt(0) == 'G' || orderEditText.getText().toString().charAt(0) == 'g') {
                    InputFilter[] fArray = new InputFilter[1];
                    fArray[0] = new InputFilter.LengthFilter(24);

                    // setFilters replaces any earlier filters. Nothing here removes this one, so
                    // it stays if the first letter later changes.
                    orderEditText.setFilters(fArray);

                    // Keeps the substring index within the 24-character mask, where substring
                    // would otherwise throw.
                    if (24 >= orderEditText.getText().toString().length()) {
                        String part = "GPA.****-****-****-*****".substring(orderEditText.getText().toString().length());
                        String inPart = orderEditText.getText().toString() + part;
                        hintEditText.setHint(inPart);
                    }
                } else {
                    // Text with any other first character gets no mask.
                    hintEditText.setHint("");
                }
            }
        });

        orderEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action submits. Returning false leaves the editor's own handling
                // of that action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    restoreOrder(orderEditText);
                }
                return false;
            }
        });

        // The button and the done key both run restoreOrder, so both pass the same checks.
        new ClickBinder(restoreButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                restoreOrder(orderEditText);

                return false;
            }
        });
    }

    @JavascriptInterface
    public void resize(final float height) {
        ((MainActivity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if (webView != null) {
                    webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (height * getResources().getDisplayMetrics().density) + 60));
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Frees the shared WebView from this fragment's container before the view is torn down, so
        // it can be attached elsewhere.
        detachWebView();

        super.onDestroyView();
    }

    public final void restoreOrder(EditText orderEditText) {
        // Sign-in is checked first, then validity. Each failure shows its own info dialog and
        // nothing is sent.
        if (AppUtils.isSignedIn(getContext())) {
            if (isValidOrderId(orderEditText)) {
                callRestoreFunction(orderEditText.getText().toString());
            } else {
                new InfoDialog().showInfo(getContext(), getContext().getResources().getString(R.string.r_p_s_t_4), getContext().getResources().getString(R.string.r_p_s_m_4));
            }
        } else {
            new InfoDialog().showInfo(getContext(), getContext().getResources().getString(R.string.r_p_s_t_1), getContext().getResources().getString(R.string.r_p_s_m_1));
        }
    }

    public final boolean isValidOrderId(EditText orderEditText) {
        // An id counts as valid at 24 characters or more, spaces and line breaks included.
        return orderEditText != null && !orderEditText.getText().toString().isEmpty() && (orderEditText.getText().toString().length() >= 24);
    }

    public final void detachWebView() {
        if (webView != null) {
            ViewParent parent = webView.getParent();

            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
        }
    }

    public final void callRestoreFunction(String orderID) {
        // The loading dialog is dismissed in the failure listener and in both branches of the
        // completion listener.
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getContext());

        Map<String, Object> args = new HashMap<>();
        // Upper-cased, trimmed, then stripped of inner line breaks: " gpa.1", a line break, then
        // "2" becomes "GPA.12".
        args.put("order_id", orderID.toUpperCase().trim().replace("\n", ""));
        args.put("package_name", getContext().getPackageName());

        // The callable named RESTORE_PURCHASE receives a map with order_id and package_name.
        FirebaseFunctions.getInstance()
                .getHttpsCallable("RESTORE_PURCHASE")
                .call(args)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        new StringBuilder().append("onFailure: ").append(e.getMessage());
                        loadingDialog.dismiss();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        if (task.isSuccessful()) {
                            if ((task.getResult() != null) && (task.getResult().getData() != null)) {
                                new StringBuilder().append("result: ").append(task.getResult().getData().toString());
                                // The result is read as a map. A "data" entry is an int status for
                                // showRestoreResult; otherwise an "error" map's "message" is shown
                                // as status 5. A map with neither, or an error without a message,
                                // only closes the loading dialog.
                                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();

                                if (result.containsKey("data")) {
                                    int response = (int) result.get("data");
                                    showRestoreResult(response, null);
                                } else if (result.containsKey("error")) {
                                    HashMap<String, Object> error = (HashMap<String, Object>) result.get("error");

                                    if (error != null) {
                                        if (error.containsKey("message")) {
                                            new StringBuilder().append("error message from server: ").append(error.get("message"));
                                            showRestoreResult(5, String.valueOf(error.get("message")));
                                        }
                                    }
                                }
                            }
                            loadingDialog.dismiss();
                        } else {
                            // An unsuccessful task closes the loading dialog and shows the user no
                            // dialog.
                            loadingDialog.dismiss();
                            new StringBuilder().append("getException: ").append(task.getException());
                        }
                    }
                });
    }

    public final void registerBackKey() {
        // The same back-key pattern as onResume in the other menu screens: the view takes focus
        // and consumes only key-up of back.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeMenu(29);

                        return true;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Shows the outcome of a restore request; status 5 carries a message from the server.
     */
    public final void showRestoreResult(int status, String message) {
        // Statuses 2 to 4 each show a fixed info dialog, and 4 uses the same strings as the
        // invalid-id dialog in restoreOrder. Status 1 opens a StoreLoginDialog web dialog. Any
        // other value shows nothing.
        switch (status) {
            case 1:
                StoreLoginDialog dialog = new StoreLoginDialog(getContext());
                dialog.showWebDialog(5);
                dialog.setCallback(new StoreLoginDialog.StoreLoginCallback() {
                    @Override
                    public boolean onResult() {
                        // When that dialog reports a result, an ActionEvent is posted with this
                        // fragmentId and values 1 and 1.
                        EventBus.getDefault().post(new ActionEvent(fragmentId, 1, 1));
                        return false;
                    }
                });
                break;

            case 2:
                new InfoDialog().showInfo(getContext(), getContext().getResources().getString(R.string.r_p_s_t_2), getContext().getResources().getString(R.string.r_p_s_m_2));
                break;

            case 3:
                new InfoDialog().showInfo(getContext(), getContext().getResources().getString(R.string.r_p_s_t_3), getContext().getResources().getString(R.string.r_p_s_m_3));
                break;

            case 4:
                new InfoDialog().showInfo(getContext(), getContext().getResources().getString(R.string.r_p_s_t_4), getContext().getResources().getString(R.string.r_p_s_m_4));
                break;

            case 5:
                // A status 5 without a message shows nothing.
                if (message != null)
                    new InfoDialog().showInfo(getContext(), getContext().getResources().getString(R.string.dialog_wrong_title), message);
                break;
        }
    }
}
