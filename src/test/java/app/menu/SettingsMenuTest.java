/*
 * Robolectric tests open MainActivity's settings screens, tap their rows and check what
 * AppPreferences stores and what the screens then show. setUp resets the process state, starts
 * local servers and takes the application context. tearDown drops night mode, because the Dark
 * tests would otherwise leave it set for later tests. The helpers reach each screen: startMain
 * builds and idles the activity, openCourseSettings opens menu 18, openMore selects the More tab,
 * and openAppSettings taps row 4 of More. Rows are tapped by id through ShareReferralTest.tapRow
 * with the fragment's own item list. Time passes only through idle, which steps the main looper in
 * 100 ms slices.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import java.time.Duration;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.dashboard.FreshInstall;
import app.progress2.Step;
import app.util.AppPreferences;
import app.util.AppUtils;
import stubs.server.LocalServers;

/**
 * Daily goal and reminder, course settings toggles, app settings, interface
 * language.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    /**
     * Set in setUp for each test. The course helpers and preference reads go through it.
     */
    private Application context;

    @Before
    public void setUp() throws Exception {
        // The process is reset before the servers start and before the context is taken, so each
        // test begins from the same state.
        FreshInstall.resetProcess();
        LocalServers.start();
        context = ApplicationProvider.getApplicationContext();
    }

    /** Dark, chosen by a test here, is process-wide in AppCompat: the next test starts without it. */
    @After
    public void tearDown() throws Exception {
        FreshInstall.dropNightMode();
    }

    /**
     * Runs millis / 100 slices with integer division, so idle(250) advances only 200 ms and any
     * value under 100 advances nothing.
     */
    private static void idle(int millis) {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private MainActivity startMain() {
        // setup() takes the activity through create, start, resume and visible. The following 1000
        // ms idle lets posted work finish before tests look up views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        idle(1000);
        return activity;
    }

    /**
     * Returns the first fragment of the class among the activity manager's fragments, in manager
     * order, or null. Child fragments nested inside them are not searched.
     */
    private static <T extends Fragment> T find(MainActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    /** Course settings, as Step 12 opens them (menu 18). */
    private MoreMenuFragment openCourseSettings(MainActivity activity) {
        activity.openMenuWithAction(18, -1);
        idle(500);
        // The course settings fragment must be present after half a second, or the helper fails
        // the test at once.
        MoreMenuFragment settings = find(activity, MoreMenuFragment.class);
        assertNotNull(settings);
        return settings;
    }

    /**
     * Reads the setting for whichever course is current at the moment of the call, not the course
     * current when the test began.
     */
    private int courseSetting(String key) {
        return AppPreferences.getSettingByKey(context, AppUtils.getCurrentCourseId(context), key);
    }

    @Test
    public void fastModeToggleIsStoredForTheCourse() {
        MoreMenuFragment settings = openCourseSettings(startMain());
        int before = courseSetting("sf");

        // Row 30 flips the stored "sf" value, so the value after the tap must differ from the one
        // read before.
        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 30);

        assertNotEquals(before, courseSetting("sf"));
        // The fragment's in-memory course settings must agree with the store, which catches a tap
        // that saves one value but shows another.
        assertEquals(courseSetting("sf"), settings.courseSettings.getSoundFxLevel());
    }

    /** On the picker as laid out, a goal and a reminder time are chosen; closed, the reminder alarm moves to that time. */
    @Test
    public void dailyGoalAndReminderAreSavedFromTheGoalPicker() {
        MainActivity activity = startMain();
        MoreMenuFragment settings = openCourseSettings(activity);
        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 9);
        idle(500);
        GoalPickerFragment picker = find(activity, GoalPickerFragment.class);
        assertNotNull(picker);

        RecyclerView goals = picker.getView().findViewById(R.id.recycle_view);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so position 3 is
        // scrolled into view and given one idle slice first.
        goals.scrollToPosition(3);
        idle(100);
        // Tapping adapter position 3 is expected to store a goal of 4, as the "go" check below
        // asserts.
        goals.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The goal is confirmed with Yes before the hour list is used.
        picker.getView().findViewById(R.id.buttonYes).performClick();
        // The hour below the current one (above it when that would be 20:00, the alarm's old time).
        RecyclerView hours = picker.getView().findViewById(R.id.recycleHour);
        int row = picker.selectedTime[0] == 19 ? picker.hourIndex - 1 : picker.hourIndex + 1;
        hours.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The hour is taken right after the tap, from what the picker recorded for that row, so it
        // can be compared with the alarm later.
        int hour = picker.selectedTime[0];
        idle(500);
        // An ACTION_UP back key sent to the picker's own view must close it, which the null check
        // below confirms.
        picker.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(500);

        assertNull(find(activity, GoalPickerFragment.class));
        assertEquals(4, courseSetting("go"));
        // The goal row shows the goal now stored.
        assertEquals(settings.getGoalDescription(), settings.menuItems.get(0).getDescription());
        assertEquals(1, courseSetting("rs"));
        Calendar alarm = Calendar.getInstance();
        // Every scheduled alarm is scanned, and the last one whose saved intent has type
        // REMINDERSTREAK sets the time. With no match, the calendar keeps the current time.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("REMINDERSTREAK".equals(shadowOf(scheduled.operation).getSavedIntent().getStringExtra("type"))) {
                alarm.setTimeInMillis(scheduled.triggerAtTime);
            }
        }
        // Only the hour of day is compared, so the minutes of the rescheduled alarm are not
        // checked.
        assertEquals(hour, alarm.get(Calendar.HOUR_OF_DAY));
    }

    /** The goal panel closed inside Course settings leaves the bar hidden; Course settings closed brings it back. */
    @Test
    public void bottomBarStaysHiddenUntilCourseSettingsClose() {
        MainActivity activity = startMain();
        MoreMenuFragment settings = openCourseSettings(activity);
        View bar = activity.findViewById(R.id.bottom_navigation);
        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 9);
        idle(500);
        // The goal picker is closed through closeMenu(9) rather than Back, so only its own closing
        // path runs.
        find(activity, GoalPickerFragment.class).closeMenu(9);
        idle(500);
        // A positive translationY means the bottom bar is still moved down out of view.
        assertTrue(bar.getTranslationY() > 0);
        settings.closeMenu(18);
        idle(500);
        assertEquals(0f, bar.getTranslationY(), 0f);
    }

    /** After a blank Apply the promo code dialog stays usable: Apply sends the code typed next. */
    @Test
    public void promoCodeTypedAfterABlankApplyIsSent() {
        FreshInstall.network(context, true);
        // The dialog is built on a fully started activity, with the network turned on just above
        // so that Apply can reach the local servers.
        dialogs.PromoCodeDialog promo = new dialogs.PromoCodeDialog(startMain());
        promo.showDialog();
        // This first Apply is pressed while the code field is still empty.
        promo.activateButton.performClick();
        promo.codeInput.setText("SUMMER2026");

        // After the blank Apply, the dialog must still be showing with Apply enabled, or the next
        // click would do nothing.
        assertTrue(promo.dialog.isShowing() && promo.activateButton.isEnabled());
        promo.activateButton.performClick();
        idle(500);
        // Sending the typed code closes the dialog within the half second of idling.
        assertFalse(promo.dialog.isShowing());
    }

    /** With no speech recogniser the Just to speak tap is refused; its switch stays off. */
    @Test
    public void refusedJustToSpeakTapLeavesItsSwitchOff() {
        MoreMenuFragment settings = openCourseSettings(startMain());

        // Row 22 is tapped while no speech recogniser is available, so the tap is expected to be
        // refused.
        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 22);

        app.model.MenuItem2 row = null;
        // The row is found by id, and the last match wins. If no row has id 22, row stays null and
        // the assertion throws.
        for (app.model.MenuItem2 item : settings.menuItems) if (item.getId() == 22) row = item;
        assertFalse(row.isChecked());
    }

    @Test
    public void appSettingsTogglesAnimationsAndSound() {
        MainActivity activity = startMain();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.dash_menu_more);
        idle(500);
        // The More fragment is fetched by this exact tag literal, the same one openMore uses.
        MoreMenuFragment2 more = (MoreMenuFragment2) activity.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_2131362306");
        ShareReferralTest.tapRow(more.getView(), more.buildMenuItems(activity), 4);
        idle(500);
        MoreMenuFragment3 settings = find(activity, MoreMenuFragment3.class);
        assertNotNull(settings);
        boolean animations = AppPreferences.isAppAnimationsEnabled(context);
        // The sound mode is read from the fragment's settings before either tap, to serve as the
        // baseline.
        int sound = settings.settings.getSoundMode();

        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 25);
        // Row 25 toggles animations and row 28 the sound mode, each stored at once.
        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 28);

        assertEquals(!animations, AppPreferences.isAppAnimationsEnabled(context));
        // Sound mode 1 must become 0, and any other value must become 1: for example 0 or 2 both
        // end as 1.
        assertEquals(sound == 1 ? 0 : 1, AppPreferences.getSettings(context).getSoundMode());
    }

    /** The More list does not scroll itself (suppressLayout): its scroll view brings the last row above the tabs. */
    @Test
    public void moreListReachesItsLastRow() {
        MainActivity activity = startMain();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.dash_menu_more);
        idle(500);
        MoreMenuFragment2 more = (MoreMenuFragment2) activity.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_2131362306");
        RecyclerView list = more.getView().findViewById(R.id.recycle_view);
        // Scrolled as far as it goes.
        more.getView().scrollTo(0, list.getHeight());
        idle(500);

        Rect row = new Rect(), tabs = new Rect();
        // The last adapter position must have a view holder and be at least partly visible on
        // screen.
        assertTrue(list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.getGlobalVisibleRect(row));
        activity.findViewById(R.id.bottom_navigation).getGlobalVisibleRect(tabs);
        // The message shows both edges on failure. The row's bottom must not reach below the top
        // of the tab bar.
        assertTrue(row.bottom + " > " + tabs.top, row.bottom <= tabs.top);
    }

    private MoreMenuFragment2 openMore(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.dash_menu_more);
        idle(500);
        return (MoreMenuFragment2) activity.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_2131362306");
    }

    private MoreMenuFragment3 openAppSettings(MainActivity activity) {
        MoreMenuFragment2 more = openMore(activity);
        // The item list is rebuilt with buildMenuItems for tapRow's lookup; row 4 opens the app
        // settings screen.
        ShareReferralTest.tapRow(more.getView(), more.buildMenuItems(activity), 4);
        idle(500);
        return find(activity, MoreMenuFragment3.class);
    }

    /** The More list's Get Premium row opens the premium ad, which closes again; About opens. */
    @Test
    public void moreRowsOpenThePremiumAdAndAbout() {
        MainActivity activity = startMain();
        MoreMenuFragment2 more = openMore(activity);

        ShareReferralTest.tapRow(more.getView(), more.buildMenuItems(activity), 26);
        idle(500);
        premium.ad.PremiumAdPagerFragment ad = find(activity, premium.ad.PremiumAdPagerFragment.class);
        assertNotNull(ad);
        // The pager and its page draw Close and Skip once.
        assertTrue(((ViewGroup) ad.getView().findViewById(R.id.premiumViewpager)).getChildCount() > 0);
        // count walks the whole ad view, so a button drawn by both the pager and its page would
        // count as 2.
        assertEquals(1, count(ad.getView(), R.id.closeBtn));
        assertEquals(1, count(ad.getView(), R.id.skipBtn));
        ad.getView().findViewById(R.id.closeBtn).performClick();
        idle(500);
        assertNull(find(activity, premium.ad.PremiumAdPagerFragment.class));

        ShareReferralTest.tapRow(more.getView(), more.buildMenuItems(activity), 7);
        idle(500);
        assertNotNull(find(activity, MoreDetailFragment.class));
    }

    /**
     * Counts the view itself when its id matches, then adds the counts of every descendant by
     * recursion. A view that is not a ViewGroup ends the recursion.
     */
    private static int count(View view, int id) {
        int n = view.getId() == id ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i), id);
        }
        return n;
    }

    /** The native language row offers the languages; the one chosen is stored and relabels the app. */
    @Test
    public void nativeLanguageRowStoresTheChoiceAndRelabels() {
        MainActivity activity = startMain();
        MoreMenuFragment2 more = openMore(activity);
        ShareReferralTest.tapRow(more.getView(), more.buildMenuItems(activity), 8);
        idle(500);
        NativeLanguageFragment languages = find(activity, NativeLanguageFragment.class);
        // The id for "de" serves both as the row id to tap and as the value expected in the store.
        int german = AppUtils.getLanguageIdForCode("de");

        ShareReferralTest.tapRow(languages.getView(), languages.menuItems, german);
        idle(500);

        assertEquals(german, AppPreferences.getNativeLanguageCode(activity));
        // The first locale of the activity's configuration must now be German.
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Choosing a language closes the language screen.
        assertNull(find(activity, NativeLanguageFragment.class));
    }

    /** Font and appearance rows store the next choice and show it; child mode refreshes, not the store. */
    @Test
    public void fontAppearanceAndChildModeRows() {
        MainActivity activity = startMain();
        MoreMenuFragment3 settings = openAppSettings(activity);
        int font = AppPreferences.getTextFontDimension(context);

        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 15);
        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 27);
        // Rows 15, 27 and 10 are font, appearance and child mode. The descriptions of items 1 and
        // 2 are checked below.
        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 10);

        // Font size cycles through three values, so (font + 1) % 3 wraps: for example, 2 becomes
        // 0.
        assertEquals((font + 1) % 3, AppPreferences.getTextFontDimension(context));
        assertEquals(context.getResources().getStringArray(R.array.more_menu_font_sizes)[(font + 1) % 3], settings.menuItems.get(1).getDescription());
        // Appearance state 1 is the state whose row description reads "Dark".
        assertEquals(1, AppPreferences.getAppearanceState(context));
        assertEquals("Dark", settings.menuItems.get(2).getDescription());
        settings.closeMenu(4);
        idle(500);
        // Closing settings must not leave the store screen open; child mode only refreshes the
        // screens.
        assertNull(find(activity, MoreStoreMenuFragment.class));
    }

    /** Dark, chosen in the settings, turns the main screen dark at once and the screens opened after it. */
    @Test
    public void darkAppearanceTurnsTheScreensDark() {
        MainActivity activity = startMain();
        MoreMenuFragment3 settings = openAppSettings(activity);
        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 27);
        idle(500);

        int night = android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // Only the night bits of uiMode are compared, as other bits such as the UI mode type may
        // vary.
        assertEquals(night, activity.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK);
        int dark = activity.getResources().getColor(R.color.app_background);
        android.content.res.Configuration day = new android.content.res.Configuration(activity.getResources().getConfiguration());
        day.uiMode = android.content.res.Configuration.UI_MODE_NIGHT_NO | android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
        // The same colour is resolved under a day configuration and must differ. Without this, the
        // dark matches below could pass with a colour shared by both modes.
        assertNotEquals(activity.createConfigurationContext(day).getColor(R.color.app_background), dark);
        assertEquals(dark, ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.mainActivityView).getBackground()).getColor());
        // The settings screen shown is laid out again in the dark colours.
        assertEquals(dark, ((android.graphics.drawable.ColorDrawable) settings.getView().getBackground()).getColor());

        // A second activity started after the switch must come up dark without touching the
        // setting again.
        MainActivity next = startMain();
        assertEquals(night, next.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK);
        // The notification count is written as its button's label; the letter's strokes are light on the dark ground.
        assertEquals(((android.widget.TextView) next.findViewById(R.id.notifications_label)).getCurrentTextColor(), ((android.widget.TextView) next.findViewById(R.id.notif_count_txt)).getCurrentTextColor());
        // A luminance above 0.5 counts as light.
        assertTrue(android.graphics.Color.luminance(new drawing.ShapeView(next, null).paint.getColor()) > 0.5f);
        // Text without a colour of its own (the Review tab's labels) is light on the dark ground, as light
        // text is on the flat backgrounds of rows and game answers.
        ((BottomNavigationView) next.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.dash_menu_review);
        idle(500);
        assertTrue(android.graphics.Color.luminance(((android.widget.TextView) next.findViewById(R.id.reviewTabBtn)).getCurrentTextColor()) > 0.5f);
        // The answer background is expected to be a ColorDrawable, and a luminance under 0.2
        // counts as dark.
        assertTrue(android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) next.getDrawable(R.drawable.rectangle_background_true)).getColor()) < 0.2f);
    }

    /** Follow-up 48 D: Back on Settings, after Dark and Course settings, returns to More with More checked. */
    @Test
    public void backFromSettingsAfterItsInnerScreensReturnsToMore() {
        MainActivity activity = startMain();
        MoreMenuFragment3 settings = openAppSettings(activity);
        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 27);
        idle(500);
        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 18);
        idle(500);
        // Two full Back presses, each a DOWN then an UP, one for each screen opened over More:
        // Course settings first, then Settings.
        for (int i = 0; i < 2; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle(500);
        }
        assertNull(find(activity, MoreMenuFragment3.class));
        assertNotNull(find(activity, MoreMenuFragment2.class));
        // More must still be the checked tab after the inner screens close.
        assertEquals(R.id.dash_menu_more, activity.bottomNavigation.getSelectedItemId());
    }

    /** Units per session shows its five rows; a row's reset stores its minimum as "ir". */
    @Test
    public void unitsPerSessionRowResetStoresTheMinimum() {
        MainActivity activity = startMain();
        int course = AppUtils.getCurrentCourseId(context);
        // The "ir" setting is stored before the screen opens, so the reset below has a value to
        // replace.
        AppPreferences.putSetting(context, course, 2, "ir", 1, 80);
        MoreMenuFragment settings = openCourseSettings(activity);
        ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 32);
        idle(500);
        UnitsPerSessionFragment units = find(activity, UnitsPerSessionFragment.class);
        android.view.ViewGroup rows = units.getView().findViewById(R.id.parentLayout);

        // The third child's reset button is pressed. Its stored value must then equal the review
        // item limit from RemoteConfigHelper.
        rows.getChildAt(2).findViewById(R.id.resetBtn).performClick();

        int minimum = new com.norvotix.utils.RemoteConfigHelper().getReviewItemLimit(context);
        assertEquals(minimum, AppPreferences.getSetting(context, course, 2, "ir", 1));
        // Besides the five rows, parentLayout holds two other children, which gives the
        // subtraction of 2.
        assertEquals(5, rows.getChildCount() - 2);
    }

    @Test
    public void changedInterfaceLanguageIsAppliedByStep8() {
        MainActivity activity = startMain();
        // The language is stored directly, without the row's handling, so only the Step 8 event
        // below can relabel the activity.
        AppPreferences.setNativeLanguageCode(activity, AppUtils.getLanguageIdForCode("de"));

        // Step 8 is posted on the default bus, and 300 ms of idling lets its handler apply the
        // stored language.
        EventBus.getDefault().post(new Step(8));
        idle(300);

        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
