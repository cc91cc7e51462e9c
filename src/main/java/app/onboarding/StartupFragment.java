/*
 * Runs the intro carousel: a ViewPager with pages 0 to 2 and a final page 3, plus a ViewSwitcher
 * that moves to its next child when the final page is reached. Without skipIntro, pages advance
 * every 10 s until the user interacts. Next, skip, or a release on page 2 without a rightward move
 * leads to showFinalPage, which resets the adapter, jumps to page 3 and blocks swiping. With
 * skipIntro, which must be set before the view is created, the pager opens on page 3 with touch
 * blocked and no auto advance. The sign-in text and start button hand control to SplashActivity
 * and log tutorial events.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvotix.activities.SplashActivity;
import com.norvotix.turkish.R;

import app.adapters.OnboardingPagerAdapter;
import app.animation.AnimationConfig;
import app.animation.AnimationDirection;
import app.animation.ViewAnimator;
import app.signin.BaseSignInActivity;
import app.util.AppUtils;
import app.util.ClickBinder;

public class StartupFragment extends Fragment {

    public ViewPager viewPager;
    public ViewSwitcher viewSwitcher;
    /**
     * Set by next, skip, the start of a drag and the swipe listener; once true, the pending auto
     * advance does nothing and does not reschedule.
     */
    public boolean userInteracted = false;
    /**
     * Read in onViewCreated and by each scheduleAutoAdvance, so it must be set through
     * setSkipIntro before the view is created.
     */
    public boolean skipIntro = false;

    /**
     * Each run moves one page forward and reschedules itself while the page is below 2, and shows
     * the final page from page 2. Example: page 0 at 0 s, page 1 at 10 s, page 2 at 20 s, final
     * page at 30 s.
     */
    public final void scheduleAutoAdvance() {
        if (skipIntro) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed run stops if the fragment was detached, the activity is finishing,
                // the user interacted or the pager is missing.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded() || userInteracted || viewPager == null)
                    return;

                if (viewPager.getCurrentItem() < 2) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    scheduleAutoAdvance();
                } else {
                    showFinalPage();
                }
            }
        }, 10000L); // 10s delay
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.first_startup_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        new ViewAnimator.AnimationBuilder(view)
                .setConfig(new AnimationConfig()
                        .setDuration(500L)
                        .setDirection(AnimationDirection.IN))
                .build()
                .start();

        if (getActivity() != null) {
            OnboardingPagerAdapter onboardingPagerAdapter =
                    new OnboardingPagerAdapter(getActivity().getSupportFragmentManager(), skipIntro);

            viewPager = view.findViewById(R.id.startup_viewpager);
            if (!skipIntro) {
                viewPager.setOnTouchListener(new SwipeTouchListener());
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int position) {
                        // The value is the scroll state, and 1 is ViewPager.SCROLL_STATE_DRAGGING,
                        // so a user drag stops auto advance.
                        if (position == 1) {
                            userInteracted = true;
                        }
                    }

                    @Override
                    public void onPageSelected(int state) {

                    }
                });
            } else {
                // Consuming every touch blocks swiping when the intro is skipped.
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }

            viewSwitcher = view.findViewById(R.id.start_up_view_switcher);
            TextView skipButton = view.findViewById(R.id.onboarding_main_skip);
            View nextButton = view.findViewById(R.id.onboarding_main_next);

            new ClickBinder(skipButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    userInteracted = true;
                    showFinalPage();
                    return false;
                }
            });

            new ClickBinder(nextButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    userInteracted = true;
                    int currentItem = viewPager.getCurrentItem();
                    // Next from page 0 or 1 moves one page; from page 2 or later it shows the
                    // final page.
                    if (currentItem < 2) {
                        viewPager.setCurrentItem(currentItem + 1, true);
                    } else {
                        showFinalPage();
                    }
                    return false;
                }
            });

            viewPager.setAdapter(onboardingPagerAdapter);

            if (skipIntro) {
                // Jumps straight to page 3 without animation and shows the switcher's second
                // child, the same state showFinalPage produces.
                viewPager.setCurrentItem(3, false);
                viewSwitcher.showNext();
            }

            LinearLayout startUpButton = view.findViewById(R.id.startup_main_button);
            TextView singInText = view.findViewById(R.id.onboarding_sing_in_text);
            AppUtils.applyTextType(getActivity(), singInText, 2);

            new ClickBinder(singInText, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    if (getActivity() != null) {
                        ((SplashActivity) getActivity()).showLoginFragment(null);
                        if (getActivity() instanceof BaseSignInActivity) {
                            ((BaseSignInActivity) getActivity()).logTutorialComplete();
                        }
                    }
                    return false;
                }
            });


            new ClickBinder(startUpButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    if (getActivity() != null) {
                        ((SplashActivity) getActivity()).clearStartupFragments();

                        if (getActivity() instanceof BaseSignInActivity) {
                            ((BaseSignInActivity) getActivity()).logTutorialBegin();
                        }
                    }
                    return false;
                }
            });

            // Started only after the adapter is set; with skipIntro it returns at once.
            scheduleAutoAdvance();
        }
    }

    public void setSkipIntro(boolean skipIntro) {
        this.skipIntro = skipIntro;
    }

    public final void showFinalPage() {
        viewSwitcher.showNext();
        // resetPages and the jump to page 3 happen only when an adapter is set; the switcher flips
        // and swiping is blocked either way.
        OnboardingPagerAdapter adapter = (OnboardingPagerAdapter) viewPager.getAdapter();
        if (adapter != null) {
            adapter.resetPages();
            viewPager.setCurrentItem(3);
        }
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;  // Consume the touch event to disable swiping
            }
        });
    }

    /**
     * On page 2 only, lets the finger drag the pager leftward; a release without a rightward move
     * shows the final page. On other pages it returns false so the pager swipes normally.
     */
    public class SwipeTouchListener implements View.OnTouchListener {
        public float mDragOffset = 0f;
        public float mDragViewStartX = 0;
        public float mLastdX = 0;
        public boolean mDragging = false;

        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();

            // The pager's screen x is recorded on the first touch; 0 marks it as not yet known.
            if (mDragViewStartX == 0) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                mDragViewStartX = location[0];
            }

            boolean isLastFragment = viewPager.getCurrentItem() == 2;
            if (!isLastFragment)
                return false;

            // Finger x plus the offset taken at touch down, so the pager keeps the grip point.
            // Example: view at 0 and down at raw 300 give offset -300; a move to raw 250 gives
            // currentX -50.
            float currentX = event.getRawX() + mDragOffset;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDragging = false;
                    mLastdX = v.getX();
                    mDragOffset = v.getX() - event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only moves further left than the last position follow the finger; any move
                    // that is not further left sets mDragging, which stops the release from
                    // showing the final page.
                    if (currentX < mLastdX) {
                        mLastdX = currentX;
                        mDragging = false;
                        viewPager.animate()
                                .x(currentX)
                                .setDuration(0)
                                .start();
                    } else {
                        mDragging = true;
                    }
                    break;
            }

            if (action == MotionEvent.ACTION_UP && !mDragging) {
                userInteracted = true;
                showFinalPage();
                return true;
            }

            // Every event that does not end in showFinalPage, moves included, ends by setting the
            // pager's x back to mDragViewStartX with no animation.
            viewPager.animate()
                    .x(mDragViewStartX)
                    .setDuration(0)
                    .start();

            return false;
        }
    }
}
