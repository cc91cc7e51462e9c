/*
 * Hosts a swipeable dashboard of up to three tabs and keeps their data loaded and synchronized.
 * onCreateView inflates the layout and stores the activity as context, then onViewCreated builds
 * the tab list and wires the pager, adapter and tab binder before setupDashboard starts config
 * sync and either cloud synchronization or a local page load. Loading chains through loadPages,
 * reloadPages and fetchContent; each step disables a tab flag and posts ReloadEvent messages, and
 * the last one uploads progress totals. Progress events arrive on the main thread while the
 * fragment is registered, from onStart until onDestroyView, and trigger resets and reloads.
 */
package app.dashboard;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import config.ConfigSyncTask;
import app.events.Progress;
import app.events.ReloadEvent;
import app.model.DashPage;
import app.model.ProgressTotals;
import pager.DashPagerAdapter;
import app.perf.PerformanceTracer;
import progress.DashPagesTask;
import progress.ProgressTotalsTask;
import app.progress3.SettingsStore;
import app.progress3.StreakRepository;
import app.signin.BaseSignInActivity;
import app.sync.CloudSync;
import app.sync.SyncManager;
import tabs.DashTabsBinder;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.CustomToolbar;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DashboardFragment extends Fragment {
    private View view;
    private CustomToolbar customPagerDashboard;
    private Context context;

    /**
     * Tab ids 1 to 3 in pager order; a page position maps back to an id through saveSelectedTab or
     * saveSelectedTabShifted.
     */
    private ArrayList<Integer> tabsToShow = new ArrayList<>();

    /**
     * progressTask loads pages for tab 2 and reloadTask for tab 3; they are kept so a newer
     * request or cancelAsync can stop a running one.
     */
    private DashPagesTask progressTask, reloadTask;
    private ProgressTotalsTask syncTask;
    private ConfigSyncTask configTask;
    /**
     * lastState caches premium status so onResume can detect a change; initDash stays true until
     * setupDashboard has finished and blocks the selected-tab reload in onResume.
     */
    private boolean lastState, initDash = true;
    /**
     * Kept so that a pager rebuild can remove the previous listener before adding a new one, which
     * stops tab selections being saved more than once.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public DashboardFragment() {
        // Required empty public constructor
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Waits 150 ms before reading the current tab, then runs the light refresh unless the
        // review menu tab is showing; the pager is rebuilt only if the number of visible tabs
        // changed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (((MainActivity) context).currentTab != R.id.dash_menu_review)
                    initLayoutsToolbar();
            }
        }, 150);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = PerformanceTracer.startTrace("DashboardFragment");
        super.onViewCreated(view, savedInstanceState);
        // Must run before initLayoutsToolbar(view), because the adapter and binder are built from
        // tabsToShow.
        prepareTabs();
        initLayoutsToolbar(view);

        // Baseline premium state for the current course, compared in onResume.
        lastState = SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context));
        trace.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.dashboard_fragment_base_learn,
                container, false);

        // Later code casts this context to MainActivity and BaseSignInActivity, so the hosting
        // activity must be both.
        context = getActivity();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onStart, so events stop reaching this fragment once its
        // view is gone.
        EventBus.getDefault().unregister(DashboardFragment.this);
        cancelAsync();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is undone in onDestroyView rather than onStop, so onStart can run while the
        // fragment is still registered; EventBus throws on a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(DashboardFragment.this)) {
            EventBus.getDefault().register(DashboardFragment.this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the tab layout only when the learn menu tab is current.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() instanceof MainActivity && ((MainActivity) getContext()).currentTab == R.id.dash_menu_learn)
                    initLayoutsToolbar();
            }
        }, 150);

        // A changed premium state sends a Progress event with id 4; otherwise, once the dashboard
        // is initialised, only the selected tab is reloaded.
        boolean state = SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context));
        if (lastState != state) {
            lastState = state;
            EventBus.getDefault().post(new Progress(4, AppUtils.getSelectedDashTab(context), true));
        } else {
            if (!initDash)
                EventBus.getDefault().post(new ReloadEvent(AppUtils.getSelectedDashTab(context), 101));
        }
    }

    /**
     * Id 1 resets the dashboard and restarts config sync, id 2 disables tab 1 and reloads it, and
     * id 3 resets all tabs and reloads each of them. Id 4 branches on getTotal: 2 runs loadPages
     * with the event values and isDone as isInit, 3 runs reloadPages, and 1 acts like id 2. Other
     * ids are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Progress event) {
        if (event != null) {
            switch (event.getId()) {
                case 1:
                    resetDashboard();
                    loadConfig();
                    break;
                case 2:
                    AppPreferences.disableDashTabApp(context, 1);
                    EventBus.getDefault().post(new ReloadEvent(1, 101));
                    break;
                case 3:
                    AppPreferences.resetDashTabs(context);
                    EventBus.getDefault().post(new ReloadEvent(1, 101));
                    EventBus.getDefault().post(new ReloadEvent(2, 101));
                    EventBus.getDefault().post(new ReloadEvent(3, 101));
                    break;
                case 4:
                    if (event.getTotal() == 2) {
                        loadPages(AppUtils.getCurrentCourseId(context), event.getValues(), event.isDone());
                    }

                    if (event.getTotal() == 3) {
                        reloadPages(event.getValues());
                    }

                    if (event.getTotal() == 1) {
                        AppPreferences.disableDashTabApp(context, 1);
                        EventBus.getDefault().post(new ReloadEvent(1, 101));
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the list in place: ids 2 and 3 are always present, and id 1 comes first unless it
     * is hidden. For example, hidden gives [2, 3] at positions 0 and 1.
     */
    private void prepareTabs() {
        if (tabsToShow != null) {
            tabsToShow.clear();
        }

        if (!AppUtils.isFirstDashTabHidden(context))
            tabsToShow.add(1);
        tabsToShow.add(2);
        tabsToShow.add(3);
    }

    /**
     * Full pager rebuild; it does nothing when view is null. An IllegalStateException posts
     * reloads for every tab except the selected one, delayed i * 500 ms; with tab 2 selected, tab
     * 1 reloads at 500 ms and tab 3 at 1500 ms. Any other exception is swallowed.
     */
    private void initLayoutsToolbar(View view) {
        if (view != null)
            try {
                customPagerDashboard = view.findViewById(R.id.basePagerDashboard);
                DashPagerAdapter adapter = new DashPagerAdapter(getChildFragmentManager(), tabsToShow);

                if (customPagerDashboard != null) {
                    // A limit of 2 keeps all three pages alive on either side of the current one.
                    customPagerDashboard.setOffscreenPageLimit(2);

                    if (pageChangeListener != null)
                        customPagerDashboard.removeOnPageChangeListener(pageChangeListener);
                    pageChangeListener = new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {

                        }

                        @Override
                        public void onPageSelected(int i) {
                            // The position-to-id mapping depends on whether tab 1 is hidden,
                            // matching the list built in prepareTabs.
                            if (AppUtils.isFirstDashTabHidden(context))
                                saveSelectedTabShifted(i);
                            else
                                saveSelectedTab(i);
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                        }
                    };
                    customPagerDashboard.addOnPageChangeListener(pageChangeListener);

                    customPagerDashboard.setAdapter(adapter);

                    new DashTabsBinder((MainActivity) context, customPagerDashboard, tabsToShow);

                    // Runs on every full rebuild, so a change in tab count also restarts config
                    // sync and data loading.
                    setupDashboard();
                }
            } catch (IllegalStateException e) {
                if (context != null) {
                    // Reload the other tabs with a staggered delay
                    for (int i = 1; i < 4; i++) {
                        if (i != AppUtils.getSelectedDashTab(context)) {
                            int finalI = i;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        EventBus.getDefault().post(new ReloadEvent(finalI, 101));
                                    }
                                }
                            }, i * 500);
                        }
                    }
                }
            } catch (Exception ignored) {

            }
    }

    /**
     * With tab 1 hidden, position 0 is tab 2 and position 1 is tab 3; each position is stored as
     * the selected tab and its page reloaded. Other positions are ignored.
     */
    private void saveSelectedTabShifted(int position) {
        switch (position) {
            case 0:
                AppUtils.setSelectedDashTab(context, 2);
                EventBus.getDefault().post(new ReloadEvent(2, 101));
                break;
            case 1:
                AppUtils.setSelectedDashTab(context, 3);
                EventBus.getDefault().post(new ReloadEvent(3, 101));
                break;
        }
    }

    /**
     * Positions 0, 1 and 2 map to tab ids 1, 2 and 3; the choice is stored and the matching tab
     * reloaded.
     */
    private void saveSelectedTab(int position) {
        switch (position) {
            case 0:
                AppUtils.setSelectedDashTab(context, 1);
                EventBus.getDefault().post(new ReloadEvent(1, 101));
                break;
            case 1:
                AppUtils.setSelectedDashTab(context, 2);
                EventBus.getDefault().post(new ReloadEvent(2, 101));
                break;
            case 2:
                AppUtils.setSelectedDashTab(context, 3);
                EventBus.getDefault().post(new ReloadEvent(3, 101));
                break;
        }
    }

    /**
     * Light refresh that does nothing until the pager has been found. It recomputes the tabs and
     * compares only the list size: a change, for example from 3 to 2 when tab 1 becomes hidden,
     * forces a full rebuild, otherwise only the tab strip is rebound.
     */
    private void initLayoutsToolbar() {
        if (customPagerDashboard != null) {
            int prevSum = 0;

            if (tabsToShow != null) {
                prevSum = tabsToShow.size();
            }

            prepareTabs();

            if (prevSum != tabsToShow.size()) {
                initLayoutsToolbar(view);
            } else {
                new DashTabsBinder((MainActivity) context, customPagerDashboard, tabsToShow);
            }
        }
    }

    /**
     * Cancels only tasks in the RUNNING state; pending or finished tasks are left alone, and the
     * fields are not cleared.
     */
    private void cancelAsync() {
        if (progressTask != null && progressTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressTask.cancel(true);
        }

        if (reloadTask != null && reloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            reloadTask.cancel(true);
        }

        if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
            syncTask.cancel(true);
        }

        if (configTask != null && configTask.getStatus() == AsyncTask.Status.RUNNING) {
            configTask.cancel(true);
        }
    }

    /**
     * Starts config sync first. A signed-in user with a nonzero course id has sync status cleared
     * for tabs 1 to 3, then gets a full synchronization on first start-up or a status check later;
     * everyone else gets a local page load with isInit true.
     */
    private void setupDashboard() {
        loadConfig();

        // The value is the current course id and is passed as the tab argument below.
        final int tab = AppUtils.getCurrentCourseId(context);

        if (((BaseSignInActivity) context).isUserSignedIn() && AppUtils.getCurrentCourseId(context) != 0) {
            final int selectedTab = AppUtils.getSelectedDashTab(context);

            AppPreferences.setSynchronizationStatus(context, tab, 1, false);
            AppPreferences.setSynchronizationStatus(context, tab, 2, false);
            AppPreferences.setSynchronizationStatus(context, tab, 3, false);

            if (AppPreferences.isFirstApplicationStartUp(context)) {
                new SyncManager().startSynchronization(context, selectedTab, 2, 2);
            } else {
                new SyncManager().checkUserStatus(context, false, 2);
            }
        } else
            loadPages(tab, null, true);

        initDash = false;
    }

    /**
     * Allows at most one config sync at a time: the field is cleared only in the completion
     * callback, so calls made while a sync runs do nothing.
     */
    private void loadConfig() {
        if (configTask == null) {
            configTask = new ConfigSyncTask(context);
            configTask.setCompletionCallback(new ConfigSyncTask.SyncCallback() {
                @Override
                public void onResult(boolean synced) {
                    configTask = null;
                }
            });
            configTask.startSync();
        }
    }

    /**
     * Cancels an earlier running load and starts a new one for tab 2. On completion it disables
     * the tab 2 flag and reloads that tab. Signed-in users then fetch totals only when isInit is
     * false, while signed-out users chain into reloadPages only when it is true; for example, a
     * signed-out setupDashboard runs loadPages, then reloadPages, then fetchContent.
     */
    private void loadPages(final int tab, final ArrayList<Integer> values, final boolean isInit) {
        if (progressTask != null && progressTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressTask.cancel(true);
        }
        progressTask = new DashPagesTask(context, values);
        progressTask.setOnPagesLoadedListener(new DashPagesTask.OnPagesLoadedListener() {
            @Override
            public void onPagesLoaded(ArrayList<DashPage> listPages) {
                AppPreferences.disableDashTabApp(context, 2);
                EventBus.getDefault().post(new ReloadEvent(2, 101));

                if (((BaseSignInActivity) context).isUserSignedIn()) {
                    if (!isInit)
                        fetchContent();
                } else {
                    if (isInit)
                        reloadPages(null);
                }
            }
        });
        progressTask.execute(tab, 2);
    }

    /**
     * Same pattern for tab 3, using the current course id; completion always continues to
     * fetchContent.
     */
    private void reloadPages(final ArrayList<Integer> values) {
        final int tab = AppUtils.getCurrentCourseId(context);
        if (reloadTask != null && reloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            reloadTask.cancel(true);
        }

        reloadTask = new DashPagesTask(context, values);
        reloadTask.setOnPagesLoadedListener(new DashPagesTask.OnPagesLoadedListener() {
            @Override
            public void onPagesLoaded(ArrayList<DashPage> listPages) {
                AppPreferences.disableDashTabApp(context, 3);
                EventBus.getDefault().post(new ReloadEvent(3, 101));

                fetchContent();
            }
        });
        reloadTask.execute(tab, 3);
    }

    /**
     * Skipped on first start-up. Unlike the page loads, a running totals task is never cancelled:
     * a new one starts only when none is running.
     */
    private void fetchContent() {
        if (!AppPreferences.isFirstApplicationStartUp(context)) {
            final int tab = AppUtils.getCurrentCourseId(context);
            final String table = AppUtils.getProgressTableName(context, 2);
            final String table2 = AppUtils.getProgressTableName(context, 3);

            if (syncTask == null || syncTask.getStatus() != AsyncTask.Status.RUNNING) {
                syncTask = new ProgressTotalsTask(context, table, table2);
                syncTask.setOnTotalsLoadedListener(new ProgressTotalsTask.OnTotalsLoadedListener() {
                    @Override
                    public void onTotalsLoaded(ProgressTotals o) {
                        // When sync is allowed, saves and uploads the totals for tabs 1 to 3; tabs
                        // 2 and 3 use the first element of their arrays. It then uploads earnings,
                        // reloads all three tabs and runs the streak repository.
                        if (AppUtils.isSyncAllowed(context)) {
                            CloudSync sync = new SyncManager();

                            sync.saveTotalProgress(context, tab, 1, o.getTabOneProgress(), AppUtils.currentTimeMillis());
                            sync.uploadCourseProgress(context, tab, 1, o.getTabOneProgress());

                            sync.saveTotalProgress(context, tab, 2, o.getTabTwoProgress()[0], AppUtils.currentTimeMillis());
                            sync.uploadCourseProgress(context, tab, 2, o.getTabTwoProgress()[0]);


                            sync.saveTotalProgress(context, tab, 3, o.getTabThreeProgress()[0], AppUtils.currentTimeMillis());
                            sync.uploadCourseProgress(context, tab, 3, o.getTabThreeProgress()[0]);

                            sync.startEarningsUpload(context, tab);

                            EventBus.getDefault().post(new ReloadEvent(1, 101));
                            EventBus.getDefault().post(new ReloadEvent(2, 101));
                            EventBus.getDefault().post(new ReloadEvent(3, 101));

                            new StreakRepository(context).execute(false);
                        }
                    }
                });
                syncTask.execute(tab);
            }
        }
    }

    /**
     * Resets every tab, reloads them all and restarts data loading, then rebuilds the layout after
     * 150 ms unless the review menu tab is showing.
     */
    private void resetDashboard() {
        AppPreferences.resetDashTabs(context);
        EventBus.getDefault().post(new ReloadEvent(1, 101));
        EventBus.getDefault().post(new ReloadEvent(2, 101));
        EventBus.getDefault().post(new ReloadEvent(3, 101));

        refreshData();

        if (((MainActivity) context).currentTab != R.id.dash_menu_review) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initLayoutsToolbar();
                    new DashTabsBinder((MainActivity) context, customPagerDashboard, tabsToShow);
                }
            }, 150);
        }
    }

    /**
     * Same branch as in setupDashboard, but signed-in users always get a full synchronization, and
     * neither config sync nor initDash is touched.
     */
    private void refreshData() {
        final int tab = AppUtils.getCurrentCourseId(context);

        if (((BaseSignInActivity) context).isUserSignedIn() && AppUtils.getCurrentCourseId(context) != 0) {
            AppPreferences.setSynchronizationStatus(context, tab, 1, false);
            AppPreferences.setSynchronizationStatus(context, tab, 2, false);
            AppPreferences.setSynchronizationStatus(context, tab, 3, false);

            new SyncManager().startSynchronization(context, AppUtils.getSelectedDashTab(context), 2, 2);
        } else
            loadPages(tab, null, true);
    }
}
