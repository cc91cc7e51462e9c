/*
 * Shows one app's dashboard, a scrolling list of lessons filled by a DashboardGenerator that
 * reports back through the DashboardListener callbacks (onTabChanged, onTopicShown, onItemShown,
 * onSubtopicClicked, onDashboardEnd). onViewCreated builds the container, the generator and swipe
 * refresh, onStart registers on the EventBus, and onDestroyView unregisters and cancels
 * generation. ReloadEvent codes for this appId drive loading (101), collecting and posting pending
 * topic ids (102, 103) and the sync indicator (104, 105). dataState tracks the load stage, and
 * dashboardItems, filled by onTopicShown and trimmed by onTabChanged, feeds the next generation,
 * the progress/no-content decision in closeProgress and the extras of the game Intent.
 */
package app.dashboard2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.Application;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.google.firebase.perf.metrics.Trace;

import app.events.Section;
import app.events.Lesson;
import app.events.Module;
import app.events.Progress;
import app.events.ReloadEvent;
import app.events.Unit;
import app.progress3.AvailabilityChecker;
import app.progress3.DashboardGenerator;
import app.progress3.GameListLoader;
import app.progress3.SettingsStore;
import app.signin.BaseSignInActivity;
import app.sync.DownloadManager;
import app.sync2.CloudSync;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ContentDownloadManager;

import compat.DrawableLoader;

import app.perf.PerformanceTracer;

import media.MediaAssets;

import dialogs.InfoDialog;
import dialogs.MessageDialog;

import java.util.ArrayList;

