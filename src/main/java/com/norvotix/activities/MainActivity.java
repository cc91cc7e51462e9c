/*
 * Runs the main dashboard: three bottom tabs (learn, review, more) held as fragments in their own
 * containers, with screens such as courses, menus, search and sign-in added over them in the
 * courses container. Control comes in from bottom bar taps, activity results, launch intents and
 * EventBus events, mostly Step codes handled in onMessageEvent(Step). All of these lead to
 * showLearnTab, showReviewTab, showMoreTab, openMenuWithAction and show/hideBottomNavigation.
 * currentTab is the state these methods share, read and rewrite, with -1 while a screen covers the
 * tabs. navReady, refreshRequested and success put off rebuilds until a later call, and the
 * EventBus subscription lasts from onStart to onDestroy.
 */
package com.norvotix.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.turkish.R;
import com.norvotix.utils.NotificationPublisher;
import com.norvotix.utils.RemoteConfigHelper;
import com.norvotix.utils.StartupHelper;
import com.norvotix.widgets.BottomNavigationBehavior;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.metrics.Trace;

import app.account.ShowPhotoFragment;

import app.signin.BaseSignInActivity;

import billing.PremiumState;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import app.main.LevelsMainFragment;
import app.main.MainCoursesFragment;

import app.dashboard.DashboardFragment;

import data.Session;

import dialogs.InfoDialog;
import dialogs.PromoDialogManager;
import dialogs.WebPageDialog;

import app.progress2.Step;

import app.handsfree.HandsFreeFragment;

import app.util.ActivityRegistry;
import app.util.Analytics;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.util.ContentDownloadManager;
import app.util.GameSessionManager;
import helpers.SupportHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.account.RegisterFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseUser;
import com.norvotix.utils.BillingManager;
import items.NotificationItem;
import java.util.Set;

import media.MediaAssets;

import app.menu.MoreMenuFragment;
import app.menu.MoreMenuFragment2;
import app.menu.MoreMenuFragment3;
import app.menu.RestorePurchaseFragment;
import app.menu.NativeLanguageFragment;
import premium.ad.PremiumAdPagerFragment;
import app.events.ActionEvent;
import app.progress2.SettingsEvent;
import app.menu.MoreStoreMenuFragment;
import app.menu.ShareFragment;

import app.events.MessageEvent;

import app.endgame.NotificationFragment;

import notifications.NotificationScheduler;
import notifications.RegionDetector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.perf.PerformanceTracer;

import app.placement.fragment.PlacementFirstFragment;

import app.events.ReloadEvent;

import review.ReviewFragment;

import search.SearchMainFragment;

import app.progress3.SettingsStore;

import app.sync.SyncManager;

import zendesk.support.RequestProvider;
import zendesk.support.RequestUpdates;
import zendesk.support.Support;

/**
 * Also the bottom bar's selection listener: setupBottomNavigation registers this activity, so
 * every tab tap, and every setSelectedItemId call made here, arrives in onNavigationItemSelected.
 */
