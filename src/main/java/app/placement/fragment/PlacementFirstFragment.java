/*
 * First screen of the placement flow. It locks the screen to portrait while shown and offers back,
 * skip, beginner and take-test actions. Back, beginner and a confirmed skip all end at
 * exitPlacement, which removes this fragment and, when the host is SplashActivity, lets that
 * activity continue; only the skip path also disables the placement test for the current course.
 * Take-test adds PlacementSecondFragment on top without removing this one, and that fragment later
 * calls registerBackKey here to hand back-key handling back.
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
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.SplashActivity;
import com.norvotix.turkish.R;

import app.util.AppPreferences;
import app.util.ClickBinder;
import app.util.AppUtils;

import dialogs.SkipPlacementDialog;

public class PlacementFirstFragment extends Fragment {

    /**
     * Return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is locked again on every inflation, including the manual rebuild in
        // onConfigurationChanged; onDestroyView restores user-chosen rotation.
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        return inflater.inflate(R.layout.placement_first_layout, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Rebuilds in place: the old children are dropped, a fresh layout for the new
            // configuration is inflated into the same root, and setupButtons is rerun because the
            // old listeners were on the removed views. A NullPointerException anywhere in this
            // sequence is caught and ignored.
            ViewGroup rootView  = (ViewGroup) getView();
            if (rootView != null && getActivity() != null) {
                rootView.removeAllViewsInLayout();
                View view = onCreateView(getActivity().getLayoutInflater(), rootView, null);
                if (view != null) {
                    setupButtons(view);
                    rootView.addView(view);
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Created
     * Set listeners for the buttons
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setup buttons
        setupButtons(view);
    }

    /**
     * Destroyed view
     * Enable auto rotation
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back-key handling is attached again on every resume.
        registerBackKey();
    }

    public final void exitPlacement() {
        // Other hosts only lose the fragment; only a SplashActivity host is told to go on with its
        // start-up flow.
        AppUtils.removeFragment(getActivity(), PlacementFirstFragment.this, false);
        if (getActivity() instanceof SplashActivity)
            ((SplashActivity) getActivity()).proceedAfterResult();
    }

    public final void setupButtons(View view) {
        RelativeLayout backButton = (RelativeLayout) view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(PlacementFirstFragment.this);
            }
        });

        RelativeLayout skipButton = (RelativeLayout) view.findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkipPlacementDialog skipPlacementDialog = new SkipPlacementDialog(getActivity());
                skipPlacementDialog.setOnConfirmListener(new SkipPlacementDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Skipping stores the opt-out for the current course before leaving, while
                        // the beginner button leaves without saving anything.
                        AppPreferences.disablePlacementTestForCourse(getActivity(), AppUtils.getCurrentCourseId(getActivity()));
                        goBack(PlacementFirstFragment.this);
                    }
                });
                skipPlacementDialog.show(true);
            }
        });

        LinearLayout beginnerButton = view.findViewById(R.id.beginnerButton);

        new ClickBinder(beginnerButton, true)
                .bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View view) {
                        goBack(PlacementFirstFragment.this);
                        return false;
                    }
                });

        // Take-test keeps this fragment in place and stacks the second screen above it.
        LinearLayout takeTest = view.findViewById(R.id.takeTestButton);

        new ClickBinder(takeTest, true)
                .bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View view) {
                        openSecondFragment(PlacementFirstFragment.this);
                        return false;
                    }
                });
    }

    /**
     * Close fragment
     */
    public static void goBack(PlacementFirstFragment fragment) {
        fragment.exitPlacement();
    }

    /**
     * The view must be focusable in touch mode and hold focus, or back key events never reach this
     * listener. Only the key-up of BACK is consumed; the matching key-down returns false and
     * passes on. The method is public because PlacementSecondFragment calls it after removing
     * itself, since this fragment's onResume does not run again then.
     */
    public void registerBackKey() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        goBack(PlacementFirstFragment.this);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Show second placement. Add the second placement fragment to the main fragment container
     */
    public static void openSecondFragment(PlacementFirstFragment fragment) {
        fragment.showSecondPlacement();
    }

    public final void showSecondPlacement() {
        if (getActivity() != null) {
            // A SplashActivity host uses its own container id and every other host gets
            // CoursesContentContainer. The second fragment is added, not replaced, under the tag
            // placement_second_fragment_tag.
            int container = R.id.CoursesContentContainer;

            if (getActivity() instanceof SplashActivity) {
                container = R.id.SplashActivityContainer;
            }

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction
                    .add(container, new PlacementSecondFragment(), "placement_second_fragment_tag")
                    .commit();
        }
    }


}
