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

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.progress2.Step;
import app.progress3.AvailabilityChecker;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * Jobs 7 and 12: the learn tab of a fresh install fetches the course's first level from the
 * content server and then lists its topics; a lesson opens the game player.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** Job 7: topic cards with their lessons; a lesson tap starts wpActivity for a dashboard game. */
    @Test
    public void lessonOfTheDashboardOpensTheGamePlayer() throws Exception {
        FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        View root = main.get().getWindow().getDecorView();

        assertTrue(FreshInstall.waitFor(() -> FreshInstall.findText(root, "Greetings") != null, 20));
        assertNotNull(FreshInstall.findText(root, "Basics"));

        ((View) FreshInstall.findText(root, "Greetings").getParent()).performClick();
        FreshInstall.run(300);

        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(wpActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(8, started.getIntExtra("gameTypeFlag", 0));
        assertEquals(2, started.getIntExtra("reviewAppID", 0));
    }

    /** Job 7: a closed topic (Food) opens on a tap, showing its lessons, and a lesson opens the game player. */
    @Test
    public void closedTopicOpensItsLessons() throws Exception {
        FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        View root = main.get().getWindow().getDecorView();
        assertTrue(FreshInstall.waitFor(() -> FreshInstall.findText(root, "Food") != null, 20));

        View card = FreshInstall.findText(root, "Food");
        while (!card.isClickable()) card = (View) card.getParent();
        card.performClick();
        FreshInstall.run(2000);

        View breakfast = FreshInstall.findText(root, "Breakfast");
        assertNotNull(breakfast);
        ((View) breakfast.getParent()).performClick();
        FreshInstall.run(300);
        assertEquals(wpActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 62: Turkish chosen as one's own language (More tab, Step 8) names the learn tab's topics in Turkish. */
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
     * Job 12: on Wi-Fi the splash fetches the course's content patch, and the dashboard the first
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

    /** Job 12's gate: an unpaid user on mobile data downloads nothing. */
    @Test
    public void nothingIsDownloadedOnMobileDataWhenUnpaid() throws Exception {
        Application app = FreshInstall.prepare(false);
        FreshInstall.startMain();
        FreshInstall.run(3000);

        assertFalse(new AvailabilityChecker(app).isAvailable(2, 2, 1));
        assertFalse(new File(app.getFilesDir(), "ImagesDirectory/Words/Level_1.zip").exists());
    }
}
