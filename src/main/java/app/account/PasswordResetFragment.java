/*
 * Collects an email address and passes it to the host BaseSignInActivity to request a password
 * reset. A caller may preset the address with setEmail before the view is built, and initViews
 * copies it into the field. The keyboard's Done action or the reset button triggers the request.
 * The back button closes the screen and restores the bottom navigation.
 */
package app.account;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import app.signin.BaseSignInActivity;
import app.util.AppUtils;
import app.util.ClickBinder;

public class PasswordResetFragment extends Fragment {
    public EditText emailEdit;
    public String email;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.performace_password_reset_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initViews(view);
    }

    public final void initViews(View view) {
        emailEdit = view.findViewById(R.id.password_reset_email);
        // setEmail only stores the string, so it takes effect only if called before onViewCreated.
        // A null or empty address leaves the field as the layout defines it.
        if (email != null && !email.isEmpty()) {
            emailEdit.setText(email);
        }

        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false leaves the action unconsumed, so the editor's default Done
                // handling still runs after the reset request.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    resetPassword();
                }
                return false;
            }
        });

        TextView passwordResetButton = view.findViewById(R.id.password_reset);
        RelativeLayout backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(view1 -> closeScreen());

        new ClickBinder(passwordResetButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                resetPassword();
                return false;
            }
        });
    }

    public final void resetPassword() {
        if (getActivity() != null && emailEdit != null) {
            // The text is sent exactly as typed; this fragment does no trimming and no format
            // check. The keyboard is hidden before the activity is called.
            String emailAddress = emailEdit.getText().toString();
            if (getActivity() != null) {
                AppUtils.hideKeyboard(getActivity(), emailEdit);
                ((BaseSignInActivity) getActivity()).resetPassword(emailAddress);
            }
        }
    }

    /**
     * Closing casts the host to MainActivity, while resetPassword casts it to BaseSignInActivity,
     * so the host must be both.
     */
    public final void closeScreen() {
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
            ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
