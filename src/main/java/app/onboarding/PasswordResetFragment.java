/*
 * Asks for a password reset email. The field is pre-filled from setEmail, and both the reset
 * button and the keyboard's Done action send the typed address to the host sign-in activity's
 * resetPassword.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norvotix.turkish.R;

import app.signin.BaseSignInActivity;
import app.util.AppUtils;
import app.util.ClickBinder;

public class PasswordResetFragment extends BaseBackFragment {

    /**
     * Optional address set before the view is created. A null or empty value leaves the field as
     * the layout has it.
     */
    public String email;
    public EditText emailField;

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_password_reset_layout, container,false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState){
        setupToolbar(rootView, R.string.password_reset_page_title);
        setupViews(rootView);

        showProgressDialog("Forgot Password - Onboarding");
    }

    public final void setupViews(View root) {
        emailField = (EditText) root.findViewById(R.id.password_reset_email);
        if(email != null && !email.isEmpty()){
            emailField.setText(email);
        }
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action sends. Returning false leaves the editor's default handling
                // of the action in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendResetEmail();
                }
                return false;
            }
        });

        TextView btn = (TextView) root.findViewById(R.id.password_reset);
        new ClickBinder(btn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                sendResetEmail();

                return false;
            }
        });
    }

    public final void sendResetEmail(){
        // Needs an attached activity and a bound field. The text is sent unchanged, even when
        // empty, and the host must be a BaseSignInActivity or the cast throws ClassCastException.
        if(getActivity() != null && emailField != null){
            String email = emailField.getText().toString();
            if(getActivity() != null){
                // Hides the keyboard before handing off to the host.
                AppUtils.hideKeyboard(getActivity(), emailField);
                ((BaseSignInActivity)getActivity()).resetPassword(email);
            }
        }
    }
}
