package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.internal.AccountStore;
import com.norvotix.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.dashboard.FreshInstall;
import app.util.AppPreferences;
import stubs.server.LocalServers;

/**
 * Cloud sync of a signed-in user's progress, settings, hints and earnings to the Realtime
 * Database stand-in, started by the main screen and by sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private static final String EMAIL = "ana@mail.example";
    private static final String PASSWORD = "secret12";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        FreshInstall.resetProcess();
        LocalServers.start();
        EventBus.getDefault().removeAllStickyEvents();
        FreshInstall.network(androidx.test.core.app.ApplicationProvider.getApplicationContext(), true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
    }

    /** After signing in, the user's settings and hints are in the user's node in the cloud. */
    @Test
    public void signInUploadsSettingsAndHints() throws Exception {
        String uid = signIn();
        int course = app.util.AppUtils.getCurrentCourseId(activity);
        waitFor(() -> FreshInstall.read("v1/users/" + uid + "/cg/go/" + course + "/st") != null);
        assertEquals(AppPreferences.getSettings(activity).getGoalCount(),
                ((Number) FreshInstall.read("v1/users/" + uid + "/cg/go/" + course + "/st")).intValue());
        assertEquals(AppPreferences.getSettings(activity).getDisplayPosition(), ((Number) FreshInstall.read("v1/users/" + uid + "/cg/dp/st")).intValue());
        assertNotNull(FreshInstall.read("v1/users/" + uid + "/bo/hi/1"));
        assertNull(FreshInstall.read("v1/users/" + EMAIL));
    }

    /** A registration puts the new account's settings, hints and courses in its cloud node, as a sign-in does. */
    @Test
    public void registerUploadsSettingsHintsAndCourses() throws Exception {
        activity.openRegister(false);
        idle(500);
        app.account.RegisterFragment register = (app.account.RegisterFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("performance_register_fragment_tag");
        register.emailEdit.setText(EMAIL);
        register.passwordEdit.setText(PASSWORD);
        register.getView().findViewById(com.norvotix.turkish.R.id.register_button).performClick();

        int course = app.util.AppUtils.getCurrentCourseId(activity);
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null
                && FreshInstall.read("v1/users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/cg/go/" + course + "/st") != null);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertNotNull(FreshInstall.read("v1/users/" + uid + "/bo/hi/1"));
        assertEquals(course, ((Number) FreshInstall.read("v1/users/" + uid + "/is/cc/cl/id")).intValue());
    }

    /** The child mode switched in More → Settings reaches the signed-in user's cloud copy. */
    @Test
    public void settingChangedInSettingsListIsUploaded() throws Exception {
        String uid = signIn();
        app.menu.MoreMenuFragment3 settings = new app.menu.MoreMenuFragment3();
        activity.getSupportFragmentManager().beginTransaction().add(com.norvotix.turkish.R.id.CoursesContentContainer, settings).commitNow();
        idle(500);
        int channel = settings.settings.getChannel();
        app.menu.ShareReferralTest.tapRow(settings.getView(), settings.menuItems, 10);

        waitFor(() -> Integer.valueOf(channel == 1 ? 0 : 1).equals(asInt(FreshInstall.read("v1/users/" + uid + "/cg/ch/st"))));
    }

    private static Integer asInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    /** A changed setting (the survey rating) is uploaded for a signed-in user only. */
    @Test
    public void changedSettingIsUploadedWhenSignedIn() throws Exception {
        activity.onActivityResult(987, 0, null);
        idle(500);
        assertNull(FreshInstall.read("v1/users"));

        String uid = signIn();
        activity.onActivityResult(987, 0, null);
        waitFor(() -> FreshInstall.read("v1/users/" + uid + "/cg/np/ed") != null);
        assertEquals(AppPreferences.getRatingValue(activity), ((Number) FreshInstall.read("v1/users/" + uid + "/cg/np/st")).intValue());
    }

    /**
     * The settings' transfer-progress row (Step 20) carries both apps of the course and
     * then tells the user it is done.
     */
    @Test
    public void transferProgressEndsWithTheCompletionDialog() throws Exception {
        signIn();
        idle(2000);
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) dialog.dismiss();

        org.greenrobot.eventbus.EventBus.getDefault().post(new app.progress2.Step(20));
        waitFor(() -> dialogShowing(activity.getString(com.norvotix.turkish.R.string.d_f_t_t)));
        assertTrue(AppPreferences.isSynchronized(activity, app.util.AppUtils.getCurrentCourseId(activity), 2));
        assertTrue(AppPreferences.isSynchronized(activity, app.util.AppUtils.getCurrentCourseId(activity), 3));
    }

    /**
     * A subscriber's list is uploaded under its own fid with its words and progress, and a
     * device without it downloads it back with its words.
     */
    @Test
    public void favouritesAreUploadedForSubscriber() throws Exception {
        String uid = signIn();
        subscribe();
        int course = app.util.AppUtils.getCurrentCourseId(activity);
        app.sync2.FavoriteRepository favorites = new app.sync2.FavoriteRepository(activity);
        favorites.saveFavorite("My trip", course, 1, 0);
        String fid = "fav_b9b399f9";
        favorites.saveGroup(fid, course, 0, 1, "Greetings", 0, 0);
        favorites.saveItem(fid, course, 1, 3, 2, 0, 1, 1, 1L, 0);
        // The completion callback, which the shared list's activation waits for, comes once the list is up.
        boolean[] uploadedAtEnd = new boolean[2];
        app.sync2.CloudSync upload = new app.sync2.CloudSync(activity);
        upload.setCompletionCallback(status -> {
            uploadedAtEnd[0] = true;
            uploadedAtEnd[1] = firestore("app/c_v1/u/" + uid + "/p/" + fid) != null;
        });
        upload.startSync();
        waitFor(() -> uploadedAtEnd[0]);
        assertTrue(uploadedAtEnd[1]);
        assertEquals(course, firestore("app/c_v1/u/" + uid + "/f/" + fid).getInt("language_id"));
        assertTrue(firestore("app/c_v1/f/" + fid).getJSONObject("groups").has("w_1_3"));
        assertEquals(java.util.Arrays.asList(fid), favorites.getTables());
        // A fresh device: no local list, no download yet.
        app.database.LocalDatabase.getInstance(activity).delete("favorites", null, null);
        app.database.LocalDatabase.getInstance(activity).clearTable(fid);
        AppPreferences.setFavoritesLastChanges(activity, 0);
        new app.sync2.CloudSync(activity).startSync();
        waitFor(() -> favorites.getFavouriteIds(2).contains(3));
        assertEquals(java.util.Arrays.asList(fid), favorites.getTables());
    }

    /**
     * A shared favourite (opened from a link) of a course the user hasn't bought is not
     * imported; the user is asked to subscribe.
     */
    @Test
    public void sharedFavouriteNeedsSubscription() throws Exception {
        String uid = signIn();
        int course = app.util.AppUtils.getCurrentCourseId(activity);
        java.util.Map<String, Object> shared = new java.util.HashMap<>();
        shared.put("uid", "someone");
        shared.put("language_id", course);
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("app").document("c_v1")
                .collection("f").document("fav_shared").set(shared, com.google.firebase.firestore.SetOptions.merge());
        AppPreferences.setFavoriteId(activity, "fav_shared");
        new app.sync2.CloudSync(activity).startSync();

        waitFor(() -> dialogShowing(activity.getString(com.norvotix.turkish.R.string.fa_sh_di_pu)));
        assertNull(firestore("app/c_v1/u/" + uid + "/"));
    }

    /** A subscription as Play reports a bought one; the test plays the store here. */
    private void subscribe() throws Exception {
        app.progress3.SettingsStore.getInstance(activity).savePurchase(new com.android.billingclient.api.Purchase(
                "{\"orderId\":\"GPA.test\",\"packageName\":\"" + activity.getPackageName()
                + "\",\"productId\":\"com.fel.all.subscription.12month\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"autoRenewing\":true,\"acknowledged\":true}", ""));
    }

    /** The first document of the Firestore stand-in whose path starts with the prefix, or null. */
    private org.json.JSONObject firestore(String prefix) {
        java.io.File file = new java.io.File(activity.getFilesDir(), "firebase-firestore.json");
        try {
            org.json.JSONObject documents = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
            for (java.util.Iterator<String> paths = documents.keys(); paths.hasNext(); ) {
                String path = paths.next();
                if (path.startsWith(prefix)) return documents.getJSONObject(path);
            }
        } catch (Exception ignored) {
            // no file yet
        }
        return null;
    }

    static boolean dialogShowing(String text) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && app.account.AccountTest.hasText(dialog.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    /** A referral the server confirms is credited once, however often the rewards were synced. */
    @Test
    public void confirmedReferralIsCreditedOnce() throws Exception {
        String uid = signIn();
        new SyncManager().downloadRewards(activity);
        new SyncManager().downloadRewards(activity);
        idle(500);
        int before = AppPreferences.getReferredCount(activity);
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("v1").child("users").child(uid).child("cg")
                .child("rf").updateChildren(java.util.Collections.singletonMap("/rt/", (Object) 1L));
        waitFor(() -> Integer.valueOf(1).equals(asInt(FreshInstall.read("v1/users/" + uid + "/cg/rf/rv"))));
        idle(500);
        assertEquals(before + 1, AppPreferences.getReferredCount(activity));
    }

    private String signIn() throws Exception {
        new AccountStore(FirebaseApp.getInstance()).create(EMAIL, PASSWORD);
        activity.loginWithEmail(4, EMAIL, PASSWORD);
        waitFor(() -> EMAIL.equals(AppPreferences.getUserMail(activity)));
        idle(1000);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertTrue("condition not reached; cloud: " + FreshInstall.read("v1"), condition.getAsBoolean());
    }
}
