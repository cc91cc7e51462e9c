/*
 * Runs a three-step startup wizard (speak language, select course, show age) in one RecyclerView
 * whose StartUpAdapter is built for the current step. The step field is the shared state. The next
 * button advances it, and the back button and back key rewind it through handleBackStep. Each
 * change either refreshes the adapter or installs a new one with a directional layout animation.
 * Expand and reset listeners let the adapter open or close the next-button container and restore
 * the first-step texts. Reaching SHOW_AGE hands off to the host's onAuthReady, and the step is
 * saved across recreation under a bundle key.
 */
package app.onboarding;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.SplashActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.textview.TextViewCustom;

import app.progress3.LaunchCounter;
import app.signin.BaseSignInActivity;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.startup.StartUpAdapter;

public class StartUpSettingsFragment extends Fragment {
    public enum Step {
        SPEAK_LANGUAGE,
        SELECT_COURSE,
        SHOW_AGE
    }

    public LinearLayout grayLine;
    public LinearLayout nextLayout;
    public RecyclerView recyclerView;
    public TextViewCustom titleText;
    public TextViewCustom nextText;
    public ExpandableRelativeLayout nextButtonContainer;
    /**
     * Current wizard step; every new StartUpAdapter is built from it, so it must be updated before
     * the adapter is replaced.
     */
    public Step step;
    /**
     * Last known screen mode, compared in onConfigurationChanged to decide whether rows need
     * rebuilding.
     */
    public Integer screenMode = 0;
    public StartUpAdapter.ExpandListener expandListener;
    public StartUpAdapter.ResetListener resetListener;

    public StartUpSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A default set here; onViewCreated may overwrite it from saved state.
        step = Step.SPEAK_LANGUAGE;
        View view = inflater.inflate(R.layout.start_up_settings_layout, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back on ACTION_UP is consumed and routed through the same step logic as the
                    // on-screen back button.
                    if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                        handleBackStep();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Restores the step written by onSaveInstanceState under the same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("start_up_argument_1")) {
            step = (Step) savedInstanceState.get("start_up_argument_1");
        } else {
            step = Step.SPEAK_LANGUAGE;
        }

