/*
 * Builds the email registration screen of onboarding and hands every user action to the host
 * activity, which is cast to BaseSignInActivity for sign-in calls and to SplashActivity for
 * routing. initViews wires up the terms text, the email and password fields and one button per
 * sign-in provider. submitRegistration reads the two fields and passes them to signInWithEmail.
 * The skip control, the close control and any type 2 MessageEvent all end in
 * routeAfterSubscriptionCheck, which uses a remote trial type and stored purchase state to choose
 * the next screen. The EventBus subscription lasts from onStart to onStop, so events posted while
 * the fragment is stopped do not reach it.
 */
package app.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvotix.activities.SplashActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

import app.util.AppUtils;
import app.util.AppPreferences;
import app.util.ClickBinder;
import app.signin.BaseSignInActivity;
import app.progress3.SettingsStore;
import app.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegisterFragment extends BaseBackFragment {
    /**
     * Both fields are assigned in initViews and read by submitRegistration, so they stay null
     * until onViewCreated has run; submitRegistration checks emailEdit for null before reading
     * either field.
     */
    public EditText emailEdit;
    public EditText passwordEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_register_layout, container, false);
    }

    /**
     * Delivered on the main thread because routing touches the activity and its fragments; events
     * of any type other than 2 are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event != null) {
            if (event.getType() == 2) {
                routeAfterSubscriptionCheck();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // this instance is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so routing driven by events only happens while
        // the fragment is started.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViews must run here, after the layout is inflated, because it looks up every widget
        // by id in the given view.
        setupToolbar(view, R.string.register_page_title);
        initViews(view);
        showProgressDialog("Register - Get Started");
    }

    public final void initViews(View view) {
        TextView termsTextView = view.findViewById(R.id.terms_policy_login_text);

        // The two links and the ampersand go in as format arguments. The ampersand is passed
        // escaped so that Html.fromHtml turns "&amp;" into "&" instead of reading a bare one as
        // the start of an entity.
        String termsTextFull = getString(R.string.terms_and_policy_text,
                "<a href=\"https://www.company.example/eula/\">Terms</a>",
                "<a href=\"https://www.company.example/privacy-policy/\">Privacy Policy.</a>",
                "&amp;");

        // fromHtml turns the two anchors into URL spans and the escaped ampersand into a plain
        // character.
        Spanned termsText = Html.fromHtml(termsTextFull);
        // Without LinkMovementMethod the link spans are drawn, but taps on them do nothing.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setLinkTextColor(ContextCompat.getColor(getHostActivity(), R.color.text_type_0_color));
        termsTextView.setText(termsText);

        emailEdit = view.findViewById(R.id.register_email_edit_text);
        passwordEdit = view.findViewById(R.id.register_password_edit_text);

        // Pressing Done in the password field submits the form; returning false leaves the event
        // unconsumed, so default editor handling still runs.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitRegistration();
                }
                return false;
            }
        });

        final TextView registerButton = view.findViewById(R.id.register_button);
        // After a submit, the button is disabled and then re-enabled 1000 ms later by a Handler on
        // the current thread's looper. Repeat taps within that second therefore cannot start a
        // second sign-in.
        new ClickBinder(registerButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                submitRegistration();
                registerButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registerButton.setEnabled(true);
                    }
                }, 1000);
                return false;
            }
        });

        // The close control may be absent from the layout, so it is shown and wired only when
        // found; it routes the same way as the skip button.
        RelativeLayout closeButtonLayout = view.findViewById(R.id.mainLoginCloseButton);
        if (closeButtonLayout != null) {
            closeButtonLayout.setVisibility(View.VISIBLE);
            new ClickBinder(closeButtonLayout, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    routeAfterSubscriptionCheck();
                    return false;
                }
            });
        }

        final TextView close_btn_textview = view.findViewById(R.id.register_skip_button);
        AppUtils.applyClickEffect(getHostActivity(), close_btn_textview, 2);
        new ClickBinder(close_btn_textview, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                routeAfterSubscriptionCheck();
                return false;
            }
        });

        // Each provider button passes 1 to its host activity method, the same value SignInFragment
        // passes, and does nothing when no host activity is available.
        RelativeLayout googleSignInButton = view.findViewById(R.id.sign_in_google_button);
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

        RelativeLayout playGamesSignInButton = view.findViewById(R.id.sign_in_games_button);
        // The game sign-in button is hidden when AppUtils reports that service unavailable, and it
        // gets a click handler only otherwise.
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

        // With the game button gone, the button next to it gets a right margin of padding_normal;
        // setMargins replaces all four margins, so left, top and bottom become 0.
        if (getHostActivity() != null && AppUtils.isPlayGamesUnavailable(getHostActivity())) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) appleSignInButton.getLayoutParams();
            params.setMargins(0, 0, getHostActivity().getResources()
                    .getDimensionPixelSize(R.dimen.padding_normal), 0);
            appleSignInButton.setLayoutParams(params);
        }
    }

    /**
     * Reads both fields exactly as typed, without trimming, and passes them to signInWithEmail;
     * empty text goes through as empty strings.
     */
    public final void submitRegistration() {
        if (getHostActivity() != null && emailEdit != null) {
            AppUtils.hideKeyboard(getHostActivity(), emailEdit);
            final String email = emailEdit.getText().toString();
            final String password = passwordEdit.getText().toString();
            ((BaseSignInActivity) getHostActivity()).signInWithEmail(email, password);
        }
    }

    /**
     * Picks where onboarding goes next from the remote trial type, compared case-insensitively.
     * For example, "Yearly" with the yearly product not yet purchased schedules the delayed branch
     * 500 ms later. A null trial type, any value other than monthly or yearly, or a product
     * already purchased goes straight to checkPurchaseStatus.
     */
    public final void routeAfterSubscriptionCheck() {
        if (getHostActivity() != null) {
            RemoteConfigHelper remoteConfig = new RemoteConfigHelper();
            String trialType = remoteConfig.getTrialType(getContext());
            if (trialType != null) {
                if ((trialType.equalsIgnoreCase("monthly") && AppPreferences.isNotPurchased(getContext(), "com.fel.all.subscription.1month.trial")) ||
                        (trialType.equalsIgnoreCase("yearly") && AppPreferences.isNotPurchased(getContext(), "com.fel.all.subscription.12month"))) {
                    // The delayed task can run after the fragment has left the screen, so it
                    // checks again that a host activity exists and is not finishing before casting
                    // it to SplashActivity.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getHostActivity() != null && !getHostActivity().isFinishing()) {
                                // Premium access is looked up under the key from
                                // AppUtils.getUserKey. Either that access or a signed-in user
                                // leads to checkPurchaseStatus; otherwise the premium screen is
                                // shown.
                                if (SettingsStore.getInstance(getContext()).hasPremiumAccess(AppUtils.getUserKey(getContext())) || ((BaseSignInActivity) getHostActivity()).isUserSignedIn()) {
                                    ((SplashActivity) getHostActivity()).checkPurchaseStatus();
                                } else {
                                    ((SplashActivity) getHostActivity()).showPremiumFragment();
                                }
                            }
                        }
                    }, 500);
                } else {
                    ((SplashActivity) getHostActivity()).checkPurchaseStatus();
                }
            } else {
                ((SplashActivity) getHostActivity()).checkPurchaseStatus();
            }
        }
    }
}
