/*
 * Abstract base activity that runs every sign-in, sign-up and sign-out flow of the app on top of
 * FirebaseAuth: email and password, Google, Play Games, Facebook, and the microsoft.com, yahoo.com
 * and apple.com web providers. Each entry point stores loginMode, returns early when isOffline
 * reports no connection, and shows the shared loading dialog. A successful result is recorded by
 * saveDisplayName, which also calls saveLoginProvider to store the sign-in type, and then goes to
 * onAuthSuccess, which runs the cloud sync through SyncManager or first offers account deletion
 * when removeAccountPending is set. Failures are passed as Firebase message text to
 * handleAuthException, which maps them to dialogs and toasts. The activity also clears local user
 * data on sign-out, checks level content downloads, and holds Firebase Analytics helpers that run
 * only when isPlayStoreInstalled is true. initProviders must run before Google or Facebook
 * sign-in, because it builds googleApiClient and callbackManager.
 */
package app.signin;

import auth.AuthCredential;
import auth.AuthResult;
import auth.FacebookAuthProvider;
import auth.PlayGamesAuthProvider;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import base.BaseActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.login.LoginManager;

import com.norvotix.activities.SplashActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.UploadParams;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import app.progress2.Profile;
import app.progress2.Settings2;
import app.progress2.Step;

import app.database.SubscriptionDatabase;
import app.database.UserDataDatabase;

import dialogs.InfoDialog;
import dialogs.LoadingDialog;
import dialogs.MessageDialog;

import app.events.ReloadEvent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import levels.LevelInfo;
import app.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import com.google.android.gms.tasks.OnSuccessListener;

import app.progress3.AvailabilityChecker;
import app.progress3.LaunchCounter;
import app.progress3.SettingsStore;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.sync.CloudSync;
import app.sync.SyncManager;

import app.util.Analytics;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ContentDownloadManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import util.OfflineDataSync;

public abstract class BaseSignInActivity extends BaseActivity {

    /**
     * Filled lazily by ensureFirebaseAuth, which most entry points call first. signInWithApple
     * always reassigns it from FirebaseAuth.getInstance().
     */
    public FirebaseAuth firebaseAuth;
    /**
     * Built by initGoogleClient and auto-managed with this activity's lifecycle. It supplies the
     * request-555 sign-in intent, and signOutUser uses it for Google sign-out only while it is
     * connected.
     */
    public GoogleApiClient googleApiClient;
    /**
     * Created in initFacebookLogin. onActivityResult forwards every result to it so that the
     * callback registered on LoginManager can fire.
     */
    public CallbackManager callbackManager;
    /**
     * One LoadingDialog, created on the first showProgress and then reused. Every flow ends by
     * calling hideProgress, either directly or through showMessageDialog, handleAuthException or a
     * listener.
     */
    public LoadingDialog progressDialog;

    /**
     * Each analytics helper fetches this lazily on its first use, so it can stay null until an
     * event is logged.
     */
    public FirebaseAnalytics firebaseAnalytics;
    public Analytics uiHelper;
    /**
     * Default 2. Each sign-in entry point overwrites it. It is passed to
     * SyncManager.checkUserStatus and read when the code-100 dialogs of showErrorCodeDialog close.
     * For example, with loginMode 1 or 3, closing the type-1 dialog opens the main screen; with
     * any other mode it posts MessageEvent(2, 0).
     */
    public int loginMode = 2;

    /**
     * beginAccountRemoval sets this to true after signing the user out. The next onAuthSuccess
     * that runs with a connection clears it and asks whether to delete the account instead of
     * completing the sign-in.
     */
    public boolean removeAccountPending = false;

    //--------------------------------------------------------------------------
    //  Abstract hooks
    //--------------------------------------------------------------------------

    public abstract void onAuthReady();
    public abstract void onLoginCompleted(String email);

    //--------------------------------------------------------------------------
    //  Init
    //--------------------------------------------------------------------------

    public void initProviders(int loginMode) {

        // The mode is stored first, then the providers are set up in this order: Google client,
        // FirebaseAuth, Facebook callback. The Google and Facebook builders swallow their own
        // exceptions, so a failure there leaves that field as it was without stopping the rest.
        this.loginMode = loginMode;

        initGoogleClient();
        ensureFirebaseAuth();
        initFacebookLogin();
    }

