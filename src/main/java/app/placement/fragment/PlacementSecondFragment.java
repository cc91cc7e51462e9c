/*
 * Second screen of the placement flow, stacked over PlacementFirstFragment, which is the fragment
 * expected under placement_main_fragment_tag. Back removes only this fragment and gives back-key
 * focus to the first one. A confirmed skip disables the test for the course, removes both
 * fragments and lets a SplashActivity host continue. The beginner button starts wpActivity for a
 * result and, 10 ms later, removes both fragments without that continue call. Portrait is locked
 * while the view exists, and user rotation is restored in onDestroyView.
 */
package app.placement.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import app.util.AppPreferences;
import app.util.ClickBinder;
import app.util.AppUtils;

import dialogs.SkipPlacementDialog;

public class PlacementSecondFragment extends Fragment {

    /**
     * Return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        return inflater.inflate(R.layout.placement_second_layout, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Swaps in a freshly inflated layout for the new configuration inside the same root
            // and binds the buttons again, since the old listeners went away with the removed
            // views; a NullPointerException is caught and ignored.
            ViewGroup rootView = (ViewGroup) getView();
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
     * Setup back and skip buttons
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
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
        // Focus is taken on each resume so BACK reaches this view; only the key-up is consumed,
        // and it returns to the first screen.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        goBack(PlacementSecondFragment.this);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Setup listener for back and skip buttons
     * Setup listener for beginner level play game
     */
    public final void setupButtons(View view) {
        RelativeLayout backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(PlacementSecondFragment.this);
            }
        });

        RelativeLayout skipButton = view.findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkipPlacementDialog skipPlacementDialog = new SkipPlacementDialog(getActivity());
                skipPlacementDialog.setOnConfirmListener(new SkipPlacementDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The opt-out is stored before removal; passing true makes finishPlacement
                        // notify a SplashActivity host.
                        AppPreferences.disablePlacementTestForCourse(getActivity(), AppUtils.getCurrentCourseId(getActivity()));
                        finishPlacementFromSecond(PlacementSecondFragment.this, true);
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
                        // The extras are fixed values passed to wpActivity; TopicID is added only
                        // when the host is SplashActivity, and 777 is the request code.
                        Intent intent = new Intent(PlacementSecondFragment.this.getActivity(), wpActivity.class);
                        Bundle dataBundle = new Bundle();
                        dataBundle.putInt("reviewAppID", 2);
                        dataBundle.putInt("gameTypeFlag", 11);
                        dataBundle.putInt("reviewType", 77);

                        if (getActivity() instanceof SplashActivity) {
                            dataBundle.putInt("TopicID", 666);
                        }

                        intent.putExtras(dataBundle);
                        startActivityForResult(intent, 777);
                        // The new Handler uses the calling thread's Looper, so the removal runs
                        // about 10 ms after this click returns instead of inside it. The
                        // isFinishing check in finishPlacement makes it do nothing if the activity
                        // is finishing or detached by then.
                        new Handler().postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          finishPlacementFromSecond(PlacementSecondFragment.this, false);
                                                      }
                                                  }
                                , 10);

                        return false;
                    }
                });
    }

    /**
     * Close fragment
     */
    public static void goBack(PlacementSecondFragment fragment) {
        fragment.returnToFirst();
    }

    public static void finishPlacementFromSecond(PlacementSecondFragment fragment, boolean fromButton) {
        fragment.finishPlacement(fromButton);
    }

    /**
     * The call flag decides whether a SplashActivity host gets proceedAfterResult: true from skip,
     * false from the beginner path. The first fragment is removed by tag and skipped if absent,
     * then this fragment is removed. Nothing happens once the activity is gone or finishing.
     */
    public final void finishPlacement(boolean call) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("placement_main_fragment_tag");
            if (fragment != null) {
                AppUtils.removeFragment(getActivity(), fragment, true);
            }
            AppUtils.removeFragment(getActivity(), PlacementSecondFragment.this, true);
            if (call && getActivity() instanceof SplashActivity)
                ((SplashActivity) getActivity()).proceedAfterResult();
        }
    }

    /**
     * This fragment is removed first. Then the fragment under placement_main_fragment_tag is cast
     * to PlacementFirstFragment and gets its back-key listener and focus back, because its
     * onResume does not run again when a fragment above it is removed. A fragment of another type
     * under that tag would make the cast throw.
     */
    public final void returnToFirst() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            AppUtils.removeFragment(getActivity(), PlacementSecondFragment.this, true);
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("placement_main_fragment_tag");
            if (fragment != null) {
                ((PlacementFirstFragment) fragment).registerBackKey();
            }
        }
    }
}
