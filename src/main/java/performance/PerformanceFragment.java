/*
 * Builds a stats screen from a RecyclerView of module rows, a share-reward banner and an account
 * area, and keeps them in step with the user's sign-in state. The account area holds either a
 * ProfileFragment added as a child or an inflated register/sign-in header. The register, sign-in,
 * password-reset and change-email screens are added to the host activity's CoursesContentContainer
 * under fixed tags and later found and removed by the same tags. Sticky integer-coded events from
 * the default EventBus, received on the main thread between onStart and onDestroyView, drive the
 * rebuilds. onViewCreated must run first, because it sets activityRef, inflater and the view
 * fields that most methods dereference, and onDestroyView sets them back to null.
 */
package performance;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;
import com.norvotix.widgets.circleProgress.CircleProgressView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.metrics.Trace;

import app.animation.AnimationConfig;
import app.animation.AnimationDirection;
import app.animation.ViewAnimator;
import app.account.ChangeEmailFragment;
import app.account.PasswordResetFragment;
import app.account.ProfileFragment;
import app.account.RegisterFragment;
import app.account.SignInFragment;
import app.progress.Margins;
import app.progress.Module;
import app.progress.ProgressSegments;
import app.progress2.Step;
import app.progress3.BeeRewardDisplay;
import app.progress3.FlowerWallet;
import app.signin.BaseSignInActivity;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.events.MessageEvent;
import performance.ui.PerformanceAdapter;
import app.perf.PerformanceTracer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PerformanceFragment extends Fragment {

    /**
     * Set in onViewCreated and set to null by clearFragments. The posted runnables check both the
     * reference and its target before using it.
     */
    public WeakReference<FragmentActivity> activityRef;

    public View rootView;
    /**
     * Taken from the activity's layout-inflater service. It inflates the overlay, the register
     * header and the banner.
     */
    public LayoutInflater inflater;

    public NestedScrollView scrollView;
    public RecyclerView recyclerView;
    /**
     * Overlay that the scroll listener in setupRecycler shows and moves over the chart row while
     * the user is not signed in.
     */
    public RelativeLayout lockedContainer;
    public LinearLayout mainContainer;

    public PerformanceAdapter adapter;

    /**
     * locked is set from AppUtils.isSignedIn, so it is true when the user is signed in. While it
     * is false, the stats_locked_layout overlay covers the chart. profileShown stops a second
     * ProfileFragment from being added.
     */
    public boolean locked, profileShown = false;

    /**
     * setupRecycler passes this list to each new PerformanceAdapter, and populateItems clears and
     * refills it. onDestroyView sets it to null, and populateItems creates a new list when it
     * finds null.
     */
    public ArrayList<Module> items = new ArrayList<>();

    /**
     * When true, showRegisterHeader's posted runnable waits 1 ms and scrolls to the sign container
     * instead of waiting 101 ms and scrolling to the top. The runnable then resets the flag to
     * false.
     */
    public boolean scrollRequested = false;
    /**
     * Starts at -1, which matches no Configuration orientation constant, so the first
     * onConfigurationChanged always rebuilds.
     */
    public int orientation = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without being attached to the container. All wiring waits for
        // onViewCreated.
        return inflater.inflate(R.layout.performance_principal_layout, container, false);
    }

    /**
     * Because the subscription is sticky, the last posted MessageEvent is delivered again each
     * time this fragment registers in onStart, so every case must tolerate being replayed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event != null) {
            switch (event.getCode()) {
                // Resets profileShown so that showAccountSection can add the profile again. It
                // sets locked to true so that setupRecycler hides the overlay, rebuilds the rows
                // and adapter, and then drops any change-email screen.
                case 2: {
                    profileShown = false;
                    locked = true;
                    showAccountSection();
                    populateItems();
                    setupRecycler();
                    removeFragment("performance_change_email_fragment_tag");
                    break;
                }
                // Closes the password-reset screen first, then pushes the payload email into an
                // open sign-in screen and shows its error.
                case 3: {
                    popPasswordForgotFragment();
                    updateSignInFragment(event.getPayload());
                    break;
                }
                // showAccountSection runs before locked is cleared. setupRecycler then sees locked
                // false, refills the overlay, and the page scrolls to the sign area after 1500 ms.
                case 4: {
                    showAccountSection();
                    locked = false;
                    populateItems();
                    setupRecycler();
                    scrollToSignContainer(1500);
                    break;
                }
                // Cases 5 and 7 differ only in the fromRegister flag passed to the sign-in screen.
                // The register screen is removed 500 ms later by a posted runnable.
                case 5: {
                    removeRegisterFragmentDelayed();
                    showSignInFragment(event.getPayload(), true);
                    break;
                }
                // Row 0 of the current adapter is redrawn before the list is refilled. This case
                // sets no new adapter.
                case 6: {
                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyItemChanged(0);
                    }
                    populateItems();
                    break;
                }
                case 7: {
                    removeRegisterFragmentDelayed();
                    showSignInFragment(event.getPayload(), false);
                    break;
                }
                // Drops all four auth screens and puts the register header back in the sign area.
                case 8: {
                    profileShown = false;
                    removeAuthFragments();
                    showRegisterHeader();
                    break;
                }
                case 12: {
                    showChangeEmailFragment();
                    break;
                }
                case 14: {
                    showPasswordForgotFragment(event.getPayload());
                    break;
                }
                case 15: {
                    updateAuthFragments(event.getPayload());
                    break;
                }
                // Rebuilds the rows and creates a fresh adapter without touching the account area.
                case 16: {
                    populateItems();
                    setupRecycler();
                    break;
                }
                case 66: {
                    scrollToSignContainer(1000);
                    break;
                }
                case 104: {
                    refreshProfileFragment();
                    break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStop does not unregister, so onStart can run again while this fragment is still
        // registered. EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // The subscription stays active while the fragment is stopped, so events keep arriving
        // until onDestroyView.
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops events from reaching handlers whose views are about to be set
        // to null.
        super.onDestroyView();

        //event bus
        EventBus.getDefault().unregister(this);

        // The adapter is released and dropped together with the views it displays.
        if (adapter != null) {
            adapter.release();
        }
        adapter = null;

        rootView = null;
        scrollView = null;
        recyclerView = null;
        lockedContainer = null;
        items = null;
        inflater = null;

        // Runs last because it clears activityRef, which removeFragment needs in order to reach
        // the activity's fragment manager.
        clearFragments();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The trace is started before any setup and stopped at the end, so it also covers the case
        // where there is no activity.
        Trace trace = PerformanceTracer.startTrace("ProgressFragment");
        super.onViewCreated(view, savedInstanceState);

        //entry animation
        new ViewAnimator.AnimationBuilder(view).setConfig(new AnimationConfig().setDuration(400L).setDirection(AnimationDirection.IN)).build().start();

        // Every view lookup and all setup below happen only while an activity is attached.
        if (getActivity() != null) {
            activityRef = new WeakReference<>(getActivity());
            rootView = view;

            inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            locked = AppUtils.isSignedIn(activityRef.get());

            lockedContainer = view.findViewById(R.id.lockedContainer);
            // The overlay starts hidden. setupRecycler fills it, and the first scroll event shows
            // it.
            lockedContainer.setVisibility(View.GONE);

            scrollView = view.findViewById(R.id.performance_scroll);
            mainContainer = view.findViewById(R.id.performanceMainContainer);

            // The cast assumes the scroll view sits in a CoordinatorLayout. The bottom margin is
            // the negative of the action-bar dash dimension plus one pixel, so a 48 px dimension
            // gives a margin of -49.
            final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) scrollView.getLayoutParams();
            params.setMargins(0, 0, 0, -(1 + getResources().getDimensionPixelOffset(R.dimen.action_bar_dash_size)));
            scrollView.setLayoutParams(params);

            recyclerView = view.findViewById(R.id.performance_recycle_view);

            //premium ad block
            showPremiumAd();

            //account related block
            showAccountSection();

            // Records as a custom crash key whether the view is being rebuilt from saved state,
            // for example "1. ProgressFragment: true".
            FirebaseCrashlytics.getInstance().setCustomKey("mvoreovrre", "1. ProgressFragment: " + (savedInstanceState != null));
            // The rows must be filled before setupRecycler, because each new adapter is built from
            // items.
            populateItems();
            setupRecycler();

            //scroll to first top account related box sign in / register
            if (!locked) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollView != null) {
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    }
                }, 1500);
            }
        }
        trace.stop();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Rebuilds the banner, the account area and the adapter only when the orientation really
        // changes. It resets profileShown so that a new profile is placed, and it does not refill
        // items.
        if (orientation != configuration.orientation) {
            profileShown = false;
            showPremiumAd();
            showAccountSection();
            setupRecycler();
            orientation = configuration.orientation;
        }
    }

    /**
     * Applies the overlay state for the current locked value and then installs a new layout
     * manager, adapter and scroll listener. Each call replaces the previous adapter and listener.
     */
    public final void setupRecycler() {
        if (recyclerView != null) {
            // Three outcomes. When signed in with the overlay visible, the overlay is hidden. When
            // not signed in, its contents are replaced. When signed in with the overlay already
            // hidden, nothing changes.
            if (locked && lockedContainer.getVisibility() == View.VISIBLE) {
                lockedContainer.setVisibility(View.GONE);
            } else if (!locked) {
                // Clearing first keeps repeated calls from stacking several copies of
                // stats_locked_layout in the overlay.
                lockedContainer.removeAllViewsInLayout();
                View v = inflater.inflate(R.layout.stats_locked_layout, null);
                lockedContainer.addView(v);
            }

            recyclerView.setLayoutManager(new LinearLayoutManager(activityRef.get()));
            recyclerView.suppressLayout(true);
            adapter = new PerformanceAdapter(activityRef.get(), getChildFragmentManager(), items);
            recyclerView.setAdapter(adapter);

            // This looks up the same view that scrollView holds. setting the listener replaces any
            // earlier one.
            NestedScrollView scroll = rootView.findViewById(R.id.performance_scroll);
            scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // At least two attached rows are needed, because the second child is taken as
                    // the chart the overlay follows.
                    if (recyclerView != null && lockedContainer != null && recyclerView.getChildCount() > 1) {
                        View chartView = recyclerView.getChildAt(1);
                        // Example: with the chart at screen Y 900 and the overlay's parent at
                        // screen Y 300, chartY is 600, so the overlay lines up with the chart
                        // inside that parent.
                        int chartY;
                        if (chartView != null) {
                            // y() places the overlay in its parent, so the chart's place is taken relative to it.
                            chartY = AppUtils.getViewLocation(activityRef.get(), chartView)[1] - AppUtils.getViewLocation(activityRef.get(), (View) lockedContainer.getParent())[1];
                        } else {
                            chartY = 0;
                        }

                        // While the user is not signed in, the overlay first becomes visible on
                        // the first scroll event after setup.
                        if (!locked && lockedContainer.getVisibility() != View.VISIBLE) {
                            lockedContainer.setVisibility(View.VISIBLE);
                        }
                        if (!locked && chartView != null) {
                            // A duration of 0 moves the overlay to the chart's Y in one
                            // step on each scroll, above the page's top too, as the chart scrolls away.
                            lockedContainer.animate().y(chartY).setDuration(0).start();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the list with five modules in a fixed order. Only the first two carry data computed
     * from the activity, and the others are built from a type value alone. Clearing and refilling
     * keeps the same list object that setupRecycler passes to the adapter.
     */
    public final void populateItems() {
        if (items == null) {
            items = new ArrayList<>();
        }

        items.clear();

        items.add(new Module(1, createHeaderData()));
        items.add(new Module(6, createProgressSection()));
        items.add(new Module(2));
        items.add(new Module(3));
        items.add(new Module(7));
    }

    /**
     * Needs at least two counts from BeeRewardDisplay and three from FlowerWallet, otherwise
     * indexing throws.
     */
    public final Margins createHeaderData() {
        int[] beeStats = new BeeRewardDisplay().getCounts(activityRef.get());
        int[] flowerStats = new FlowerWallet().getCounts(activityRef.get());

        return new Margins(beeStats[0], beeStats[1], flowerStats[0], flowerStats[1], flowerStats[2]);
    }

    /**
     * Returns two to four donut items in order. The letters and alphabet items are added only when
     * their checks pass, and the words and phrases items are always added. The seventh argument is
     * -1 only for whichever item comes first, and the eighth is -1 only for the phrases item,
     * which is always last. Example: with letters failing and alphabet passing, the list is
     * alphabet with -1 first, then words, then phrases with -1 last.
     */
    public final ProgressSegments createProgressSection() {
        ArrayList<CircleProgressView.ProgressItem> donutItems = new ArrayList<>();
        boolean letters_passed = AppUtils.hasLetters(activityRef.get(), AppUtils.getCurrentCourseId(activityRef.get()));
        boolean alphabets_passed = AppUtils.hasAlphabet(activityRef.get(), AppUtils.getCurrentCourseId(activityRef.get()));

        if (letters_passed) {
            donutItems.add(new CircleProgressView.ProgressItem(activityRef.get().getResources().getColor(R.color.progress_words_sel), activityRef.get().getResources().getColor(R.color.progress_words_uns), 0f, 0, 0, activityRef.get().getResources().getString(R.string.stats_type_performance_letters), -1, 2131232012));
        }

        if (alphabets_passed) {
            donutItems.add(new CircleProgressView.ProgressItem(activityRef.get().getResources().getColor(R.color.progress_words_sel), activityRef.get().getResources().getColor(R.color.progress_words_uns), 0f, 0, 0, activityRef.get().getResources().getString(R.string.stats_type_performance_alphabet), letters_passed ? 2131232116 : -1, 2131232012));
        }

        donutItems.add(new CircleProgressView.ProgressItem(activityRef.get().getResources().getColor(R.color.progress_words_sel), activityRef.get().getResources().getColor(R.color.progress_words_uns), 0f, 0, 0, activityRef.get().getResources().getString(R.string.stats_type_performance_words), (letters_passed || alphabets_passed) ? 2131232116 : -1, 2131232012));
        donutItems.add(new CircleProgressView.ProgressItem(activityRef.get().getResources().getColor(R.color.progress_words_sel), activityRef.get().getResources().getColor(R.color.progress_words_uns), 0f, 0, 0, activityRef.get().getResources().getString(R.string.stats_type_performance_phrases), 2131232116, -1));

        return new ProgressSegments(donutItems);
    }

    /**
     * Works only while the user is not signed in, and looks up the sign-in screen in the
     * activity's fragment manager. If that screen is absent, nothing happens.
     */
    public final void updateSignInFragment(String email) {
        if (activityRef.get() != null && !AppUtils.isSignedIn(activityRef.get())) {
            SignInFragment signInFragment = (SignInFragment) activityRef.get().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag");
            if (signInFragment != null) {
                signInFragment.setEmail(email);
                signInFragment.showLoginError();
            }
        }
    }

    /**
     * Sends the same email to whichever of the register and change-email screens are currently
     * present. Either may be missing.
     */
    public final void updateAuthFragments(String email) {
        if (activityRef.get() != null) {
            //update register
            RegisterFragment registerFragment = (RegisterFragment) activityRef.get().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag");
            if (registerFragment != null) {
                registerFragment.setEmail(email);
            }

            //update change email
            ChangeEmailFragment changeEmailFragment = (ChangeEmailFragment) activityRef.get().getSupportFragmentManager().findFragmentByTag("performance_change_email_fragment_tag");
            if (changeEmailFragment != null) {
                changeEmailFragment.setEmail(email);
            }
        }
    }

    /**
     * The screen is added over the activity's content container without a back-stack entry. The
     * bottom navigation is hidden 200 ms later, and the runnable casts the host to MainActivity.
     */
    public final void showChangeEmailFragment() {
        if (activityRef.get() != null) {
            FragmentTransaction fragmentTransaction = activityRef.get().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            fragmentTransaction.add(R.id.CoursesContentContainer, new ChangeEmailFragment(), "performance_change_email_fragment_tag").commit();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activityRef != null && activityRef.get() != null) {
                        ((MainActivity) activityRef.get()).hideBottomNavigation();
                    }
                }
            }, 200);
        }
    }

    /**
     * A sign-in screen is added only when none exists under its tag. Otherwise the existing one
     * just shows its login error and keeps its current email.
     */
    public void showSignInFragment(String email, boolean fromRegister) {
        if (activityRef.get() != null && !AppUtils.isSignedIn(activityRef.get())) {
            SignInFragment signInFragment = (SignInFragment) activityRef.get().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag");
            if (signInFragment == null) {
                FragmentTransaction ft = activityRef.get().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                ft.add(R.id.CoursesContentContainer, SignInFragment.newInstanceWithFlag(email, fromRegister), "performance_sign_in_fragment_tag").commit();
            } else {
                signInFragment.showLoginError();
            }
        }
    }

    /**
     * Decides from the host activity's isUserSignedIn, not from locked, and so assumes the host is
     * a BaseSignInActivity. The signed-in path also assumes it is a MainActivity.
     */
    public final void showAccountSection() {
        if (activityRef.get() != null) {
            //show account box
            if (((BaseSignInActivity) activityRef.get()).isUserSignedIn()) {
                ((MainActivity) activityRef.get()).showBottomNavigation();

                //clear all auth related fragment and show header with user data
                removeAuthFragments();
                showProfileFragment();
            } else {
                //register and sign in header
                showRegisterHeader();
            }
        }
    }

    /**
     * The container is sized to wrap content with a weight taken from an integer resource. The
     * profile is added at most once while profileShown is true, in place of an earlier one. If
     * the transaction throws, the flag stays set, so it is not retried until something resets it.
     */
    public final void showProfileFragment() {
        if (activityRef.get() != null && rootView != null) {
            FrameLayout container = rootView.findViewById(R.id.performance_sign_main_container);
            if (container != null) {
                // Clears the register header views so they do not stay beside the profile
                // fragment.
                container.removeAllViews();

                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) container.getLayoutParams();
                p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                p.weight = getResources().getInteger(R.integer.layout_width_percentage);
                container.setLayoutParams(p);

                // The RecyclerView's own params are set back unchanged. setLayoutParams requests a
                // new layout after the sign container's size changes.
                p = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
                recyclerView.setLayoutParams(p);

                if (!profileShown) {
                    profileShown = true;
                    try {
                        // commitAllowingStateLoss lets the transaction be committed even after the
                        // host has saved its state.
                        getChildFragmentManager().beginTransaction().replace(R.id.performance_sign_main_container, new ProfileFragment(), "performance_profile_fragment_tag").commitAllowingStateLoss();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Looks up the profile in this fragment's child manager, where showProfileFragment placed it.
     * Nothing happens when no profile is present.
     */
    public final void refreshProfileFragment() {
        if (activityRef.get() != null) {
            Fragment profileFragment = getChildFragmentManager().findFragmentByTag("performance_profile_fragment_tag");
            if (profileFragment != null) {
                ((ProfileFragment) profileFragment).refreshProfile();
            }
        }
    }

    /**
     * The email is set on the screen before it is added. The commit allows state loss, unlike the
     * change-email screen's plain commit.
     */
    public void showPasswordForgotFragment(String email) {
        if (activityRef.get() != null) {
            FragmentTransaction ft = activityRef.get().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            PasswordResetFragment frag = new PasswordResetFragment();
            frag.setEmail(email);

            ft.add(R.id.CoursesContentContainer, frag, "performance_password_forgot_fragment_tag").commitAllowingStateLoss();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activityRef != null && activityRef.get() != null) {
                        ((MainActivity) activityRef.get()).hideBottomNavigation();
                    }
                }
            }, 200);
        }
    }

    public final void showRegisterHeader() {
        // Clearing profileShown means the next showProfileFragment adds a profile again.
        profileShown = false;
        if (rootView != null) {
            final FrameLayout container = rootView.findViewById(R.id.performance_sign_main_container);
            if (container != null) {
                container.removeAllViews();

                //add new view with register button
                View item = inflater.inflate(R.layout.performance_sign_register_header, null);
                // Inflating with a null parent drops the header root's layout attributes, so its
                // width and height params are set in code.
                item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView register = item.findViewById(R.id.register_button);
                new ClickBinder(register, true).bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View v) {
                        if (activityRef.get() != null) {
                            FragmentTransaction ft = activityRef.get().getSupportFragmentManager().beginTransaction();

                            // The register screen uses animator resources for its slide, while the
                            // sign-in screen below uses anim resources.
                            ft.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);

                            ft.add(R.id.CoursesContentContainer, new RegisterFragment(), "performance_register_fragment_tag").commit();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activityRef != null && activityRef.get() != null) {
                                        ((MainActivity) activityRef.get()).hideBottomNavigation();
                                    }
                                }
                            }, 200);
                        }
                        return false;
                    }
                });

                TextView haveAccount = item.findViewById(R.id.register_have_account_button);
                new ClickBinder(haveAccount, true).bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View v) {
                        if (activityRef.get() != null) {
                            FragmentTransaction ft = activityRef.get().getSupportFragmentManager().beginTransaction();

                            ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);

                            // Opens sign-in with no email filled in. newInstance takes null here,
                            // while the event path passes the payload email.
                            ft.add(R.id.CoursesContentContainer, SignInFragment.newInstance(null), "performance_sign_in_fragment_tag").commit();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activityRef != null && activityRef.get() != null) {
                                        ((MainActivity) activityRef.get()).hideBottomNavigation();
                                    }
                                }
                            }, 200);
                        }
                        return false;
                    }
                });

                container.addView(item);

                // The delay is picked from scrollRequested when the runnable is posted, and the
                // branch reads the flag again when it runs. Example: false gives a scroll to the
                // top after 101 ms.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollView != null) {
                            if (scrollRequested) {
                                scrollView.smoothScrollTo(0, container.getTop());
                            } else {
                                scrollView.fullScroll(View.FOCUS_UP);
                            }
                            scrollRequested = false;
                        }
                    }
                }, scrollRequested ? 1 : 101);
            }
        }
    }

    /**
     * Removes the password-reset, register, sign-in and profile screens, then clears and drops
     * activityRef. If the activity is already gone, nothing is removed and the reference is kept.
     */
    public final void clearFragments() {
        if (activityRef.get() != null) {
            removeFragment("performance_password_forgot_fragment_tag");
            removeFragment("performance_register_fragment_tag");
            removeFragment("performance_sign_in_fragment_tag");
            removeFragment("performance_profile_fragment_tag");

            activityRef.clear();
            activityRef = null;
        }
    }

    /**
     * Unlike removeFragment, this removal uses a plain commit with the default animations.
     */
    public final void popPasswordForgotFragment() {
        if (activityRef.get() != null) {
            Fragment psForget = activityRef.get().getSupportFragmentManager().findFragmentByTag("performance_password_forgot_fragment_tag");
            if (psForget != null) {
                activityRef.get().getSupportFragmentManager().beginTransaction().remove(psForget).commit();
            }
        }
    }

    /**
     * Finds the fragment by tag in the activity's manager and removes it with no animation. An
     * unknown tag does nothing.
     */
    public final void removeFragment(String fragmentTag) {
        if (activityRef.get() != null) {
            Fragment fragment = activityRef.get().getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment != null) {
                FragmentTransaction fragmentTransaction = activityRef.get().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(0, 0);
                fragmentTransaction.remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    public final void removeRegisterFragmentDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // clearFragments may have set activityRef to null during the 500 ms wait. This
                // check and the one inside removeFragment skip the removal in that case.
                if (activityRef != null) {
                    removeFragment("performance_register_fragment_tag");
                }
            }
        }, 500);
    }

    /**
     * Removes the change-email, password-reset, register and sign-in screens but leaves the
     * profile child in place.
     */
    public final void removeAuthFragments() {
        removeFragment("performance_change_email_fragment_tag");
        removeFragment("performance_password_forgot_fragment_tag");
        removeFragment("performance_register_fragment_tag");
        removeFragment("performance_sign_in_fragment_tag");
    }

    /**
     * Replaces everything in mainContainer with a fresh banner. The promo text fills both format
     * arguments with the referrer reward read from remote config, and the share button posts a
     * Step event on the default EventBus.
     */
    public final void showPremiumAd() {
        if (mainContainer != null && activityRef.get() != null) {
            mainContainer.removeAllViews();

            View bView = inflater.inflate(R.layout.item_stats_premium_ad_layout, null);

            if (bView != null) {
                mainContainer.addView(bView);

                String count = new RemoteConfigHelper().getReferrerReward(activityRef.get());

                TextView promoText = bView.findViewById(R.id.stats_promo_text);
                promoText.setText(getResources().getString(R.string.dialog_share_earn_message, count, count));

                LinearLayout shareBtn = bView.findViewById(R.id.shareAdBtn);
                new ClickBinder(shareBtn, true).bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View v) {
                        EventBus.getDefault().post(new Step(19));

                        return false;
                    }
                });
            }
        }
    }

    /**
     * Posts on the scroll view's own queue and checks the views again when the runnable runs,
     * because they may have been set to null during the delay. It scrolls so that the sign
     * container's top reaches the top of the view.
     */
    public final void scrollToSignContainer(final int delay) {
        if (scrollView != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollView != null && rootView != null) {
                        FrameLayout container = rootView.findViewById(R.id.performance_sign_main_container);
                        if (container != null) {
                            scrollView.smoothScrollTo(0, container.getTop());
                        }
                    }
                }
            }, delay);
        }
    }
}
