package app.placement.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.dashboard.FreshInstall;
import app.progress3.AvailabilityChecker;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.GameSessionManager;
import app.vocabulary.ChooseWordsFragment;

/**
 * The placement test offered on the dashboard for a course in another language: first
 * screen, test screen, then the placement game (wpActivity type 11, review type 77); when the
 * session has no further level the reached level is stored and the result screen shows. A skipped
 * placement is not offered again.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacementTest {

    private static PlacementFirstFragment first(MainActivity main) {
        return (PlacementFirstFragment) main.getSupportFragmentManager().findFragmentByTag("placement_main_fragment_tag");
    }

    /** The dashboard's placement screens start the placement game. */
    @Test
    public void placementScreensStartThePlacementGame() throws Exception {
        FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        main.get().showPlacementFragment();
        FreshInstall.run(300);

        first(main.get()).getView().findViewById(R.id.takeTestButton).performClick();
        FreshInstall.run(300);
        PlacementSecondFragment second = (PlacementSecondFragment) main.get().getSupportFragmentManager().findFragmentByTag("placement_second_fragment_tag");
        second.getView().findViewById(R.id.beginnerButton).performClick();
        FreshInstall.run(300);

        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(wpActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(11, started.getIntExtra("gameTypeFlag", 0));
        assertEquals(77, started.getIntExtra("reviewType", 0));
    }

    /** A level not passed ends the test: the course's placement is stored and the result shows. */
    @Test
    public void endOfThePlacementStoresItAndShowsTheResult() throws Exception {
        Application app = FreshInstall.prepare(true);
        wpActivity game = startPlacementGame(app);

        game.onLevelCompleted(208, 0, new ArrayList<>(), new ArrayList<>(), false);
        FreshInstall.run(500);

        assertEquals(2, AppPreferences.getPlacementLevelReady(app));
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments) instanceof PlacementResultFragment);
    }

    /** The placement's download of the first words and phrases levels counts them as on the device. */
    @Test
    public void placementDownloadRecordsTheFirstLevels() throws Exception {
        Application app = FreshInstall.prepare(true);
        startPlacementGame(app);

        AvailabilityChecker checker = new AvailabilityChecker(app);
        assertTrue(checker.isAvailable(2, 2, 1));
        assertTrue(checker.isAvailable(2, 3, 1));
    }

    /** Right answers all the way pass every level of the course, each with its questions, and end on the result. */
    @Test
    public void passingEveryLevelEndsOnTheResult() throws Exception {
        Application app = FreshInstall.prepare(true);
        wpActivity game = startPlacementGame(app);

        GameSessionManager session = GameSessionManager.getInstance(app);
        for (int level = 0; level < 4 && game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments) instanceof ChooseWordsFragment; level++) {
            assertFalse(game.words.isEmpty());
            assertTrue(((TextView) game.findViewById(R.id.textButtonTwo)).length() > 0);
            // Each level's pictures are on the device before its questions show.
            assertEquals(0, AppUtils.checkResources(app, AppUtils.getCurrentCourseId(app), AppUtils.toRanges(game.words)));
            session.saveAnswer(session.getAppId(), game.words.get(0).getWordId(), 1);
            game.onLevelCompleted(session.getGameId(), 0, new ArrayList<>(), new ArrayList<>(), true);
            nextLevel(game);
        }
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments) instanceof PlacementResultFragment);
    }

    /** A user placed above the first level who declines the trial ("Maybe later") keeps the placed level. */
    @Test
    public void trialDeclinedKeepsThePlacedLevel() throws Exception {
        Application app = FreshInstall.prepare(true);
        wpActivity game = startPlacementGame(app);
        GameSessionManager session = GameSessionManager.getInstance(app);
        for (int level = 0; level < 4 && game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments) instanceof ChooseWordsFragment; level++) {
            session.saveAnswer(session.getAppId(), game.words.get(0).getWordId(), 1);
            game.onLevelCompleted(session.getGameId(), 0, new ArrayList<>(), new ArrayList<>(), true);
            nextLevel(game);
        }
        int placed = session.getResultCount();
        assertTrue(placed > 1);

        game.findViewById(R.id.startButton).performClick();
        FreshInstall.run(500);
        game.findViewById(R.id.placementTrialLaterBtn).performClick();
        FreshInstall.run(300);

        assertTrue(AppUtils.isLevelSkipped(app, AppUtils.getCurrentCourseId(app), 2, placed));
        assertFalse(AppUtils.isLevelSkipped(app, AppUtils.getCurrentCourseId(app), 2, placed + 1));
        assertTrue(game.isFinishing());
    }

    /** Skipping, once confirmed, is stored for the course and the placement is not offered again. */
    @Test
    public void skippedPlacementIsNotOfferedAgain() throws Exception {
        Application app = FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        main.get().showPlacementFragment();
        FreshInstall.run(300);

        first(main.get()).getView().findViewById(R.id.skipButton).performClick();
        FreshInstall.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.simpleDialogPositive).performClick();
        FreshInstall.run(300);

        assertFalse(AppPreferences.isPlacementTestForCourse(app, 2));
        assertNull(first(main.get()));
        main.get().showPlacementFragment();
        FreshInstall.run(300);
        assertNull(first(main.get()));
    }

    /** Waits for the next level's game (after a wait for its files) or the result. */
    private static void nextLevel(wpActivity game) throws Exception {
        FreshInstall.run(500);
        FreshInstall.waitFor(() -> !(game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments) instanceof resources.download.ResourceWaitFragment), 20);
        FreshInstall.run(300);
    }

    /** The placement game as PlacementSecondFragment starts it, on its first level's game. */
    private static wpActivity startPlacementGame(Application app) throws Exception {
        Intent intent = new Intent(app, wpActivity.class);
        intent.putExtra("reviewAppID", 2);
        intent.putExtra("gameTypeFlag", 11);
        intent.putExtra("reviewType", 77);
        wpActivity game = Robolectric.buildActivity(wpActivity.class, intent).setup().get();
        assertTrue(FreshInstall.waitFor(() -> game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments) instanceof ChooseWordsFragment, 20));
        return game;
    }
}
