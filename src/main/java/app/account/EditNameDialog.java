/*
 * Shows a dialog that edits one of two profile names, chosen by mode. Mode 1 saves through the
 * Firebase user profile, and mode 2 through an authenticated POST to a server function. show
 * builds the views, fills the field from preferences and sets the length limit that the counter
 * text tracks; save then runs the network path for the current mode. On success each path writes
 * the value to preferences, calls the optional OnDoneListener held in callbackHolder and closes
 * the dialog. Failures only hide the loading animation, and a rejected username shows a message in
 * errorText. show must run before save, because save reads views that show assigns.
 */
package app.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.signin.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserProfileChangeRequest;

import dialogs.DialogShower;
import dialogs.InfoDialog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditNameDialog {

    public EditText editText;
    /**
     * Created once in the constructor; show sets its content and window each time it runs.
     */
    public Dialog dialog;
    public Context context;
    /**
     * Set by show and read by save to pick the network path; only 1 and 2 have any behaviour.
     */
    public int mode;
    /**
     * 50 in mode 1 and 20 in mode 2. It sets the input length filter and is the right-hand number
     * of the counter text.
     */
    public int maxLength;
    public TextViewCustom errorText;
    public LottieAnimationView loadingView;

    /**
     * Created lazily by ensureHolder, so it stays null until setCallback is called; every use
     * checks both the holder and its callback for null.
     */
    public CallbackHolder callbackHolder;

    public EditNameDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
    }

    public interface OnDoneListener {
        void onDone();
    }

    public void setCallback(OnDoneListener callback) {
        ensureHolder().callback = callback;
    }

    /**
     * Returns the existing holder or creates one, so repeated setCallback calls overwrite a single
     * slot.
     */
    public CallbackHolder ensureHolder() {
        if (callbackHolder != null) return callbackHolder;
        callbackHolder = new CallbackHolder();
        return callbackHolder;
    }

    public static class CallbackHolder {
        public OnDoneListener callback;
    }

    // Mode 1 edits the display name, mode 2 the username
    public void show(int _mode) {
        // The context is cast to Activity, so the dialog needs an Activity context; nothing is
        // shown if that activity is already finishing.
        if (((Activity) context).isFinishing()) return;

        mode = _mode;

        // requestWindowFeature has to come before setContentView, so the title is removed first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_profile_names_layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        loadingView = dialog.findViewById(R.id.loadingLottie);

        TextViewCustom titleTxt = dialog.findViewById(R.id.title_txt);
        final LinearLayout saveButton = dialog.findViewById(R.id.save_button);
        editText = dialog.findViewById(R.id.editText);
        final TextViewCustom counterText = dialog.findViewById(R.id.counter_text);
        errorText = dialog.findViewById(R.id.error_text);

        String text = "";
        // Any other mode leaves the field empty and maxLength at its previous value. On a fresh
        // instance that value is 0, and the length filter below then rejects all input.
        switch (mode) {
            case 1:
                text = AppPreferences.getUserNickName(context);
                titleTxt.setText(context.getResources().getString(R.string.p_b_e4));
                maxLength = 50;
                break;
            case 2:
                text = AppPreferences.getUserNormalName(context);
                titleTxt.setText(context.getResources().getString(R.string.p_b_e5));
                maxLength = 20;
                break;
        }

        editText.setText(text);
        // Limits input to maxLength characters; in mode 2, for example, a 25-character paste is
        // cut to 20 and the counter shows 20/20.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // A stored name of 7 characters in mode 2 starts the counter at 7/20.
        counterText.setText(text.length() + "/" + maxLength);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done saves only when the field has text, but it returns true either way, so
                    // the action is always consumed. The save button calls save without this
                    // check.
                    if (v.getText() != null && !v.getText().toString().isEmpty()) {
                        save();
                    }
                    return true;
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = editText.getText().toString();
                // An empty field dims the save button to alpha 0.7; only its alpha changes here.
                saveButton.setAlpha(value.isEmpty() ? 0.7f : 1);

                if (value.isEmpty()) {
                    counterText.setText("0/" + maxLength);
                } else {
                    counterText.setText(value.length() + "/" + maxLength);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }

        });

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field asks for the soft keyboard explicitly.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        LinearLayout cancelButton = dialog.findViewById(R.id.cancel_button);
        new ClickBinder(cancelButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                new DialogShower().show(false, dialog);
                return false;
            }
        });

        new ClickBinder(saveButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                save();
                return false;
            }
        });

        new DialogShower().show(true, dialog);
    }

    public final void save() {
        // No network connection
        if (AppUtils.getConnectionType(context) == 0) {
            InfoDialog infoDialog = new InfoDialog();
            infoDialog.showInfo(context, context.getString(R.string.internet_connection_title), context.getString(R.string.internet_connection_message));
            return;
        }

        // Read once and captured by the asynchronous callbacks below, so edits made while a
        // request runs do not change what gets stored.
        final String value = editText.getText().toString();

        if (mode == 1) {

            // The context is cast to BaseSignInActivity here. With no user, or an anonymous one,
            // mode 1 does nothing and shows no message.
            FirebaseUser user = ((BaseSignInActivity) context).getCurrentUser();
            if (user != null && !user.isAnonymous()) {

                showLoading();

                UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                        .setDisplayName(value)
                        .build();

                user.updateProfile(profileUpdates)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Preferences are written only after Firebase confirms the profile
                                // update.
                                if (context == null) return;

                                hideLoading();

                                AppPreferences.setUserNickName(context, value);

                                if (callbackHolder != null && callbackHolder.callback != null) {
                                    callbackHolder.callback.onDone();
                                }

                                new DialogShower().show(false, dialog);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // On failure the dialog stays open with the entered text, so the
                                // user can save again.
                                hideLoading();
                            }
                        });
            }
        }

        if (mode == 2) {
            // Validation runs before any network call; an invalid name only shows the error text.
            if (isValidUsername(value)) {

                errorText.setVisibility(View.GONE);

                try {
                    JSONObject requestData = new JSONObject();
                    requestData.put("username", value);

                    final String requestBody = requestData.toString();

                    // Unlike mode 1, an anonymous user is accepted here; only a missing user skips
                    // the request.
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                    if (user != null) {

                        showLoading();

                        // Passing true forces a fresh ID token, which the request sends as a
                        // Bearer token.
                        user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {

                            @Override
                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                if (task.isSuccessful()) {

                                    Request<String> request = new StringRequest(Request.Method.POST, AppUtils.serverUrl("functions.base.url", "https://functions.example/change_username"), new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {

                                            // -1 means success. A response with success false
                                            // replaces it with error.code from the body.
                                            int error = -1;
                                            try {
                                                JSONObject obj = new JSONObject(response);
                                                boolean success = obj.getBoolean("success");
                                                if (!success) {
                                                    JSONObject errorObj = obj.getJSONObject("error");
                                                    error = errorObj.getInt("code");
                                                }
                                            } catch (JSONException e) {
                                                // A body without the expected JSON fields only hides
                                                // the loading animation; the dialog stays open with
                                                // no message.
                                                hideLoading();
                                                return;
                                            }

                                            hideLoading();

                                            if (error == -1) {
                                                AppPreferences.setUserNormalName(context, value);

                                                if (callbackHolder != null && callbackHolder.callback != null) {
                                                    callbackHolder.callback.onDone();
                                                }

                                                new DialogShower().show(false, dialog);
                                            } else {
                                                errorText.setVisibility(View.VISIBLE);
                                                // Codes 101, 102 and 103 each pick a message. Any
                                                // other code makes errorText visible with whatever
                                                // text it held before.
                                                switch (error) {
                                                    case 101:
                                                        errorText.setText(R.string.p_b_e9);
                                                        break;
                                                    case 102:
                                                        errorText.setText(R.string.p_b_e10);
                                                        break;
                                                    case 103:
                                                        errorText.setText(R.string.p_b_e8);
                                                        break;
                                                }
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Network or HTTP errors, once the retry policy below
                                            // is used up, only hide the loading animation.
                                            hideLoading();
                                        }
                                    }) {

                                        @Override
                                        public String getBodyContentType() {
                                            return "application/json; charset=utf-8";
                                        }

                                        @Override
                                        public Map<String, String> getHeaders() {
                                            Map<String, String> map = new HashMap<>();
                                            // Built inside the successful branch of the token
                                            // task, so getResult holds the token fetched above.
                                            map.put("Authorization", "Bearer " + task.getResult().getToken());
                                            return map;
                                        }

                                        @Override
                                        public byte[] getBody() {
                                            // Sends the JSON built above, such as
                                            // {"username":"ab_1"}, encoded as UTF-8.
                                            return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
                                        }
                                    };

                                    // Each save builds its own request queue, stopped once its request finishes.
                                    final RequestQueue requestQueue = Volley.newRequestQueue(context);
                                    requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
                                        @Override
                                        public void onRequestFinished(Request<String> finishedRequest) {
                                            requestQueue.stop();
                                        }
                                    });
                                    // Initial timeout 30 s, at most 1 retry, backoff multiplier
                                    // 1.0.
                                    request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
                                    requestQueue.add(request);
                                } else {
                                    hideLoading();
                                }
                            }
                        });
                    }
                } catch (JSONException ignored) {
                }
            } else {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.p_b_e8);
            }
        }
    }

    public void showLoading() {
        if (loadingView != null) {
            // The animation asset is set and started on each call, before the view is made
            // visible.
            loadingView.setAnimation("pizza_loading.json");
            loadingView.playAnimation();
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            // Pausing and clearing the animation before hiding the view stops it from playing
            // while invisible.
            loadingView.pauseAnimation();
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * A name passes when it has at least 3 characters and all of them are lowercase letters,
     * digits or underscores. For example, ab_1 passes, Ab1 fails on the capital and ab fails on
     * length. The only upper limit is the 20-character input filter.
     */
    public final boolean isValidUsername(String username) {
        if (username.isEmpty() || username.length() < 3) {
            return false;
        }
        String pattern = "^[a-z0-9_]+$";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(username);
        return matcher.matches();
    }
}
