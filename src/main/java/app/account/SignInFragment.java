/*
 * Email-and-password sign-in screen that also offers several third-party sign-in buttons.
 * newInstance and newInstanceWithFlag put a prefilled email and an optional failed-login flag into
 * the arguments. onViewCreated reads these before initViews wires the views, so a fragment created
 * after a failed login shows the error at once. Every sign-in path, email included, hands off to
 * the hosting BaseSignInActivity with the value 4. The host can later call setEmail or
 * showLoginError on a live instance. When the view is destroyed, the register screen is shown
 * again if it exists; otherwise MainActivity's bottom navigation is shown.
 */
package app.account;

import android.os.Bundle;
import android.os.Handler;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import app.signin.BaseSignInActivity;

import app.util.AppUtils;
import app.util.ClickBinder;

public class SignInFragment extends Fragment {

    /**
     * View references are filled in initViews. Until then setEmail, showLoginError and
     * attemptSignIn skip their work because these are null.
     */
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView signInAdditional;

    /**
     * Email taken from the arguments in onViewCreated. It is null when none was passed, and the
     * field then keeps its layout text.
     */
    private String email;
    /**
     * Whether the password is currently shown as plain text. It starts false to match the masking
     * transformation set in initViews.
     */
    private boolean passwordVisible = false;
    /**
     * Read from sign_in_argument_two at view creation. It is not cleared after the error is shown,
     * so a recreated view shows the error again.
     */
    private boolean loginFailed = false;

    public SignInFragment() {
    }

    /**
     * Builds an instance whose arguments carry only the email. loginFailed stays false because
     * sign_in_argument_two is absent.
     */
    public static SignInFragment newInstance(String email) {
        SignInFragment signInFragment = new SignInFragment();
        Bundle bundle = new Bundle();
        bundle.putString("sign_in_argument_one", email);
        signInFragment.setArguments(bundle);

        return signInFragment;
    }

    /**
     * Same as newInstance, plus the flag that makes onViewCreated call showLoginError once the
     * views exist.
     */
    public static SignInFragment newInstanceWithFlag(String email, boolean showLoginError) {
        SignInFragment signInFragment = new SignInFragment();
        Bundle bundle = new Bundle();
        bundle.putString("sign_in_argument_one", email);
        bundle.putBoolean("sign_in_argument_two", showLoginError);
        signInFragment.setArguments(bundle);

        return signInFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.performance_sign_in_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        // Arguments are read before initViews so the email is ready to be put into its field.
        Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.containsKey("sign_in_argument_one"))
                email = bundle.getString("sign_in_argument_one");