public class MainActivity extends BaseSignInActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Cached learn tab fragment, reused by showLearnTab while its tagged instance is still added.
     * Steps 8 and 23 set it to null so the next learn tab builds a new DashboardFragment.
     */
    public DashboardFragment dashboardFragment;
    /**
     * Most methods look this up again with findViewById before using it, so the field stays
     * current after setupBottomNavigation rebuilds the menu.
     */
    public BottomNavigationView bottomNavigation;
    /**
     * Created in onCreate after the bar is set up. Every dialog path checks it for null first, and
     * hasActiveDialog() keeps a second dialog from opening over one already showing.
     */
    public PromoDialogManager navHelper;

    /**
     * Premium flag of the current course. It is read again from SettingsStore in onCreate,
     * onResume, refreshAfterResult and resendPremiumEvent, and passed to
     * ContentDownloadManager.getInstance.
     */
    public boolean premium;
    /**
     * Flag image inside the course button, set by setupCourseButton. showCoursesList and Step 4
     * use it without a null check, so they depend on onCreate having run setupCourseButton.
     */
    public ImageView courseImage;
    /**
     * Last orientation seen. onConfigurationChanged redoes the toolbar height and closes dialogs
     * only when the new orientation differs from it.
     */
    public int orientation;

    /**
     * -1 means no support update is pending. checkSupportUpdates sets this and requestId; Step 1
     * opens that ticket and then resets both.
     */
    public int ticketId = -1;
    public String requestId = null;
    /**
     * Becomes true at the end of onCreate's synchronous setup. While it is false, the tab methods
     * rebuild a tab even when currentTab already names it.
     */
    public boolean navReady = false;
    /**
     * Counts successful results of request 55555, so only the first one runs runAccountCheck
     * again.
     */
    public int launchCount = 0;

    /**
     * The selected bottom tab (R.id.dash_menu_learn, _review, _more), -1 under an overlay.
     */
    public int currentTab = -1;
    /**
     * True from onPause until the start of the next onResume.
     */
    public boolean paused;
    /**
     * Set by Step 24; the next activity result then rebuilds the dashboard.
     */
    public boolean refreshRequested;
    /**
     * Set when the next learn tab should reload its pages (ReloadEvent 103).
     */
    public boolean success;
    /**
     * Time of the last onCreate or resumeSession, taken from AppUtils.currentTimeMillis.
     */
    public long sessionStart;

    /**
     * Runs before onCreate, so it only registers a weak reference, which keeps the registry from
     * holding the activity alive, and sets a crash report key. Nothing here may touch views or
     * resources.
     */
    public MainActivity() {
        ActivityRegistry.register(new WeakReference<>(this));

        FirebaseCrashlytics.getInstance().setCustomKey("LocaleUtils", "LocaleUtils");
    }

    /**
     * Shows the streak, reward and progress dialogs after 250 ms. It does so only when the
     * activity is not finishing, no other app fragment is visible, navHelper has no dialog up, and
     * no popup screen, overlay or banner shows. onActivityResult calls it in its default branch.
     */
    public final void scheduleFragmentCheck() {
        try {
            // The runnable is posted to the main looper, so fragment transactions committed before
            // it runs are already reflected in getFragments().
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;

                    // Starts true and is cleared by the first qualifying fragment that is not the
                    // dashboard. For example, a visible ReviewFragment in its container clears it,
                    // and then none of the three dialogs shows.
                    boolean onlyDashboardFragments = true;
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        // Only fragments placed in one of this activity's containers count, so
                        // visible library fragments never block the dialogs. Any other visible app
                        // fragment besides DashboardFragment or HomeFragment cancels them.
                        if (fragment.isVisible() && fragment.getUserVisibleHint() && fragment.getId() != 0) {
                            String name = fragment.getClass().getSimpleName();
                            if (!name.equals(DashboardFragment.class.getSimpleName()) &&
                                    !name.equals("HomeFragment")) {
                                onlyDashboardFragments = false;
                                break;
                            }
                        }
                    }

                    // navHelper is tested first, so the null case returns before hasActiveDialog
                    // would be called on it.
                    if (navHelper == null || navHelper.hasActiveDialog() || !onlyDashboardFragments)
                        return;

                    // These checks read the containers and banner visibility when the runnable
                    // runs, not when it was scheduled.
                    if (isBlockingDialogShown()) return;
                    if (isBlockingPopupShown()) return;
                    if (isBlockingPromptShown()) return;

                    if (navHelper != null) {
                        navHelper.showStreakDialog(MainActivity.this);
                        navHelper.showRewardDialog(MainActivity.this, isUserSignedIn());
                        navHelper.showProgressIfEligible(MainActivity.this);
                    }
                }
            }, 250);
        } catch (Exception e) {
        }
    }

    /**
     * Compares the two free-hint counters, types 1 and 2, with the remote notification total. When
     * both exceed it, a reset is flagged, an info dialog shows both counts and the hint flags are
     * cleared. For example, total 5 with counts 6 and 7 shows the dialog with 6 and 7, while
     * counts 6 and 3 show nothing.
     */
    public final void checkRatingPrompt() {
        int statusHintsPractice = AppPreferences.getFreeHints(this, 1);
        int statusHintsReading = AppPreferences.getFreeHints(this, 2);
        int appNotificationTotal = new RemoteConfigHelper().getAppNotificationTotal(this);

        if (statusHintsPractice > appNotificationTotal && statusHintsReading > appNotificationTotal) {
            // The flag is written before the dialog, so a later call whose counters no longer
            // exceed the total can still see it and clear the hint flags in the else branch.
            AppPreferences.setNeedResetFreeHints(this, true);

            new InfoDialog().showInfo(this, getResources().getString(R.string.e_f_h_t),
                    getResources().getString(R.string.e_f_h_m, String.valueOf(statusHintsPractice), String.valueOf(statusHintsReading)));

            SyncManager manager = new SyncManager();
            manager.clearHintsFlags(this);
        } else if (AppPreferences.isNeedResetFreeHints(this)) {
            SyncManager manager = new SyncManager();
            manager.clearHintsFlags(this);
        }
    }

    /**
     * Called from onResume when the web page dialog is not due, and by Step 17. The referral
     * dialog is offered on any tab; the login, level, streak, progress, upgrade and promo dialogs
     * only on the learn tab or while a screen has set currentTab to -1.
     */
    public void resetNavigation() {
        if (navHelper == null) return;
        navHelper.showReferralDialog(this);

        if (currentTab == R.id.dash_menu_learn || currentTab == -1) {
            navHelper.showLoginPromptDialog(this);
            navHelper.showLevelDialog(this);
            navHelper.showStreakDialog(this);
            navHelper.showProgressIfEligible(this);
            navHelper.showUpgradeDialog(this, true);
            navHelper.showPromoMessage(this);
        }
    }

    /**
     * Back handling for the course screens, innermost first. An open levels list is removed and
     * the courses screen under it refreshed; otherwise the courses screen itself is removed and
     * the bar and tab selection restored. Returns true when a screen was closed, so onBackPressed
     * stops there.
     */
    public boolean popCourseFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment");
        // The cast relies on this tag being used only for MainCoursesFragment, as
        // setupCourseButton and Step 4 add it.
        MainCoursesFragment frag = (MainCoursesFragment) getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
        if (fragment != null) {
            AppUtils.removeFragment(this, fragment);
            if (frag != null) frag.refreshCourses();
            return true;
        }

        if (frag != null) {
            AppUtils.removeFragment(this, frag);
            showBottomNavigation();
            restoreBottomNavSelection();

            return true;
        }

        return false;
    }

    /**
     * Asks the support SDK for updates to this device's requests, and does nothing if no provider
     * is set up. When requests were updated, it stores a ticket number and a request id, posts a
     * local notification and redraws the badge. A success with no updates, or an exception while
     * handling one, resets both to -1 and null.
     */
    public void checkSupportUpdates() {
        try {
            if (Support.INSTANCE.provider() != null) {
                Support.INSTANCE.provider().requestProvider().getUpdatesForDevice(new ZendeskCallback<RequestUpdates>() {
                    @Override
                    public void onSuccess(RequestUpdates requestUpdates) {
                        if (requestUpdates != null && requestUpdates.hasUpdatedRequests()) {
                            try {
                                Set<String> ids = requestUpdates.getRequestUpdates().keySet();

                                // An update map with no keys leaves ticketId and requestId as they
                                // were and posts no notification.
                                if (ids.size() > 0) {
                                    // Holds the number of updated requests, for example 2 for two
                                    // ids, so any update makes it differ from -1, the value Step 1
                                    // tests.
                                    ticketId = ids.size();
                                    // Keeps the first id the set yields when none is stored yet. A
                                    // non-null requestId from an earlier call is never replaced
                                    // here.
                                    for (String id : ids) {
                                        if (requestId == null)
                                            requestId = id;
                                    }

                                    String title = getResources().getString(R.string.n_t_zd);
                                    String message = getResources().getString(R.string.notification_message);

                                    // The badge is redrawn right after the notification is posted.
                                    AppUtils.showNotification(MainActivity.this, 3, 2, 0, title, message);

                                    updateNotificationBadge();
                                }
                            } catch (Exception ignored) {
                                ticketId = -1;
                                requestId = null;
                            }
                        } else {
                            ticketId = -1;
                            requestId = null;
                        }
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the NotificationPublisher code from a launch or new intent. A missing extra reads as 0
     * and does nothing, and only code 111 is acted on: it hands the offer notification to
     * RegionDetector.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) return;

        int type = intent.getIntExtra(NotificationPublisher.CODE, 0);
        if (type != 0) {
            if (type == 111) {
                new RegionDetector(this).handleOfferNotification();
            }
        }
    }

    /**
     * Slides the bar out through a BottomNavigationBehavior, attaching one first if none is set.
     * Then it clears the behavior, so the CoordinatorLayout stops driving the bar until
     * showBottomNavigation attaches a new one.
     */
    public void hideBottomNavigation() {
        FirebaseCrashlytics.getInstance().setCustomKey("dnvskvj", "hideBottomNavigation");

        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            // The cast requires the bar to be a direct child of a CoordinatorLayout; any other
            // parent's layout params throw ClassCastException here.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            if (params.getBehavior() == null)
                params.setBehavior(new BottomNavigationBehavior());

            if (params.getBehavior() instanceof BottomNavigationBehavior) {
                BottomNavigationBehavior behavior = (BottomNavigationBehavior) params.getBehavior();
                behavior.hideView(bottomNavigation);
            }

            // setLayoutParams is called after the change so the CoordinatorLayout picks up the
            // cleared behavior.
            params.setBehavior(null);
            bottomNavigation.setLayoutParams(params);
        }
    }

    /**
     * Hides the premium offer banner and the store warning banner, where the layout has them. Used
     * when leaving the learn tab and by prepareDashboard.
     */
    public final void hideOfferViews() {
        RelativeLayout offer = findViewById(R.id.premiumToolbarOffer);
        if (offer != null) offer.setVisibility(View.GONE);

        RelativeLayout warning = findViewById(R.id.warningContainer);
        if (warning != null) warning.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the menu from scratch, clearing before inflating, so calling it again as Step 23
     * does leaves no duplicate items. It then sets the colours, the style and this activity as the
     * selection listener.
     */
    public final void setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setBackgroundColor(getResources().getColor(R.color.dashboard_bottom_menu_background));

        Menu m = bottomNavigation.getMenu();
        m.clear();
        bottomNavigation.inflateMenu(R.menu.dashboard_bottom_navigation_menu_items);
        // The first row matches selected items. The second negates state_empty, which matches any
        // state set without it, so every other item gets the second colour. ColorStateList picks
        // the first matching row.
        int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_empty}};
        int[] colors = new int[]{getResources().getColor(R.color.dash_selected_tab_text_color), getResources().getColor(R.color.dash_unselected_tab_text_color)};

        ColorStateList list = new ColorStateList(states, colors);
        bottomNavigation.setItemIconTintList(list);
        bottomNavigation.setItemTextColor(list);

        styleBottomNavigation(bottomNavigation);

        bottomNavigation.setOnNavigationItemSelectedListener(this);
    }

    /**
     * Re-titles each menu item from the current string resources, which matters after a language
     * change (Step 8), and sets the size and colour of its large label. Then it selects a tab,
     * which normally calls onNavigationItemSelected and builds that tab after its delay.
     */
    public final void initializeBottomNavigationBar(boolean alreadyStarted) {
        StringBuilder message = new StringBuilder();
        message.append("initializeBottomNavigationBar ").append(alreadyStarted);

        FirebaseCrashlytics.getInstance().setCustomKey("viherveuihrwei", "initializeBottomNavigationBar " + alreadyStarted);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        Menu m = bottomNavigation.getMenu();
        // largeLabel is the label view the material library puts inside each item; an item whose
        // view or label is not found keeps its old title and style.
        if (m.size() > 0) {
            for (int i = 0; i < m.size(); i++) {
                View v = bottomNavigation.findViewById(m.getItem(i).getItemId());
                if (v != null) {
                    final TextView item = v.findViewById(R.id.largeLabel);
                    if (item != null) {
                        switch (bottomNavigation.getMenu().getItem(i).getItemId()) {
                            case R.id.dash_menu_learn:
                                bottomNavigation.getMenu().getItem(i).setTitle(getResources().getString(R.string.dash_menu_learn));
                                break;
                            case R.id.dash_menu_more:
                                bottomNavigation.getMenu().getItem(i).setTitle(getResources().getString(R.string.dash_menu_more));
                                break;
                            case R.id.dash_menu_review:
                                bottomNavigation.getMenu().getItem(i).setTitle(getResources().getString(R.string.dash_menu_review));
                                break;
                        }

                        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
                        item.setTextColor(getResources().getColor(R.color.dash_selected_tab_text_color));
                    }
                }
            }
        }

        // On a fresh start, the review tab is chosen when the launch intent's action is
        // open_review, and learn otherwise.
        if (!alreadyStarted) {
            if (shouldOpenReview()) {
                bottomNavigation.setSelectedItemId(R.id.dash_menu_review);
            } else {
                bottomNavigation.setSelectedItemId(R.id.dash_menu_learn);
            }
        } else {
            // When already started, the bar selects currentTab, which onCreate restored from the
            // saved state or Step 8 left as it was.
            bottomNavigation.setSelectedItemId(currentTab);
        }
    }

    /**
     * Shows the current course's flag, found by the drawable name flag_ plus the course id (flag_7
     * for course 7). A tap opens the courses screen over the dashboard and hides the bar.
     */
    public void setupCourseButton() {
        final RelativeLayout courseButton = findViewById(R.id.dashboard_course_button);
        courseImage = findViewById(R.id.dashboard_course_image);

        int currentCourse = AppUtils.getCurrentCourseId(this);
        String flagName = "flag_" + currentCourse;
        courseImage.setImageResource(AppUtils.getDrawableId(this, flagName));

        courseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays unclickable for 500 ms, so a double tap cannot add two courses
                // screens under the same tag.
                courseButton.setClickable(false);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                transaction.add(R.id.CoursesContentContainer, new MainCoursesFragment(), "courses_main_fragment").commit();

                hideBottomNavigation();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        courseButton.setClickable(true);
                    }
                }, 500);
            }
        });
    }

    /**
     * Shows the stored notification count on the badge: 3 shows "3", and 0 hides the badge while
     * INVISIBLE keeps its space. Each call binds the notification and search buttons again. If any
     * of the three badge views is missing, it returns early and binds neither button.
     */
    public void updateNotificationBadge() {
        RelativeLayout notifBtn = findViewById(R.id.notifications_btn);
        final RelativeLayout notifCountContainer = findViewById(R.id.container_notif_count);
        final TextView notifCount = findViewById(R.id.notif_count_txt);

        if (notifBtn == null || notifCountContainer == null || notifCount == null) return;

        int count = getNotificationCount();
        if (count > 0) {
            notifCountContainer.setVisibility(View.VISIBLE);
            notifCount.setText(String.valueOf(count));
        } else {
            notifCountContainer.setVisibility(View.INVISIBLE);
        }

        (new ClickBinder(notifBtn, true)).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // Replaces whatever is in the popup container with the notification list, hiding
                // the badge and the bar. isBlockingDialogShown sees this screen for as long as it
                // stays there.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                notifCountContainer.setVisibility(View.INVISIBLE);
                hideBottomNavigation();
                transaction.replace(R.id.popup_menu_container, new NotificationFragment(), "dashboard_notification_fragment").commit();
                return false;
            }
        });

        // Bound only on calls that get past the early return above.
        View searchBtn = findViewById(R.id.search_icon);
        (new ClickBinder(searchBtn, true)).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                showFavoriteSearch();
                return false;
            }
        });
    }

    /**
     * Receives the picked image from request 911. It is saved as avatar.jpg, and only if saving
     * succeeds does ShowPhotoFragment open in mode 2 with no animation.
     */
    public final void handleAvatarPhoto(Uri path) {
        if (AppUtils.saveImage(this, path, "avatar.jpg")) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            ShowPhotoFragment fragment = new ShowPhotoFragment();
            fragment.setMode(2);
            transaction.setCustomAnimations(0, 0);
            transaction.add(R.id.CoursesContentContainer, fragment, "performance_show_photo_fragment_tag").commit();
        }
    }

    /**
     * Removes the review tab and more tab fragments, found by the tags showReviewTab and
     * showMoreTab give them, when they are added. The learn fragment is hidden or replaced
     * elsewhere and never removed here. commitAllowingStateLoss keeps tab switches from throwing
     * after the state has been saved.
     */
    public void removeDashFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("dash_bottom_fragment_2131362307");
        if (fragment != null && fragment.isAdded()) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        fragment = fragmentManager.findFragmentByTag("dash_bottom_fragment_2131362306");
        if (fragment != null && fragment.isAdded()) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Used while the levels list is open: the notification button loses its click listener and the
     * right toolbar image is swapped. updateNotificationBadge binds the button again.
     */
    public void disableNotificationsButton() {
        RelativeLayout notifBtn = findViewById(R.id.notifications_btn);
        if (notifBtn != null) {
            notifBtn.setOnClickListener(null);

            ImageView imageBack = findViewById(R.id.action_bar_right_image);
            imageBack.setImageResource(2131232017);
        }
    }

    /**
     * Opens the placement test over the dashboard only when the course is not the native language,
     * the course is flagged for a placement test, and AppUtils allows it. The game session is
     * reset before the test fragment is added.
     */
    public void showPlacementFragment() {
        int courseId = AppUtils.getCurrentCourseId(this);

        if (courseId == AppUtils.getNativeLanguageId(this)) return;

        if (!AppPreferences.isPlacementTestForCourse(this, courseId)) {
            return;
        }

        if (!AppUtils.canShowPlacement(this)) return;

        GameSessionManager.getInstance(this).resetSession(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.CoursesContentContainer, new PlacementFirstFragment(), "placement_main_fragment_tag").commit();
    }

    /**
     * Returns true at once so the bar marks the item as selected, and does the tab work 150 ms
     * later. The bar is unclickable from the end of this call until that runnable finishes, so
     * quick taps cannot build tabs on top of each other.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The learn tab may show the offer banner. Any other tab hides both banners and
                // updates the dashboard tip counter.
                if (item.getItemId() == R.id.dash_menu_learn)
                    showPremiumOffer();
                else {
                    AppPreferences.incrementTutorialCount(MainActivity.this, MediaAssets.dashboard_tip_key, -1);
                    hideOfferViews();
                }

                switch (item.getItemId()) {
                    case R.id.dash_menu_learn:
                        // Each case rebuilds only when the tab changes or setup has not finished,
                        // so tapping the tab already shown does nothing beyond the banner handling
                        // above.
                        if (currentTab != R.id.dash_menu_learn || !navReady) {
                            showBottomNavigation();
                            showLearnTab();
                            new Analytics().logScreen(MainActivity.this, "Learn - Dashboard");
                        }
                        break;

                    case R.id.dash_menu_more:
                        // showBottomNavigation removes the behavior only when currentTab is
                        // already the more tab, which it is not yet, so it is removed here. The
                        // bar then stays fixed on the more tab.
                        if (currentTab != R.id.dash_menu_more || (!navReady && bottomNavigation != null)) {
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
                            showBottomNavigation();
                            params.setBehavior(null);
                            showMoreTab();
                            new Analytics().logScreen(MainActivity.this, "More - Dashboard");
                        }

                        FirebaseCrashlytics.getInstance().setCustomKey("dededew", "R.id.dash_menu_more");
                        break;

                    case R.id.dash_menu_review:
                        if (currentTab != R.id.dash_menu_review || !navReady) {
                            showBottomNavigation();

                            // The action comes from the intent Step 13 attaches to the review
                            // item, and reads as -1 when absent. Removing it after reading means a
                            // later manual tap opens the tab with -1.
                            int action = -1;
                            if (item.getIntent() != null && item.getIntent().getExtras() != null) {
                                action = item.getIntent().getExtras().getInt("action", -1);
                            }

                            if (item.getIntent() != null) {
                                item.getIntent().removeExtra("action");
                            }

                            showReviewTab(action);
                            new Analytics().logScreen(MainActivity.this, "Review - Dashboard");
                        }
                        break;
                }

                if (bottomNavigation != null) {
                    bottomNavigation.setClickable(true);
                }
            }
        }, 150);

        // Runs before the delayed runnable, so the bar is unclickable from this point on.
        if (bottomNavigation != null) {
            bottomNavigation.setClickable(false);
        }

        return true;
    }

    public final void runStartupTask() {
        // The account screens' sign-in providers (Google client, Facebook callback) are set up here.
        initProviders(2);
        // Called once from onCreate, after the account check and the intent handling.
        new StartupHelper().start(this);
    }

    /**
     * Runs AppUtils.updateNotifications before redrawing the badge, so the count shown reflects
     * that update.
     */
    public void refreshDashboard() {
        AppUtils.updateNotifications(this);
        updateNotificationBadge();
    }

    /**
     * After the courses screen closes, selects the current tab again, or learn when a screen left
     * currentTab at -1. The course flag is redrawn, since the course may have changed on that
     * screen.
     */
    public void restoreBottomNavSelection() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            bottomNavigation.setSelectedItemId(currentTab == -1 ? R.id.dash_menu_learn : currentTab);
        }

        if (courseImage != null) {
            int currentCourse = AppUtils.getCurrentCourseId(this);
            String flagName = "flag_" + currentCourse;
            courseImage.setImageResource(AppUtils.getDrawableId(this, flagName));
        }
    }

    /**
     * The reverse of hideBottomNavigation: attaches a behavior if none is set and slides the bar
     * in. On the more tab it clears the behavior again. setLayoutParams makes the
     * CoordinatorLayout apply the change.
     */
    public void showBottomNavigation() {
        FirebaseCrashlytics.getInstance().setCustomKey("dnvskvj", "showBottomNavigation");

        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            bottomNavigation.setBackgroundColor(getResources().getColor(R.color.dashboard_bottom_menu_background));

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            if (params.getBehavior() == null)
                params.setBehavior(new BottomNavigationBehavior());

            if (params.getBehavior() instanceof BottomNavigationBehavior)
                ((BottomNavigationBehavior) params.getBehavior()).showView(bottomNavigation);

            if (currentTab == R.id.dash_menu_more) {
                params.setBehavior(null);
            }

            bottomNavigation.setLayoutParams(params);
        }
    }

    /**
     * Builds or shows again the learn tab. If the cached fragment exists and its tagged instance
     * is added, that instance is shown and its onResume called by hand, because show() does not
     * resume a fragment. Otherwise the cached fragment, or a new one, replaces the container's
     * content. The review and more fragments are removed either way.
     */
    public void showLearnTab() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            // Replaces any behavior, including the null the more tab leaves, with a fresh one.
            params.setBehavior(new BottomNavigationBehavior());
        }

        // A menu screen opened over the tabs (the store, ...) closes with them, as on the review
        // tab's path, and gives the bar back. One opened as the app starts, before the first tab
        // (currentTab -1: the promo's store), stays.
        Fragment menu = getSupportFragmentManager().findFragmentByTag("menu_without_menu");
        if (menu != null && menu.isAdded() && currentTab != -1) {
            getSupportFragmentManager().beginTransaction().remove(menu).commitAllowingStateLoss();
            showBottomNavigation();
        }

        // Even when the tab does not change, the toolbar, the pending reload and the hints below
        // still run.
        if (currentTab != R.id.dash_menu_learn || !navReady) {
            currentTab = R.id.dash_menu_learn;
            FragmentManager fragmentManager = getSupportFragmentManager();
            removeDashFragments();

            Fragment frg = fragmentManager.findFragmentByTag("dash_bottom_fragment_2131362305");

            // The replace path is taken when the cache is empty or the tagged fragment is missing
            // or not added, for example after Step 8 or 23 cleared dashboardFragment.
            if (dashboardFragment == null || fragmentManager.findFragmentByTag("dash_bottom_fragment_2131362305") == null || frg == null || !frg.isAdded()) {
                if (dashboardFragment == null)
                    dashboardFragment = new DashboardFragment();

                fragmentManager.beginTransaction().replace(R.id.DashboardContentContainer, dashboardFragment, "dash_bottom_fragment_2131362305").commitAllowingStateLoss();
            } else {
                fragmentManager.beginTransaction().show(frg).commitAllowingStateLoss();
                dashboardFragment.onResume();
            }

            if (bottomNavigation != null) {
                // setChecked marks the learn item without calling the selection listener again,
                // unlike setSelectedItemId.
                bottomNavigation.getMenu().findItem(currentTab).setChecked(true);
            }
        }

        refreshToolbar();

        // Consumed once: the reload goes to the dash page that is currently selected, and clearing
        // the flag keeps later learn tabs from reloading.
        if (success) {
            success = false;
            EventBus.getDefault().post(new ReloadEvent(AppUtils.getSelectedDashTab(MainActivity.this), 103));
        }

        // Hints are offered after the tab switch, and only when navHelper has no dialog open.
        if (navHelper != null && !navHelper.hasActiveDialog()) {
            navHelper.showHintsIfEligible(this);
        }
    }

    /**
     * For the native-language course only an info dialog shows. Otherwise hands-free mode opens
     * over the dashboard at the given level, and currentTab becomes -1, so back and refreshToolbar
     * treat the dashboard as covered.
     */
    public void showHandsFree(int level) {
        int courseID = AppUtils.getCurrentCourseId(this);
        if (courseID == AppUtils.getNativeLanguageId(this)) {
            new InfoDialog().showInfo(this, getString(R.string.h_f_d_t), getString(R.string.h_f_d_m));
        } else {
            HandsFreeFragment fragment = new HandsFreeFragment(level);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            transaction.add(R.id.CoursesContentContainer, fragment, "hands_free_frag").commit();

            currentTab = -1;
        }
    }

    /**
     * Adds the levels list for the given course and book with its two options, tags the course
     * image "add_course" and disables the notification button while the list is open.
     * popCourseFragment removes the list first on back. Nothing happens while the activity is
     * finishing.
     */
    public void showCoursesList(Integer levels_stateID, Integer courses_bookID, boolean canShowLangSelect, boolean canShowFailePuzleLevels) {
        if (!isFinishing()) {
            courseImage.setTag("add_course");

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            transaction.add(R.id.CoursesContentContainer, LevelsMainFragment.newInstance(levels_stateID, courses_bookID, canShowLangSelect, canShowFailePuzleLevels), "courses_all_list_fragment").commitAllowingStateLoss();

            disableNotificationsButton();
        }
    }

    /**
     * Removes the levels list, the courses screen and any menu screen when added. It then posts a
     * sticky MessageEvent 66, which EventBus keeps for subscribers that register later, and
     * selects the review tab.
     */
    public void clearCourseFragments(boolean openProgress) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment frg = fragmentManager.findFragmentByTag("courses_all_list_fragment");
        if (frg != null && frg.isAdded()) {
            fragmentManager.beginTransaction().remove(frg).commit();
        }

        frg = fragmentManager.findFragmentByTag("courses_main_fragment");
        if (frg != null && frg.isAdded()) {
            fragmentManager.beginTransaction().remove(frg).commit();
        }

        frg = fragmentManager.findFragmentByTag("menu_without_menu");
        if (frg != null && frg.isAdded()) {
            fragmentManager.beginTransaction().remove(frg).commit();
        }

        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            EventBus.getDefault().postSticky(new MessageEvent(66));
            bottomNavigation.setSelectedItemId(R.id.dash_menu_review);
        }
    }

    /**
     * Closes the levels list, refreshes the courses screen if it is still open, and may open the
     * placement test. The bar stays hidden because the courses screen is still on top.
     */
    public void resetCourseView() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment frg = fragmentManager.findFragmentByTag("courses_all_list_fragment");
        AppUtils.removeFragment(this, frg);
        frg = fragmentManager.findFragmentByTag("courses_main_fragment");
        if (frg != null)
            ((MainCoursesFragment) frg).refreshCourses();
        showPlacementFragment();
        hideBottomNavigation();
    }

    /**
     * Does nothing while the courses screen is open. Otherwise it hides the learn fragment, which
     * keeps its state, removes the review and more fragments, and places a fresh MoreMenuFragment2
     * with MenuID 0, openFrom 1 and a session timestamp. openMenuWithAction opens the same screens
     * with openFrom 2.
     */
    public void showMoreTab() {
        if (getSupportFragmentManager().findFragmentByTag("courses_main_fragment") != null)
            return;

        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            // The bar's behavior is cleared so the bar stays put under the menu list.
            params.setBehavior(null);
        }

        if (currentTab != R.id.dash_menu_more || !navReady) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            Fragment frg = fragmentManager.findFragmentByTag("dash_bottom_fragment_2131362305");
            if (dashboardFragment != null && fragmentManager.findFragmentByTag("dash_bottom_fragment_2131362305") != null && frg != null && frg.isAdded()) {
                fragmentManager.beginTransaction().hide(frg).commitAllowingStateLoss();
            }

            removeDashFragments();
            Fragment fragment = new MoreMenuFragment2();
            Bundle bundle = new Bundle();
            bundle.putLong("session", AppUtils.currentTimeMillis());
            bundle.putInt("MenuID", 0);
            bundle.putInt("openFrom", 1);

            fragment.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.more_ContentContainer, fragment, "dash_bottom_fragment_2131362306").commitAllowingStateLoss();

            currentTab = R.id.dash_menu_more;
            refreshToolbar();
        }
    }

    /**
     * When RegionDetector has an offer with a non-zero discount, it fills the toolbar banner, for
     * example discount 30 as "30%" in the offer text, and a tap opens the store (menu 1). Unless
     * the store warning was already shown since the last onDestroy, it then posts Step 21 with the
     * session's count and start time when AppUtils says the warning is due.
     */
    public final void showPremiumOffer() {
        RegionDetector detector = new RegionDetector(this);
        if (detector.hasOffer()) {
            int discount = detector.getDiscount();
            if (discount != 0) {
                RelativeLayout premiumToolbar = findViewById(R.id.premiumToolbarOffer);
                if (premiumToolbar != null) {
                    TextView ofer = premiumToolbar.findViewById(R.id.offerText);
                    ofer.setText(getResources().getString(R.string.dialog_dashboard_toolbar_offer_text, discount + "%"));
                    premiumToolbar.setVisibility(View.VISIBLE);

                    new ClickBinder(premiumToolbar, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View view) {
                            openMenuFragment(1);
                            return false;
                        }
                    });
                }
            }
        }

        if (!AppPreferences.isInfoToolbarTimestampWarning(this)) {
            Session session = SettingsStore.getInstance(this).getSession(AppUtils.getCurrentCourseId(this));
            if (AppUtils.shouldShowStoreWarning(this, session)) {
                // Handled by onMessageEvent(Step), case 21, which shows the warning banner and
                // sets the flag checked above.
                EventBus.getDefault().post(new Step(21, session.getCount(), session.getStartMillis()));
            }
        }
    }

    /**
     * Hides the learn fragment, removes the review and more fragments, and adds a new
     * ReviewFragment holding the action (-1 when none) to its own container. It pays no attention
     * to navReady, and the toolbar is refreshed even when the tab was already shown.
     */
    public final void showReviewTab(int action) {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            params.setBehavior(new BottomNavigationBehavior());
        }

        if (currentTab != R.id.dash_menu_review) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment frg = fragmentManager.findFragmentByTag("dash_bottom_fragment_2131362305");
            if (dashboardFragment != null && fragmentManager.findFragmentByTag("dash_bottom_fragment_2131362305") != null && frg != null && frg.isAdded()) {
                fragmentManager.beginTransaction().hide(frg).commitAllowingStateLoss();
            }

            removeDashFragments();

            Fragment fragment = new ReviewFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("action", action);
            fragment.setArguments(bundle);

            fragmentManager.beginTransaction().add(R.id.reviewContentContainer, fragment, "dash_bottom_fragment_2131362307").commitAllowingStateLoss();

            currentTab = R.id.dash_menu_review;
        }

        refreshToolbar();
    }

    /**
     * Request codes 888, 911, 987 and 55555 are matched first. Other requests fall through to
     * result code checks: 88 shows the no-child-content dialog and 888 opens the store through
     * Step 3. Any other result refreshes the state and schedules the dialog check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 888) {
            // The offer is started before Step 3 is posted 100 ms later. Step 3 opens the store
            // menu unless the more tab is shown.
            new RegionDetector(this).startOffer(30);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new Step(3));
                }
            }, 100);
        } else if (requestCode == 911) {
            if (data != null) {
                handleAvatarPhoto(data.getData());
            }
        } else if (requestCode == 987) {
            // Request 987 is the rating survey started by checkNpsSurvey. The stored rating value
            // is uploaded under "np", and the result code is compared with the remote threshold.
            // With threshold 9, a result of 9 or 10 asks for the in-app review card, unless the
            // session level is 5 or 1.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            new SyncManager().uploadSimpleSetting(this, "np", AppPreferences.getRatingValue(this));
            if (resultCode >= new RemoteConfigHelper().getRatingThreshold(this)) {
                Session session = SettingsStore.getInstance(this).getSession(AppUtils.getCurrentCourseId(this));
                if (session.getLevel() != 5 && session.getLevel() != 1) {
                    showReviewPrompt();
                }
            }
        } else if (requestCode == 55555) {
            // Any other result code from request 55555 is ignored.
            if (resultCode == 1) {
                // only rerun the check for the first successful result
                if (launchCount == 0) {
                    launchCount++;
                    runAccountCheck();
                }
            }
        } else if (resultCode == 88) {
            new InfoDialog().showCustomInfo(this, getString(R.string.no_child_content_dialog_title),
                    getString(R.string.no_child_content_dialog_message),
                    getString(R.string.no_child_content_dialog_button));
        } else if (resultCode == 888) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new Step(3));
                }
            }, 100);
        } else {
            refreshAfterResult();
            scheduleFragmentCheck();
        }

        // Orientation goes back to the user setting after every result, as in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Back closes course screens first. On the review tab it returns to learn only when the
     * courses container is empty; only the learn tab passes back to the system; the more tab and
     * covered states (-1) go to learn.
     */
    @Override
    public void onBackPressed() {
        if (popCourseFragment()) return;

        if (currentTab == R.id.dash_menu_review) {
            FrameLayout container = findViewById(R.id.CoursesContentContainer);
            if (container == null || container.getChildCount() == 0) {
                showLearnTab();
            }
        } else if (currentTab == R.id.dash_menu_learn) {
            super.onBackPressed();
        } else {
            showLearnTab();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The native-language locale is applied before the super call, so resources read
        // afterwards use it.
        AppUtils.applyLocale(this, AppUtils.getNativeLanguageId(this));
        super.onConfigurationChanged(newConfig);

        // On an orientation change the toolbar height is read again, since the dimension can
        // differ by orientation, and any open navHelper dialog is closed.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            LinearLayout toolbarContainer = findViewById(R.id.toolbarContainerMain);
            if (toolbarContainer != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbarContainer.getLayoutParams();
                params.height = getResources().getDimensionPixelOffset(R.dimen.action_bar_dash_size);
                toolbarContainer.setLayoutParams(params);
            }

            if (navHelper != null) {
                navHelper.dismissActive();
            }
        }
    }

    /**
     * The order of setup matters. The layout and bar exist before the first tab is selected,
     * currentTab is restored before that selection, and navReady is set just before navHelper is
     * created. Deferred work runs later: intent actions after 1.5 s, data loading and sync after 3
     * s. The performance trace covers only the synchronous part.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Trace performanceTrace = PerformanceTracer.startTrace("MainActivity");
        AppUtils.clearCaches();
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        setContentView(R.layout.activity_main_layout);

        orientation = getResources().getConfiguration().orientation;
        initActionBar(2);
        setupBottomNavigation();

        if (savedInstanceState != null) {
            // currentTab must be restored before initializeBottomNavigationBar(true) selects it.
            currentTab = savedInstanceState.getInt("main_argument_1");
            initializeBottomNavigationBar(true);
        } else {
            initializeBottomNavigationBar(false);
        }

        AppPreferences.setDashboardOpened(this, true);
        AppPreferences.registerLaunch(this);

        final SettingsStore settingsStore = SettingsStore.getInstance(this);
        premium = settingsStore.isPremium(AppUtils.getCurrentCourseId(this));
        // prepare is given the premium flag just read for the current course.
        ContentDownloadManager.getInstance(this, premium).prepare(this);

        prepareDashboard();
        setupCourseButton();
        updateNotificationBadge();
        setupToolbar();

        navReady = true;

        // The trial dialog is the first navHelper dialog, offered according to the sign-in state.
        navHelper = new PromoDialogManager();
        navHelper.showTrialDialog(this, isUserSignedIn());

        runAccountCheck();
        handleIntent(getIntent());
        runStartupTask();

        sessionStart = AppUtils.currentTimeMillis();

        showPremiumOffer();
        AppPreferences.resetKey(this, "vocabulary_end_game_premium");

        // After 1.5 s the launch action becomes a Step: open_review gives Step 13 with the extras'
        // action (0 when the key is missing, -1 without extras), open_share gives 19, open_store
        // gives 3 and chose_levels gives 5. Other actions are ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getIntent() == null || getIntent().getAction() == null) return;

                getIntent().getAction();
                FirebaseCrashlytics.getInstance().setCustomKey("evrevre", getIntent().getAction());

                String action = getIntent().getAction();
                // The null check above is needed because a switch on a null String throws
                // NullPointerException.
                switch (action) {
                    case "open_review":
                        int reviewAction = getIntent().getExtras() != null ? getIntent().getExtras().getInt("action") : -1;
                        EventBus.getDefault().post(new Step(13, reviewAction));
                        break;
                    case "open_share":
                        EventBus.getDefault().post(new Step(19));
                        break;
                    case "open_store":
                        EventBus.getDefault().post(new Step(3));
                        break;
                    case "chose_levels":
                        EventBus.getDefault().post(new Step(5));
                        break;
                }
            }
        }, 1500);

        // After 3 s, unless the activity is finishing: loads settings, starts downloads 2 and 3,
        // runs a full sync in mode 0, checks the hint counters and sets up reminders. Then it
        // either refreshes the notifications and badge or clears the stored notifications.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;

                settingsStore.loadData();
                ContentDownloadManager.getInstance(MainActivity.this, premium).startDownload(2);
                ContentDownloadManager.getInstance(MainActivity.this, premium).startDownload(3);
                new SyncManager().syncAll(MainActivity.this, 0);
                checkRatingPrompt();
                AppUtils.initReminders(MainActivity.this);

                if (AppUtils.hasNewNotifications(MainActivity.this)) {
                    refreshDashboard();
                } else {
                    AppUtils.clearNotifications(MainActivity.this);
                }
            }
        }, 3000);

        // Shares the premium flag read above through PremiumState.
        PremiumState.getInstance().setPremium(premium);

        if (isUserSignedIn()) {
            syncSignedInUser();
        }

        performanceTrace.stop();
    }

    @Override
    public void onDestroy() {
        // Clears the store warning flag so the next dashboard can show the warning again. It
        // unregisters from EventBus (registered in onStart) and schedules the daily completion
        // alarm.
        super.onDestroy();
        AppPreferences.setInfoToolbarTimestampWarning(this, false);
        AppUtils.clearCaches();
        EventBus.getDefault().unregister(this);
        new NotificationScheduler().scheduleCompleteDailyAlarm(this);
    }

    /**
     * Handles each Step by its getStart() code. 0 and 1 are support; 3, 12, 19, 20 and 33 open
     * menu screens; 4, 5, 10, 11, 30 and 31 open course screens; 6 and 7 hide or show the bar; 8
     * handles a language change; 13 and 18 the review tab; 21 and 22 the banners; 23 the
     * appearance. Because it is sticky, a Step posted with postSticky before onStart is delivered
     * on registration. Codes not listed are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Step event) {
        if (event == null) return;

        new StringBuilder().append("flag: ").append(event.getStart());
        FirebaseCrashlytics.getInstance().setCustomKey("trgtregfgdytr", "flag: " + event.getStart());

        switch (event.getStart()) {
            case 0: {
                Support support = Support.INSTANCE;
                if (support.provider() != null) {
                    RequestProvider provider = support.provider().requestProvider();
                    if (provider != null) {
                        // Passes on the stored request id and ticket number as they stand, which
                        // are null and -1 when no update was seen.
                        provider.markRequestAsRead(requestId, ticketId);
                    }
                }
                break;
            }
            case 1: {
                // A connection type of 0 leads to the no-connection dialog instead of a support
                // screen.
                if (AppUtils.getConnectionType(this) != 0) {
                    SupportHelper supportHelper = new SupportHelper(this);
                    if (ticketId != -1) {
                        FirebaseCrashlytics.getInstance().setCustomKey("njrer", "open ticket");
                        supportHelper.openTicket(this, requestId, ticketId);
                        // Both are cleared after opening, so the next Step 1 opens general support
                        // unless checkSupportUpdates finds updates again.
                        ticketId = -1;
                        requestId = null;
                        break;
                    }

                    FirebaseCrashlytics.getInstance().setCustomKey("njrer", "openZendeskSupport");
                    supportHelper.openSupport(this);
                    break;
                }

                new InfoDialog().showInfo(this, getResources().getString(R.string.internet_connection_title),
                        getResources().getString(R.string.internet_connection_message));
                break;
            }
            case 3:
                // The store (menu 1) opens over the dashboard only when the more tab is not shown.
                if (currentTab != R.id.dash_menu_more) {
                    openMenuWithAction(1, event.getEnd());
                }
                break;
            case 4: {
                // While the courses screen is open, the course image shows a different drawable
                // and is tagged "back". restoreBottomNavSelection redraws the flag once
                // popCourseFragment closes the screen.
                courseImage.setImageResource(2131230844);
                courseImage.setTag("back");

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                transaction.add(R.id.CoursesContentContainer, new MainCoursesFragment(), "courses_main_fragment").commit();

                hideBottomNavigation();
                break;
            }
            case 5:
                // Cases 5, 10 and 11 open the levels list with language selection enabled and
                // differ in the book (2 or 3) and the last option. Cases 30 and 31 turn both
                // options off and leave the bar as it is.
                showCoursesList(AppUtils.getCurrentCourseId(this), 2, true, false);
                hideBottomNavigation();
                break;
            case 6:
                hideBottomNavigation();
                break;
            case 7:
                if (getSupportFragmentManager().findFragmentByTag("fav_search_frag") == null) {
                    // The bar stays hidden while the search screen is open.
                    showBottomNavigation();
                }
                break;
            case 8: {
                TextViewCustom title = findViewById(R.id.title_txt);
                if (title != null) {
                    title.updateText();
                }

                // applyLocale's configuration goes straight to onConfigurationChanged.
                // initializeBottomNavigationBar(true) then reads the item titles again in the new
                // language and selects currentTab again.
                onConfigurationChanged(AppUtils.applyLocale(this, AppUtils.getNativeLanguageId(this)));
                FirebaseCrashlytics.getInstance().setCustomKey("viherveuihrwei", "FLAG_CHANGE_LANGUAGE ");
                // The learn tab reads topic names in the native language: the next one is built anew.
                dashboardFragment = null;
                initializeBottomNavigationBar(true);
                refreshToolbar();
                break;
            }
            case 9:
                updateNotificationBadge();
                setupCourseButton();
                refreshToolbar();
                break;
            case 10:
                showCoursesList(AppUtils.getCurrentCourseId(this), 2, true, true);
                hideBottomNavigation();
                break;
            case 11:
                showCoursesList(AppUtils.getCurrentCourseId(this), 3, true, true);
                hideBottomNavigation();
                break;
            case 12:
                openMenuWithAction(18, event.getEnd());
                break;
            // Attaches the action to the review item's intent for onNavigationItemSelected to
            // read. currentTab is set to learn first, so the review case sees a tab change and
            // rebuilds even if review was showing. For example, Step 13 with end 4 opens a new
            // ReviewFragment with action 4.
            case 13: {
                bottomNavigation = findViewById(R.id.bottom_navigation);
                if (bottomNavigation != null) {
                    Intent intent = new Intent();
                    intent.putExtra("action", event.getEnd());
                    if (bottomNavigation.getMenu().findItem(R.id.dash_menu_review) != null) {
                        bottomNavigation.getMenu().findItem(R.id.dash_menu_review).setIntent(intent);
                    }

                    currentTab = R.id.dash_menu_learn;
                    bottomNavigation.setSelectedItemId(R.id.dash_menu_review);
                }
                break;
            }
            case 14:
                FirebaseCrashlytics.getInstance().setCustomKey("nvjekrvnejvr", "FLAG_INITIALIZE_AD");
                initializeAd();
                break;
            case 16:
                FirebaseCrashlytics.getInstance().setCustomKey("nvjekrvnejvr", "FLAG_AD_SHOWED");
                break;
            case 17:
                resetNavigation();
                break;
            case 18: {
                // An existing review fragment reloads in place; the cast relies on this tag being
                // used only for ReviewFragment.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_2131362307");
                if (fragment != null) {
                    ((ReviewFragment) fragment).reload();
                    break;
                }

                bottomNavigation = findViewById(R.id.bottom_navigation);
                if (bottomNavigation != null) {
                    // Without one, a sticky MessageEvent 66 is posted and the review tab selected,
                    // and 500 ms later the bar gets a fresh behavior.
                    EventBus.getDefault().postSticky(new MessageEvent(66));
                    bottomNavigation.setSelectedItemId(R.id.dash_menu_review);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams()).setBehavior(new BottomNavigationBehavior());
                        }
                    }, 500);
                }
                break;
            }
            case 19:
                openMenuFragment(16);
                break;
            case 20:
                openMenuFragment(24);
                break;
            case 21: {
                // Shows the store warning banner with the payment status message for the event's
                // end value. A positive timestamp is formatted as dd.MM.yyyy, and 0 passes a null
                // date. The close button and the banner both record when the banner was dismissed,
                // and a tap on the banner also opens the store.
                final RelativeLayout warningContainer = findViewById(R.id.warningContainer);

                new StringBuilder().append("FLAG_SHOW_WARNING_STORE: ").append(event.getTimestamp()).append(" ").append(event.getEnd());
                FirebaseCrashlytics.getInstance().setCustomKey("reinvrilevre", "FLAG_SHOW_WARNING_STORE: " + event.getTimestamp() + " " + event.getEnd());

                if (warningContainer != null) {
                    warningContainer.setVisibility(View.VISIBLE);

                    TextView warningText = warningContainer.findViewById(R.id.storeWarningTxt);
                    String date = event.getTimestamp() > 0L ? AppUtils.formatDate(event.getTimestamp(), "dd.MM.yyyy") : null;
                    warningText.setText(AppUtils.getPaymentStatusMessage(this, event.getEnd(), date));

                    View closeBtn = warningContainer.findViewById(R.id.closeWarningBtn);
                    AppUtils.tintIcon(this, closeBtn, 3);

                    new ClickBinder(closeBtn, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View view) {
                            AppPreferences.setInfoToolbarTimestamp(MainActivity.this, AppUtils.currentTimeMillis());
                            warningContainer.setVisibility(View.GONE);
                            return false;
                        }
                    });

                    new ClickBinder(warningContainer, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View view) {
                            AppPreferences.setInfoToolbarTimestamp(MainActivity.this, AppUtils.currentTimeMillis());
                            warningContainer.setVisibility(View.GONE);
                            openMenuFragment(1);
                            return false;
                        }
                    });

                    // This flag stops showPremiumOffer from posting Step 21 again until onDestroy
                    // clears it.
                    AppPreferences.setInfoToolbarTimestampWarning(this, true);
                }
                break;
            }
            case 22: {
                // The warning banner is always hidden; the offer banner only when RegionDetector
                // no longer reports an offer.
                RelativeLayout warning = findViewById(R.id.warningContainer);
                if (warning != null) {
                    warning.setVisibility(View.GONE);
                }

                if (!new RegionDetector(this).hasOffer()) {
                    RelativeLayout offer = findViewById(R.id.premiumToolbarOffer);
                    if (offer != null) {
                        offer.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 23: {
                // The stored appearance becomes the night mode; this activity handles uiMode
                // changes itself, so its resources take the new colours in place.
                AppUtils.applyAppearance(this);
                // Cleared so the next learn tab builds its fragment in the new colours instead of
                // showing the cached one.
                dashboardFragment = null;

                Resources resources = getResources();
                RelativeLayout mainView = findViewById(R.id.mainActivityView);
                AppBarLayout appBar = findViewById(R.id.appBar);
                CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsingToolbar);
                LinearLayout toolbarContainer = findViewById(R.id.toolbarContainerMain);
                TextView title = findViewById(R.id.title_txt);
                ImageView umbra = findViewById(R.id.umbra_dash);
                View bottomLine = findViewById(R.id.tabBottomLine);
                ImageView courseTriangle = findViewById(R.id.course_triangle);
                View searchIcon = findViewById(R.id.search_icon);
                ImageView rightImage = findViewById(R.id.action_bar_right_image);

                // Each view is recoloured from the resources just updated, since the activity is
                // not recreated. The drawables set below are fixed resource ids.
                mainView.setBackgroundColor(resources.getColor(R.color.app_background));
                appBar.setBackgroundColor(resources.getColor(R.color.app_toolbar_background));
                collapsingToolbar.setBackgroundColor(resources.getColor(R.color.app_toolbar_background));
                toolbarContainer.setBackgroundColor(resources.getColor(R.color.app_toolbar_background));
                title.setTextColor(resources.getColor(R.color.button_text));
                umbra.setBackgroundColor(resources.getColor(R.color.dash_toolbar_line_color));
                bottomLine.setBackgroundColor(resources.getColor(R.color.dash_toolbar_line_color));
                courseTriangle.setImageResource(2131231848);
                searchIcon.setBackgroundResource(2131232241);
                rightImage.setImageResource(2131232017);

                setupBottomNavigation();
                // The new menu checks its first tab: the tab shown is checked again (no reselection).
                bottomNavigation.getMenu().findItem(currentTab == -1 ? R.id.dash_menu_learn : currentTab).setChecked(true);
                // The screens shown are laid out again, in the new colours.
                FragmentTransaction detach = getSupportFragmentManager().beginTransaction();
                FragmentTransaction attach = getSupportFragmentManager().beginTransaction();
                // Only visible fragments are cycled. Detach and attach are two separate immediate
                // commits, so each view is torn down and recreated before this case returns.
                for (Fragment shown : getSupportFragmentManager().getFragments()) {
                    if (shown.isVisible()) {
                        detach.detach(shown);
                        attach.attach(shown);
                    }
                }
                detach.commitNowAllowingStateLoss();
                attach.commitNowAllowingStateLoss();
                break;
            }
            case 24:
                // Only sets the flag. The dashboard is rebuilt in refreshAfterResult, on the next
                // activity result or an ActionEvent 1 with value 0.
                refreshRequested = true;
                break;
            case 25:
                updateNotificationBadge();
                break;
            case 26:
                try {
                    // Looks up both hands-free buttons anywhere in the window by their view tags
                    // and gives them the same background; any exception is ignored.
                    View handsFreeBtn = getWindow().getDecorView().findViewWithTag("hands_free_btn_2");
                    if (handsFreeBtn != null) {
                        handsFreeBtn.setBackgroundResource(2131231862);
                    }

                    View handsFreeBtnAlt = getWindow().getDecorView().findViewWithTag("hands_free_btn_3");
                    if (handsFreeBtnAlt != null) {
                        handsFreeBtnAlt.setBackgroundResource(2131231862);
                    }
                } catch (Exception ignored) {
                }
                break;
            case 30:
                showCoursesList(AppUtils.getCurrentCourseId(this), 2, false, false);
                break;
            case 31:
                showCoursesList(AppUtils.getCurrentCourseId(this), 3, false, false);
                break;
            case 32:
                // The event's end value is the hands-free level.
                showHandsFree(event.getEnd());
                break;
            case 33:
                openMenuWithAction(1, event.getEnd());
                break;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the notification code is handled here. The launch actions onCreate reads after 1.5
        // s are not handled, and getIntent() still returns the original intent.
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        // super.onResume is called last, after the dialogs, subscriptions, toolbar, session and
        // screen state have been refreshed.
        paused = false;
        premium = SettingsStore.getInstance(this).isPremium(AppUtils.getCurrentCourseId(this));

        checkSupportUpdates();

        // The web page dialog is marked as shown before it opens, so it opens at most once, and it
        // needs a connection. When it is due but the device is offline, neither it nor
        // resetNavigation runs.
        if (AppUtils.isWebPageDue(this) && AppPreferences.isWebPageEnabled(this) && !AppPreferences.isWebPageShown(this)) {
            if (AppUtils.getConnectionType(this) != 0) {
                AppPreferences.markWebPageShown(this);
                new WebPageDialog(this).show();
            }
        } else if (navHelper != null) {
            resetNavigation();
        }

        checkSubscriptions();
        refreshToolbar();
        resumeSession();
        resumeAds();
        AppPreferences.setScreenState(this, false);
        checkNpsSurvey();

        super.onResume();
    }

    /**
     * The rating survey (NPSActivity, its score answered in onActivityResult 987) opens once,
     * when the remote config shows it: after "after" starts of the app and "afterbees" bees
     * earned in the course.
     */
    public final void checkNpsSurvey() {
        RemoteConfigHelper config = new RemoteConfigHelper();
        android.content.SharedPreferences prefs = AppPreferences.getPreferences(this);
        // The check ends when there are no preferences or the shown flag is set. The flag is
        // written before the survey starts, so it cannot open twice. For example, with after 5 and
        // afterbees 100, a user with 5 app starts and 120 bees sees it, and one with 4 starts does
        // not.
        if (prefs == null || prefs.getBoolean("pref_nps_survey_shown", false)) return;
        if (AppPreferences.getAppSessionCount(this) >= config.getNpsAfter(this)
                && new app.progress3.BeeRewardDisplay().getBeeCount(this) >= config.getNpsAfterBees(this)) {
            prefs.edit().putBoolean("pref_nps_survey_shown", true).apply();
            startActivityForResult(new Intent(this, NPSActivity.class), 987);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the tab for onCreate to restore; -1 is saved as it is when a screen covered the
        // tabs.
        outState.putInt("main_argument_1", currentTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard keeps a second register call from throwing on a stop/start cycle, since
        // unregistering happens only in onDestroy. Sticky events waiting in EventBus are delivered
        // at this point.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the session time and schedules the daily reminder and review alarms each time the
        // dashboard stops.
        AppPreferences.saveSessionTime(this);
        new NotificationScheduler().scheduleDailyReminder(this);
        new NotificationScheduler().scheduleReviewAlarms(this);
    }

    public void showFavoriteSearch() {
        // Opens search on page 2 over the dashboard and sets currentTab to -1. Step 7 keeps the
        // bar hidden while this tag is present.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = new SearchMainFragment();
        ((SearchMainFragment) fragment).setRequestedPage(2);
        fragmentManager.beginTransaction().add(R.id.CoursesContentContainer, fragment, "fav_search_frag").commit();

        currentTab = -1;
    }

    public void openMenuFragment(int scrollTo) {
        // Opens a menu screen with no action (-1).
        openMenuWithAction(scrollTo, -1);
    }

    public void openMenuWithAction(int scrollTo, int action) {
        // Transfer progress (24): both apps of the course are synchronised in mode 4, whose
        // listener shows the completion once they have ended.
        if (scrollTo == 24) {
            new SyncManager().syncAll(this, 4);
            return;
        }
        findViewById(R.id.umbra_dash).setVisibility(View.INVISIBLE);

        // MenuID picks the menu screen: 1 store, 16 share, 18 course settings, 4 app settings, 29
        // restore, 26 the premium ad, 8 the interface language, any other the More list.
        Fragment frag;
        if (scrollTo == 1) {
            frag = new MoreStoreMenuFragment();
        } else if (scrollTo == 16) {
            frag = new ShareFragment();
        } else if (scrollTo == 18) {
            frag = new MoreMenuFragment();
        } else if (scrollTo == 4) {
            frag = new MoreMenuFragment3();
        } else if (scrollTo == 29) {
            frag = new RestorePurchaseFragment();
        } else if (scrollTo == 26) {
            frag = new PremiumAdPagerFragment();
        } else if (scrollTo == 8) {
            frag = new NativeLanguageFragment();
        } else {
            frag = new MoreMenuFragment2();
        }
        // Arguments are a session timestamp, openFrom 2 (showMoreTab uses 1), the MenuID and the
        // action, which is -1 when it comes from openMenuFragment.
        Bundle args = new Bundle();
        args.putLong("session", AppUtils.currentTimeMillis());
        args.putInt("openFrom", 2);
        args.putInt("MenuID", scrollTo);
        args.putInt("action", action);
        frag.setArguments(args);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);

        // Every menu screen uses the tag menu_without_menu, which showLearnTab,
        // clearCourseFragments and ActionEvent 0 look up to close it.
        fragmentTransaction.add(R.id.CoursesContentContainer, frag, "menu_without_menu").commitAllowingStateLoss();

        // The bar is hidden 200 ms after the transaction is committed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideBottomNavigation();
            }
        }, 200);
    }

    public void resendPremiumEvent() {
        // Reads premium again, then posts Step 26, which this activity handles by resetting the
        // hands-free buttons' background.
        premium = SettingsStore.getInstance(this).isPremium(AppUtils.getCurrentCourseId(this));
        EventBus.getDefault().post(new Step(26));
    }

    /**
     * The More screens post their rows' ids: 1 store, 4 app settings, 16 share, 18 course
     * settings, 29 restore purchase, 26 the premium ad, 8 the interface language open that
     * screen; 24 transfers the progress. Other ids have no screen here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        int id = event.getType();
        // Posted without a row (value 0) by the app settings after the child mode changed: the
        // content follows the new channel. Type 0 with -1 closes the premium ad.
        if (id == 1 && event.getValue() == 0) {
            refreshRequested = true;
            refreshAfterResult();
            return;
        }
        // Closes the menu screen only when it is the premium ad.
        if (id == 0 && event.getValue() == -1 && getSupportFragmentManager().findFragmentByTag("menu_without_menu") instanceof PremiumAdPagerFragment) {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("menu_without_menu")).commit();
        }
        // Ids with a screen go to openMenuFragment; 24 starts the transfer sync instead. Id 1 with
        // a non-zero value reaches the store here, because the early return above handles only
        // value 0.
        if (id == 26 || id == 8 || id == 24) {
            openMenuFragment(id);
        }
        if (id == 1 || id == 4 || id == 16 || id == 18 || id == 29) {
            openMenuFragment(id);
        }
    }

    /**
     * The More list's courses (4), levels (5) and support (1) rows take the same path as those
     * Steps.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SettingsEvent event) {
        if (event.getType() == 1 || event.getType() == 4 || event.getType() == 5) {
            // Calls the Step handler directly rather than posting through EventBus, so the step
            // runs immediately on this thread.
            onMessageEvent(new Step(event.getType()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // On CONTENT_READY, the alphabet download starts with the current premium flag, and the
        // progress dialog is offered on the learn tab or with a screen open, when no dialog is up.
        // This method and onAccountEvent both receive every MessageEvent, and each acts only on
        // its own types.
        if (event != null && event.getType() == MessageEvent.CONTENT_READY.intValue()) {
            ContentDownloadManager.getInstance(this, SettingsStore.getInstance(this).isPremium(AppUtils.getCurrentCourseId(this))).downloadAlphabet();

            if (navHelper != null && !navHelper.hasActiveDialog()) {
                if (currentTab == R.id.dash_menu_learn || currentTab == -1) {
                    navHelper.showProgressIfEligible(this);
                }
            }
        }
    }

    /**
     * A sign-in finished here (from the account screens): the user's data and purchases are read
     * again and the dashboard state follows.
     */
    @Override
    public void onAuthReady() {
        // Account data and purchases are read again before the dashboard state is refreshed from
        // them.
        AppUtils.refreshUserData(this);
        BillingManager.getInstance(getApplicationContext(), 2).refresh();
        refreshAfterResult();
    }

    /**
     * Opens the password reset screen for the given address, as the performance screen does.
     */
    @Override
    public void onLoginCompleted(String email) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        app.account.PasswordResetFragment fragment = new app.account.PasswordResetFragment();
        fragment.setEmail(email);
        // The bar is hidden while the reset screen covers the dashboard.
        ft.add(R.id.CoursesContentContainer, fragment, "performance_password_forgot_fragment_tag").commitAllowingStateLoss();
        hideBottomNavigation();
    }

    /**
     * Type 2 is the dashboard bar: the course flag button and the search and notification
     * buttons. The title is the course name.
     */
    public final void initActionBar(int type) {
        TextView title = findViewById(R.id.title_txt);
        if (title != null) {
            title.setText(AppUtils.getLanguageName(this, AppUtils.getCurrentCourseId(this)));
        }

        // Any other type hides both buttons.
        int visibility = type == 2 ? View.VISIBLE : View.GONE;
        View courseButton = findViewById(R.id.dashboard_course_button);
        if (courseButton != null) courseButton.setVisibility(visibility);
        View notifications = findViewById(R.id.notifications_btn);
        if (notifications != null) notifications.setVisibility(visibility);
    }

    /**
     * The toolbar gets the dashboard bar height; onConfigurationChanged redoes it on rotation.
     */
    public final void setupToolbar() {
        LinearLayout toolbarContainer = findViewById(R.id.toolbarContainerMain);
        if (toolbarContainer != null) {
            ViewGroup.LayoutParams params = toolbarContainer.getLayoutParams();
            // Applies the same height onConfigurationChanged sets after a rotation.
            params.height = getResources().getDimensionPixelOffset(R.dimen.action_bar_dash_size);
            toolbarContainer.setLayoutParams(params);
        }
    }

    /**
     * The course button belongs to the learn tab (and overlays), the search to the learn and
     * review tabs.
     */
    public final void refreshToolbar() {
        // A covered dashboard (-1) counts as the learn tab.
        boolean learn = currentTab == R.id.dash_menu_learn || currentTab == -1;
        View courseButton = findViewById(R.id.dashboard_course_button);
        if (courseButton != null) {
            // The course button keeps its space when hidden (INVISIBLE); the search does not
            // (GONE).
            courseButton.setVisibility(learn ? View.VISIBLE : View.INVISIBLE);
        }
        View search = findViewById(R.id.search_icon);
        if (search != null) {
            search.setVisibility(learn || currentTab == R.id.dash_menu_review ? View.VISIBLE : View.GONE);
        }
        TextView title = findViewById(R.id.title_txt);
        if (title != null) {
            title.setText(AppUtils.getLanguageName(this, AppUtils.getCurrentCourseId(this)));
        }
    }

    /**
     * The offer and store-warning banners start hidden; showPremiumOffer and Step 21 show them.
     */
    public final void prepareDashboard() {
        hideOfferViews();
    }

    /**
     * Tab labels are always shown, and the items do not shift when selected.
     */
    public final void styleBottomNavigation(BottomNavigationView navigation) {
        navigation.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        navigation.setItemHorizontalTranslationEnabled(false);
    }

    /**
     * The number of stored notifications, shown on the toolbar badge.
     */
    public final int getNotificationCount() {
        ArrayList<NotificationItem> notifications = AppUtils.getNotifications(this);
        // A null list counts as no notifications, which hides the badge.
        return notifications != null ? notifications.size() : 0;
    }

    /**
     * A signed-in account has its levels data checked and synced.
     */
    public final void runAccountCheck() {
        // Called from onCreate and after the first successful result of request 55555.
        if (isUserSignedIn()) {
            checkDataUsageAndSync();
        }
    }

    /**
     * Analytics follow the signed-in user.
     */
    public final void syncSignedInUser() {
        FirebaseUser user = getCurrentUser();
        if (user != null) {
            // The user id comes from the signed-in user's uid, and the analytics properties are
            // set after it.
            setUserId(user.getUid());
            setAnalyticsUserProperties();
        }
    }

    /**
     * Purchases are read again from the store, so an expired or new subscription shows.
     */
    public final void checkSubscriptions() {
        // Called on every onResume.
        BillingManager.getInstance(this).refresh();
    }

    /**
     * Each return to the dashboard starts a new session time and is logged.
     */
    public final void resumeSession() {
        sessionStart = AppUtils.currentTimeMillis();
        // Also called on every onResume, so sessionStart follows the latest return to the
        // dashboard.
        logAppDashboard();
    }

    /**
     * The app carries no ad SDK: there is nothing to start or resume.
     */
    public final void initializeAd() {
    }

    public final void resumeAds() {
    }

    /**
     * After a screen returns, premium, toolbar and badge are read again; a pending Step 24 also
     * rebuilds the dashboard.
     */
    public final void refreshAfterResult() {
        // Called from onActivityResult's default branch, onAuthReady and ActionEvent 1 with value
        // 0. For example, after Step 24 a returning screen finds refreshRequested true, so the
        // notifications are refreshed and, on the learn tab, ReloadEvent 101 reloads the selected
        // dash page. The flag is cleared first, so this happens once.
        premium = SettingsStore.getInstance(this).isPremium(AppUtils.getCurrentCourseId(this));
        refreshToolbar();
        updateNotificationBadge();
        if (refreshRequested) {
            refreshRequested = false;
            refreshDashboard();
            // The learn tab's shown page loads its content again.
            if (currentTab == R.id.dash_menu_learn) {
                EventBus.getDefault().post(new ReloadEvent(AppUtils.getSelectedDashTab(this), 101));
            }
        }
    }

    /**
     * A start from a review notification (action open_review) opens the review tab.
     */
    public final boolean shouldOpenReview() {
        // Only the original launch intent is checked, because onNewIntent does not replace it.
        return getIntent() != null && "open_review".equals(getIntent().getAction());
    }

    /**
     * The store's in-app review card.
     */
    public final void showReviewPrompt() {
        // Asks for review info asynchronously and launches the flow only if the request succeeded
        // and the activity is not finishing by then. A failed request shows nothing.
        final ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful() && !isFinishing()) {
                    manager.launchReviewFlow(MainActivity.this, task.getResult());
                }
            }
        });
    }

    public final void openRegister(boolean animated) {
        // Adds the registration screen over the dashboard, animated when asked, and hides the bar.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animated) {
            ft.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
        }
        ft.add(R.id.CoursesContentContainer, new RegisterFragment(), "performance_register_fragment_tag").commitAllowingStateLoss();
        hideBottomNavigation();
    }

    /**
     * Account removal (beginAccountRemoval, type 7) asks for the sign-in that confirms it, as
     * SplashActivity does; a progress screen that opened it already is left alone. A finished
     * sign-in (2) or removal (8) closes that screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
    public void onAccountEvent(MessageEvent event) {
        // For type 7, pending transactions run first, so a sign-in screen added just before is
        // found by its tag and not added twice.
        if (event.getType() == 7) getSupportFragmentManager().executePendingTransactions();
        Fragment signIn = getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag");
        if (event.getType() == 7 && signIn == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.CoursesContentContainer, app.account.SignInFragment.newInstance(event.getMessage()), "performance_sign_in_fragment_tag").commitAllowingStateLoss();
            hideBottomNavigation();
        } else if (event.getType() == 2 || event.getType() == 8) {
            AppUtils.removeFragment(this, signIn, true);
        }
    }

    /**
     * A screen is open in the popup container (notifications, a review screen).
     */
    public final boolean isBlockingDialogShown() {
        // scheduleFragmentCheck uses this to hold back its dialogs while the notification list or
        // another popup screen is open.
        return getSupportFragmentManager().findFragmentById(R.id.popup_menu_container) != null;
    }

    /**
     * An overlay (courses, menu, search, hands-free) covers the dashboard.
     */
    public final boolean isBlockingPopupShown() {
        // Any fragment in the courses container counts, whichever screen placed it there.
        return getSupportFragmentManager().findFragmentById(R.id.CoursesContentContainer) != null;
    }

    /**
     * The offer or store-warning banner is showing.
     */
    public final boolean isBlockingPromptShown() {
        View offer = findViewById(R.id.premiumToolbarOffer);
        View warning = findViewById(R.id.warningContainer);
        // Only VISIBLE counts; the GONE set by hideOfferViews or a dismissal does not block.
        return (offer != null && offer.getVisibility() == View.VISIBLE)
                || (warning != null && warning.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items to the options menu; the dashboard uses its own toolbar buttons.
        return true;
    }
}
