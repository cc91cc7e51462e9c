/*
 * Lets the user enter a new email address and hands it to the host activity, unless it matches the
 * address already stored in preferences, in which case an info dialog is shown instead. The Done
 * key and the change button both pass the field's text to changeEmail. The back button and the
 * hardware Back key both run goBack, which removes the fragment and shows the bottom navigation
 * again. The host activity is cast to BaseSignInActivity in changeEmail and to MainActivity in
 * goBack, so it must be an instance of both, or the cast throws ClassCastException.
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

import app.signin.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import dialogs.InfoDialog;

public class ChangeEmailFragment extends Fragment {

    /**
     * Null until setupViews runs from onViewCreated, which is why setEmail checks it before
     * writing.
     */
    public EditText email;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.performance_change_email_fragment, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Making the root view focusable and giving it focus lets it receive key events, so the
        // Back key reaches the listener below; returning true on key up consumes the event.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        goBack();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupViews(view);
    }

    public final void setupViews(View _view) {
        RelativeLayout backButton = _view.findViewById(R.id.backButton);
        new ClickBinder(backButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                goBack();
                return false;
            }
        });

        email = _view.findViewById(R.id.email_edit_text);
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the Done action unconsumed, so the editor's default
                // handling still runs after the change is attempted.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    changeEmail(email.getText().toString());
                }
                return false;
            }
        });

        TextView changeEmail = _view.findViewById(R.id.change_email_button);
        changeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEmail(email.getText().toString());
            }
        });
    }

    public final void changeEmail(String _value) {

        // Without an attached activity there are no preferences to read and no host to delegate
        // to, so the call does nothing.
        if (getActivity() == null) return;

        String actualEmail = AppPreferences.getUserMail(getActivity());

        if (!actualEmail.isEmpty() && actualEmail.equals(_value)) {
            InfoDialog infoDialog = new InfoDialog();
            infoDialog.showInfo(getActivity(), getResources().getString(R.string.g_g_g_1), getResources().getString(R.string.g_g_g_2));
        } else {
            ((BaseSignInActivity) getActivity()).changeEmail(_value);
        }
    }

    public void goBack() {
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
            ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    /**
     * Does nothing before setupViews has assigned the field, or when given null.
     */
    public void setEmail(String _email) {
        if (email != null && _email != null) {
            email.setText(_email);
        }
    }
}
