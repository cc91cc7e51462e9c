package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.widgets.circleProgressDownloader.CircleProgressBar;
import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.progress2.Step;
import app.progress3.AvailabilityChecker;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ContentDownloadManager;

/**
 * The learn tab of a fresh install fetches the course's first level from the
 * content server and then lists its topics; a lesson opens the game player.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** Topic cards with their lessons; a lesson tap starts wpActivity for a dashboard game. */
    @Test
    public void lessonOfTheDashboardOpensTheGamePlayer() throws Exception {
        FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();

        assertTrue(FreshInstall.waitFor(() -> wordsText(main.get(), "Greetings") != null, 20));
        assertNotNull(wordsText(main.get(), "Basics"));
        // With the topics listed, the loading views above and below the list take no room.
        View page = main.get().dashboardFragment.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof app.dashboard2.DashboardFragment
                && ((app.dashboard2.DashboardFragment) f).appId == 2).findFirst().get().getView();
        assertTrue(FreshInstall.waitFor(() -> page.findViewById(R.id.progressLottie).getVisibility() == View.GONE, 10));
        assertEquals(View.GONE, page.findViewById(R.id.no_content).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.syncLoadingView).getVisibility());

        ((View) wordsText(main.get(), "Greetings").getParent()).performClick();
        FreshInstall.run(300);

        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(wpActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(8, started.getIntExtra("gameTypeFlag", 0));
        assertEquals(2, started.getIntExtra("reviewAppID", 0));
    }

    /** A closed topic (Food) opens on a tap, showing its lessons, and a lesson opens the game player. */
    @Test
    public void closedTopicOpensItsLessons() throws Exception {
        FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        View root = main.get().getWindow().getDecorView();
        assertTrue(FreshInstall.waitFor(() -> FreshInstall.findText(root, "Food") != null, 20));

        FreshInstall.tapText(root, "Food");
        FreshInstall.run(2000);

        View breakfast = FreshInstall.findText(root, "Breakfast");
        assertNotNull(breakfast);
        ((View) breakfast.getParent()).performClick();
        FreshInstall.run(300);
        assertEquals(wpActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Turkish chosen as one's own language (More tab, Step 8) names the learn tab's topics in Turkish. */
    @Test
    public void nativeLanguageRebuildsTheLearnTab() throws Exception {
        FreshInstall.prepare(true);
        MainActivity main = FreshInstall.startMain().get();
        View root = main.getWindow().getDecorView();
        assertTrue(FreshInstall.waitFor(() -> FreshInstall.findText(root, "Food") != null, 20));
        main.onNavigationItemSelected(main.bottomNavigation.getMenu().findItem(R.id.dash_menu_more));
        FreshInstall.run(1000);

        AppPreferences.setNativeLanguageCode(main, AppUtils.getLanguageIdForCode("tr"));
        EventBus.getDefault().post(new Step(8));
        main.onNavigationItemSelected(main.bottomNavigation.getMenu().findItem(R.id.dash_menu_learn));
        assertTrue(FreshInstall.waitFor(() -> FreshInstall.findText(root, "Yiyecek") != null, 20));
        assertNull(FreshInstall.findText(root, "Food"));
    }

    /**
     * On Wi-Fi the splash fetches the course's content patch, and the dashboard the first
     * words and phrases levels, which are unpacked and recorded as on the device.
     */
    @Test
    public void firstLevelIsDownloadedOnWifi() throws Exception {
        Application app = FreshInstall.prepare(true);
        FreshInstall.startMain();
        AvailabilityChecker checker = new AvailabilityChecker(app);

        assertTrue(FreshInstall.waitFor(() -> checker.isAvailable(2, 2, 1), 20));
        // The phrases tab's first level comes with it.
        assertTrue(FreshInstall.waitFor(() -> checker.isAvailable(2, 3, 1), 20));
        File images = new File(app.getFilesDir(), "ImagesDirectory/Words");
        assertTrue(new File(images, "Level_1.zip").isFile());
        assertTrue(images.list((dir, name) -> name.endsWith(".png")).length > 0);
        assertTrue(new File(app.getFilesDir(), "SoundsDirectory/Words/1/Level_1.zip").isFile());
        assertTrue(new File(app.getFilesDir(), "patches/2.json").isFile());
    }

    /** The first start fetches the alphabet's files once: they are on the device and current. */
    @Test
    public void alphabetIsFetchedAtTheFirstStart() throws Exception {
        Application app = FreshInstall.prepare(true);
        FreshInstall.startMain();

        assertTrue(FreshInstall.waitFor(() -> new AvailabilityChecker(app).isAvailable(2, 1, 1), 20));
        assertTrue(new File(app.getFilesDir(), "ImagesDirectory/Alphabet/Level_1.zip").isFile());
        assertFalse(ContentDownloadManager.getInstance(app, false).shouldUpdateAlphabet());
    }

    /** An unpaid user on mobile data downloads nothing. */
    @Test
    public void nothingIsDownloadedOnMobileDataWhenUnpaid() throws Exception {
        Application app = FreshInstall.prepare(false);
        FreshInstall.startMain();
        FreshInstall.run(3000);

        assertFalse(new AvailabilityChecker(app).isAvailable(2, 2, 1));
        assertFalse(new File(app.getFilesDir(), "ImagesDirectory/Words/Level_1.zip").exists());
    }

    /** A finished lesson's progress shows on its topic card as soon as the dashboard returns. */
    @Test
    public void finishedLessonShowsOnTheCardOnReturn() throws Exception {
        FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        View root = main.get().getWindow().getDecorView();
        assertTrue(FreshInstall.waitFor(() -> wordsText(main.get(), "Greetings") != null, 20));
        FreshInstall.tapText(root, "Words");
        FreshInstall.run(1000);
        assertEquals(0f, cardProgress(main.get(), "Basics"), 0f);

        ((View) wordsText(main.get(), "Greetings").getParent()).performClick();
        FreshInstall.run(300);
        Intent lesson = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<wpActivity> game = Robolectric.buildActivity(wpActivity.class, lesson).setup();
        // A won choose-the-word game of the lesson, then its end screens and back to the dashboard.
        FreshInstall.run(1500);
        game.get().onCircleGameSelected(208, 1);
        FreshInstall.run(1500);
        // Each word of the lesson is asked.
        for (int i = 0; i < 10 && game.get().findViewById(R.id.mainContentFragments).findViewWithTag("test_correct_choose") != null; i++) {
            ((View) game.get().findViewById(R.id.mainContentFragments).findViewWithTag("test_correct_choose").getParent()).performClick();
            FreshInstall.run(3000);
        }
        for (int id : new int[]{R.id.continueBtn, R.id.headerBackBtn}) {
            for (int i = 0; i < 5 && game.get().findViewById(id) != null && !game.get().isFinishing(); i++) {
                game.get().findViewById(id).performClick();
                FreshInstall.run(1500);
            }
        }
        assertTrue(game.get().isFinishing());
        game.pause().stop().destroy();
        main.restart().resume();

        assertTrue(FreshInstall.waitFor(() -> cardProgress(main.get(), "Basics") > 0, 10));
    }

    /**
     * The view showing the text on the words tab's page (the tab shown); the phrases tab's page
     * beside it has topics and lessons of the same names, and may be the first to list them.
     */
    private static View wordsText(MainActivity main, String text) {
        for (Fragment page : main.dashboardFragment.getChildFragmentManager().getFragments()) {
            if (page instanceof app.dashboard2.DashboardFragment && ((app.dashboard2.DashboardFragment) page).appId == 2
                    && page.getView() != null) {
                return FreshInstall.findText(page.getView(), text);
            }
        }
        return null;
    }

    /** The progress drawn on the ring of the words tab's topic card titled title. */
    private static float cardProgress(MainActivity main, String title) {
        View card = wordsText(main, title);
        while (findRing(card) == null) card = (View) card.getParent();
        CircleProgressBar ring = findRing(card);
        return ring.progressInactive + ring.progressActive + ring.progressKnow;
    }

    private static CircleProgressBar findRing(View view) {
        if (view instanceof CircleProgressBar && view.getVisibility() == View.VISIBLE) return (CircleProgressBar) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                CircleProgressBar found = findRing(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
