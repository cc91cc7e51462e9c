/*
 * Shows the app's label and version name, both read from the PackageManager for this package. If
 * the version lookup throws, the version text is left as the layout sets it. The back button and
 * the Back key both go through close, which restores MainActivity's bottom navigation before
 * removing this screen.
 */
package app.menu;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import app.util.AppUtils;

/**
 * The About page of the More tab: the app's name and version. Back closes it and brings back the
 * bottom navigation, which the More list hid when opening it.
 */
public class MoreDetailFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_detail_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ApplicationInfo info = view.getContext().getApplicationInfo();
        ((TextView) view.findViewById(R.id.moreDetailAppTxt)).setText(view.getContext().getPackageManager().getApplicationLabel(info));
        // getPackageInfo declares NameNotFoundException. The broad catch leaves the version text
        // unchanged on any failure.
        try {
            String version = view.getContext().getPackageManager().getPackageInfo(view.getContext().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.moreDetailVersionTxt)).setText(version);
        } catch (Exception ignored) {
        }

        view.findViewById(R.id.moreDetailBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without focus the key listener would not receive Back. Only ACTION_UP closes, so one
        // press closes the screen once.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        close();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public final void close() {
        // The bottom navigation is shown again only when the host is MainActivity, and this
        // happens before the fragment is removed.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showBottomNavigation();
        }
        // Without an activity, for example after detaching, nothing is removed.
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
        }
    }
}
