/*
 * Drives MainActivity under Robolectric to check the notices the dashboard raises: the bell's
 * notification list, the More tab's support entry and its offline fallback, the NPS survey score,
 * a one-time web page, the free-hints reset and the placement-level notice. Each test starts
 * signed out, with the process reset and local servers running. It then seeds preferences,
 * remote-config JSON or files, and starts the activity through startMain. Before checking
 * fragments, dialogs, started intents or stored values, it advances the main looper with idle.
 */
package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.turkish.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.dashboard.FreshInstall;
import app.endgame.NotificationFragment;
import app.menu.MoreMenuFragment2;
import app.menu.ShareReferralTest;
import app.progress2.Step;
import app.util.AppPreferences;
import stubs.server.LocalServers;
import zendesk.support.guide.HelpCenterActivity;

/**
 * On the dashboard: the notifications list, support, the NPS survey
 * result, the one-time web page and the free-hints reset notice.
 */
@RunWith(RobolectricTestRunner.class)
public class MainNoticesTest {

    private Application context;

    /**
     * Signing out here means no test inherits an account; the NPS test creates its own user before
     * starting the activity.
     */
    @Before
    public void setUp() throws Exception {
        FreshInstall.resetProcess();
        LocalServers.start();
        context = ApplicationProvider.getApplicationContext();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Advances the main looper in 100 ms steps, millis / 100 of them, so any remainder is dropped:
     * idle(250) advances 200 ms and idle(50) advances nothing.
     */
    private static void idle(int millis) {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * setup() runs create, start and resume. The extra second of looper time lets work the
     * activity posts on start run before a test inspects it.
     */
    private ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        idle(1000);
        return controller;
    }

    /**
     * Only the most recent dialog is looked at, so an older one still showing beneath it is not
     * found. Callers that read a view from the result rely on a dialog being open, or they fail
     * with a NullPointerException.
     */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The bell lists the support reply the Zendesk check found and the social pages, each with its text. */
    @Test
    public void bellListsTheSupportReplyAndTheSocialPages() {
        // Support has answered a request sent from this device: two comments, none read.
        context.getSharedPreferences("zendesk_support_requests", 0).edit().putInt("4711", 2).commit();
        MainActivity activity = startMain().get();
        // Three more seconds of looper time before the bell is tapped, on top of startMain's one
        // second.
        idle(3000);

        activity.findViewById(R.id.notifications_btn).performClick();
        idle(300);

        // The list is found by its fragment tag; if the bell did not add it, the getView calls
        // below fail.
        NotificationFragment list = (NotificationFragment) activity.getSupportFragmentManager().findFragmentByTag("dashboard_notification_fragment");
        assertNotNull(FreshInstall.findText(list.getView(), context.getString(R.string.n_t_zd)));
        assertNotNull(FreshInstall.findText(list.getView(), context.getString(R.string.notification_message)));
        assertNotNull(FreshInstall.findText(list.getView(), context.getString(R.string.label_close_btn)));
        // The reply's row names the word of the button that opens the reply, and that button has it.
        View row = FreshInstall.findText(list.getView(), context.getString(R.string.n_t_zd));
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        // The row was found by climbing from the reply's text to the RecyclerView's direct child,
        // so these lookups stay inside that one row and not in a neighbour.
        String button = ((TextView) row.findViewById(R.id.closeBtn)).getText().toString();
        assertEquals(context.getString(R.string.notification_item_support_button), button);
        assertTrue(((TextView) row.findViewById(R.id.messageTxt)).getText().toString().contains(button));
        assertNotNull(FreshInstall.findText(list.getView(), context.getString(R.string.notification_item_fb_like_title)));
        // The Facebook page's row, shown, counts as seen.
        assertEquals(1, AppPreferences.getNotificationEarningFbLike(context));
    }

    /** The bell's image lies in the bell's button; the list's back control shows its word and closes the list. */
    @Test
    public void notificationListClosesWithItsBackControl() {
        MainActivity activity = startMain().get();
        View bell = activity.findViewById(R.id.notifications_btn);
        // Both rectangles are in window coordinates, so containment holds only if the bell's image
        // lies fully inside the button's bounds.
        assertTrue(rect(bell).contains(rect(activity.findViewById(R.id.action_bar_right_image))));

        bell.performClick();
        idle(1000);
        View back = activity.getSupportFragmentManager().findFragmentByTag("dashboard_notification_fragment").getView().findViewById(R.id.buttonBack);
        // A positive height after the second of idling shows the back control was laid out, not
        // just inflated.
        assertTrue(back.getHeight() > 0);
        assertNotNull(FreshInstall.findText(back, context.getString(R.string.label_back_btn)));

        back.performClick();
        idle(1000);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dashboard_notification_fragment"));
    }

    /** A view's place in its window. */
    private static android.graphics.Rect rect(View view) {
        // getLocationInWindow fills the top-left corner; width and height give the other corner. A
        // view at (10, 20) sized 30×40 yields Rect(10, 20, 40, 60).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void supportRowOfTheMoreTabOpensTheHelpCentre() {
        // The network is switched on here, unlike in the offline test below, so the support row
        // goes to the help centre.
        FreshInstall.network(context, true);
        MainActivity activity = startMain().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.dash_menu_more);
        idle(500);
        // The fragment is looked up by the exact tag the bottom navigation gives it; a different
        // tag would give null here.
        MoreMenuFragment2 more = (MoreMenuFragment2) activity.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_2131362306");

        // Taps the row at position 5 of the list buildMenuItems returns for this activity.
        ShareReferralTest.tapRow(more.getView(), more.buildMenuItems(activity), 5);

        // getNextStartedActivity removes the intent it returns, so the help centre must be the
        // first activity started since startMain.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpCenterActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void supportOfflineShowsTheConnectionNotice() {
        // No network call is made in this test, so the support action posted below meets the state
        // the reset leaves.
        MainActivity activity = startMain().get();

        EventBus.getDefault().post(new Step(1));

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The connection notice is the latest dialog and is showing; otherwise shownDialog returns
        // null and this lookup throws.
        assertEquals(context.getString(R.string.internet_connection_title),
                ((TextView) shownDialog().findViewById(R.id.title_txt)).getText().toString());
    }

