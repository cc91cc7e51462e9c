/*
 * Final screen of the beginner path. It shows a portrait-locked page with one start button, and
 * both that button and the back key close the hosting activity through finishScreen. The splash
 * flag from the arguments decides whether a result code is set before the activity finishes.
 */
package app.placement.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import app.util.ClickBinder;

public class PlacementReadyFragment extends Fragment {
    /**
     * Set from the splash argument in onViewCreated; stays false when there are no arguments or no
     * such key.
     */
    public boolean fromSplash = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        return inflater.inflate(R.layout.placement_ready_beginner_layout, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the child views for the new configuration inside the same root and binds the
        // start button again; a NullPointerException here is caught and ignored. fromSplash is not
        // read again, so the field keeps its value.
        try {
            ViewGroup rootView = (ViewGroup) getView();
            if (rootView != null && getActivity() != null) {
                rootView.removeAllViewsInLayout();
                View view = onCreateView(getActivity().getLayoutInflater(), rootView, null);
                if (view != null) {
                    setupStartButton(view);
                    rootView.addView(view);
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // Focus must be on this view for the key listener to receive BACK; only ACTION_UP is
            // consumed.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        exitScreen(PlacementReadyFragment.this);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        if (arguments != null) {
            fromSplash = arguments.getBoolean("splash");
        }
        setupStartButton(view);
    }

    public final void finishScreen() {
        if (getActivity() != null) {
            // Rotation is unlocked here because this fragment has no onDestroyView. Result 888 is
            // set before finish() so the launching activity receives it, and only when fromSplash
            // is true.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            if (fromSplash) {
                getActivity().setResult(888);
            }

            getActivity().finish();
        }
    }

    public final void setupStartButton(View view) {
        LinearLayout startButton = (LinearLayout) view.findViewById(R.id.startLearnButton);

        new ClickBinder(startButton, true)
                .bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View view) {
                        exitScreen(PlacementReadyFragment.this);

                        return false;
                    }
                });
    }

    public static void exitScreen(PlacementReadyFragment fragment) {
        fragment.finishScreen();
    }
}