            if (bundle.containsKey("sign_in_argument_two"))
                loginFailed = bundle.getBoolean("sign_in_argument_two");

        }

        initViews(view);

        // showLoginError needs the views created by initViews, so it must run after them.
        if (loginFailed)
            showLoginError();
    }

    private void initViews(View view) {

        RelativeLayout backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });


        final TextView forgotPasswordButton = view.findViewById(R.id.forgot_password_button);

        AppUtils.applyClickEffect(getActivity(), forgotPasswordButton, 2);

        // Clickability is switched off while the reset screen opens and restored one second later,
        // so rapid taps do not stack several password-reset fragments. The delayed re-enable
        // touches only the captured view, even if the fragment is gone by then.
        new ClickBinder(forgotPasswordButton, true).bind(new ClickBinder.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                if (getActivity() != null) {
                    forgotPasswordButton.setClickable(false);
                    openForgotPassword();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            forgotPasswordButton.setClickable(true);
                        }
                    }, 1000);
                }

                return false;
            }
        });

        signInAdditional = view.findViewById(R.id.sign_in_additional);

        this.emailEdit = view.findViewById(R.id.email_edit_text);

        if (email != null)
            this.emailEdit.setText(email);

        this.passwordEdit = view.findViewById(R.id.password_edit_text);
        // Starts masked, consistent with passwordVisible being false.
        this.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        this.passwordEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's done action on the password field submits just like the sign-in
                // button. Returning false leaves the event unconsumed.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptSignIn();
                }
                return false;
            }
        });

        TextView signInButton = view.findViewById(R.id.sign_in_button);
        new ClickBinder(signInButton, true).bind(new ClickBinder.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                attemptSignIn();
                return false;
            }
        });

        final TextView showHidePass = view.findViewById(R.id.show_hide_pass);
        AppUtils.applyClickEffect(getActivity(), showHidePass, 2);

        new ClickBinder(showHidePass, true).bind(new ClickBinder.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                if (getActivity() != null) {
                    // Switches between the masking and the plain transformation, swapping the
                    // button background and label with it. Afterwards the cursor is moved to the
                    // end of the text.
                    if (passwordVisible) {
                        passwordVisible = false;
                        showHidePass.setBackgroundResource(2131232272);
                        showHidePass.setText(R.string.label_show_hide_pass);
                        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        passwordVisible = true;
                        showHidePass.setBackgroundResource(2131231873);
                        showHidePass.setText(R.string.label_show_hide_pass_hide);
                        passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                    passwordEdit.setSelection(passwordEdit.getText().length());
                }
                return false;
            }
        });

        RelativeLayout googleButton = view.findViewById(R.id.sign_in_google_button);
        new ClickBinder(googleButton, true).bind(new ClickBinder.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                // Each provider button casts the host to BaseSignInActivity and passes the same
                // value 4 that the email path passes to loginWithEmail. The call is skipped when
                // the fragment is detached.
                if (getActivity() != null)
                    ((BaseSignInActivity) getActivity()).signInWithGoogle(4);

                return false;
            }
        });

        RelativeLayout facebookButton = view.findViewById(R.id.sign_in_facebook_button);
        new ClickBinder(facebookButton, true).bind(new ClickBinder.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                if (getActivity() != null)
                    ((BaseSignInActivity) getActivity()).startFacebookLogin(4);

                return false;
            }
        });

        RelativeLayout microsoftButton = view.findViewById(R.id.sign_in_microsoft_button);
        new ClickBinder(microsoftButton, true).bind(new ClickBinder.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                if (getActivity() != null)
                    ((BaseSignInActivity) getActivity()).signInWithMicrosoft(4);

                return false;
            }
        });

        RelativeLayout yahooButton = view.findViewById(R.id.sign_in_yahoo_button);
        new ClickBinder(yahooButton, true).bind(new ClickBinder.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                if (getActivity() != null)
                    ((BaseSignInActivity) getActivity()).signInWithYahoo(4);

                return false;
            }
        });

        RelativeLayout gamesButton = view.findViewById(R.id.sign_in_games_button);

        // When AppUtils reports Play Games as unavailable, the button is hidden and never gets a
        // click binding.
        if (AppUtils.isPlayGamesUnavailable(getActivity())) {
            gamesButton.setVisibility(View.GONE);
        } else {
            new ClickBinder(gamesButton, true).bind(new ClickBinder.ClickCallback() {

                @Override
                public boolean onClick(View view) {
                    if (getActivity() != null)
                        ((BaseSignInActivity) getActivity()).signInWithGooglePlayGames(4);

                    return false;
                }
            });
        }

        RelativeLayout appleButton = view.findViewById(R.id.sign_in_apple_button);
        new ClickBinder(appleButton, true).bind(new ClickBinder.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                if (getActivity() != null)
                    ((BaseSignInActivity) getActivity()).signInWithApple(4);

                return false;
            }
        });

        // With the games button gone, the Apple button gets a right margin of padding_normal and
        // zero on the other sides, replacing the margins from the layout. The cast requires its
        // parent to be a LinearLayout.
        if (getActivity() != null) {
            if (AppUtils.isPlayGamesUnavailable(getActivity())) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) appleButton.getLayoutParams();

                int marginToCut = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_normal);
                layoutParams.setMargins(0, 0, marginToCut, 0);
                appleButton.setLayoutParams(layoutParams);

            }
        }

    }

    /**
     * Adds the password-reset fragment on top of the shared container and leaves this one in
     * place. commitAllowingStateLoss lets the commit go through even after state has been saved,
     * but the transaction is then lost if that state is restored.
     */
    public void openForgotPassword() {
        if (getActivity() != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            PasswordResetFragment passwordResetFragment = new PasswordResetFragment();

            ft.add(R.id.CoursesContentContainer, passwordResetFragment, "performance_password_forgot_fragment_tag").commitAllowingStateLoss();
        }
    }

    /**
     * Hides the keyboard and passes the raw field text to the host's loginWithEmail, with no
     * trimming or empty check. Nothing happens if the fragment is detached or the views do not
     * exist yet.
     */
    private void attemptSignIn() {

        if (getActivity() != null && emailEdit != null && passwordEdit != null) {
            AppUtils.hideKeyboard(getActivity(), emailEdit);

            String email = emailEdit.getText().toString();
            String password = passwordEdit.getText().toString();

            ((BaseSignInActivity) getActivity()).loginWithEmail(4, email, password);
        }
    }

    private void goBack() {
        AppUtils.removeFragment(getActivity(), this);
    }

    /**
     * Replaces the text of a live email field. The call is ignored before the view exists or when
     * email is null. It does not change the email field read at view creation.
     */
    public void setEmail(String email) {
        if (emailEdit != null && email != null)
            emailEdit.setText(email);
    }

    /**
     * Clears the password and shows the additional sign-in message. Either step is skipped if its
     * view does not exist yet.
     */
    public void showLoginError() {
        if (passwordEdit != null)
            passwordEdit.setText("");

        if (signInAdditional != null)
            signInAdditional.setVisibility(View.VISIBLE);
    }

    /**
     * Runs whenever the view is destroyed, not only on back. If the fragment tagged
     * performance_register_fragment_tag exists, showRegister brings it back; otherwise the host,
     * cast to MainActivity, shows its bottom navigation.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            RegisterFragment registerFragment = (RegisterFragment) getActivity().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag");
            if (registerFragment != null)
                registerFragment.showRegister();
            else
                ((MainActivity) getActivity()).showBottomNavigation();
        }
    }
}
