/*
 * Robolectric tests drive MainActivity from a fresh install through the course list and the levels
 * screen, then check what the app has stored. Each test calls FreshInstall.prepare, starts the
 * activity, clicks real views and waits with FreshInstall.run or polls with FreshInstall.waitFor
 * before the next lookup. Results are read back through AppUtils, LaunchCounter and
 * AvailabilityChecker. The two level tests first wait for course 2's level to be available. They
 * then post Step(10) on the default EventBus and expect a LevelsMainFragment to appear. Fragments
 * are found by tag after every transition, so each tag string must match the one the app uses.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dashboard.FreshInstall;
import app.progress2.Step;
import app.progress3.AvailabilityChecker;
import app.progress3.LaunchCounter;
import app.util.AppUtils;

/**
 * The course flag opens the course list, where another course is added and made
 * current (its placement is then offered); the levels screen lists the course's levels on the
 * device and a tap takes one out of the lessons.
 */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    /** A course added from the list of all courses becomes the current course. */
    @Test
    public void addedCourseBecomesCurrent() throws Exception {
        // The Application returned by prepare is the context the assertions below read stored
        // course data from.
        Application app = FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        main.get().findViewById(R.id.dashboard_course_button).performClick();
        FreshInstall.run(300);
        // The cast assumes the fragment tagged courses_main_fragment is a MainCoursesFragment. A
        // missing fragment fails here with an exception rather than an assertion.
        MainCoursesFragment courses = (MainCoursesFragment) main.get().getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
        assertTrue(((TextView) courses.getView().findViewById(R.id.add_course_button_text)).length() > 0);
        courses.getView().findViewById(R.id.add_courses_button).performClick();
        FreshInstall.run(300);

        View allCourses = main.get().getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment").getView();
        // The row is found by the visible name of course 3, so it is the display name from
        // AppUtils that must match, not an id.
        FreshInstall.findText(allCourses, AppUtils.getLanguageName(app, 3)).performClick();
        FreshInstall.run(300);
        // Picking the row alone is not expected to change the course. Course 3 is checked only
        // after this click and a longer 500 ms wait.
        courses.getView().findViewById(R.id.leftCourseButton).performClick();
        FreshInstall.run(500);

        assertEquals(3, AppUtils.getCurrentCourseId(app));
        assertTrue(new LaunchCounter(app).getCourses().contains(3));
        // Switching course is expected to offer placement, so the placement fragment must now be
        // present.
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("placement_main_fragment_tag"));
        // The toolbar shows the new course's flag and name.
        assertNotNull(((ImageView) main.get().findViewById(R.id.dashboard_course_image)).getDrawable());
        assertEquals(AppUtils.getLanguageName(app, 3), ((TextView) main.get().findViewById(R.id.title_txt)).getText().toString());
    }

    /** The toolbar shows the course name, search and bell, and each opens its screen. */
    @Test
    public void toolbarShowsCourseSearchAndBell() throws Exception {
        FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        View decor = main.get().getWindow().getDecorView();
        assertNotNull(FreshInstall.findText(decor, "Turkish"));
        // The tags and ids arrays run in parallel: after the view at ids[i] is clicked, the
        // fragment tagged tags[i] must exist, so both arrays must keep the same order and length.
        String[] tags = {"courses_main_fragment", "fav_search_frag", "dashboard_notification_fragment"};
        int[] ids = {R.id.title_txt, R.id.search_icon, R.id.notifications_btn};
        for (int i = 0; i < ids.length; i++) {
            View view = main.get().findViewById(ids[i]);
            android.graphics.Rect shown = new android.graphics.Rect();
            // The view must have a visible area of non-zero width whose right edge lies inside the
            // window, so a control pushed off the right side fails here.
            assertTrue(view.getGlobalVisibleRect(shown) && shown.width() > 0 && shown.right <= decor.getWidth());
            while (!view.isClickable()) view = (View) view.getParent();
            // The loop just above walks up to the first clickable ancestor, because the label or
            // icon itself may not handle clicks.
            view.performClick();
            FreshInstall.run(300);
            assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag(tags[i]));
        }
    }

    /** The levels screen shows the downloaded words level; a tap leaves it out of the lessons. */
    @Test
    public void levelIsTakenOutOfTheLessons() throws Exception {
        Application app = FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        // The level list is read only after the availability check passes. Otherwise the list
        // could still be empty when it is tapped.
        assertTrue(FreshInstall.waitFor(() -> new AvailabilityChecker(app).isAvailable(2, 2, 1), 20));
        // Before the tap, the stored level ids for course 2 are the single id "1".
        assertEquals("1", AppUtils.getLevelIds(app, 2));

        EventBus.getDefault().post(new Step(10));
        FreshInstall.run(500);
        // The levels screen is looked up under courses_all_list_fragment, the same tag the full
        // course list uses in the first test.
        LevelsMainFragment levels = (LevelsMainFragment) main.get().getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment");
        ViewPager pager = levels.getView().findViewById(R.id.levels_viewpager);
        RecyclerView words = (RecyclerView) pager.getChildAt(0);
        // A RecyclerView creates no child rows until it is measured and laid out, and
        // getChildAt(0) below would return null. The raw 1000 carries no mode bits, so it acts as
        // an UNSPECIFIED spec.
        words.measure(1000, 1000);
        words.layout(0, 0, 1000, 1000);
        words.getChildAt(0).performClick();

        // Tapping the first row changes the stored ids from "1" to "0", so the level is left out.
        assertEquals("0", AppUtils.getLevelIds(app, 2));
    }

    /** A level not on the device is offered; choosing it fetches it, and it stays chosen when the screen closes. */
    @Test
    public void chosenLevelIsFetchedAndStaysChosen() throws Exception {
        Application app = FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        assertTrue(FreshInstall.waitFor(() -> new AvailabilityChecker(app).isAvailable(2, 2, 1), 20));

        EventBus.getDefault().post(new Step(10));
        FreshInstall.run(500);
        LevelsMainFragment levels = (LevelsMainFragment) main.get().getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment");
        RecyclerView words = (RecyclerView) ((ViewPager) levels.getView().findViewById(R.id.levels_viewpager)).getChildAt(0);
        words.measure(1000, 1000);
        words.layout(0, 0, 1000, 1000);
        // The list holds exactly two rows: the level already on the device and one that is not.
        assertEquals(2, words.getAdapter().getItemCount());
        // Tapping the second row starts its fetch. The waitFor below succeeds once level 2 of
        // course 2 is reported available.
        words.getChildAt(1).performClick();
        assertTrue(FreshInstall.waitFor(() -> new AvailabilityChecker(app).isAvailable(2, 2, 2), 20));

        levels.getView().findViewById(R.id.leftCourseButton).performClick();
        FreshInstall.run(500);
        // Both levels are now stored as a comma-joined list, in the order "1,2", after
        // leftCourseButton closes the screen.
        assertEquals("1,2", AppUtils.getLevelIds(app, 2));
        assertEquals(2, AppUtils.getTabCode(app, 2));
    }
}