        titleText = view.findViewById(R.id.start_up_settings_title);
        RelativeLayout layoutBack = view.findViewById(R.id.startupBackButton);
        recyclerView = view.findViewById(R.id.start_up_settings_recycler_view);
        nextButtonContainer = view.findViewById(R.id.next_button_container);
        nextLayout = view.findViewById(R.id.start_up_settings_layout_next);
        nextText = view.findViewById(R.id.next_txt);
        grayLine = view.findViewById(R.id.layout_gray_line);
        layoutBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBackStep();
                }
            }
        );

        screenMode = AppUtils.getScreenMode(getActivity());

        // The adapter reports whether the next button should show. The isExpanded checks avoid
        // re-running expand or collapse when the container is already in that state.
        expandListener = new StartUpAdapter.ExpandListener() {
            @Override
            public void onExpandChanged(boolean expand) {
                if (expand) {
                    if (!nextButtonContainer.isExpanded()) {
                        nextButtonContainer.expand();
                    }
                } else {
                    if (nextButtonContainer.isExpanded()) {
                        nextButtonContainer.collapse();
                    }
                }
            }
        };

        resetListener = new StartUpAdapter.ResetListener() {
            @Override
            public void onReset() {
                // The title is reset only when nextText also exists.
                if (nextText != null) {
                    nextText.setText(getResources().getString(R.string.first_screen_settings_next));

                    if (titleText != null) {
                        titleText.setText(getResources().getString(R.string.first_screen_settings_title_1));
                    }
                }
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Needs both listeners created first, since the adapter receives them at construction.
        StartUpAdapter startUpAdapter = new StartUpAdapter(getActivity(), step, expandListener, resetListener);
        recyclerView.setAdapter(startUpAdapter);

        new ClickBinder(nextLayout, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // From SPEAK_LANGUAGE, a user with completed onboarding skips course selection and
                // goes straight to SHOW_AGE and the host hand-off; others move to SELECT_COURSE. A
                // press while already at SHOW_AGE repeats the hand-off.
                switch (step) {
                    case SPEAK_LANGUAGE:
                    case SHOW_AGE:
                        if (AppUtils.isOnboardingComplete(getActivity()) || step == Step.SHOW_AGE) {
                            step = Step.SHOW_AGE;
                            if (recyclerView.getAdapter() != null) {
                                ((StartUpAdapter) recyclerView.getAdapter()).refresh();
                            }

                            if (getActivity() != null) {
                                ((BaseSignInActivity) getActivity()).onAuthReady();
                            }
                        } else {
                            // The step is set before the new adapter is built, so the reloaded
                            // list shows the course rows.
                            step = Step.SELECT_COURSE;
                            showSecondStep();
                            reloadWithBackAnimation();
                        }
                        break;
                    case SELECT_COURSE:
                        step = Step.SHOW_AGE;
                        if (recyclerView.getAdapter() != null) {
                            ((StartUpAdapter) recyclerView.getAdapter()).refresh();
                        }

                        if (getActivity() != null) {
                            ((BaseSignInActivity) getActivity()).onAuthReady();
                        }
                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        // Runs after the adapter is set, so the scroll to the adapter's selected position has an
        // adapter to read.
        showFirstStepUi();
    }

    /**
     * SPEAK_LANGUAGE leaves the wizard through the host and SELECT_COURSE returns to
     * SPEAK_LANGUAGE. SHOW_AGE also leaves the wizard when onboarding is complete; otherwise it
     * returns to SPEAK_LANGUAGE, skipping SELECT_COURSE.
     */
    public final void handleBackStep() {
        String msg = step + " fff";
        switch (step) {
            case SPEAK_LANGUAGE:
                if (getActivity() != null) {
                    ((SplashActivity) getActivity()).showStartFragmentIfNeeded();
                }
                break;
            case SELECT_COURSE:
                step = Step.SPEAK_LANGUAGE;
                if (recyclerView.getAdapter() != null) {
                    ((StartUpAdapter) recyclerView.getAdapter()).refresh();
                }
                reloadWithForwardAnimation();
                showFirstStepUi();
                break;
            case SHOW_AGE:
                if (getActivity() != null){
                    boolean onboardingComplete = AppUtils.isOnboardingComplete(getActivity());

                    if (onboardingComplete) {
                        ((SplashActivity) getActivity()).showStartFragmentIfNeeded();
                        break;
                    }

                    step = Step.SPEAK_LANGUAGE;
                    if (recyclerView.getAdapter() != null) {
                        ((StartUpAdapter) recyclerView.getAdapter()).refresh();
                    }
                    reloadWithForwardAnimation();
                    showFirstStepUi();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Re-enables the next button and forces its container open, then scrolls so the adapter's
     * selected row is visible.
     */
    public final void showFirstStepUi() {
        nextLayout.setEnabled(true);
        nextButtonContainer.setExpanded(true);
        titleText.setText(R.string.first_screen_settings_title_1);
        StartUpAdapter adapter = (StartUpAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            int selected = adapter.getSelectedPosition();
            recyclerView.scrollToPosition(selected);
        }
    }

    public final void showSecondStep() {
        grayLine.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        // The next button starts open only when subscription data exists; otherwise the adapter's
        // expand listener opens it later.
        nextButtonContainer.setExpanded(hasSubscriptionData());
        titleText.setText(R.string.first_screen_settings_title_2);
        nextText.setText(getResources().getString(R.string.first_screen_settings_next));
    }

    /**
     * Used on every backward step; loads the left-to-right layout animation and rebuilds the
     * adapter for the current step.
     */
    public final void reloadWithForwardAnimation() {
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.start_up_left_to_right_main);
        recyclerView.setLayoutAnimation(animation);
        StartUpAdapter startUpAdapter = new StartUpAdapter(getActivity(), step, expandListener, resetListener);
        recyclerView.setAdapter(startUpAdapter);
    }

    /**
     * Used when advancing to SELECT_COURSE, with the right-to-left layout animation.
     */
    public final void reloadWithBackAnimation() {
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.start_up_right_to_left_main);
        recyclerView.setLayoutAnimation(animation);
        StartUpAdapter startUpAdapter = new StartUpAdapter(getActivity(), step, expandListener, resetListener);
        recyclerView.setAdapter(startUpAdapter);
    }

    public final boolean hasSubscriptionData() {
        try {
            LaunchCounter launchCounter = new LaunchCounter(getActivity());
            // True only when a first launch is recorded and at least one course exists; any
            // exception while reading them counts as false.
            return launchCounter.getFirstLaunch() != null && launchCounter.getCourses().size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Integer currentScreenMode = AppUtils.getScreenMode(getActivity());

        // Rows are rebuilt only when the screen mode value actually changed.
        if (!screenMode.equals(currentScreenMode)) {
            screenMode = currentScreenMode;

            if (this.recyclerView != null && this.recyclerView.getAdapter() != null) {
                int lastPosition = 0;
                // findLastCompletelyVisibleItemPosition returns -1 when no row is fully visible.
                // Only positions above 0 are restored, so -1 and 0 leave the list at the top.
                if (this.recyclerView.getLayoutManager() != null)
                    lastPosition = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                // re-setting the adapter rebuilds the rows for the new configuration
                RecyclerView.Adapter tmpAdapter = this.recyclerView.getAdapter();
                this.recyclerView.setAdapter(tmpAdapter);

                if (lastPosition > 0)
                    this.recyclerView.scrollToPosition(lastPosition);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The step is serialized so onViewCreated can restore it after recreation.
        outState.putSerializable("start_up_argument_1", step);

        if (step == Step.SELECT_COURSE) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((StartUpAdapter) recyclerView.getAdapter()).refresh();
            }
        }
    }
}
