package performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.greenrobot.eventbus.EventBus;

import app.dashboard.FreshInstall;
import app.progress2.Step;
import app.model.CompletedGame;
import app.progress3.BeeRewardDisplay;
import app.progress3.ProgressTask;
import app.util.AppUtils;

/**
 * The progress screen and its learning graphs, shown in MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // A fresh install whose splash has copied the bundled databases; no one signed in.
        context = FreshInstall.prepare(true);
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void headerShowsEarnedBeesAndFlowers() {
        // A finished game's reward, stored as EndGameFragment stores it.
        new BeeRewardDisplay().addFlowers(context, 2, 25, 7);

        View screen = openPerformance();
        assertEquals("7", text(screen, R.id.leftCountTxt));
        assertEquals("7", text(screen, R.id.topCountTxt));
        assertEquals("25", text(screen, R.id.rightCountTxt));
        // A guest is offered to register.
        assertNotNull(screen.findViewById(R.id.register_button));
        // Experience since a date; the daily goal row shows today's minutes.
        assertTrue(text(screen, R.id.experienceTxt).matches("Experience since \\d{1,2} \\p{L}+ \\d{4}"));
        assertTrue(text(screen, R.id.dailyGoalTxt).endsWith("min today"));
    }

    /** The day's study time, as a lesson stores it, shows in the graph and under it. */
    @Test
    public void graphsShowTheDaysStudyTime() throws Exception {
        new app.progress3.StreakRepository().addDuration(context, AppUtils.getCurrentCourseId(context), 11000);

        View screen = openPerformance();
        androidx.viewpager.widget.ViewPager sections = pager(screen);
        sections.setCurrentItem(sections.getAdapter().getCount() - 2);
        idle(2000);
        View page = ((androidx.fragment.app.Fragment) sections.getAdapter().instantiateItem(sections, sections.getCurrentItem())).getView();
        for (int i = 0; i < 100 && findById(page, R.id.itemsTimeTxt) == null; i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertEquals(context.getString(R.string.stats_best_time, "11 s"), text(page, R.id.itemsTimeTxt));
        com.norvotix.widgets.graphPerformance.GraphView graph = findById(page, R.id.graphView);
        assertEquals(11 / 60f, graph.records.get(6).progress, 0.001f);
    }

    @Test
    public void graphsShowTheLastSevenDaysOfWords() throws Exception {
        // With stored progress the graph loads through StatsLoaderTask (without, it draws defaults).
        ArrayList<CompletedGame> answers = new ArrayList<>();
        answers.add(new CompletedGame(2, 1, 1, 201, 208, 3, "evet", 1, true));
        ProgressTask task = new ProgressTask(context, AppUtils.getCurrentCourseId(context), answers, 8);
        task.execute();
        for (int i = 0; i < 100 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            idle(100);
        }

        View screen = openPerformance();
        // The words page (the pages end with words and phrases), its first graph: words by day, from six days ago to today.
        androidx.viewpager.widget.ViewPager sections = pager(screen);
        sections.setCurrentItem(sections.getAdapter().getCount() - 2);
        idle(2000);
        View words = ((androidx.fragment.app.Fragment) sections.getAdapter().instantiateItem(sections, sections.getCurrentItem())).getView();
        TextView best = findById(words, R.id.itemsTxt);
        assertEquals(context.getString(R.string.stats_best_result_words, "0"), best.getText().toString());
        LinearLayout labels = ((View) best.getParent().getParent()).findViewById(R.id.controllerContainer);
        assertNotNull(labels);
        assertEquals(7, labels.getChildCount());
        SimpleDateFormat format = new SimpleDateFormat("d MMM", Locale.getDefault());
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(AppUtils.getCurrentDayTime());
        assertEquals(format.format(day.getTime()), ((TextView) labels.getChildAt(6)).getText().toString());
        day.add(Calendar.DAY_OF_MONTH, -6);
        assertEquals(format.format(day.getTime()), ((TextView) labels.getChildAt(0)).getText().toString());
    }

    /**
     * The review tab's Progress page is the progress screen; a sign-in request from a dialog
     * (Step 18) opens it with its account header, also when the tab shows another page.
     */
    @Test
    public void signInRequestOpensProgressPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        EventBus.getDefault().post(new Step(18));
        idle(1000);
        review.ReviewFragment tab = (review.ReviewFragment) activity.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_2131362307");
        assertTrue(tab.getChildFragmentManager().findFragmentByTag("performance_fragment") instanceof PerformanceFragment);
        assertNotNull(findById(tab.getView(), R.id.register_button));

        tab.reviewTab.performClick();
        idle(500);
        assertNull(tab.getChildFragmentManager().findFragmentByTag("performance_fragment"));
        EventBus.getDefault().post(new Step(18));
        idle(1000);
        assertNotNull(findById(tab.getView(), R.id.register_button));
    }

    /** At full scroll the Progress page's last row ends above the bottom bar. */
    @Test
    public void progressPageEndsAboveTheBottomBar() {
        MainActivity activity = progressTab();
        androidx.core.widget.NestedScrollView scroll = activity.findViewById(R.id.performance_scroll);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        idle(500);
        ViewGroup rows = activity.findViewById(R.id.performance_recycle_view);
        assertTrue(rect(rows.getChildAt(rows.getChildCount() - 1)).bottom <= rect(activity.findViewById(R.id.bottom_navigation)).top);
    }

    /** A guest's sign-in band, once the page scrolls, lies over the chart it locks, drawn over the scrolled rows. */
    @Test
    public void signInBandLiesOverTheChart() {
        MainActivity activity = progressTab();
        androidx.core.widget.NestedScrollView scroll = activity.findViewById(R.id.performance_scroll);
        scroll.scrollTo(0, 20);
        idle(500);
        View band = activity.findViewById(R.id.lockedContainer);
        assertEquals(View.VISIBLE, band.getVisibility());
        ViewGroup parent = (ViewGroup) scroll.getParent();
        assertTrue(band.getParent() == parent && parent.indexOfChild(band) > parent.indexOfChild(scroll));
        ViewGroup rows = activity.findViewById(R.id.performance_recycle_view);
        assertEquals(rect(rows.getChildAt(1)).top, rect(band).top);
        // Scrolled to the end, it leaves with the chart rather than staying over the last rows.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        idle(500);
        assertEquals(rect(rows.getChildAt(1)).top, rect(band).top);
    }

    /** On a phone's width the app tabs keep their words whole; the week graph's time is the longest week's. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void graphTabsFitAndNameTheirPeriod() {
        View screen = openPerformance();
        com.google.android.material.tabs.TabLayout tabs = findById(screen, R.id.progressTabs);
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView label = firstText(tabs.getTabAt(i).view);
            assertEquals(label.getText().toString(), 1, label.getLineCount());
        }

        androidx.viewpager.widget.ViewPager sections = pager(screen);
        sections.setCurrentItem(sections.getAdapter().getCount() - 2);
        idle(2000);
        View words = ((androidx.fragment.app.Fragment) sections.getAdapter().instantiateItem(sections, sections.getCurrentItem())).getView();
        androidx.viewpager.widget.ViewPager periods = findById(words, R.id.graphViewPager);
        periods.setCurrentItem(1);
        idle(2000);
        View week = ((androidx.fragment.app.Fragment) periods.getAdapter().instantiateItem(periods, 1)).getView();
        assertEquals(context.getString(R.string.stats_best_time_week, "0 min"), text(week, R.id.itemsTimeTxt));
    }

    private static TextView firstText(View view) {
        if (view instanceof TextView) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = firstText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** MainActivity with the review tab's Progress page open, as a sign-in request from a dialog opens it. */
    private static MainActivity progressTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        EventBus.getDefault().post(new Step(18));
        idle(3000);
        return activity;
    }

    /** A view's place in its window. */
    private static android.graphics.Rect rect(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private View openPerformance() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        PerformanceFragment fragment = new PerformanceFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.CoursesContentContainer, fragment).commitNow();
        idle(2000);
        return fragment.getView();
    }

    /** The pager of the progress card's sections (alphabet, rules, words, phrases). */
    private static androidx.viewpager.widget.ViewPager pager(View view) {
        if (view instanceof androidx.viewpager.widget.ViewPager
                && ((androidx.viewpager.widget.ViewPager) view).getAdapter() instanceof performance.ui.PerformancePagerAdapter) {
            return (androidx.viewpager.widget.ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                androidx.viewpager.widget.ViewPager found = pager(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        TextView view = findById(root, id);
        assertNotNull(view);
        return view.getText().toString();
    }

    /** The first visible view with the id (rows of the recycler included). */
    private static <T extends View> T findById(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) {
            @SuppressWarnings("unchecked") T found = (T) view;
            return found;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