import app.model.WordListHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DashboardFragment extends Fragment implements DashboardGenerator.DashboardListener {

    /**
     * Set from getActivity() in onViewCreated; several methods cast it to MainActivity or
     * BaseSignInActivity, so the host activity must be of those types.
     */
    public Context context;
    /**
     * appId starts at 2 and is replaced by the "AppID" argument; courseId is refreshed from
     * AppUtils on every loadDashboardData and later compared in reloadIfStale and used by
     * findCurrentIndex.
     */
    public int appId = 2, courseId = 16;

    /**
     * Created in onViewCreated only for appId 2 under the last-app check, and consumed once in
     * onTopicShown at position 5, where it is passed to showTutorialOverlay and then set back to
     * null.
     */
    public MediaAssets pendingCourse;

    /**
     * Started in onViewCreated and stopped in onTabChanged, so it measures the time from view
     * creation to the first tab change reported by the generator.
     */
    public Trace loadTrace;

    /**
     * Saved and restored under "dialogState"; no other method in this class reads it.
     */
    public boolean dialogShown = true;

    /**
     * Written only by onConfigurationChanged; it stays 0 until the first configuration change.
     */
    public int orientation;

    /**
     * The LinearLayout the generator fills; it is kept INVISIBLE until closeProgress decides there
     * is content to show, and onTabChanged removes its children from a given position onward.
     */
    public LinearLayout contentContainer;

    public View rootView;

    /**
     * Created lazily on the first swipe refresh and reused by later refreshes, each of which
     * installs a new progress callback.
     */
    public DownloadManager downloadManager;

    /**
     * Premium flag for the current course, re-read in onViewCreated and loadDashboardData and
     * passed to AvailabilityChecker and ContentDownloadManager.
     */
    public boolean isUnlocked;

    /**
     * Load stage: 0 initially and after a reset (closeProgress wait layout, reloadIfStale), 1 once
     * loadDashboardData starts, 2 after onTabChanged. Saved under "dashDataState"; code 101 events
     * branch on it.
     */
    public int dataState = 0;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; the app
     * id arrives through the arguments bundle instead.
     */
    public DashboardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.dashboard_fragment_learn, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Everything below runs only when the fragment is attached; with a detached fragment
        // context stays null and no views or generator are created.
        context = getActivity();
        rootView = view;

        if (context != null) {
            // Read before the "AppID" argument is applied, so it uses the field's value at this
            // point.
            boolean isDashFirstStart = AppPreferences.isDashFirstStart(context, appId);

            if (getArguments() != null) {
                // Without an "AppID" entry the default 2 is kept.
                appId = getArguments().getInt("AppID", 2);
            }

            String category = ContentDownloadManager.categoryName(appId);

            // The trace name carries the category for this appId, so traces of different app tabs
            // are kept apart.
            loadTrace = PerformanceTracer.startTrace("dashboardTabFragment:" + category);
            loadTrace.start();

            if (savedInstanceState != null) {
                // Restores the flags written by onSaveInstanceState; missing keys fall back to
                // true and 0.
                dialogShown = savedInstanceState.getBoolean("dialogState", true);
                dataState = savedInstanceState.getInt("dashDataState", 0);
            }

            isUnlocked = SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context));

            // Only appId 2 can get a tutorial course, and only when this is not the first
            // dashboard start and the stored last app equals this appId; for appId 3 pendingCourse
            // always stays null.
            if (!isDashFirstStart && AppPreferences.getLastApp(context) == appId && appId == 2) {
                pendingCourse = new MediaAssets();
            }

            // initScrollView creates contentContainer and dashboardPresenter, which onResume and
            // loadDashboardData dereference, so it has to run here before those are called.
            initScrollView(view);
            initSwipeRefresh(view);

            // Requires the host to be a BaseSignInActivity whose application object is the app's
            // Application class.
            Application application = (Application) ((BaseSignInActivity) context).getApplication();
            new StringBuilder().append(application.isDataSyncing()).append(" ");

            //if sync is running then show animation
            if (AppUtils.getConnectionType(context) != 0 && application.isDataSyncing()) {
                showSync();
            }

            // The "no content" message starts hidden; closeProgress later shows it when there is
            // nothing to display.
            LinearLayout noContent = view.findViewById(R.id.no_content);

            if (noContent != null) {
                noContent.setVisibility(View.GONE);
            }

            if (savedInstanceState != null) {
                // Bundle.getInt returns 0 for a missing key, the same value the earlier read used
                // as its default.
                dataState = savedInstanceState.getInt("dashDataState");
            }
        }
    }

    @Override
    public void onResume() {
        // contentContainer is dereferenced here and below, so it relies on onViewCreated having
        // run initScrollView.
        new StringBuilder().append(dataState).append(" ").append(contentContainer.getVisibility()).append(" ").append(AppPreferences.isDashTabApp(context, appId));

        // && binds tighter than ||, so this reads ((dashTab || dataState == 1) && container not
        // INVISIBLE) || dataState == 1. With dataState 1 pending topics are always posted;
        // otherwise the dash-tab flag and a shown container are needed. Example: dataState 2, flag
        // true, container INVISIBLE falls through to the reload event.
        if ((AppPreferences.isDashTabApp(context, appId) || dataState == 1) && contentContainer.getVisibility() != View.INVISIBLE || dataState == 1) {
            postPendingTopics();
        }
        else {
            // Goes through the bus rather than a direct call, so the code 101 branch of
            // onMessageEvent applies its learn-tab and dataState checks.
            EventBus.getDefault().post(new ReloadEvent(appId, 101));
        }

        new StringBuilder().append(dataState).append(" ").append(dashboardItems == null);

        super.onResume();
    }

    //DESTROY LISTENERS
    @Override
    public void onDestroyView() {
        new StringBuilder().append("onDestroy ").append(appId);
        // Pairs with the registration in onStart; after this no ReloadEvent reaches the fragment
        // until it starts again.
        EventBus.getDefault().unregister(this);

        if (dashboardPresenter != null) {
            // Stops the generator, whose listener callbacks touch rootView and contentContainer.
            dashboardPresenter.cancelGeneration();
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        new StringBuilder().append("onStart ").append(appId);

        // EventBus throws when the same subscriber registers twice, and onStart can run several
        // times while the view is still alive, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("dialogState", dialogShown);
        // Both values are read back in onViewCreated.
        outState.putInt("dashDataState", dataState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only records the new orientation; no layout is rebuilt here.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    /**
     * Built in initScrollView with the course id current at that time; its listener is set on each
     * loadDashboardData call.
     */
    public DashboardGenerator dashboardPresenter;

    public final void initScrollView(View view) {
        NestedScrollView scrollView = view.findViewById(R.id.scrollView);
        contentContainer = view.findViewById(R.id.scrollContainer);

        scrollView.setSmoothScrollingEnabled(true);
        // The tag includes appId, so each app tab's scroll view gets its own tag.
        scrollView.setTag("scroll_view_" + appId);

        // INVISIBLE keeps the container's layout space while hiding it until closeProgress makes
        // it visible.
        contentContainer.setVisibility(View.INVISIBLE);

        // The generator receives the scroll view and the container, which it fills as topics
        // arrive.
        dashboardPresenter = new DashboardGenerator(
                context,
                AppUtils.getCurrentCourseId(context),
                appId,
                scrollView,
                contentContainer
        );
    }

    public final void postPendingTopics() {
        // Posts a Progress with code 4 carrying a copy of the ids; nothing is posted for a null or
        // empty list, and the list is left as is here (loadDashboardData clears it).
        if (pendingTopicIds != null && !pendingTopicIds.isEmpty()) {
            EventBus.getDefault().post(
                    new Progress(4, appId, false, new ArrayList<Integer>(pendingTopicIds))
            );
        }
    }

    /**
     * Topic ids gathered by code 102 events, posted by code 103 and onResume, then handed to the
     * generator and dropped by loadDashboardData.
     */
    public ArrayList<Integer> pendingTopicIds;

    public final void addPendingTopic(int topicId) {
        if (pendingTopicIds == null) {
            pendingTopicIds = new ArrayList<>();
        }

        // Duplicate ids are ignored, and resetNavigation runs only when a new id is added and the
        // host is a MainActivity.
        if (!pendingTopicIds.contains(topicId)) {
            pendingTopicIds.add(topicId);

            if (context instanceof MainActivity) {
                ((MainActivity) context).resetNavigation();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReloadEvent event) {
        // All fragments share the default bus, so events whose appId differs from this fragment's
        // are dropped here.
        if (event != null && event.getAppId() == appId) {
            new StringBuilder().append(event.getAppId()).append(" ").append(event.getCode()).append(" ").append(dataState).append(" ")
                    .append(AppPreferences.isDashTabApp(context, appId));

            switch (event.getCode()) {
                case 105:
                    hideSyncLoading();
                    break;

                case 101:
                    // Code 101 acts only while the host's current tab is the learn tab; on other
                    // tabs the event is ignored and dataState stays unchanged.
                    if (((MainActivity)context).currentTab == R.id.dash_menu_learn) {
                        // With dataState 2 a reload happens only if this app is no longer flagged
                        // as the dash tab app; with 0 the progress loader is shown first; any
                        // other state (1 during generation) cancels the running generation and
                        // restarts it, again only when not flagged.
                        if (dataState == 2) {
                            if (!AppPreferences.isDashTabApp(context, appId)) {
                                new StringBuilder().append("oiehrueivrev").append(appId);
                                new StringBuilder().append(appId).append(" Move getAndInsertDashboardData");
                                loadDashboardData();
                            }
                        }
                        else if (dataState == 0) {
                            new StringBuilder().append("oiehrueivrev").append(appId);
                            new StringBuilder().append(appId).append(" Move getAndInsertDashboardData");
                            showProgress();
                            loadDashboardData();
                        }
                        else if (dashboardPresenter != null){
                            if (!AppPreferences.isDashTabApp(context, appId)) {
                                new StringBuilder().append("oiehrueivrev").append(appId);
                                new StringBuilder().append(appId).append(" Move getAndInsertDashboardData");
                                dashboardPresenter.cancelGeneration();
                                loadDashboardData();
                            }
                        }
                    }

                    break;

                case 102:
                    int topicId = event.getTopicId();

                    // App 1 keeps the raw topic id; every other app maps it through
                    // AppUtils.resolveTopicId before it is stored.
                    if (appId != 1) {
                        topicId = AppUtils.resolveTopicId(context, appId, topicId);
                    }

                    addPendingTopic(topicId);
                    break;

                case 103:
                    // Posts the collected ids without clearing them.
                    postPendingTopics();
                    break;

                case 104:
                    showSync();
                    break;
            }
        }
    }

    public final void loadDashboardData() {
        // Returns early when onViewCreated never ran with an attached activity.
        if (rootView == null)
            return;

        // Set before generation starts, so a code 101 event arriving meanwhile takes the
        // cancel-and-restart branch.
        dataState = 1;
        isUnlocked = SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context));
        courseId = AppUtils.getCurrentCourseId(context);
        new StringBuilder().append("start ").append(courseId);

        // For app 1 the progress loader is closed right away unless the download status is 2.
        if (appId == 1) {
            AvailabilityChecker availabilityChecker = new AvailabilityChecker(context);
            int status = availabilityChecker.getDownloadStatus(courseId, isUnlocked);

            if (status != 2) {
                closeProgress(appId);
            }
        }

        new StringBuilder().append("execute ").append(courseId).append(" ").append(appId);

        dashboardPresenter.setListener(this);

        // Copies dashboardItems so the generator works on a snapshot; null is passed when there
        // are no items yet.
        ArrayList<Lesson> usedTopics = dashboardItems != null && !dashboardItems.isEmpty()
                ? new ArrayList<>(dashboardItems)
                : null;

        ArrayList<Integer> pendingTopics = dashboardItems != null && !dashboardItems.isEmpty() && pendingTopicIds != null
                ? new ArrayList<>(pendingTopicIds)
                : null;

        dashboardPresenter.generate(usedTopics, pendingTopics);
        pendingTopicIds = null;
    }

    @Override
    public void onTabChanged(int position) {
        // Called by the generator; it flags this app as the dash tab app, which the code 101
        // branches and onResume then check.
        AppPreferences.setDashTabApp(context, appId);

        dataState = 2;

        // Removes every child from position onward. Example: 8 children and position 5 gives
        // removeViews(5, 3), leaving indices 0 to 4.
        if (contentContainer != null && contentContainer.getChildCount() > position) {
            int count = contentContainer.getChildCount() - position;
            contentContainer.removeViews(position, count);
        }

        // Trims dashboardItems to the same length as the views; with position 0 the views are all
        // removed but the list is kept.
        if (position > 0 && dashboardItems.size() > position) {
            dashboardItems.subList(position, dashboardItems.size()).clear();
        }

        closeProgress(appId);
        // loadTrace is non-null only when onViewCreated ran with an attached activity.
        loadTrace.stop();
    }

    @Override
    public void onDashboardEnd() {
        showProgress();
    }

    @Override
    public void onTopicShown(int topicCount, int currentPos, Lesson topic) {
        // Replaces the entry at currentPos when one exists, otherwise appends, so list indices
        // match positions only when topics arrive in order.
        if (dashboardItems.size() > currentPos) {
            dashboardItems.set(currentPos, topic);
        }
        else {
            dashboardItems.add(topic);
        }

        // Computed once from the last opened topic and kept until a matching container is handled
        // below; -1 means none was found.
        if (pendingIndex == -1) {
            pendingIndex = findCurrentIndex();
        }

        new StringBuilder().append("lvnrerlevfdgvfe").append(appId);
        new StringBuilder().append(pendingIndex).append(" ").append(currentPos).append(" ").append(topicCount);
        // Shifts the topic's bounds by its right padding. Example: x 10, left 4, right 2 becomes x
        // 12, left 6, right 2. The shift repeats each time this position is reported again.
        if (currentPos < dashboardItems.size() && dashboardItems.get(currentPos).getBounds() != null) {
            float high, low, origin;

            origin = dashboardItems.get(currentPos).getBounds().getPaddingRight();
            high = origin + dashboardItems.get(currentPos).getBounds().getX();
            low = origin + dashboardItems.get(currentPos).getBounds().getPaddingLeft();

            dashboardItems.get(currentPos).getBounds().setX(high);
            dashboardItems.get(currentPos).getBounds().setPaddingLeft(low);
            dashboardItems.get(currentPos).getBounds().setPaddingRight(origin);
        }

        // Three triggers: position 5 is reached with the pending index below 5; any later position
        // directly follows the pending one; or the pending position itself arrives when topicCount
        // is 3 (app 1) or 4 (other apps). Example: appId 2, pendingIndex 7, currentPos 8 matches
        // the second case.
        if ((currentPos == 5 && pendingIndex < 5) || (currentPos > 5 && pendingIndex == (currentPos - 1)) || (pendingIndex == currentPos && topicCount == (appId == 1 ? 3 : 4))) {
            if (contentContainer != null && pendingIndex < contentContainer.getChildCount()) {
                View container = contentContainer.getChildAt(pendingIndex);

                // Only topics that are not completed, whose container exists and whose id is not
                // -145 are handled.
                if (!topic.isCompleted() && container != null && topic.getId() != -145) {    //IS NOT COMPLETED

                    View topicBackContainer = container.findViewById(R.id.topicBackContainer);

                    if (topicBackContainer != null) {
                        ExpandableRelativeLayout expendableRelative = container.findViewById(R.id.expendableRelative);

                        // When the expandable part is absent or collapsed, a synthetic down/up
                        // pair at (10, 10) is sent after 200 ms, so the container's touch handling
                        // runs as if it had been tapped.
                        if (expendableRelative == null || !expendableRelative.isExpanded()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    topicBackContainer.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
                                    topicBackContainer.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
                                }
                            }, 200L);
                        }

                        // Reset once the container is found, even when it was already expanded, so
                        // the next topic shown looks the index up again.
                        pendingIndex = -1;
                    }
                }
            }
        }

        //IF CONTENT IS LOADED FOR ONE TOPIC -> CLOSE THE PROGRESS BAR
        if (appId != 1) {
            // Inside this branch appId is never 1, so the threshold is always 4: the loader closes
            // once position 4 or later is shown while it is still visible.
            if (currentPos >= (appId == 1 ? 3 : 4)) {
                LottieAnimationView progressLottie = rootView.findViewById(R.id.progressLottie);

                if (progressLottie != null && progressLottie.getVisibility() == View.VISIBLE) {
                    closeProgress(appId);
                }
            }
        }

        // The tutorial overlay is shown once, at position 5, for app 2 only, because pendingCourse
        // is cleared right after.
        if (appId == 2 && currentPos == 5 && pendingCourse != null && dashboardPresenter != null) {
            dashboardPresenter.showTutorialOverlay(pendingCourse);
            pendingCourse = null;
        }
    }

    /**
     * layoutIdRes, layoutRowRes and sectionNameCount are not used; the game always opens with flag
     * 2, empty titles, tutorial true and the topic and first subtopic of item 2.
     */
    @Override
    public void onItemShown(int layoutIdRes, int layoutRowRes, int sectionNameCount, int positionTab) {
        // Needs at least 3 items, with a Section as the first section of the first unit of item 2;
        // otherwise get or the cast throws.
        openGame(2, "", "", dashboardItems.get(2).getId(), ((Section) ((Unit) dashboardItems.get(2).getUnits().get(0)).getSections().get(0)).getSubtopicId(), true, positionTab);
    }

    @Override
    public void onSubtopicClicked(int gameTypeFlag, int topicLocation, String topicTitle, int topicId, int positionTab, String subtopicTitle, int subtopicId) {
        // The incoming gameTypeFlag is replaced. App 1 gets 1 on tab 0 or in Wi-Fi-only mode and 2
        // otherwise; every other app gets 8. Example: appId 1, positionTab 3, Wi-Fi-only off gives
        // 2, which openGame maps to RulesActivity.
        int gameTypeFlagTmp = (appId == 1) ? ((positionTab == 0 || AppUtils.isWifiOnlyMode(context)) ? 1 : 2) : 8;

        if (appId == 1 && positionTab == 0) {
            // For app 1 on tab 0 only the first half of the subtitle is kept, rounded down:
            // "abcdef" becomes "abc", and a 7-character title keeps 3.
            subtopicTitle = subtopicTitle.substring(0, subtopicTitle.length() / 2);
        }

        openGame(gameTypeFlagTmp, topicTitle, subtopicTitle, topicId, subtopicId, false, positionTab);
    }

    public final int findCurrentIndex() {
        // Returns the first index whose topic id equals the stored last opened topic, or -1 when
        // nothing is stored, the list is empty or no id matches.
        int willOpenTopicId = AppPreferences.getLastOpenedTopic(context, courseId, appId);
        int pos = -1;

        if (willOpenTopicId != -1 && dashboardItems != null && !dashboardItems.isEmpty()) {
            for (int i = 0; i < dashboardItems.size(); i++) {
                if (willOpenTopicId == dashboardItems.get(i).getId()) {
                    pos = i;
                    break;
                }
            }
        }

        return pos;
    }

    /**
     * Index of the topic to auto-open in onTopicShown; -1 means it still has to be looked up.
     */
    public int pendingIndex = -1;

    public final void showProgress() {
        // rootView must already be set; this runs from the code 101 handler and onDashboardEnd.
        final LottieAnimationView progressLottie = rootView.findViewById(R.id.progressLottie);

        if (progressLottie != null && progressLottie.getVisibility() == View.GONE) {
            // Starts the animation only while the view is GONE, so repeated calls do not
            // restart it.
            progressLottie.setAnimation("pizza_loading.json");
            progressLottie.playAnimation();

            progressLottie.setVisibility(View.VISIBLE);

            // The fade runs to alpha 1, so a loader faded to 0 by closeProgress becomes visible
            // again.
            progressLottie.animate()
                    .alpha(1f)
                    .setDuration(650L)
                    .start();
        }

        // Hides the content, the no-content message and the download wait layout, so only the
        // loader is visible.
        if (contentContainer != null) {
            contentContainer.setVisibility(View.INVISIBLE);
        }

        LinearLayout waitLayout = rootView.findViewById(R.id.no_content);

        if (waitLayout != null) {
            waitLayout.setVisibility(View.GONE);
        }

        View downloadingLayout = rootView.findViewById(R.id.dashboard_wait_layout);

        if (downloadingLayout != null) {
            downloadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The appId parameter hides the field: the show and reload tests below use the parameter,
     * while the content check uses this.appId.
     */
    public final void closeProgress(final int appId) {
        new StringBuilder().append("closeProgress ").append(appId);

        // Does nothing once the activity is gone or finishing, because getResources below needs an
        // attached fragment.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        //Hide progress bar
        if (rootView != null) {
            final LottieAnimationView progressLottie = rootView.findViewById(R.id.progressLottie);

            if (progressLottie != null && progressLottie.getVisibility() == View.VISIBLE) {
                // Visibility goes to GONE immediately; the alpha is also animated to 0, which is
                // the starting point for the fade-in in showProgress.
                progressLottie.setVisibility(View.GONE);

                progressLottie.animate()
                        .alpha(0f)
                        .setDuration(650L)
                        .start();
            }

            LinearLayout waitLayout = rootView.findViewById(R.id.no_content);

            if (waitLayout != null) {
                TextView noContentTextView = waitLayout.findViewById(R.id.no_content_text_view);

                if (noContentTextView != null) {
                    noContentTextView.setText(getResources().getString(R.string.app_no_content_text));
                }
            }

            AvailabilityChecker availabilityChecker = new AvailabilityChecker(context);
            // mAppId holds the current course id from AppUtils.getCurrentCourseId and is passed
            // wherever a course id is expected below.
            int mAppId = AppUtils.getCurrentCourseId(context);

            View downloadingWaitLayout = rootView.findViewById(R.id.dashboard_wait_layout);

            if (downloadingWaitLayout != null) {
                TextView waitMessageOneTextView = downloadingWaitLayout.findViewById(R.id.wait_text_one);
                // Both wait texts are reset on every call, before the layout's visibility is
                // decided.
                waitMessageOneTextView.setText(getResources().getString(R.string.downloading_wait_message_1));

                TextView waitMessageTwoTextView = downloadingWaitLayout.findViewById(R.id.wait_text_two);
                waitMessageTwoTextView.setText(getResources().getString(R.string.downloading_wait_message_2));

                int status = availabilityChecker.getDownloadStatus(mAppId, isUnlocked);

                // show is false only for app 1 with a stored download error and a status of 3 or
                // 5. Example: appId 1, error present, status 5 gives false.
                boolean show = (appId != 1 || !AppUtils.hasDownloadError(context, mAppId) || (status != 3 && status != 5));
                // Apps other than 2 and 3 always allow a reload; for 2 and 3 the result comes from
                // AppUtils.isReloadAllowed.
                boolean reload = appId != 2 && appId != 3 || AppUtils.isReloadAllowed(context, appId, mAppId);

                //If is one of them, we need hide content and show message for downloading un finish
                if (dashboardItems == null || dashboardItems.isEmpty() || (this.appId == 1 && !show) || (this.appId != 1 && !reload)) {
                    // Reached when there are no items, app 1 must not show content, or another app
                    // is not allowed to reload; the content is hidden in each case.
                    if (contentContainer != null) {
                        contentContainer.setVisibility(View.INVISIBLE);
                    }

                    // The download wait layout replaces the no-content message when show is false
                    // or the status is 5 with a stored error.
                    if (!show || (status == 5 && AppUtils.hasDownloadError(context, mAppId))) {
                        //hide "No content" text view
                        if (waitLayout != null) {
                            waitLayout.setVisibility(View.GONE);
                        }

                        // Resetting to 0 makes the next code 101 event show the loader and load
                        // again.
                        dataState = 0;

                        //show the downloading wait layout
                        downloadingWaitLayout.setVisibility(View.VISIBLE);

                        String tagBar, tagText;

                        // The tag is built from the course id, so for course 16 the bar becomes
                        // "1_16_1_1_bar" and the text "1_16_1_1_text".
                        tagBar = "1" + '_' + mAppId + '_' + "1" + '_' + "1";
                        tagText = tagBar;

                        ImageView iVRetryDownload = rootView.findViewById(R.id.wait_download_retry_image);
                        ProgressBar progressBar = rootView.findViewById(R.id.wait_progress_download);

                        progressBar.setProgressDrawable(DrawableLoader.getDrawable(context, R.drawable.download_background_2));
                        iVRetryDownload.setVisibility(View.GONE);

                        progressBar.setTag(tagBar + "_bar"); //or tagText+"_bar" the same

                        final TextView progress = rootView.findViewById(R.id.wait_downloading_progress);
                        progress.setTag(tagText + "_text");

                        // The status is read again here; only status 5 switches the bar to the
                        // error drawable and shows the retry icon.
                        if (availabilityChecker.getDownloadStatus(mAppId, isUnlocked) == 5) {
                            progress.setText(R.string.downloading_wait_retry_button);
                            progressBar.setProgress(0);
                            progressBar.setProgressDrawable(DrawableLoader.getDrawable(context, R.drawable.download_background_2_error));
                            iVRetryDownload.setVisibility(View.VISIBLE);

                            // The click listener checks the status again when tapped, so taps
                            // after the status leaves 5 do nothing.
                            progressBar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (availabilityChecker.getDownloadStatus(mAppId, isUnlocked) == 5) {
                                        if (AppUtils.getConnectionType(context) != 0) {
                                            // A nonzero connection type allows a retry: type 1
                                            // asks for confirmation in a dialog first, any other
                                            // nonzero type downloads at once, and type 0 shows the
                                            // internet connection dialog.
                                            if (AppUtils.getConnectionType(context) == 1) {
                                                MessageDialog dialog = new MessageDialog(context);
                                                dialog.showSimple(
                                                        context.getResources().getString(R.string.level_download_on_mobile_data_title),
                                                        context.getResources().getString(R.string.level_download_on_mobile_data_message),
                                                        context.getResources().getString(R.string.level_download_on_mobile_data_button_cancel),
                                                        context.getResources().getString(R.string.level_download_on_mobile_data_button_ok),
                                                        true);

                                                dialog.setListeners(new MessageDialog.ButtonListener() {
                                                    @Override
                                                    public boolean onRightClick() {
                                                        // Confirming starts the download and resets the bar
                                                        // to "0%" with the normal drawable and no retry
                                                        // icon, the same steps as the direct branch below.
                                                        ContentDownloadManager.getInstance(context, isUnlocked).downloadAlphabet();
                                                        progress.setText("0%");
                                                        progressBar.setProgressDrawable(DrawableLoader.getDrawable(context, R.drawable.download_background_2));
                                                        iVRetryDownload.setVisibility(View.GONE);

                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onLeftClick() {
                                                        return false;
                                                    }
                                                });
                                            }
                                            else {
                                                ContentDownloadManager.getInstance(context, isUnlocked).downloadAlphabet();
                                                progress.setText("0%");
                                                progressBar.setProgressDrawable(DrawableLoader.getDrawable(context, R.drawable.download_background_2));
                                                iVRetryDownload.setVisibility(View.GONE);
                                            }
                                        }
                                        else {
                                            InfoDialog infoDialog = new InfoDialog();

                                            infoDialog.showInfo(
                                                    context,
                                                    context.getString(R.string.internet_connection_title),
                                                    context.getString(R.string.internet_connection_message)
                                            );
                                        }
                                    }
                                }
                            });
                        }
                    }
                    else if (waitLayout != null) {
                        // Content is hidden but no download is pending, so the no-content message
                        // is shown instead.
                        waitLayout.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Items exist and the gates pass, so both messages are hidden and the list is
                    // shown.
                    if (waitLayout != null) {
                        waitLayout.setVisibility(View.GONE);
                    }

                    downloadingWaitLayout.setVisibility(View.GONE);

                    if (contentContainer != null) {
                        contentContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Lessons in the order the generator reported them; read by the generator's next run,
     * closeProgress, containsTopic and openGame.
     */
    public ArrayList<Lesson> dashboardItems = new ArrayList<>();

    public final boolean containsTopic(int topicId, int subtopicId) {
        boolean contains = false;

        // Linear scan that stops at the first item whose id and first subtopic id both match; the
        // result feeds the "firstRule" extra in openGame.
        for (int i = 0; i < dashboardItems.size(); i++) {
            if (dashboardItems.get(i).getId() == topicId) {
                // Assumes every item with a matching id has at least one unit whose first section
                // is a Section.
                if (((Section) ((Unit) dashboardItems.get(i).getUnits().get(0)).getSections().get(0)).getSubtopicId() == subtopicId) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    public final void openGame(int gameTypeFlag, String topicTitle, String subtopicTitle, int topicId, int SubtopicId, boolean tutorial, int positionTab) {
        Class<?> cls = null;

        // App 1 opens RulesActivity for flag 2 and AbcActivity for any other flag; every other app
        // opens wpActivity.
        if (appId == 1) {
            if (gameTypeFlag == 2) {
                cls = RulesActivity.class;
            }
            else {
                cls = AbcActivity.class;
            }
        }
        else {
            cls = wpActivity.class;
        }

        Intent intent = new Intent(context, cls);
        Bundle bundle = new Bundle();

        bundle.putInt("gameTypeFlag", gameTypeFlag);
        bundle.putInt("reviewAppID", appId);
        bundle.putInt("TopicID", topicId);
        bundle.putInt("SubtopicID", SubtopicId);

        bundle.putString("TopicTitleGame", topicTitle);
        bundle.putString("SubtopicTitleGame", subtopicTitle);

        // The word list is loaded on the calling thread before the activity starts, using this
        // app's level ids and the stored settings.
        GameListLoader gameListLoader = new GameListLoader(
                context,
                gameTypeFlag,
                AppUtils.getCurrentCourseId(context),
                AppUtils.getNativeLanguageId(context),
                new AvailabilityChecker(context).getLevelIds(appId),
                topicId,
                SubtopicId,
                AppPreferences.getSettings(context)
        );

        // The words go into a serializable holder so they can travel in the Intent extras.
        WordListHolder listHolder = new WordListHolder(gameListLoader.loadAllWords(appId));

        bundle.putSerializable("listWordsID", listHolder);

        // Apps other than 1 also receive the tab position and the whole dashboard list wrapped in
        // a Module.
        if (appId != 1) {
            bundle.putInt("topicPosition", positionTab);
            bundle.putSerializable("wpDashboardListData", new Module(dashboardItems));
        }

        if (appId == 1) {
            bundle.putBoolean("firstRule", containsTopic(topicId, SubtopicId));
            bundle.putBoolean("tutorialAlphabet", tutorial);
        }

        intent.putExtras(bundle);
        ((MainActivity) context).overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        // Starting through the fragment sends the result back to this fragment under request code
        // 777.
        startActivityForResult(intent, 777);
    }

    public final void initSwipeRefresh(View view) {
        final SwipeRefreshLayout mSwipeLayout = view.findViewById(R.id.swipeLayoutDashboard);

        if (mSwipeLayout != null) {
            mSwipeLayout.setColorSchemeResources(R.color.words_toolbar_background_color);
            // The swipe spinner is dismissed at once; sync progress is shown through showSync and
            // the bus events instead.
            mSwipeLayout.setRefreshing(false);

            mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mSwipeLayout.setRefreshing(false);

                    Application application = (Application) ((BaseSignInActivity) context).getApplication();

                    // A refresh starts a sync only when no data sync is already running; otherwise
                    // the swipe does nothing.
                    if (!application.isDataSyncing()) {
                        final int learnLanguageId = AppUtils.getCurrentCourseId(context);
                        // The sync status for this course and app is reset to false before the new
                        // sync starts.
                        AppPreferences.setSynchronizationStatus(context, learnLanguageId, appId, false);

                        if (downloadManager == null) {
                            downloadManager = new DownloadManager();
                        }

                        downloadManager.setProgressCallback(new DownloadManager.ProgressCallback() {
                            @Override
                            public boolean onStartDownload(int courseId, int appIdDownload) {
                                new StringBuilder().append("1 Course: ").append(courseId).append(" AppID: ").append(appIdDownload).append(" onStartDownload");
                                return false;
                            }

                            @Override
                            public boolean onCancel(int courseId, int appIdDownload) {
                                new StringBuilder().append("1 Course: ").append(courseId).append(" AppID: ").append(appIdDownload).append(" onCancel");

                                // A cancelled download reloads the dashboard only when it is still
                                // empty; see reloadIfStale.
                                reloadIfStale(appIdDownload);

                                return false;
                            }

                            @Override
                            public boolean onStartUpload(int courseId, int appIdDownload) {
                                new StringBuilder().append("1 Course: ").append(courseId).append(" AppID: ").append(appIdDownload).append(" onStartUpload");
                                return false;
                            }

                            @Override
                            public boolean onUploaded(int courseId, int appIdDownload, boolean isFinish) {
                                new StringBuilder().append("1 Course: ").append(courseId).append(" AppID: ").append(appIdDownload).append(" onUploaded ").append(isFinish);

                                // A finished upload posts a code 4 Progress for the downloading
                                // app. Otherwise the dash-tab flag is cleared and a code 101 event
                                // is posted, which lets the dataState 2 branch of onMessageEvent
                                // reload.
                                if (isFinish) {
                                    EventBus.getDefault().post(new Progress(4, appIdDownload, false));
                                }
                                else {
                                    AppPreferences.disableDashTabApp(context, appId);
                                    EventBus.getDefault().post(new ReloadEvent(appId, 101));
                                }

                                return false;
                            }

                            @Override
                            public boolean onEndSuccessfully(int courseId, int appIdDownload) {
                                new StringBuilder().append("onEndSuccessfully ").append(learnLanguageId).append(" ").append(appIdDownload);
                                // A successful end starts a CloudSync run.
                                CloudSync cloudSync = new CloudSync(context);
                                cloudSync.startSync();

                                return false;
                            }

                            @Override
                            public boolean onDownloaded(int courseId, int appIdDownload) {
                                new StringBuilder().append("1 Course: ").append(courseId).append(" AppID: ").append(appIdDownload).append(" onDownloaded");
                                return false;
                            }
                        });

                        // Runs with the current course and this appId; progress arrives through
                        // the callback set above.
                        downloadManager.startSync(context, learnLanguageId, appId, 1);
                    }
                }
            });
        }
    }


    public final void hideSyncLoading() {
        // rootView must already be set; code 105 events and showSync without a connection call
        // this.
        final LottieAnimationView syncLoadingView = rootView.findViewById(R.id.syncLoadingView);

        if (syncLoadingView != null && syncLoadingView.getVisibility() == View.VISIBLE) {
            // The view is GONE at once and a 450 ms fade-out runs; when it ends the Lottie
            // animation itself is cancelled.
            syncLoadingView.setVisibility(View.GONE);

            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(450L);
            alpha.setInterpolator(new AccelerateDecelerateInterpolator());
            syncLoadingView.startAnimation(alpha);

            alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    syncLoadingView.cancelAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    public final void showSync() {
        new StringBuilder().append(appId).append(" ");

        // Without a connection the sync indicator is hidden instead of shown.
        if (AppUtils.getConnectionType(context) != 0) {
            LottieAnimationView syncLoadingView = rootView.findViewById(R.id.syncLoadingView);

            // Runs only while the view is GONE, so repeated code 104 events do not restart the
            // animation.
            if (syncLoadingView != null && syncLoadingView.getVisibility() == View.GONE) {
                syncLoadingView.setAnimation("synchronization.json");
                syncLoadingView.playAnimation();

                syncLoadingView.setVisibility(View.VISIBLE);

                syncLoadingView.animate()
                        .alpha(1f)
                        .setDuration(450L)
                        .start();
            }
        }
        else {
            hideSyncLoading();
        }
    }

    // Reloads the dashboard when it is still empty after a cancelled download
    public final void reloadIfStale(int appIdDownload) {
        // Covers both a null and an empty list.
        boolean isEmpty = dashboardItems == null || dashboardItems.isEmpty();

        // Also requires one of: the course changed since the last load, the download was for app 2
        // or 3, or it was for app 1 while the alphabet is not ready. Example: empty list and
        // appIdDownload 2 sets dataState 0 and posts 101, which shows the loader and loads again
        // if the learn tab is current.
        if (isEmpty && (courseId != AppUtils.getCurrentCourseId(context) || appIdDownload == 2 || appIdDownload == 3
                || appIdDownload == 1 && !AppUtils.isAlphabetReady(context))) {
            dataState = 0;
            // onMessageEvent ignores events whose appId differs, so only the fragment with this
            // appId handles this one.
            EventBus.getDefault().post(new ReloadEvent(appId, 101));
        }
    }
}
