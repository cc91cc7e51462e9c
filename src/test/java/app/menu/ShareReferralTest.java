/*
 * Covers sharing an invite, redeeming a promo code and the referral outcome dialogs by driving
 * MainActivity under Robolectric. Each test starts from a reset process with local servers
 * running, nobody signed in and the network on, and some then sign in a fresh account. Tests
 * launch MainActivity, optionally with an intent action, click views directly and advance the main
 * looper in 100 ms steps so delayed work runs. Assertions read the latest shown dialog, the
 * intents the activity started, stored settings and the cloud copy read through FreshInstall.read.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dashboard.FreshInstall;
import app.model.MenuItem2;
import app.progress3.SettingsStore;
import app.util.AppUtils;
import app.util.ReferralHelper;
import stubs.server.LocalServers;

/**
 * Share and invite, a promo code (refused by the functions server), and the referral
 * reward dialog at start.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareReferralTest {

    /**
     * Application context, taken again in setUp before each test and used by the helpers and
     * assertions.
     */
    private Application context;

    /**
     * Runs before each test; the signOut leaves the guest state that promoCodeAsksGuestsToRegister
     * and referralDialogWaitsForSignIn rely on, since they never call signIn.
     */
    @Before
    public void setUp() throws Exception {
        FreshInstall.resetProcess();
        LocalServers.start();
        context = ApplicationProvider.getApplicationContext();
        FirebaseAuth.getInstance().signOut();
        FreshInstall.network(context, true);
    }

    /**
     * Integer division drops the remainder, so idle(250) runs two 100 ms steps (200 ms) and any
     * value under 100 advances nothing.
     */
    private static void idle(int millis) {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The nanoTime suffix gives each call a new address, so a second call in one test creates a
     * second, distinct account; the task is checked at once, without waiting, so this passes only
     * if creation has already completed.
     */
    private void signIn() {
        assertTrue(FirebaseAuth.getInstance().createUserWithEmailAndPassword("friend" + System.nanoTime() + "@mail.example", "secret12").isSuccessful());
    }

    /**
     * A null action leaves the intent plain, while "open_share" lands on the share screen; setup()
     * drives the activity to resumed and the 2 s idle lets delayed start-up work such as start
     * dialogs run.
     */
    private MainActivity startMain(String action) {
        Intent intent = new Intent(context, MainActivity.class);
        if (action != null) intent.setAction(action);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(2000);
        return activity;
    }

    /**
     * Searches only the fragments added directly to the activity's support fragment manager, not
     * child fragments, and returns the first match or null.
     */
    private static <T extends Fragment> T find(MainActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    /**
     * Fails unless a dialog was shown and is still showing; the cast requires that dialog to have
     * a TextView with the title_txt id.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_txt)).getText().toString();
    }

    @Test
    public void shareScreenSendsTheInviteLinkThroughAChooser() {
        signIn();
        MainActivity activity = startMain("open_share");
        ShareFragment share = find(activity, ShareFragment.class);
        assertNotNull(share);
        assertEquals(context.getString(R.string.more_menu_item_share), ((TextView) share.getView().findViewById(R.id.buttonShareTxt)).getText().toString());

        share.getView().findViewById(R.id.shareButton).performClick();
        idle(500);
        ShareAndEarnFragment options = find(activity, ShareAndEarnFragment.class);
        assertNotNull(options);
        options.getView().findViewById(R.id.share_option_button).performClick();
        idle(500);

        // getNextStartedActivity hands back the earliest started intent not yet taken, which must
        // be a chooser wrapping an ACTION_SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The regex strips any trailing slashes from the configured base, so a base written with
        // or without a final slash still matches the shared text; an unset property makes this
        // throw.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(System.getProperty("invite.base.url").replaceAll("/+$", "")));
    }

    private MoreMenuFragment3 openAppSettings(MainActivity activity) {
        MoreMenuFragment3 settings = new MoreMenuFragment3();
        // commitNow attaches the fragment synchronously, so getView() is ready once the short idle
        // has run.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.CoursesContentContainer, settings, "menu_without_menu").commitNow();
        idle(300);
        return settings;
    }

    /** Taps the settings row with the menu id, as the user does. */
    public static void tapRow(View root, java.util.List<MenuItem2> items, int id) {
        RecyclerView list = root.findViewById(R.id.recycle_view);
        // A RecyclerView creates view holders only after measure and layout; the 20000 px AT_MOST
        // height lets many rows lay out, so findViewHolderForAdapterPosition can return a holder
        // for rows within that height and null for any row beyond it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < items.size(); i++) {
            // The loop takes the list index as the adapter position, so items must be the same
            // list, in the same order, that the adapter shows.
            if (items.get(i).getId() == id) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        // Reached only when no item carries the id, failing the test with that id in the message.
        throw new AssertionError("no menu row " + id);
    }

    @Test
    public void promoCodeIsRefusedAndGrantsNothing() {
        signIn();
        MainActivity activity = startMain(null);
        MoreMenuFragment3 settings = openAppSettings(activity);

        // For a signed-in user, the row with id 17 opens the dialog holding the promo code field.
        tapRow(settings.getView(), settings.menuItems, 17);
        Dialog promo = ShadowDialog.getLatestDialog();
        ((EditText) promo.findViewById(R.id.editTextPromoCode)).setText("SPRING2026");
        promo.findViewById(R.id.right_btn).performClick();
        idle(500);

        // After the refusal, the latest dialog is a new one whose title is the promo code title,
        // and the current course stays non-premium.
        assertEquals(context.getString(R.string.dialog_promo_code_title), dialogTitle());
        assertFalse(SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context)));
    }

    @Test
    public void promoCodeAsksGuestsToRegister() {
        MainActivity activity = startMain(null);
        MoreMenuFragment3 settings = openAppSettings(activity);

        // Without signIn the same row shows a register prompt instead of the code dialog.
        tapRow(settings.getView(), settings.menuItems, 17);
        assertEquals(context.getString(R.string.dialog_register_to_use_promocde_title), dialogTitle());
    }

    @Test
    public void referredUserGetsTheReferralRewardDialogAtStart() {
        signIn();
        // The referral state is written before the activity starts, so MainActivity finds it
        // during start-up.
        new ReferralHelper().markReferredNotInformed(context);

        startMain(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Only the presence of a message view is checked here, not its text.
        assertNotNull(dialog.findViewById(R.id.message_txt));
    }

    @Test
    public void invitedUserWhoSignsInIsRewardedAndTheInviterCounted() {
        signIn();
        // The first account's uid is kept as the inviter; signing out and in again creates a
        // second account that plays the invited user.
        String inviter = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        signIn();
        // The invite link stored its inviter (SplashActivity.handleUri).
        new ReferralHelper().setReferralStatus(context, inviter);

        startMain(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.dialog_refer_earn_message, new com.norvotix.utils.RemoteConfigHelper().getReferrerReward(context)),
                ((TextView) dialog.findViewById(R.id.message_txt)).getText().toString());
        // The inviter's node at this path must read 1 after this single invite.
        assertEquals("1", String.valueOf(FreshInstall.read("v1/users/" + inviter + "/cg/rf/rt")));
        // Both balances move by the reward: the invited user's on the device, the inviter's in the cloud copy.
        int reward = Integer.parseInt(new com.norvotix.utils.RemoteConfigHelper().getReferrerReward(context));
        // MainActivity's sync (3 s after the start) reads the cloud copy's balance.
        idle(2000);
        // startMain already idled 2000 ms and this adds 2000 ms more, 4 s in all, past the 3 s
        // delay of the sync.
        assertEquals(reward, app.util.AppPreferences.getFlowers(context));
        // Both sides go through String.valueOf, so the comparison holds whether read returns a
        // number or a string.
        assertEquals(String.valueOf(reward), String.valueOf(FreshInstall.read("v1/users/" + inviter + "/ea/fl")));
    }

    @Test
    public void ownInviteLinkEarnsNothing() {
        signIn();
        // Storing the signed-in user's own uid as the inviter mimics opening one's own invite
        // link.
        new ReferralHelper().setReferralStatus(context, FirebaseAuth.getInstance().getCurrentUser().getUid());

        startMain(null);
        assertEquals(context.getString(R.string.dialog_refer_error_title), dialogTitle());
        assertEquals(context.getString(R.string.dialog_refer_error_5),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString());
    }

    @Test
    public void referralDialogWaitsForSignIn() {
        new ReferralHelper().markReferredNotInformed(context);

        startMain(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no user signed in, either no dialog was ever shown or the latest one is already
        // dismissed.
        assertTrue(dialog == null || !dialog.isShowing());
    }
}
