/*
 * Registration screen that takes an email and password, or one of several provider buttons, and
 * forwards each choice to the host BaseSignInActivity. It also renders the terms text with
 * clickable links and can open SignInFragment on top of itself. The active flag records whether
 * this screen should handle the back key: showSignIn clears it, and showRegister sets it and
 * rebinds the key listener. Closing removes the fragment and restores the bottom navigation.
 */
package app.account;

import android.content.res.Configuration;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import app.signin.BaseSignInActivity;
import app.util.AppUtils;
import app.util.ClickBinder;

public class RegisterFragment extends Fragment {

    public EditText emailEdit;
    public EditText passwordEdit;
    /**
     * True while this screen, not a sign-in fragment opened over it, handles back. initViews and
     * showRegister set it, and showSignIn clears it.
     */
    public boolean active;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.performance_register_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        bindBackKeyListener();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinding is posted 150 ms later, as on resume, so the view takes focus again for key
        // events. If the view is gone by then, nothing happens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bindBackKeyListener();
            }
        }, 150);
    }

    public final void initViews(View rootView) {
        active = true;

        RelativeLayout backImageView = rootView.findViewById(R.id.backButton);

        backImageView.setOnClickListener(view -> {
            closeRegister();
        });

        TextView termsPolicyLabel = rootView.findViewById(R.id.terms_policy_login_text);
        // Link markup and "&amp;" are passed as format arguments, so the string resource holds
        // only the wording. Html.fromHtml turns them into links and an ampersand.
        Spanned termsOfServiceString = Html.fromHtml(getString(R.string.terms_and_policy_text,
                "<a href=\"https://www.lingua-app.example/eula/\">Terms</a>",
                "<a href=\"https://www.lingua-app.example/privacy-policy/\">Privacy Policy.</a>",
                "&amp;"
        ));
        // LinkMovementMethod makes the anchors in the Spanned text respond to taps; without it the
        // links would be drawn but inert.
        termsPolicyLabel.setMovementMethod(LinkMovementMethod.getInstance());
        termsPolicyLabel.setLinkTextColor(ContextCompat.getColorStateList(getActivity(), R.color.text_type_0_color));
        termsPolicyLabel.setText(termsOfServiceString);

        emailEdit = rootView.findViewById(R.id.register_email_edit_text);
        passwordEdit = rootView.findViewById(R.id.register_password_edit_text);

        // Done on the password field submits the form directly; the email field has no editor
        // action of its own.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    submitForm();
                }
                return false;
            }
        });

        TextView registerBtn = rootView.findViewById(R.id.register_button);
        new ClickBinder(registerBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // The button is disabled for 1000 ms after each submit, so a second tap within
                // that second is ignored. It is re-enabled by a posted runnable.
                submitForm();
                registerBtn.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registerBtn.setEnabled(true);
                    }
                }, 1000);
                return false;
            }
        });

        TextView haveAccountBtn = rootView.findViewById(R.id.register_have_account_button);

        AppUtils.applyTextType(getActivity(), haveAccountBtn, 2);
        new ClickBinder(haveAccountBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getActivity() != null) {
                    // The same one-second guard is used here, via setClickable. showSignIn(null)
                    // opens sign-in with no preset email.
                    haveAccountBtn.setClickable(false);
                    showSignIn(null);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            haveAccountBtn.setClickable(true);
                        }
                    }, 1000);
                }
                return false;
            }
        });

        RelativeLayout googleSignIn = rootView.findViewById(R.id.sign_in_google_button);
        new ClickBinder(googleSignIn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // Every provider button passes the same value, 4, to its BaseSignInActivity
                // method; this holds for all six buttons in this method.
                if (getActivity() != null) {
                    ((BaseSignInActivity) getActivity()).signInWithGoogle(4);
                }
                return false;
            }
        });

        RelativeLayout facebookSignIn = rootView.findViewById(R.id.sign_in_facebook_button);
        new ClickBinder(facebookSignIn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getActivity() != null) {
                    ((BaseSignInActivity) getActivity()).startFacebookLogin(4);
                }
                return false;
            }
        });

        RelativeLayout microsoftSignIn = rootView.findViewById(R.id.sign_in_microsoft_button);
        new ClickBinder(microsoftSignIn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getActivity() != null) {
                    ((BaseSignInActivity) getActivity()).signInWithMicrosoft(4);
                }
                return false;
            }
        });

        RelativeLayout yahooSignIn = rootView.findViewById(R.id.sign_in_yahoo_button);
        new ClickBinder(yahooSignIn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getActivity() != null) {
                    ((BaseSignInActivity) getActivity()).signInWithYahoo(4);
                }
                return false;
            }
        });


        RelativeLayout googleGamesSignIn = rootView.findViewById(R.id.sign_in_games_button);

        // The Play Games button is bound only where AppUtils reports support; otherwise it is
        // removed from layout.
        if (!AppUtils.isPlayGamesUnsupported(getActivity())) {
            new ClickBinder(googleGamesSignIn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    if (getActivity() != null) {
                        ((BaseSignInActivity) getActivity()).signInWithGooglePlayGames(4);
                    }
                    return false;
                }
            });
        } else {
            googleGamesSignIn.setVisibility(View.GONE);
        }

        RelativeLayout appleSignIn = rootView.findViewById(R.id.sign_in_apple_button);
        new ClickBinder(appleSignIn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getActivity() != null) {
                    ((BaseSignInActivity) getActivity()).signInWithApple(4);
                }
                return false;
            }
        });

        // When Play Games is unsupported, the Apple button gets a right margin of padding_normal
        // and zero on the other three sides. The cast requires its parent to be a LinearLayout.
        if (getActivity() != null && AppUtils.isPlayGamesUnsupported(getActivity())) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) appleSignIn.getLayoutParams();
            layoutParams.setMargins(0, 0, getActivity().getResources().getDimensionPixelSize(R.dimen.padding_normal), 0);
            appleSignIn.setLayoutParams(layoutParams);
        }
    }

    /**
     * Sends the raw field contents to the host's signInWithEmail; this fragment does no check for
     * empty fields. The keyboard is hidden first.
     */
    public final void submitForm() {
        if (getActivity() != null && emailEdit != null) {
            AppUtils.hideKeyboard(getActivity(), emailEdit);
            String email = emailEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            ((BaseSignInActivity) getActivity()).signInWithEmail(email, password);
        }
    }

    public final void closeRegister() {
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
            ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    /**
     * Writes only when the view exists. A call made before onViewCreated is dropped, not stored
     * for later, unlike PasswordResetFragment.setEmail.
     */
    public void setEmail(String email) {
        if (emailEdit != null && email != null) {
            emailEdit.setText(email);
        }
    }

    public final void bindBackKeyListener() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == 4) { //check if back is pressed
                            // When active is false, the key is not consumed, so back passes on to
                            // the other handlers.
                            if (active) {
                                closeRegister();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    public void showSignIn(String email) {
        if (getActivity() != null) {
            active = false;
            // The tag check stops a second SignInFragment from being stacked when showSignIn runs
            // twice. active is cleared even if one already exists.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag") == null) {
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.CoursesContentContainer, SignInFragment.newInstance(email), "performance_sign_in_fragment_tag").commit();
            }
        }
    }

    /**
     * Makes this screen handle back again. Rebinding also takes focus back to the root view, since
     * the key listener fires only on the focused view.
     */
    public void showRegister() {
        active = true;
        bindBackKeyListener();
    }
}