    @Test
    public void npsScoreIsReturnedToTheDashboardAndUploaded() throws Exception {
        FreshInstall.network(context, true);
        // The nanoTime suffix keeps the address unique per run, and isSuccessful is read at once,
        // so the task must already be complete when it returns.
        assertTrue(FirebaseAuth.getInstance().createUserWithEmailAndPassword("nps" + System.nanoTime() + "@mail.example", "secret12").isSuccessful());
        MainActivity main = startMain().get();
        Intent survey = new Intent(main, NPSActivity.class);
        main.startActivityForResult(survey, 987);

        // Robolectric only records started activities, so the survey is built from the intent
        // MainActivity recorded.
        NPSActivity nps = Robolectric.buildActivity(NPSActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup scores = nps.findViewById(R.id.npsScoreContainer);
        // The tenth child, index 9, gives result code 9, which is then fed back under the same
        // request code 987.
        scores.getChildAt(9).performClick();
        assertTrue(nps.isFinishing());
        assertEquals(9, shadowOf(nps).getResultCode());

        shadowOf(main).receiveResult(survey, shadowOf(nps).getResultCode(), null);
        idle(500);

        assertEquals(9, AppPreferences.getRatingValue(main));
        // Compared as a string, so the stored score matches whether the database holds it as an
        // Integer or a Long.
        assertEquals("9", String.valueOf(FreshInstall.read("v1/users/" + FirebaseAuth.getInstance().getUid() + "/cg/np/st")));
    }

    @Test
    public void webPageAnnouncementIsShownOnce() throws Exception {
        FreshInstall.network(context, true);
        // The storage root comes from the system property if it is set, else a folder in the app's
        // files directory.
        String root = System.getProperty("firebase.storage.root", new File(context.getFilesDir(), "firebase-storage").getPath());
        File page = new File(root, "storage-bucket.example/html_pages/oldapp_newapp/16_1.html");
        page.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(page)) {
            w.write("<html><body>News</body></html>");
        }
        Files.copy(page.toPath(), new File(page.getParentFile(), "16.html").toPath());
        AppPreferences.setRemoteConfigJson(context, "AppValues", "{\"webPage\":true}");
        for (int i = 0; i < 3; i++) AppPreferences.incrementAppSessionCount(context);
        // The page tells users of the old app whose data is still to move.
        AppPreferences.setNeedToUploadOldAppData(context, true);

        ActivityController<MainActivity> first = startMain();
        Dialog dialog = shownDialog();
        assertNotNull(dialog);
        assertNotNull(dialog.findViewById(R.id.dialog_web_view));
        // The shown flag is already set once the dialog is up, before it is dismissed.
        assertTrue(AppPreferences.isWebPageShown(context));
        dialog.dismiss();

        first.pause().resume();
        Dialog next = shownDialog();
        // After pause and resume another dialog may appear; the test requires only that it is not
        // the web page again.
        assertTrue(next == null || next.findViewById(R.id.dialog_web_view) == null);
    }

