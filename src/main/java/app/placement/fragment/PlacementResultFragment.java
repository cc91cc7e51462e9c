/*
 * Shows the outcome of the placement test and routes the user from it. setupButtons reads the
 * result count from the GameSessionManager singleton once, fills the texts with it and captures it
 * in both button handlers, which branch on whether the count equals 1. Depending on the branch,
 * the user is sent to PlacementTrialFragment or LevelsMainFragment added over this one, or the
 * activity is finished with an optional result code. The splash argument controls both that result
 * code and whether the wpActivity header is hidden.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import app.main.LevelsMainFragment;
import app.util.ClickBinder;
import app.util.AppUtils;
import app.util.GameSessionManager;

public class PlacementResultFragment extends Fragment {
    /**
     * Set from the splash argument; passed on to the trial and courses-list screens and checked
     * when finishing.
     */
    public boolean fromSplash = false;

    /**
     * Return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        return inflater.inflate(R.layout.placement_test_result_layout, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Drops the old children, inflates the layout for the new configuration into the same
            // root and reruns setupButtons, which also reads the result count again; a
            // NullPointerException is caught and ignored.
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

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested so BACK reaches the listener; only the key-up is consumed, and it
        // finishes the activity the same way the exit paths of the buttons do.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        goBack(PlacementResultFragment.this);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Created
     * Setup buttons, text, layouts and listeners
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setup buttons
        setupButtons(view);

        // setupButtons above has already run with fromSplash still false. This works because the
        // handlers read the field only when clicked, after this assignment.
        Bundle arguments = getArguments();

        if (arguments != null) {
            fromSplash = arguments.getBoolean("splash");
        }

        // Outside the splash flow the host is cast to wpActivity to hide its header, so in that
        // case this fragment must be hosted by a wpActivity.
        if (!fromSplash && getActivity() != null) {
            ((wpActivity) getActivity()).headerLayout.setVisibility(View.GONE);
        }

    }

    public final void finishPlacement() {
        if (getActivity() != null) {
            // Result 888 is set only for splash launches, and it must come before finish() to
            // reach the caller.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            if (fromSplash) {
                getActivity().setResult(888);
            }

            getActivity().finish();
        }
    }

    /**
     * Get result value
     * Setup buttons, layouts, text views listeners, use values
     */
    public final void setupButtons(View view) {
        // Declared final so both click handlers capture the value seen at setup; a later change in
        // GameSessionManager is picked up only when setupButtons runs again.
        final int resultCount = GameSessionManager.getInstance(getActivity()).getResultCount();

        TextView firstText = view.findViewById(R.id.placementResultText1);
        firstText.setText(getString(R.string.pl_f_f_t14, String.valueOf(resultCount)));

        TextView secondText = view.findViewById(R.id.placementResultText2);

        // Example: with resultCount 3 the texts use pl_f_f_t14 and pl_f_f_t17 with "3" and the
        // later label pl_f_f_t20; start then opens the trial screen, and later saves level 3 and
        // finishes. With 1, start saves level 1 and finishes, while later saves level 1 and opens
        // the courses list.
        if (resultCount == 1) {
            secondText.setText(getString(R.string.pl_f_f_t16));
        } else {
            secondText.setText(getString(R.string.pl_f_f_t17, String.valueOf(resultCount)));
        }

        TextView laterText = view.findViewById(R.id.laterButtonText);
        if (resultCount == 1) {
            laterText.setText(getString(R.string.pl_f_f_t19));
        } else {
            laterText.setText(getString(R.string.pl_f_f_t20));
        }

        LinearLayout startButton = view.findViewById(R.id.startButton);

        new ClickBinder(startButton, true)
                .bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View view) {
                        // Only the count-1 branch saves the level here; for any other count, start
                        // hands over to the trial screen without calling setPlacementLevel.
                        if (resultCount == 1) {
                            AppUtils.setPlacementLevel(getActivity(), resultCount, false);
                            goBack(PlacementResultFragment.this);
                        } else {
                            openTrialFragment(PlacementResultFragment.this);
                        }

                        return false;
                    }
                });

        LinearLayout laterButton = view.findViewById(R.id.laterButton);

        new ClickBinder(laterButton, true)
                .bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View view) {
                        AppUtils.setPlacementLevel(getActivity(), resultCount, false);
                        if (resultCount == 1) {
                            openCoursesList(PlacementResultFragment.this);
                        } else {
                            goBack(PlacementResultFragment.this);
                        }

                        return false;
                    }
                });
    }

    /**
     * Finish the activity
     */
    public static void goBack(PlacementResultFragment fragment) {
        fragment.finishPlacement();
    }

    /**
     * Show trial fragment in the main fragment container
     */
    public static void openTrialFragment(PlacementResultFragment fragment) {
        fragment.showTrialFragment();
    }

    public final void showCoursesList() {
        if (getActivity() != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            // The courses list is added over this fragment with the current course id and the
            // splash flag; 2 and false are passed as fixed values.
            fragmentTransaction
                    .add(R.id.mainContentFragments,
                            LevelsMainFragment.newInstance(AppUtils.getCurrentCourseId(getActivity()), 2, false, fromSplash),
                            "courses_all_list_fragment"
                    )
                    .commit();
        }
    }

    /**
     * Show the courses list in the main fragment container
     */
    public static void openCoursesList(PlacementResultFragment fragment) {
        fragment.showCoursesList();
    }

    public final void showTrialFragment() {
        if (getActivity() != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);

            // The flag is passed under the same splash key this fragment reads, so the trial
            // screen receives it the same way.
            Bundle arguments = new Bundle();
            arguments.putBoolean("splash", fromSplash);
            PlacementTrialFragment placementTrialFragment = new PlacementTrialFragment();
            placementTrialFragment.setArguments(arguments);
            fragmentTransaction
                    .add(R.id.mainContentFragments, placementTrialFragment, "placement_trial_fragment_tag")
                    .commit();
        }
    }

}
