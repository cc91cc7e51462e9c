package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.SplashActivity;
import com.norvotix.turkish.R;

import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * Shown once by SplashActivity after an update from an older version. Continue records the
 * running version, so it is not shown again, and goes on to the dashboard.
 */
public class WhatsNewFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.whats_new_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.whatsNewContinueBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null)
                    return;
                AppPreferences.updateLaunchInfo(getActivity());
                if (getActivity() instanceof SplashActivity) {
                    ((SplashActivity) getActivity()).openMainActivity();
                }
                AppUtils.removeFragment(getActivity(), WhatsNewFragment.this);
            }
        });
    }
}