    /**
     * Registers one callback on the LoginManager singleton. A success carrying an access token
     * goes on to Firebase, a cancel only hides the loading dialog, and an error goes through
     * handleAuthError. If CallbackManager creation throws, callbackManager stays null and
     * onActivityResult skips forwarding.
     */
    public final void initFacebookLogin() {

        try {

            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(LoginResult loginResult) {

                    // Only a result that carries an access token moves on to
                    // signInWithFacebookToken; otherwise this callback does nothing further.
                    if (loginResult != null && loginResult.getAccessToken() != null) {
                        signInWithFacebookToken(loginResult.getAccessToken());
                    }
                }

                @Override
                public void onCancel() {
                    hideProgress();
                }

                @Override
                public void onError(FacebookException exception) {
                    handleAuthError(exception.getMessage());
                }
            });

        } catch (Exception ignored) {
        }
    }

    /**
     * Idempotent: later calls keep the instance fetched by the first one.
     */
    public void ensureFirebaseAuth() {
        if (firebaseAuth == null) {
            firebaseAuth = FirebaseAuth.getInstance();
        }
    }

    /**
     * Asks for an ID token for the web client id resource plus the email. signInWithGoogleAccount
     * needs that ID token to build the Firebase credential. enableAutoManage ties the client's
     * connection to this activity's start and stop.
     */
    public final void initGoogleClient() {

        try {

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {

                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            // A connection failure is only recorded as a Crashlytics custom key
                            // holding the error message; nothing is shown to the user.
                            FirebaseCrashlytics.getInstance().setCustomKey("fewfwfew", "onConnectionFailed: " + connectionResult.getErrorMessage());
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

        } catch (Exception ignored) {
        }
    }

    //--------------------------------------------------------------------------
    //  Sign-in entry points
    //--------------------------------------------------------------------------

    public void signInWithEmail(String email, String password) {

        // Sign-up path for email. The input is checked in this order: both fields empty, email
        // empty, password empty, email format, password shorter than 6. Each failure shows a
        // dialog through showMessageDialog, which also hides the progress shown below. Input that
        // passes goes to a profile lookup before any account is created.
        ensureFirebaseAuth();

        showProgress();

        // The connectivity check comes after showProgress, so the dialog has to be hidden here.
        // isOffline has already shown its own no-connection dialog.
        if (isOffline()) {
            hideProgress();
            return;
        }

        if ((email == null || email.isEmpty()) && (password == null || password.isEmpty())) {
            showMessageDialog(getString(R.string.sign_in_dialog_empty_email_password_title), getString(R.string.sign_in_dialog_empty_email_password_message));
            return;
        }

        if (email == null || email.isEmpty()) {
            showMessageDialog(getString(R.string.sign_in_dialog_missing_email_title), getString(R.string.sign_in_dialog_missing_email_message));
            return;
        }

        if (password == null || password.isEmpty()) {
            showMessageDialog(getString(R.string.password_null_title), getString(R.string.password_null_message));
            return;
        }

        if (!AppUtils.isValidEmail(email)) {
            showMessageDialog(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
        } else {

            // Six characters is the minimum: "abcde" (5) shows the too-short dialog, while
            // "abcdef" goes on to the lookup.
            if (password.length() < 6) {
                showMessageDialog(getString(R.string.p_t_s_t), getString(R.string.p_t_s_m));
            } else {

                // The lookup response is parsed into a Profile. Levels 4, 5, 7 and 8 go straight
                // to account creation. Any other level with a non-empty label shows
                // showExistingAccountDialog, whose left button reruns this method with that label
                // in place of the typed email. A Volley error also falls through to account
                // creation, so a failed lookup does not block sign-up.
                AppUtils.requestEmailProfile(this, email, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Profile profile = AppUtils.parseProfile(response);

                        int level = profile.getLevel();

                        if (level != 4 && level != 5 && level != 7 && level != 8) {

                            String name = profile.getLabel();

                            if (!name.isEmpty()) {
                                showExistingAccountDialog(name, password);
                            } else {
                                // A profile at another level with an empty label is reported as a
                                // wrong email.
                                showMessageDialog(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
                            }

                        } else {
                            reauthenticateWithEmail(email, password);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reauthenticateWithEmail(email, password);
                    }
                });
            }
        }
    }

    /**
     * Signs an existing email account in. Unlike signInWithEmail, it returns on offline before
     * showProgress, and it has no length check. Firebase's error text goes to handleAuthException
     * together with the typed email and password, so an unknown account can lead to
     * showAccountNotExistDialog and from there to signInWithEmail.
     */
    public void loginWithEmail(int loginMode, String email, String password) {

        this.loginMode = loginMode;

        ensureFirebaseAuth();

        if (isOffline()) {
            return;
        }

        showProgress();

        // && binds tighter than ||, so this is true when at least one field has text. Two empty
        // fields reach the combined dialog in the final else.
        if (email != null && !email.isEmpty() || password != null && !password.isEmpty()) {

            if (email != null && !email.isEmpty()) {

                if (!AppUtils.isValidEmail(email)) {
                    showMessageDialog(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
                } else if (password != null && !password.isEmpty()) {

                    firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {

                            if (!task.isSuccessful()) {
                                handleAuthException(task.getException().getMessage(), email, password);
                            } else {
                                // Type 5 is saved before onAuthSuccess, so the stored sign-in type
                                // and mail are already set when the sync starts. isSignedInUser
                                // and onResume also depend on type 5.
                                saveDisplayName(task.getResult(), 5);
                                onAuthSuccess(task.getResult());
                            }
                        }
                    });

                } else {
                    showMessageDialog(getString(R.string.password_null_title), getString(R.string.password_null_message));
                }

            } else {
                showMessageDialog(getString(R.string.sign_in_dialog_missing_email_title), getString(R.string.sign_in_dialog_missing_email_message));
            }

        } else {
            showMessageDialog(getString(R.string.sign_in_dialog_empty_email_password_title), getString(R.string.sign_in_dialog_empty_email_password_message));
        }
    }

    /**
     * Creates a new Firebase account with createUserWithEmailAndPassword; it does not sign in an
     * existing one. It returns silently when the activity is finishing, firebaseAuth is null, or
     * there is no connection.
     */
    public final void reauthenticateWithEmail(String email, String password) {

        if (isFinishing() || firebaseAuth == null) {
            return;
        }

        if (isOffline()) {
            return;
        }

        firebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {

                        if (task.isSuccessful()) {
                            saveDisplayName(task.getResult(), 5);
                            // saveUserName is false, so no new progress is shown. openStudyScreen
                            // is false, so EmailVerifyCallback gets fromSignUp false and a "100"
                            // reply shows dialog type 1.
                            requestEmailVerification(email, false, false);
                            // The new account's settings, hints and courses go to its cloud copy as
                            // after a sign-in (completeSignIn); the verification dialog leads on.
                            new SyncManager().checkUserStatus(BaseSignInActivity.this, true, loginMode);
                        } else if (task.isComplete()) {
                            // Errors such as an address already in use reach checkEmailProvider
                            // through handleAuthException.
                            handleAuthException(task.getException().getMessage(), email, password);
                        }
                    }
                });
    }

    /**
     * Same lookup as signInWithEmail, but it has no password. At a level outside 4, 5, 7 and 8
     * with a label, showExistingAccountDialog gets a null password, and its left button reruns
     * changeEmail with the label. Otherwise, and on a lookup error, the change request is sent.
     */
    public void changeEmail(String email) {

        showProgress();

        if (isOffline()) {
            hideProgress();
            return;
        }

        if (email != null && !email.isEmpty()) {

            if (!AppUtils.isValidEmail(email)) {
                showMessageDialog(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
            } else {

                AppUtils.requestEmailProfile(this, email, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Profile profile = AppUtils.parseProfile(response);

                        int level = profile.getLevel();

                        if (level != 4 && level != 5 && level != 7 && level != 8) {

                            String name = profile.getLabel();

                            if (!name.isEmpty()) {
                                showExistingAccountDialog(name, null);
                            } else {
                                showMessageDialog(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
                            }

                        } else {
                            sendChangeEmailRequest(email);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sendChangeEmailRequest(email);
                    }
                });
            }

        } else {
            showMessageDialog(getString(R.string.sign_in_dialog_missing_email_title), getString(R.string.sign_in_dialog_missing_email_message));
        }
    }

    /**
     * Sends a JSON body holding the new email and the current course id as lang_id. Without a
     * current Firebase user nothing is sent. JSON and other exceptions are swallowed.
     */
    public final void sendChangeEmailRequest(String email) {

        try {

            JSONObject params = new JSONObject();
            params.put("email", email);
            params.put("lang_id", AppUtils.getCurrentCourseId(this));

            String body = params.toString();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null) {

                WeakReference<BaseSignInActivity> reference = new WeakReference<>(this);

                // The request is built only after getIdToken(true) completes, because ChangeEmailRequest
                // reads its Authorization header from that task.
                user.getIdToken(true).addOnCompleteListener(new ChangeEmailCallback(this, reference, email, body));
            }

        } catch (Exception ignored) {
        }
    }

    public void resetPassword(String email) {

        ensureFirebaseAuth();

        if (isOffline()) {
            return;
        }

        showProgress();

        if (email != null && !email.isEmpty()) {

            if (!AppUtils.isValidEmail(email)) {
                showMessageDialog(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
            } else {
                sendPasswordResetRequest(email);
            }

        } else {
            showMessageDialog(getString(R.string.sign_in_dialog_missing_email_title), getString(R.string.sign_in_dialog_missing_email_message));
        }
    }

    /**
     * Posts (Volley method 1) a UTF-8 JSON body with the email and course id. A "100" reply and
     * other codes are handled by ResetPasswordSuccessListener. A Volley error shows the generic
     * toast only while the weak reference still holds the activity.
     */
    public final void sendPasswordResetRequest(String email) {

        try {

            JSONObject params = new JSONObject();
            params.put("email", email);
            params.put("lang_id", AppUtils.getCurrentCourseId(this));

            String body = params.toString();

            WeakReference<BaseSignInActivity> reference = new WeakReference<>(this);

            Request<String> resetRequest = new StringRequest(1, AppUtils.serverUrl("auth.functions.base.url", "https://auth-functions.example/Register_Auth_Action/resetPassword"),
                    new ResetPasswordSuccessListener(this, reference, email), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (reference.get() != null) {
                        hideProgress();
                        AppUtils.showToast(reference.get(), getResources().getString(R.string.promo_code_result_unexpected_error_code));
                    }
                }
            }) {
                @Override
                public byte[] getBody() {
                    return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };

            // A fresh queue is made per call and stopped once its single request finishes, so its
            // worker threads do not outlive the request.
            RequestQueue queue = Volley.newRequestQueue(this);

            queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
                @Override
                public void onRequestFinished(Request<String> request) {
                    queue.stop();
                }
            });

            // 30000 ms timeout with one retry. With multiplier 1.0, Volley adds the current
            // timeout again for the retry, so the attempts wait 30 s and then 60 s.
            resetRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));

            queue.add(resetRequest);

        } catch (Exception ignored) {
        }
    }

    /**
     * Called when the reset-success info dialog closes. It removes the reset fragment by its tag
     * if present, then posts MessageEvent(3, email) whether or not a fragment was found.
     */
    public final void dismissResetPassword(String email) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag("first_start_up_password_reset_fragment");

        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }

        EventBus.getDefault().post(new MessageEvent(3, email));
    }

    /**
     * Skipped while the activity is finishing. The left button posts MessageEvent(15, name) and
     * then reruns changeEmail when password is null, or signInWithEmail otherwise. A null password
     * therefore marks the change-email flow. The right button shows the account error alert.
     */
    public final void showExistingAccountDialog(String name, String password) {

        if (isFinishing()) {
            return;
        }

        hideProgress();

        MessageDialog dialog = new MessageDialog(this);
        dialog.showSimple(getResources().getString(R.string.d_d_y_m_t), getResources().getString(R.string.d_d_y_m_c, name), getResources().getString(R.string.d_d_y_m_b1), getResources().getString(R.string.d_d_y_m_b2), false);
        dialog.setListeners(new MessageDialog.ButtonListener() {
            @Override
            public boolean onLeftClick() {

                EventBus.getDefault().post(new MessageEvent(15, name));

                if (password == null) {
                    changeEmail(name);
                } else {
                    signInWithEmail(name, password);
                }

                return false;
            }

            @Override
            public boolean onRightClick() {
                showAccountErrorDialog();
                return false;
            }
        });
    }

    public final void showAccountErrorDialog() {

        AppUtils.showAlertDialog(BaseSignInActivity.this, getResources().getString(R.string.d_t_a_e_t), getResources().getString(R.string.d_t_a_e_c));
    }

    /**
     * Left button posts MessageEvent(14, email); the right button only closes the dialog.
     */
    public final void showWrongPasswordDialog(String email) {

        hideProgress();

        MessageDialog dialog = new MessageDialog(this);
        dialog.showSimple(getString(R.string.sign_in_dialog_wrong_password_title), getResources().getString(R.string.sign_in_dialog_wrong_password_message), getResources().getString(R.string.d_w_e_b), getResources().getString(R.string.dialog_button_ok_text), false);
        dialog.setListeners(new MessageDialog.ButtonListener() {
            @Override
            public boolean onLeftClick() {

                EventBus.getDefault().post(new MessageEvent(14, email));

                return false;
            }

            @Override
            public boolean onRightClick() {
                return false;
            }
        });
    }

    /**
     * The left button reruns signInWithEmail with the same credentials, which is the
     * account-creation path, so a missing account can be created from here.
     */
    public final void showAccountNotExistDialog(String email, String password) {

        hideProgress();

        MessageDialog dialog = new MessageDialog(this);
        dialog.showSimple(getResources().getString(R.string.sign_in_dialog_account_not_exist_title), getResources().getString(R.string.sign_in_dialog_account_not_exist_message), getResources().getString(R.string.sign_in_dialog_account_not_exist_button_create), getResources().getString(R.string.sign_in_dialog_account_not_exist_button_cancel), false);
        dialog.setListeners(new MessageDialog.ButtonListener() {
            @Override
            public boolean onLeftClick() {

                signInWithEmail(email, password);

                return false;
            }

            @Override
            public boolean onRightClick() {
                return false;
            }
        });
    }

    /**
     * The result comes back through onActivityResult, then callbackManager, then the callback
     * registered in initFacebookLogin.
     */
    public void startFacebookLogin(int loginMode) {

        this.loginMode = loginMode;

        if (isOffline()) {
            return;
        }

        showProgress();

        // The app names no Facebook app id, so the SDK is not set up: like the web providers,
        // Facebook answers as unavailable and the screen stays usable.
        try {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
        } catch (FacebookException e) {
            hideProgress();
            AppUtils.showToast(this, getString(R.string.l_r_e_a_n_a));
        }
    }

    /**
     * The value from token.getToken() becomes a Firebase credential. signInWithCredential then stores
     * sign-in type 4 from the provider id.
     */
    public final void signInWithFacebookToken(AccessToken token) {

        // token.getToken() returns the Facebook access token string.
        signInWithCredential(FacebookAuthProvider.credential(token.getToken()));
    }

    /**
     * The result arrives in onActivityResult under request code 555 and is read with
     * GoogleSignIn.getSignedInAccountFromIntent.
     */
    public void signInWithGoogle(int loginMode) {

        this.loginMode = loginMode;

        if (isOffline()) {
            return;
        }

        showProgress();

        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), 555);
    }

    /**
     * Request code 666 must match the onActivityResult branch that reads the result with
     * Auth.GoogleSignInApi.getSignInResultFromIntent.
     */
    public void signInWithGooglePlayGames(int loginMode) {

        this.loginMode = loginMode;

        if (isOffline()) {
            return;
        }

        showProgress();

        // Uses the games sign-in options and requests a server auth code, which
        // signInWithGoogleToken turns into a Play Games credential.
        startActivityForResult(GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestServerAuthCode(getString(R.string.play_games_request_code)).build()).getSignInIntent(), 666);
    }

    /**
     * If an earlier web sign-in is still pending, for example because the activity was recreated
     * while the browser was open, its result is used instead of starting a new one. Both branches
     * save type 1 and then run onAuthSuccess. The prompt=consent parameter is sent to the
     * provider.
     */
    public void signInWithMicrosoft(int loginMode) {

        ensureFirebaseAuth();

        this.loginMode = loginMode;

        if (isOffline()) {
            return;
        }

        showProgress();

        Task<AuthResult> pendingResultTask = firebaseAuth.getPendingAuthResult();

        if (pendingResultTask != null) {

            pendingResultTask.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    saveDisplayName(authResult, 1);
                    onAuthSuccess(authResult);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    handleAuthError(e.getMessage());
                }
            });

        } else {

            OAuthProvider.Builder provider = OAuthProvider.newBuilder("microsoft.com");
            provider.addCustomParameter("prompt", "consent");

            firebaseAuth.startActivityForSignInWithProvider(this, provider.build()).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    saveDisplayName(authResult, 1);
                    onAuthSuccess(authResult);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    handleAuthError(e.getMessage());
                }
            });
        }
    }

    /**
     * Same pattern as signInWithMicrosoft, but it saves type 2 and sends prompt=login.
     * saveDisplayName type 2 reads "name" from the provider profile.
     */
    public void signInWithYahoo(int loginMode) {

        this.loginMode = loginMode;

        ensureFirebaseAuth();

        if (isOffline()) {
            return;
        }

        showProgress();

        Task<AuthResult> pendingResultTask = FirebaseAuth.getInstance().getPendingAuthResult();

        if (pendingResultTask != null) {

            pendingResultTask.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    saveDisplayName(authResult, 2);
                    onAuthSuccess(authResult);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    handleAuthError(e.getMessage());
                }
            });

        } else {

            OAuthProvider.Builder provider = OAuthProvider.newBuilder("yahoo.com");
            provider.addCustomParameter("prompt", "login");

            firebaseAuth.startActivityForSignInWithProvider(this, provider.build()).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    saveDisplayName(authResult, 2);
                    onAuthSuccess(authResult);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    handleAuthError(e.getMessage());
                }
            });
        }
    }

    /**
     * Requests the email and name scopes and saves type 7. The pending-result check reuses an
     * unfinished web flow the same way the other web providers do.
     */
    public void signInWithApple(int loginMode) {

        this.loginMode = loginMode;

        if (isOffline()) {
            return;
        }

        showProgress();

        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");

        ArrayList<String> scopes = new ArrayList<String>() {{
            add("email");
            add("name");
        }};

        provider.setScopes(scopes);

        firebaseAuth = FirebaseAuth.getInstance();

        Task<AuthResult> pendingResultTask = firebaseAuth.getPendingAuthResult();

        if (pendingResultTask != null) {

            pendingResultTask.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    saveDisplayName(authResult, 7);
                    onAuthSuccess(authResult);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    handleAuthError(e.getMessage());
                }
            });

        } else {

            firebaseAuth.startActivityForSignInWithProvider(this, provider.build()).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    saveDisplayName(authResult, 7);
                    onAuthSuccess(authResult);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    handleAuthError(e.getMessage());
                }
            });
        }
    }

    /**
     * Google account path from request 555. Does nothing when the account or its id token is null.
     */
    public final void signInWithGoogleAccount(GoogleSignInAccount acct) {

        if (acct != null && acct.getIdToken() != null) {
            signInWithCredential(GoogleAuthProvider.getCredential(acct.getIdToken(), null));
        }
    }

    /**
     * Play Games path from request 666. Does nothing when the account or its server auth code is null.
     */
    public final void signInWithGoogleToken(GoogleSignInAccount acct) {

        if (acct != null && acct.getServerAuthCode() != null) {
            signInWithCredential(PlayGamesAuthProvider.credential(acct.getServerAuthCode()));
        }
    }

    /**
     * The credential's provider id picks the stored type: playgames.google.com gives 6, google.com
     * gives 3, facebook.com gives 4. Any other id saves no name or type but still reaches
     * onAuthSuccess. Failures go through handleAuthError, which passes empty email and password.
     */
    public final void signInWithCredential(AuthCredential credential) {

        ensureFirebaseAuth();

        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {

                if (!task.isSuccessful()) {

                    handleAuthError(task.getException().getMessage());

                } else {

                    String provider = credential.getProviderId();

                    switch (provider) {
                        case "playgames.google.com":
                            saveDisplayName(task.getResult(), 6);
                            break;
                        case "google.com":
                            saveDisplayName(task.getResult(), 3);
                            break;
                        case "facebook.com":
                            saveDisplayName(task.getResult(), 4);
                            break;
                    }

                    onAuthSuccess(task.getResult());
                }
            }
        });
    }

    //--------------------------------------------------------------------------
    //  Shared sign-in completion
    //--------------------------------------------------------------------------

    public final void onAuthSuccess(AuthResult authResult) {

        // A null result stops here without touching the loading dialog. The sync state update and
        // the big-image download run before the connection check, so they happen online and
        // offline alike.
        if (authResult == null) {
            return;
        }

        AppUtils.updateSyncState(this);

        // The download manager is built with the current course's sync-on-mobile setting.
        ContentDownloadManager.getInstance(this, SettingsStore.getInstance(this).isSyncOnMobile(AppUtils.getCurrentCourseId(this))).downloadBigImage(this);

        // Type 0 is the same value isOffline treats as no connection. Offline, the loading dialog
        // is hidden and MessageEvent(2, 0) is posted without any sync.
        if (AppUtils.getConnectionType(this) != 0) {

            if (removeAccountPending) {

                // The flag is cleared before the dialog opens, so a second onAuthSuccess cannot
                // ask again. The left button completes the sign-in normally, and the right one
                // deletes the account.
                removeAccountPending = false;

                MessageDialog dialog = new MessageDialog(this);
                dialog.showSimple(getString(R.string.remove_account_third_dialog_title), getString(R.string.remove_account_third_dialog_message), getString(R.string.remove_account_third_dialog_button_cancel), getString(R.string.remove_account_third_dialog_button_ok), true);
                dialog.setListeners(new MessageDialog.ButtonListener() {

                    @Override
                    public boolean onLeftClick() {

                        completeSignIn(authResult);

                        return false;
                    }

                    @Override
                    public boolean onRightClick() {

                        deleteAccountData(authResult);

                        return false;
                    }
                });

            } else {
                completeSignIn(authResult);
            }

        } else {

            hideProgress();

            EventBus.getDefault().post(new MessageEvent(2, 0));
        }

        // Runs on both the online and offline paths, so analytics and Crashlytics always get getUid()
        // of the signed-in user.
        setUserId(authResult.getUser().getUid());
    }

    /**
     * Logs the login, reads isNewUser, posts Step(22), clears the current course's sync settings,
     * and starts SyncManager.checkUserStatus with isNewUser and loginMode. The callback runs after
     * the sync: it uploads offline data, reinitializes subscriptions, refreshes billing, hides
     * progress, and posts MessageEvent(2, 1) when newData is true (0 otherwise), then Step(8) and
     * Step(9).
     */
    public final void completeSignIn(AuthResult authResult) {

        logLoginEvent();

        // isNewUser is false when getAdditionalUserInfo() is null.
        boolean isNewUser = authResult.getAdditionalUserInfo() != null && authResult.getAdditionalUserInfo().isNewUser();

        EventBus.getDefault().post(new Step(22));

        SyncManager syncManager = new SyncManager();

        SettingsStore.getInstance(this).saveSyncSettings(AppUtils.getCurrentCourseId(this), null, 0);

        // The callback is set before checkUserStatus starts, so the result cannot arrive before a
        // listener exists.
        syncManager.setCallback(new CloudSync.SyncCallback() {
            @Override
            public boolean onResult(boolean newData) {

                syncOfflineData();

                SubscriptionDatabase.reinitialize(BaseSignInActivity.this);

                BillingManager.getInstance(getApplicationContext(), 2).refresh();

                hideProgress();

                EventBus.getDefault().post(new MessageEvent(2, newData ? 1 : 0));

                EventBus.getDefault().post(new Step(8));

                EventBus.getDefault().post(new Step(9));

                return false;
            }
        });

        syncManager.checkUserStatus(this, isNewUser, loginMode);
    }

    /**
     * Does nothing unless OfflineDataSync reports pending data. The pending data is uploaded with
     * new UploadParams, and a successful upload posts Step(17).
     */
    public void syncOfflineData() {

        OfflineDataSync offlineDataSync = new OfflineDataSync();

        if (offlineDataSync.hasPendingData(this)) {

            offlineDataSync.upload(this, offlineDataSync.getPendingData(this), new UploadParams().create(this));

            offlineDataSync.setListener(new OfflineDataSync.Listener() {
                @Override
                public void onSuccess() {
                    EventBus.getDefault().post(new Step(17));
                }
            });
        }
    }

    /**
     * Order: the v1/users/<uid> call completes first, then delete() on the user, and only then the
     * sign-out and the confirmation dialog. resetAnalytics runs at once without waiting for
     * either.
     */
    public final void deleteAccountData(final AuthResult authResult) {

        // The removeValue outcome is not checked: the user delete runs after the database call
        // completes, whether it succeeded or failed. Sign-out and the dialogs likewise follow the
        // delete whatever its outcome.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("v1").child("users").child(authResult.getUser().getUid()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(Task<Void> task) {

                authResult.getUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> deleteTask) {

                        signOutUser();

                        hideProgress();

                        EventBus.getDefault().post(new MessageEvent(8));

                        InfoDialog dialogAccountRemoved = new InfoDialog();
                        dialogAccountRemoved.showInfo(BaseSignInActivity.this, getString(R.string.remove_account_confirm_dialog_title), getString(R.string.remove_account_confirm_dialog_message));
                    }
                });
            }
        });

        resetAnalytics();
    }

    //--------------------------------------------------------------------------
    //  Sign-out + account removal
    //--------------------------------------------------------------------------

    public void signOutUser() {

        // No-op when there is no current user or isAnonymous() is true. Local data is then left untouched.
        ensureFirebaseAuth();

        if (firebaseAuth == null || firebaseAuth.getCurrentUser() == null || firebaseAuth.getCurrentUser().isAnonymous()) {
            return;
        }

        // Order: Firebase sign-out, Google sign-out only while the client is connected, local data
        // reset, then a billing refresh.
        firebaseAuth.signOut();

        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }

        clearUserData();

        BillingManager.getInstance(getApplicationContext(), 2).refresh();
    }

    /**
     * Works only for a signed-in user. The user is signed out first, then the flag is set, so the
     * next successful sign-in leads onAuthSuccess to the deletion prompt. MessageEvent(7, null) is
     * posted last.
     */
    public void beginAccountRemoval() {

        if (isUserSignedIn()) {
            signOutUser();
            removeAccountPending = true;
            EventBus.getDefault().post(new MessageEvent(7, null));
        }
    }

    /**
     * Resets the local state tied to the signed-in user. Progress flags 12 and 13 of mode 2 are
     * zeroed, the user database is released, the current user database is set back to
     * "languages_user_data", course data is reset through performLogout, and screens are reloaded.
     * Names, the avatar.jpg and big.png files and the mail are cleared, then subscriptions, app
     * state and free hints are reset.
     */
    public final void clearUserData() {

        AppUtils.setProgressFlag(this, 2, 12, 0);
        AppUtils.setProgressFlag(this, 2, 13, 0);

        UserDataDatabase.getInstance(BaseSignInActivity.this).release();

        AppPreferences.setCurrentUserDb(BaseSignInActivity.this, "languages_user_data");
        AppPreferences.disableLevelWarningSession(BaseSignInActivity.this);
        AppPreferences.setNeedShowLevelWarning(BaseSignInActivity.this, true);

        performLogout();

        AppPreferences.resetDashTabs(BaseSignInActivity.this);
        // The same reload code, 105, is posted for targets 1, 2 and 3 so that each one rebuilds
        // from the cleared data.
        EventBus.getDefault().post(new ReloadEvent(1, 105, true));
        EventBus.getDefault().post(new ReloadEvent(2, 105, true));
        EventBus.getDefault().post(new ReloadEvent(3, 105, true));

        AppPreferences.setUserNickName(BaseSignInActivity.this, "");
        AppPreferences.setUserNormalName(BaseSignInActivity.this, "");

        File imgFile = new File(getFilesDir().getAbsolutePath() + "/" + "avatar" + ".jpg");
        if (imgFile != null && imgFile.exists()) {
            imgFile.delete();
        }

        File imgFileBig = new File(getFilesDir().getAbsolutePath() + "/" + "big.png");
        if (imgFileBig != null && imgFileBig.exists()) {
            imgFileBig.delete();
        }

        AppPreferences.setUserMail(BaseSignInActivity.this, "");

        EventBus.getDefault().post(new MessageEvent(4));
        EventBus.getDefault().post(new MessageEvent(6));

        SubscriptionDatabase.reinitialize(this);

        SettingsStore.getInstance(this);

        AppUtils.resetAppState(this);

        AppPreferences.resetFreeHints(this);
        // Free hints are reset at once, so the pending-reset flag is turned off.
        AppPreferences.setNeedResetFreeHints(this, false);
    }

    public final void performLogout() {

        // The current course from LaunchCounter is recorded in a Crashlytics custom key before
        // course data is reset.
        int currentCourseId = new LaunchCounter(BaseSignInActivity.this).getCurrent();

        FirebaseCrashlytics.getInstance().setCustomKey("fewfwfew", "logout course: " + currentCourseId);

        AppUtils.resetCourseData(BaseSignInActivity.this);

        // Runs after the course reset, so level states and pending downloads are checked against
        // the reset data. Step(9) and then Step(8) are posted afterwards.
        checkDataUsageAndSync();

        EventBus.getDefault().post(new Step(9));

        EventBus.getDefault().post(new Step(8));
    }

    /**
     * Returns the user only when getCurrentUser() is non-null and isAnonymous() is false. When there is no user and the
     * stored database name is anything other than languages_user_data.db (ignoring case), local
     * user data is cleared as a side effect.
     */
    public FirebaseUser getCurrentUser() {

        ensureFirebaseAuth();

        if (firebaseAuth != null) {

            if (firebaseAuth.getCurrentUser() != null) {

                if (!firebaseAuth.getCurrentUser().isAnonymous()) {
                    return firebaseAuth.getCurrentUser();
                }

            } else {

                if (!AppPreferences.getCurrentUserDb(BaseSignInActivity.this).equalsIgnoreCase("languages_user_data.db")) {
                    clearUserData();
                }
            }
        }

        return null;
    }

    /**
     * Fetches FirebaseAuth only when the field is null. It returns true for a non-null,
     * non-anonymous current user.
     */
    public boolean isUserSignedIn() {

        if (firebaseAuth == null) {
            ensureFirebaseAuth();
        }

        return firebaseAuth.getCurrentUser() != null && !firebaseAuth.getCurrentUser().isAnonymous();
    }

    /**
     * Also requires isEmailVerified() to be false and the stored sign-in type to be 5, the value
     * saveLoginProvider stores for email sign-in.
     */
    public boolean isSignedInUser() {

        // Unlike isUserSignedIn, this does not call ensureFirebaseAuth, so it returns false while
        // firebaseAuth is still null.
        int signInType = AppPreferences.getUserSignInType(this);

        return firebaseAuth != null && firebaseAuth.getCurrentUser() != null && !firebaseAuth.getCurrentUser().isAnonymous() && !firebaseAuth.getCurrentUser().isEmailVerified() && (signInType == 5);
    }

    //--------------------------------------------------------------------------
    //  Error handling
    //--------------------------------------------------------------------------

    public final void handleAuthError(String errorMessage) {

        // Provider flows have no email or password, so empty strings are passed. A collision error
        // then calls checkEmailProvider("").
        handleAuthException(errorMessage, "", "");
    }

    /**
     * Hides progress first, then matches Firebase's English message text by substring; the
     * equalsIgnoreCase test adds a case-insensitive exact match. The first match wins.
     * Account-collision messages go to checkEmailProvider. A disabled account or a missing user
     * record goes to showAccountNotExistDialog. A cancelled web flow shows nothing. A null or
     * unknown message shows the generic toast.
     */
    public final void handleAuthException(String errorMessage, String email, String password) {

        hideProgress();

        if (errorMessage != null) {

            if (errorMessage.contains("The supplied auth credential is malformed or has expired.") || errorMessage.equalsIgnoreCase("The supplied auth credential is malformed or has expired.")) {
                AppUtils.showToast(BaseSignInActivity.this, getResources().getString(R.string.l_r_e_i_c));
            } else if (errorMessage.contains("The email address is badly formatted.") || errorMessage.equalsIgnoreCase("The email address is badly formatted.")) {
                showMessageDialog(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
            } else if (errorMessage.contains("The password is invalid or the user does not have a password.") || errorMessage.equalsIgnoreCase("The password is invalid or the user does not have a password.")) {
                // A wrong password shows a dialog whose left button posts MessageEvent(14) with
                // the email typed here.
                showWrongPasswordDialog(email);
            } else if (errorMessage.contains("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.") || errorMessage.equalsIgnoreCase("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.")) {
                checkEmailProvider(email);
            } else if (errorMessage.contains("The email address is already in use by another account.") || errorMessage.equalsIgnoreCase("The email address is already in use by another account.")) {
                checkEmailProvider(email);
            } else if (errorMessage.contains("This credential is already associated with a different user account.") || errorMessage.equalsIgnoreCase("This credential is already associated with a different user account.")) {
                checkEmailProvider(email);
            } else if (errorMessage.contains("The user account has been disabled by an administrator.") || errorMessage.equalsIgnoreCase("The user account has been disabled by an administrator.")) {
                showAccountNotExistDialog(email, password);
            } else if (errorMessage.contains("There is no user record corresponding to this identifier. The user may have been deleted.") || errorMessage.equalsIgnoreCase("There is no user record corresponding to this identifier. The user may have been deleted.")) {
                showAccountNotExistDialog(email, password);
            } else if (errorMessage.contains("We have blocked all requests from this device due to unusual activity. Try again later.") || errorMessage.equalsIgnoreCase("We have blocked all requests from this device due to unusual activity. Try again later.")) {
                AppUtils.showToast(BaseSignInActivity.this, getResources().getString(R.string.l_r_e_t_m_r));
            } else if (errorMessage.contains("The given password is too weak, please choose a stronger password.") || errorMessage.equalsIgnoreCase("The given password is too weak, please choose a stronger password.")) {
                AppUtils.showToast(BaseSignInActivity.this, getResources().getString(R.string.l_r_e_w_p));
            } else if (errorMessage.contains("The email corresponding to this action failed to send as the provided recipient email address is invalid.") || errorMessage.equalsIgnoreCase("The email corresponding to this action failed to send as the provided recipient email address is invalid.")) {
                AppUtils.showToast(BaseSignInActivity.this, getResources().getString(R.string.l_r_e_i_c_e));
            } else if (errorMessage.contains("The API that you are calling is not available on devices without Google Play Services.") || errorMessage.equalsIgnoreCase("The API that you are calling is not available on devices without Google Play Services.")) {
                AppUtils.showToast(BaseSignInActivity.this, getResources().getString(R.string.l_r_e_a_n_a));
            } else if (errorMessage.contains("The user's credential has expired. The user must sign in again.") || errorMessage.equalsIgnoreCase("The user's credential has expired. The user must sign in again.")) {
                showMessageDialog(getString(R.string.forgot_password_wrong_email_title), getString(R.string.forgot_password_wrong_email_message));
            } else if (errorMessage.contains("The web operation was canceled by the user") || errorMessage.equalsIgnoreCase("The web operation was canceled by the user")) {
                // canceled by user
            } else {
                AppUtils.showToast(BaseSignInActivity.this, getResources().getString(R.string.authentication_unknown_exception_text));
            }

        } else {
            AppUtils.showToast(BaseSignInActivity.this, getResources().getString(R.string.authentication_unknown_exception_text));
        }
    }

    /**
     * Hides progress before showing the alert. Every validation failure above relies on this to
     * clear the loading dialog from showProgress.
     */
    public final void showMessageDialog(String title, String message) {

        hideProgress();

        AppUtils.showAlertDialog(BaseSignInActivity.this, title, message);
    }

    // Asks the backend which provider the email is registered with and tells the user
    public final void checkEmailProvider(String email) {

        // Calls the EMAIL_get_provider function with {"email": email} to learn which provider
        // already owns the address. Both the success and the failure dialog have a left button
        // that posts MessageEvent(7, email).
        showProgress();

        Map<String, Object> data = new HashMap<>();
        data.put("email", email);

        FirebaseFunctions functions = FirebaseFunctions.getInstance();

        functions.getHttpsCallable("EMAIL_get_provider").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
            @Override
            public void onComplete(Task<HttpsCallableResult> task) {

                hideProgress();

                // A failed call is handled by the failure listener below.
                if (task.getException() != null) {
                    return;
                }

                // These defaults stay in place when the call is cancelled, when parsing throws, or when
                // the code is not listed below.
                String title = getString(R.string.email_already_in_use_title);
                String message = getString(R.string.email_already_in_use_message);

                if (task.isSuccessful()) {

                    try {

                        // The result data is parsed as JSON, and its int "data" picks the message.
                        // Code 1 points to the forgot-password screen. Codes 3 to 9 name a
                        // provider; for example, 3 gives message_2 formatted with the Google
                        // provider name. Code 2 and unknown codes keep the default message. The
                        // title never changes.
                        JSONObject jsonObject = new JSONObject(task.getResult().getData().toString());

                        int errCode = jsonObject.getInt("data");

                        switch (errCode) {

                            case 1:
                                message = getResources().getString(R.string.email_already_in_use_message_3, getString(R.string.forgot_password_title));
                                break;

                            case 3:
                                message = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_google));
                                break;

                            case 4:
                                message = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_facebook));
                                break;

                            case 5:
                                message = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_twitter));
                                break;

                            case 6:
                                message = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_github));
                                break;

                            case 7:
                                message = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_apple));
                                break;

                            case 8:
                                message = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_yahoo));
                                break;

                            case 9:
                                message = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_microsoft));
                                break;
                        }

                    } catch (Exception ignored) {
                    }
                }

                MessageDialog dialog = new MessageDialog(BaseSignInActivity.this);
                dialog.showSimple(title, message, getResources().getString(R.string.go_to_login_button), getResources().getString(R.string.dialog_button_ok_text), false);
                dialog.setListeners(new MessageDialog.ButtonListener() {
                    @Override
                    public boolean onLeftClick() {

                        EventBus.getDefault().post(new MessageEvent(7, email));

                        return false;
                    }

                    @Override
                    public boolean onRightClick() {
                        return false;
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                hideProgress();

                MessageDialog dialog = new MessageDialog(BaseSignInActivity.this);
                dialog.showSimple(getResources().getString(R.string.email_already_in_use_title), getResources().getString(R.string.email_already_in_use_message), getResources().getString(R.string.go_to_login_button), getResources().getString(R.string.dialog_button_ok_text), false);
                dialog.setListeners(new MessageDialog.ButtonListener() {
                    @Override
                    public boolean onLeftClick() {

                        EventBus.getDefault().post(new MessageEvent(7, email));

                        return false;
                    }

                    @Override
                    public boolean onRightClick() {
                        return false;
                    }
                });
            }
        });
    }

    //--------------------------------------------------------------------------
    //  Network + sync helpers
    //--------------------------------------------------------------------------

    public final boolean isOffline() {

        if (AppUtils.getConnectionType(BaseSignInActivity.this) == 0) {

            new InfoDialog().showInfo(BaseSignInActivity.this, getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));

            return true;
        }

        return false;
    }

    /**
     * Progress is shown only when saveUserName is true. getIdToken(true) forces a fresh token,
     * which EmailVerifyCallback then uses. openStudyScreen is passed on as fromSignUp, so true
     * gives dialog type 3 on a "100" reply and false gives type 1. No current user means nothing
     * is sent.
     */
    public void requestEmailVerification(String email, boolean saveUserName, boolean openStudyScreen) {

        try {

            if (saveUserName) {
                showProgress();
            }

            JSONObject params = new JSONObject();
            params.put("email", email);
            params.put("lang_id", AppUtils.getCurrentCourseId(BaseSignInActivity.this));

            String body = params.toString();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null) {

                WeakReference<BaseSignInActivity> reference = new WeakReference<>(this);

                user.getIdToken(true)
                        .addOnCompleteListener(new EmailVerifyCallback(this, reference, openStudyScreen, body));
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * First, for words (2) and phrases (3), every entry with status 2 whose level is completed or
     * skipped is set to state 5. Exceptions there are swallowed so the sync check still runs.
     * Then, when online and hasPendingSync is true, connection type 1 asks for confirmation first
     * (the right button syncs), and any other connection syncs at once.
     */
    public void checkDataUsageAndSync() {

        int courseId = AppUtils.getCurrentCourseId(this);

        boolean onMobile = SettingsStore.getInstance(BaseSignInActivity.this).isSyncOnMobile(courseId);

        try {

            LevelInfo wordsInfo = AppUtils.getLevelInfo(this, 2, courseId);

            if (wordsInfo != null) {

                int levelsCount = wordsInfo.getCount();

                AvailabilityChecker checker = new AvailabilityChecker(this);

                for (AvailabilityChecker.Entry entry : checker.getEntries(courseId, 2)) {

                    int levelId = entry.getLevelId();

                    if (entry.getStatus() == 2 && (AppUtils.isLevelCompleted(this, courseId, 2, levelId) || AppUtils.isLevelSkipped(this, courseId, 2, levelId))) {
                        checker.setLevelState(courseId, 2, levelsCount, levelId, 5);
                    }
                }
            }

            LevelInfo phrasesInfo = AppUtils.getLevelInfo(this, 3, courseId);

            if (phrasesInfo != null) {

                int levelsCount = phrasesInfo.getCount();

                AvailabilityChecker checker = new AvailabilityChecker(this);

                for (AvailabilityChecker.Entry entry : checker.getEntries(courseId, 3)) {

                    int levelId = entry.getLevelId();

                    if (entry.getStatus() == 2 && (AppUtils.isLevelCompleted(this, courseId, 3, levelId) || AppUtils.isLevelSkipped(this, courseId, 3, levelId))) {
                        checker.setLevelState(courseId, 3, levelsCount, levelId, 5);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        if (AppUtils.getConnectionType(this) != 0) {

            if (hasPendingSync(onMobile)) {

                if (AppUtils.getConnectionType(this) == 1) {

                    MessageDialog dialog = new MessageDialog(this);
                    dialog.showSimple(getResources().getString(R.string.level_download_on_mobile_data_title), getResources().getString(R.string.level_download_on_mobile_data_message), getResources().getString(R.string.level_download_on_mobile_data_button_cancel), getResources().getString(R.string.level_download_on_mobile_data_button_ok), true);
                    dialog.setListeners(new MessageDialog.ButtonListener() {
                        @Override
                        public boolean onLeftClick() {
                            return false;
                        }

                        @Override
                        public boolean onRightClick() {
                            syncLevelsData(onMobile);
                            return false;
                        }
                    });

                } else {
                    syncLevelsData(onMobile);
                }
            }
        }
    }

    // True when words or phrases content is out of date or the alphabet needs an update
    public boolean hasPendingSync(boolean onMobile) {

        int courseId = AppUtils.getCurrentCourseId(this);

        int wordsState = -1;
        int phrasesState = -1;

        AvailabilityChecker availabilityChecker = new AvailabilityChecker(this);
        ContentDownloadManager contentDownloadManager = ContentDownloadManager.getInstance(this, onMobile);

        boolean pendingAlphabetSync = contentDownloadManager.shouldUpdateAlphabet();

        try {

            LevelInfo wordsInfo = AppUtils.getLevelInfo(this, 2, courseId);

            if (wordsInfo != null) {

                int levelsCount = wordsInfo.getCount();
                // Only the first item's value is used as the level id. An empty item list throws,
                // the catch below swallows it, and the method returns false even when the alphabet
                // needs an update.
                int levelId = wordsInfo.getItems().get(0).getValue();

                wordsState = availabilityChecker.getLevelState(courseId, 2, levelsCount, levelId, onMobile);

                FirebaseCrashlytics.getInstance().setCustomKey("ferefrre", "stateWords: " + levelId + " " + wordsState);
            }

            LevelInfo phrasesInfo = AppUtils.getLevelInfo(this, 3, courseId);

            if (phrasesInfo != null) {

                int levelsCount = phrasesInfo.getCount();
                int levelId = phrasesInfo.getItems().get(0).getValue();

                phrasesState = availabilityChecker.getLevelState(courseId, 3, levelsCount, levelId, onMobile);

                FirebaseCrashlytics.getInstance().setCustomKey("ferefrre", "statePhrases: " + levelId + " " + phrasesState);
            }

            // State 5 is the same value checkDataUsageAndSync writes and syncLevel downloads on.
            if (wordsState == 5 || phrasesState == 5 || pendingAlphabetSync) {
                return true;
            }

        } catch (Exception ignored) {
        }

        return false;
    }

    public final void syncLevelsData(boolean onMobile) {

        // Queued downloads are cancelled first, so words, phrases and the alphabet are queued
        // again from a clean state.
        ContentDownloadManager.getInstance(this, onMobile).cancelAll();

        syncLevel(2, onMobile);
        syncLevel(3, onMobile);

        ContentDownloadManager.getInstance(this, onMobile).downloadAlphabet();
    }

    /**
     * Downloads the given mode only when its first level reports state 5. Missing level info does
     * nothing, and other exceptions are swallowed. The state is recorded in a Crashlytics custom
     * key.
     */
    public final void syncLevel(Integer mode, boolean onMobile) {

        int courseId = AppUtils.getCurrentCourseId(this);

        AvailabilityChecker availabilityChecker = new AvailabilityChecker(this);

        LevelInfo levelInfo = AppUtils.getLevelInfo(BaseSignInActivity.this, mode, courseId);

        if (levelInfo != null) {

            try {

                int totalLevels = levelInfo.getCount();
                int levelId = levelInfo.getItems().get(0).getValue();

                int levelState = availabilityChecker.getLevelState(courseId, mode, totalLevels, levelId, onMobile);

                FirebaseCrashlytics.getInstance().setCustomKey("ferefrre", levelId + " " + levelState);

                if (levelState == 5) {

                    ContentDownloadManager.getInstance(BaseSignInActivity.this, onMobile).downloadLevel(mode, courseId, totalLevels, levelId);
                }

            } catch (Exception ignored) {
            }
        }
    }

    // Maps a result code of the auth cloud functions to a dialog or a toast
    public final void showErrorCodeDialog(Context context, String error, final int type) {

        if (error.equalsIgnoreCase("100")) {

            InfoDialog dialogAccountExistedButNotVerified = new InfoDialog();

            switch (type) {

                case 1:
                    dialogAccountExistedButNotVerified.showInfo(context, context.getResources().getString(R.string.acc_s_c_t), getResources().getString(R.string.acc_s_c_m));
                    dialogAccountExistedButNotVerified.setListener(new InfoDialog.InfoListener() {
                        @Override
                        public void onDismiss() {

                            if (loginMode == 1 || loginMode == 3) {
                                openMainScreen();
                            } else {
                                EventBus.getDefault().post(new MessageEvent(2, 0));
                            }
                        }
                    });

                    break;

                case 2:
                    dialogAccountExistedButNotVerified.showInfo(context, context.getResources().getString(R.string.acc_s_h_t), getResources().getString(R.string.acc_s_h_m));
                    dialogAccountExistedButNotVerified.setListener(new InfoDialog.InfoListener() {
                        @Override
                        public void onDismiss() {

                            // Closing the type-2 dialog acts only when loginMode is 2; with other
                            // modes nothing follows.
                            if (loginMode == 2) {
                                EventBus.getDefault().post(new MessageEvent(2, 0));
                            }
                        }
                    });

                    break;

                case 3:
                    dialogAccountExistedButNotVerified.showInfo(context, context.getResources().getString(R.string.em_v_d_t), getResources().getString(R.string.em_v_d_m));
                    break;
            }

        } else if (error.equalsIgnoreCase("101")) {

            AppUtils.showToast(context, context.getResources().getString(R.string.d_e_v_e_m1));

        } else if (error.equalsIgnoreCase("103")) {

            AppUtils.showToast(context, context.getResources().getString(R.string.d_e_v_e_m2));

        } else if (error.equalsIgnoreCase("105")) {

            AppUtils.showToast(context, context.getResources().getString(R.string.d_e_v_e_m3));

        } else {

            AppUtils.showToast(context, context.getResources().getString(R.string.promo_code_result_unexpected_error_code));
        }
    }

    /**
     * Only works when this activity is a SplashActivity. For any other subclass the cast throws,
     * the exception is swallowed, and nothing happens.
     */
    private void openMainScreen() {
        try {
            ((SplashActivity) this).openMainActivity();
        } catch (Exception ignored) {
        }
    }

    //--------------------------------------------------------------------------
    //  Progress dialog
    //--------------------------------------------------------------------------

    public void showProgress() {

        if (progressDialog == null) {
            progressDialog = new LoadingDialog();
            progressDialog.show(this);
        } else {
            progressDialog.show(this);
        }
    }

    public void hideProgress() {

        // Skipped while the activity is finishing. Each hide also writes a Crashlytics custom key.
        if (progressDialog != null && !isFinishing()) {
            FirebaseCrashlytics.getInstance().setCustomKey("fefrefe", "hide progress");
            progressDialog.dismiss();
        }
    }

    //--------------------------------------------------------------------------
    //  onActivityResult + lifecycle
    //--------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result goes to Facebook's callbackManager first, then request codes 555 (Google)
        // and 666 (Play Games) are handled here.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ignored) {
        }

        if (requestCode == 555) {

            Task<GoogleSignInAccount> googleSignInResult = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult(ApiException.class) throws ApiException when sign-in failed. Its error
                // text goes to handleAuthError only when non-null; otherwise the loading dialog
                // stays up.
                signInWithGoogleAccount(googleSignInResult.getResult(ApiException.class));
            } catch (ApiException exception) {
                if (exception.getMessage() != null) {
                    handleAuthError(exception.getMessage());
                }
            }

        } else if (requestCode == 666) {

            // On failure with an empty status message, for example when the user backs out, only
            // the loading dialog is hidden and no error is shown.
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (signInResult.isSuccess()) {

                GoogleSignInAccount signInAccount = signInResult.getSignInAccount();

                signInWithGoogleToken(signInAccount);

            } else {

                String message = signInResult.getStatus().getStatusMessage();

                if (message != null && !message.isEmpty()) {
                    handleAuthError(message);
                } else {
                    hideProgress();
                }
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // reload() is called on the user only for an email-signed-in user (type 5) who is not verified.
        if (isUserSignedIn() && isSignedInUser()) {
            if (firebaseAuth != null && firebaseAuth.getCurrentUser() != null) {
                // reload refreshes isEmailVerified. Once the email is verified, isSignedInUser
                // turns false and later resumes no longer reload.
                firebaseAuth.getCurrentUser().reload();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The locale is applied right after super.onCreate, before a subclass inflates its views.
        AppUtils.applyLocale(BaseSignInActivity.this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes the forgot-password fragment, then the sign-in fragment, and consumes
        // the key. Without either fragment, the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            FragmentManager fragmentManager = getSupportFragmentManager();

            Fragment fragment = fragmentManager.findFragmentByTag("performance_password_forgot_fragment_tag");

            if (fragment != null) {
                AppUtils.removeFragment(this, fragment);
                return true;
            }

            fragment = fragmentManager.findFragmentByTag("performance_sign_in_fragment_tag");

            if (fragment != null) {
                AppUtils.removeFragment(this, fragment);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    //--------------------------------------------------------------------------
    //  Analytics
    //--------------------------------------------------------------------------

    // The last subscription of the current course decides the reported value
    public final String getSubscriptionStatus() {

        String subscriptionValue = "";

        int currentCourseId = AppUtils.getCurrentCourseId(this);

        // Each entry's first int decides the value: 1, 3, 4, 5 or 7 give "Paid", 2 gives "Free",
        // and any other value gives "No". An empty list returns "". For example, [[2], [1]] gives
        // "Paid" and [[1], [2]] gives "Free".
        for (int[] sub : SettingsStore.getInstance(this).getSubscriptions(currentCourseId)) {

            switch (sub[0]) {

                case 1:
                case 3:
                case 4:
                case 5:
                case 7:
                    subscriptionValue = "Paid";
                    break;

                case 2:
                    subscriptionValue = "Free";
                    break;

                default:
                    subscriptionValue = "No";
                    break;
            }
        }

        return subscriptionValue;
    }

    /**
     * Like the other log helpers, this returns without the Play Store and fetches
     * FirebaseAnalytics lazily. It also turns collection on before logging "login" with the
     * sign-up method.
     */
    public void logLoginEvent() {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        Bundle params = new Bundle();
        params.putString("method", AppUtils.getSignUpMethod(this));
        firebaseAnalytics.logEvent("login", params);
    }

    public void logAppOpen() {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("app_open", null);
    }

    public void logAppDashboard() {
        if (!isPlayStoreInstalled()) return;
        // The Play Store check happens at call time, and the event is logged one second later on a
        // Handler bound to the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(BaseSignInActivity.this);
                firebaseAnalytics.logEvent("app_dashboard", null);
            }
        }, 1000);
    }

    public void logCampaign(String api) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("source", "App");
        params.putString("medium", "Notification");
        params.putString("campaign", api);
        firebaseAnalytics.logEvent("campaign_details", params);
    }

    public void logPaidSubscribe(String value) {
        if (isPlayStoreInstalled()) {
            if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle params = new Bundle();
            params.putString("product", value);
            firebaseAnalytics.logEvent("paid_subscribe", params);
        }
        // Step(26) is posted even when the Play Store is missing, unlike the event itself.
        EventBus.getDefault().post(new Step(26));
    }

    public void logFlowerSubscribe(int value) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putInt("course", value);
        firebaseAnalytics.logEvent("flower_subscribe", params);
    }

    public void logFlowerUnsubscribe(int value) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putInt("course", value);
        firebaseAnalytics.logEvent("flower_unsubscribe", params);
    }

    public void logPaidUnsubscribe(String value) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("product", value);
        firebaseAnalytics.logEvent("paid_unsubscribe", params);
    }

    public void logTutorialBegin() {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        firebaseAnalytics.logEvent("tutorial_begin", params);
    }

    public void logTutorialComplete() {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        firebaseAnalytics.logEvent("tutorial_complete", params);
    }

    /**
     * Parameter and key names differ: source goes to "subscription", state to "offerscreen",
     * gemToFlower to "canskip" and freeFlower to "subscribed".
     */
    public void logOnboardingTrialOffer(String source, int state, boolean gemToFlower, boolean freeFlower) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("subscription", source);
        params.putInt("offerscreen", state);
        params.putBoolean("canskip", gemToFlower);
        params.putBoolean("subscribed", freeFlower);
        firebaseAnalytics.logEvent("onboarding_trial_offer", params);
    }

    public void logSelectContent(int course, String topic, String subtopic, String game) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        // Course 1 maps to "Alphabet", 2 to "Words", and any other value to "Phrases".
        params.putString("COURSE", course == 1 ? "Alphabet" : course == 2 ? "Words" : "Phrases");
        params.putString("TOPIC", topic);
        params.putString("SUBTOPIC", subtopic);
        params.putString("GAME", game);
        firebaseAnalytics.logEvent("select_content", params);
    }

    /**
     * Only logAppOpen checks for the Play Store; the user properties below are set regardless. The
     * user id is set only for a signed-in, non-anonymous user. Appearance is always "Light".
     * AD_PERSONALIZATION is "No" when displayPosition is 0 and "Yes" otherwise.
     */
    public void setAnalyticsUserProperties() {

        logAppOpen();

        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        final String PRO_OFF = "Off";
        final String PRO_ON = "On";
        final String PRO_LIGHT = "Light";
        final String PRO_NO = "No";

        LaunchCounter launchCounter = new LaunchCounter(this);

        Settings2 settings = AppPreferences.getSettings(this);

        if (isUserSignedIn()) {
            firebaseAnalytics.setUserId(getCurrentUser().getUid());
        }

        firebaseAnalytics.setUserProperty("AD_PERSONALIZATION", settings.getDisplayPosition() == 0 ? PRO_NO : "Yes");
        firebaseAnalytics.setUserProperty("SIGN_UP_METHOD", AppUtils.getSignUpMethod(this));
        firebaseAnalytics.setUserProperty("Appearance", PRO_LIGHT);
        firebaseAnalytics.setUserProperty("Article", settings.getLayoutMode() == 1 ? PRO_ON : PRO_OFF);
        firebaseAnalytics.setUserProperty("Course", AppUtils.getLanguageLabel(this, AppUtils.getCurrentCourseId(this), 16));
        firebaseAnalytics.setUserProperty("Flowers", String.valueOf(AppPreferences.getFlowers(this)));
        firebaseAnalytics.setUserProperty("Learn_Just_Speak", settings.getJumpStyle() == 1 ? PRO_ON : PRO_OFF);
        firebaseAnalytics.setUserProperty("Native_Language", AppUtils.getLanguageLabel(this, AppPreferences.getNativeLanguageCode(this), 16));
        firebaseAnalytics.setUserProperty("Number_Courses", String.valueOf(launchCounter.getCount()));
        firebaseAnalytics.setUserProperty("Streak", String.valueOf(AppPreferences.getBestStreakBest(this)));
        firebaseAnalytics.setUserProperty("Subscription", getSubscriptionStatus());
    }

    /**
     * Sets the same id for Analytics and Crashlytics, but only when the Play Store is installed.
     */
    public final void setUserId(String id) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setUserId(id);
        FirebaseCrashlytics.getInstance().setUserId(id);
    }

    public void logVirtualCurrencyEarned(int value) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("virtual_currency_name", "Flower");
        params.putString("value", String.valueOf(value));
        firebaseAnalytics.logEvent("earn_virtual_currency", params);
    }

    public void logSearch(String api) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("search_term", api);
        firebaseAnalytics.logEvent("search", params);
    }

    public void logShare(String api) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("item_name", api);
        firebaseAnalytics.logEvent("share", params);
    }

    public void logReferee() {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("value", "1");
        firebaseAnalytics.logEvent("REFEREE", params);
    }

    public void logRateApp(String api) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("method", api);
        firebaseAnalytics.logEvent("RATE_APP", params);
    }

    public void logTrialSubscribed() {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("value", "1");
        firebaseAnalytics.logEvent("trial_subscribed", params);
    }

    public void logSignUp() {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("method", AppUtils.getSignUpMethod(this));
        firebaseAnalytics.logEvent("sign_up", params);
    }

    /**
     * Not gated by isPlayStoreInstalled. The Analytics helper is created on first use.
     */
    public void setStatusText(String api) {

        if (uiHelper == null) {
            uiHelper = new Analytics();
        }

        uiHelper.trackEvent(BaseSignInActivity.this, api);
    }

    /**
     * Clears the locally collected analytics data when the Play Store is installed;
     * deleteAccountData calls it.
     */
    public final void resetAnalytics() {

        if (isPlayStoreInstalled()) {

            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(BaseSignInActivity.this);
            }

            firebaseAnalytics.resetAnalyticsData();
        }
    }

    //--------------------------------------------------------------------------
    //  Helpers
    //--------------------------------------------------------------------------

    // Picks the best available display name for the provider the user signed in with
    public final void saveDisplayName(AuthResult result, int signInType) {

        // Without a result or user, nothing is stored, not even the sign-in type.
        if (result != null && result.getUser() != null) {

            String userNickName = null;

            try {

                switch (signInType) {

                    // Type 3 uses getDisplayName() only.
                    case 3:

                        try {
                            userNickName = result.getUser().getDisplayName();
                        } catch (Exception ignored) {
                        }

                        break;

                    // Type 4 tries getDisplayName(), then getEmail(). getEmail() is the same value saveUserEmail stores as
                    // the mail.
                    case 4:

                        try {

                            userNickName = result.getUser().getDisplayName();

                            if (userNickName == null || userNickName.isEmpty()) {
                                userNickName = result.getUser().getEmail();
                            }
                        } catch (Exception ignored) {
                        }

                        break;

                    // Type 7 tries getDisplayName(), then "name" from the profile map, then getEmail().
                    case 7:

                        try {

                            userNickName = result.getUser().getDisplayName();

                            if (userNickName == null || userNickName.isEmpty()) {

                                userNickName = (String) result.getAdditionalUserInfo().getProfile().get("name");

                                if (userNickName == null || userNickName.isEmpty()) {
                                    userNickName = result.getUser().getEmail();
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        break;

                    // Type 1 tries getDisplayName(), then getEmail(), then "displayName", then "userPrincipalName"
                    // from the profile map.
                    case 1:

                        try {

                            userNickName = result.getUser().getDisplayName();

                            if (userNickName == null || userNickName.isEmpty()) {

                                userNickName = result.getUser().getEmail();

                                if (userNickName == null || userNickName.isEmpty()) {

                                    userNickName = (String) result.getAdditionalUserInfo().getProfile().get("displayName");

                                    if (userNickName == null || userNickName.isEmpty()) {
                                        userNickName = (String) result.getAdditionalUserInfo().getProfile().get("userPrincipalName");
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        break;

                    // Type 2 tries "name" from the profile map before getEmail(), and never uses getDisplayName().
                    case 2:

                        try {

                            userNickName = (String) result.getAdditionalUserInfo().getProfile().get("name");

                            if (userNickName == null || userNickName.isEmpty()) {
                                userNickName = result.getUser().getEmail();
                            }
                        } catch (Exception ignored) {
                        }

                        break;

                    // Types 6 and 5 use getDisplayName() only.
                    case 6:
                    case 5:

                        try {
                            userNickName = result.getUser().getDisplayName();
                        } catch (Exception ignored) {
                        }

                        break;
                }

            } catch (Exception ignored) {
            }

            // Only a non-empty name overwrites the stored nickname; otherwise the previous one is
            // kept.
            if (userNickName != null && !userNickName.isEmpty()) {
                AppPreferences.setUserNickName(this, userNickName);
            }

            // Runs whenever the user is non-null, even when no name was found, so the sign-in type
            // is always stored.
            saveLoginProvider(result, signInType);
        }
    }

    /**
     * Stores the type for values 1 to 7. Only types 3 and 5 also store the account email. Any
     * other value stores nothing.
     */
    public final void saveLoginProvider(AuthResult result, int signInType) {

        switch (signInType) {

            case 3:
                AppPreferences.setUserSignInType(BaseSignInActivity.this, 3);
                saveUserEmail(result);
                break;

            case 4:
                AppPreferences.setUserSignInType(BaseSignInActivity.this, 4);
                break;

            case 5:
                AppPreferences.setUserSignInType(BaseSignInActivity.this, 5);
                saveUserEmail(result);
                break;

            case 6:
                AppPreferences.setUserSignInType(BaseSignInActivity.this, 6);
                break;

            case 7:
                AppPreferences.setUserSignInType(BaseSignInActivity.this, 7);
                break;

            case 2:
                AppPreferences.setUserSignInType(BaseSignInActivity.this, 2);
                break;

            case 1:
                AppPreferences.setUserSignInType(BaseSignInActivity.this, 1);
                break;
        }
    }

    /**
     * Keeps any previously stored mail when getEmail() is null.
     */
    public final void saveUserEmail(AuthResult result) {

        if (result != null && result.getUser() != null && result.getUser().getEmail() != null) {
            AppPreferences.setUserMail(BaseSignInActivity.this, result.getUser().getEmail());
        }
    }

    public void logPresentOffer(String value) {
        if (!isPlayStoreInstalled()) return;
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("item_name", value);
        firebaseAnalytics.logEvent("present_offer", params);
    }

    /**
     * Scans every installed package on each call, passing flag 8192, and returns true as soon as
     * either of the two store package names is found.
     */
    public final boolean isPlayStoreInstalled() {

        List<PackageInfo> packageList = getApplication().getPackageManager().getInstalledPackages(8192);

        for (PackageInfo packageInfo : packageList) {

            if (packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending")) {
                return true;
            }
        }

        return false;
    }

}