    /**
     * When the remote config shows the survey and the user has started the app often
     * enough, MainActivity opens it once; the score given comes back to MainActivity (987).
     */
    @Test
    public void ratingSurveyOpensOnceAndItsScoreReachesMain() throws Exception {
        // The survey is turned on with "after" set to 2, and exactly two sessions are counted
        // next, meeting that count.
        AppPreferences.setRemoteConfigJson(context, "AppValues", "{\"nps\":{\"show\":true,\"after\":2,\"afterbees\":0}}");
        for (int i = 0; i < 2; i++) AppPreferences.incrementAppSessionCount(context);

        ActivityController<MainActivity> main = startMain();
        // The result-aware variant also carries the request code, checked below to be 987.
        org.robolectric.shadows.ShadowActivity.IntentForResult survey = shadowOf(main.get()).getNextStartedActivityForResult();
        assertNotNull(survey);
        assertEquals(NPSActivity.class.getName(), survey.intent.getComponent().getClassName());
        assertEquals(987, survey.requestCode);

        NPSActivity nps = Robolectric.buildActivity(NPSActivity.class, survey.intent).setup().get();
        android.view.ViewGroup scores = nps.findViewById(R.id.npsScoreContainer);
        scores.getChildAt(9).performClick();
        assertTrue(nps.isFinishing());
        shadowOf(main.get()).receiveResult(survey.intent, shadowOf(nps).getResultCode(), null);
        idle(300);
        assertEquals(9, AppPreferences.getRatingValue(context));

        main.pause().resume();
        // After returning from the survey and resuming, no second survey is requested, which is
        // what makes it one-time.
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }

    @Test
    public void usedUpFreeHintsShowTheResetNoticeAndResetTheCounters() {
        // Both counters are non-zero before start; the test expects both read back as 0 once the
        // reset notice has shown.
        AppPreferences.setFreeHints(context, 1, 7);
        AppPreferences.setFreeHints(context, 2, 8);

        startMain();
        idle(2500);

        assertEquals(context.getString(R.string.e_f_h_t),
                ((TextView) shownDialog().findViewById(R.id.title_txt)).getText().toString());
        assertEquals(0, AppPreferences.getFreeHints(context, 1));
        assertEquals(0, AppPreferences.getFreeHints(context, 2));
    }

    /** A subscriber whose placement level is ready is told once a session that its levels are still to be downloaded. */
    @Test
    public void placementLevelNoticeIsShownOncePerSession() throws Exception {
        // Saves a purchase of the twelve-month all-courses product as Play would report it, so the
        // user counts as a subscriber.
        app.progress3.SettingsStore.getInstance(context).savePurchase(new com.android.billingclient.api.Purchase(
                "{\"orderId\":\"GPA.test\",\"packageName\":\"" + context.getPackageName()
                + "\",\"productId\":\"com.fel.all.subscription.12month\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"autoRenewing\":true,\"acknowledged\":true}", ""));
        // The ready mark is set for the current course, the one the dashboard opens with.
        AppPreferences.setPlacementLevelReady(context, app.util.AppUtils.getCurrentCourseId(context));
        ActivityController<MainActivity> main = startMain();
        idle(2500);
        Dialog notice = shownDialog();
        assertEquals(context.getString(R.string.hints_dialog_title),
                ((TextView) notice.findViewById(R.id.simpleDialogTitle)).getText().toString());
        // Confirming the notice closes it, so a dialog showing later would be a new one.
        notice.findViewById(R.id.simpleDialogPositive).performClick();
        idle(500);

        // Back to the learn tab in the same session.
        main.get().onNavigationItemSelected(main.get().bottomNavigation.getMenu().findItem(R.id.dash_menu_more));
        idle(500);
        // Returning to the learn tab within the same activity must not raise the notice again;
        // shownDialog also gives null if a dialog exists but is hidden.
        main.get().onNavigationItemSelected(main.get().bottomNavigation.getMenu().findItem(R.id.dash_menu_learn));
        idle(2500);
        assertNull(shownDialog());
    }
}
