/*
 * Builds the onboarding sign-in screen: an email and password form plus one button per external
 * sign-in provider, each of which forwards to the host activity cast to BaseSignInActivity. The
 * factory methods store options in the arguments Bundle. onViewCreated copies those options into
 * fields before initViews reads them, so the email prefill depends on that order. While started,
 * the fragment listens on EventBus: type 2 events route onward through SplashActivity, and type 3
 * events fill the email field. submitLogin sends the typed credentials to loginWithEmail.
 */
package app.onboarding;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvotix.activities.SplashActivity;
import com.norvotix.turkish.R;

import app.util.AppUtils;
import app.util.ClickBinder;
import app.signin.BaseSignInActivity;
import app.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignInFragment extends BaseBackFragment {
    /**
     * These argument keys are shared by the factory methods and onViewCreated; a key that is
     * absent leaves the matching field at its default.
     */
    private final static String INITIAL_EMAIL_ARG = "on_boarding_sign_in_argument_one";
    private final static String INITIAL_PASS_ARG = "on_boarding_sign_in_argument_two";
    private final static String simple_login_arg = "on_boarding_sign_in_argument_three";
    public EditText emailEdit;
    public EditText passwordEdit;
    /**
     * Copied from the arguments in onViewCreated and written into the email field by initViews; a
     * null value leaves the field as it was laid out.
     */
    public String prefillEmail;
    /**
     * When true, onViewCreated calls resetForm after the views have been found.
     */
    public boolean clearPasswordOnStart = false;
    /**
     * Tracks which transformation method is on the password field; it starts false to match the
     * masked state that initViews sets.
     */
    public boolean passwordVisible = false;
    public TextView additionalText;

    public SignInFragment() {
    }

    /**
     * Sets the third argument key, which onViewCreated copies into the inherited finishOnLogin
     * field; the email and clear-password options keep their defaults.
     */
    public static SignInFragment newInstanceWithFlag() {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putBoolean(simple_login_arg, true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Carries an email to show in the field and whether resetForm should run once the view is
     * built; a null email is stored as null and later skips the prefill.
     */
    public static SignInFragment newInstanceWithEmail(String email, boolean clearPassword) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putString(INITIAL_EMAIL_ARG, email);
        args.putBoolean(INITIAL_PASS_ARG, clearPassword);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empties the password and shows the extra text view. Each view is null-checked because this
     * public method can be called before initViews has found them.
     */
    public void resetForm() {
        if (passwordEdit != null)
            passwordEdit.setText("");
        if (additionalText != null)
            additionalText.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_sign_in_layout, container, false);
    }

    /**
     * For type 2 with a host activity, a user type other than 1 sets the user's name and clears
     * the startup fragments, while user type 1 calls checkPurchaseStatus. Type 3 copies the
     * event's email into the field when both the field and the email are non-null. The two type
     * checks are independent ifs, not an else chain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {
        if (event != null) {
            if (event.getType() == 2 && getHostActivity() != null) {
                new StringBuilder().append(event.getUserType()).append("");
                if (event.getUserType() != 1) {
                    AppUtils.setUserNormalName(getHostActivity(), this);
                    ((SplashActivity) getHostActivity()).clearStartupFragments();
                } else {
                    ((SplashActivity) getHostActivity()).checkPurchaseStatus();
                }
            }
            // fill email
            if (event.getType() == 3 && emailEdit != null) {
                if (event.getEmail() != null)
                    emailEdit.setText(event.getEmail());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips registration when this instance is already registered, because EventBus rejects a
        // second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart, so neither routing nor email filling happens while the fragment is
        // stopped.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Arguments are read before initViews so that prefillEmail is already set when the email
        // field is found. A fragment made with the public constructor has no arguments and keeps
        // every default.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(INITIAL_EMAIL_ARG)) {
                prefillEmail = args.getString(INITIAL_EMAIL_ARG);
            }
            if (args.containsKey(INITIAL_PASS_ARG)) {
                clearPasswordOnStart = args.getBoolean(INITIAL_PASS_ARG);
            }
            if (args.containsKey(simple_login_arg)) {
                finishOnLogin = args.getBoolean(simple_login_arg);
            }
        }
        setupToolbar(view, R.string.sign_in_page_title);
        initViews(view);
        // resetForm must run after initViews because it needs passwordEdit and additionalText to
        // be found first.
        if (clearPasswordOnStart) {
            resetForm();
        }
        showProgressDialog("Login - Onboarding");
    }

    public final void initViews(View view) {
        additionalText = view.findViewById(R.id.sign_in_additional);

        RelativeLayout googleSignInButton = view.findViewById(R.id.sign_in_google_button);
        // Every provider button passes 1 to the host activity and does nothing when no host
        // activity is available.
        new ClickBinder(googleSignInButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getHostActivity() != null) ((BaseSignInActivity) getHostActivity()).signInWithGoogle(1);
                return false;
            }
        });

        RelativeLayout facebookSignInButton = view.findViewById(R.id.sign_in_facebook_button);
        new ClickBinder(facebookSignInButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getHostActivity() != null) ((BaseSignInActivity) getHostActivity()).startFacebookLogin(1);
                return false;
            }
        });

        RelativeLayout microsoftSignInButton = view.findViewById(R.id.sign_in_microsoft_button);
        new ClickBinder(microsoftSignInButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getHostActivity() != null) ((BaseSignInActivity) getHostActivity()).signInWithMicrosoft(1);
                return false;
            }
        });

        RelativeLayout yahooSignInButton = view.findViewById(R.id.sign_in_yahoo_button);
        new ClickBinder(yahooSignInButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getHostActivity() != null) ((BaseSignInActivity) getHostActivity()).signInWithYahoo(1);
                return false;
            }
        });

        TextView forgetPasswordButton = view.findViewById(R.id.forgot_password_button);
        AppUtils.applyClickEffect(getHostActivity(), forgetPasswordButton, 2);
        new ClickBinder(forgetPasswordButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // The forgot-password control calls onLoginCompleted on the host activity with a
                // null argument.
                if (getHostActivity() != null) ((BaseSignInActivity) getHostActivity()).onLoginCompleted(null);
                return false;
            }
        });

        RelativeLayout playGamesSignInButton = view.findViewById(R.id.sign_in_games_button);
        // The game sign-in button is given a click handler only when AppUtils reports the service
        // available; otherwise it is removed from the layout with GONE.
        if (!AppUtils.isPlayGamesUnavailable(getHostActivity())) {
            new ClickBinder(playGamesSignInButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    if (getHostActivity() != null) ((BaseSignInActivity) getHostActivity()).signInWithGooglePlayGames(1);
                    return false;
                }
            });
        } else {
            playGamesSignInButton.setVisibility(View.GONE);
        }

        RelativeLayout appleSignInButton = view.findViewById(R.id.sign_in_apple_button);
        new ClickBinder(appleSignInButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getHostActivity() != null) ((BaseSignInActivity) getHostActivity()).signInWithApple(1);
                return false;
            }
        });

        // When the game button is gone, the neighbouring button gets a right margin of
        // padding_normal, and its other three margins become 0.
        if (getHostActivity() != null && AppUtils.isPlayGamesUnavailable(getHostActivity())) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) appleSignInButton.getLayoutParams();
            params.setMargins(0, 0, getHostActivity().getResources()
                    .getDimensionPixelSize(R.dimen.padding_normal), 0);
            appleSignInButton.setLayoutParams(params);
        }

        emailEdit = view.findViewById(R.id.email_edit_text);
        // The prefill only happens here, once; a later type 3 event can overwrite it.
        if (prefillEmail != null) {
            emailEdit.setText(prefillEmail);
        }
        passwordEdit = view.findViewById(R.id.password_edit_text);
        // Masking is set in code so the field starts hidden, matching passwordVisible being false.
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Done on the keyboard submits the login. Returning false leaves default editor handling
        // in place.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitLogin();
                }
                return false;
            }
        });

        TextView signInButton = view.findViewById(R.id.sign_in_button);
        new ClickBinder(signInButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                submitLogin();
                return false;
            }
        });

        final TextView showHidePass = view.findViewById(R.id.show_hide_pass);
        AppUtils.applyClickEffect(getHostActivity(), showHidePass, 2);

        // Toggles between masked and plain text and swaps the icon and label to match. Replacing
        // the transformation method can move the cursor, so the selection is put back at the end
        // of the text.
        new ClickBinder(showHidePass, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getHostActivity() != null) {
                    if (passwordVisible) {
                        passwordVisible = false;
                        showHidePass.setBackgroundResource(R.drawable.ic_email_pass_show);
                        showHidePass.setText(R.string.label_show_hide_pass);
                        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        passwordVisible = true;
                        showHidePass.setBackgroundResource(R.drawable.ic_email_pass_hide);
                        showHidePass.setText(R.string.label_show_hide_pass_hide);
                        passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                    passwordEdit.setSelection(passwordEdit.getText().length());
                }
                return false;
            }
        });
    }

    /**
     * Checks both fields and the host activity for null, then passes the text as typed, empty or
     * not, to loginWithEmail with the same leading 1 the provider buttons use.
     */
    public final void submitLogin() {
        if (getHostActivity() != null && emailEdit != null && passwordEdit != null) {
            AppUtils.hideKeyboard(getHostActivity(), emailEdit);
            final String email = emailEdit.getText().toString();
            final String password = passwordEdit.getText().toString();
            ((BaseSignInActivity) getHostActivity()).loginWithEmail(1, email, password);
        }
    }
}
