/*
 * Base for onboarding screens that share back handling and screen logging. On each resume the root
 * view takes focus and turns a released back key into handleBack; setupToolbar binds the toolbar's
 * back button to the same method and sets the title. handleBack clears login state and saves this
 * fragment as the back target. It returns to the start fragment only when finishOnLogin is true.
 */
package app.onboarding;

import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotix.activities.SplashActivity;
import com.norvotix.turkish.R;

import app.util.AppUtils;
import app.util.Analytics;
import app.util.ClickBinder;

public abstract class BaseBackFragment extends Fragment {
    /**
     * Stays false unless set from outside, in which case handleBack only clears login state and
     * saves the back target.
     */
    public boolean finishOnLogin = false;
    /**
     * Created on the first showProgressDialog call and reused for every later log.
     */
    public Analytics progressDialog;

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable and focused to receive the key events the listener
            // below waits for.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public void setupToolbar(@NonNull View view, int titleRes) {
        RelativeLayout backButton = view.findViewById(R.id.mainLoginBackButton);

        new ClickBinder(backButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                handleBack();
                return false;
            }
        });

        TextView title = view.findViewById(R.id.mainLoginTitleText);
        title.setText(titleRes);
    }

    public final void handleBack() {
        AppUtils.clearLoginState(getActivity());
        AppUtils.saveBackTarget(getActivity(), this);

        // The host is cast to SplashActivity, so a true finishOnLogin needs that activity as host.
        if (finishOnLogin && getActivity() != null) {
            ((SplashActivity) getActivity()).showStartFragment();
        }
    }

    public void showProgressDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new Analytics();
        }

        // Logs msg as a screen name for the current activity.
        progressDialog.logScreen(getActivity(), msg);
    }
}
