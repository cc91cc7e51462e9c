package com.norvotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.turkish.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.billing.ProductInfo;
import app.dashboard.FreshInstall;
import app.onboarding.ActivatePremiumFragment;
import app.onboarding.AgeFragment;
import app.onboarding.DeepLinkTrialFragment;
import app.onboarding.OneTimeOfferFragment;
import app.onboarding.OneTimeOfferFragment2;
import app.onboarding.SignInFragment;
import app.onboarding.StartUpSettingsFragment;
import app.onboarding.WhatsNewFragment;
import app.placement.fragment.PlacementFirstFragment;
import app.progress3.SettingsStore;
import app.util.AppPreferences;
import app.util.AppUtils;
import com.norvotix.utils.PlayClient;
import stubs.server.LocalServers;

/**
 * Start-up and onboarding: the app opened from its launcher
 * entry as a user does, on a fresh install on Wi-Fi, through the intro and course set-up to the
 * dashboard; later starts, the offer and what's-new screens, and deep-link parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private Application context;
    private final ArrayList<ActivityController<SplashActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        FreshInstall.resetProcess();
        FirebaseAuth.getInstance().signOut();
        System.clearProperty("firebase.remoteconfig.file");
        LocalServers.start();
        // The device is on Wi-Fi, with the install-time permissions the manifest asks for.
        context = ApplicationProvider.getApplicationContext();
        FreshInstall.network(context, true);
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.remoteconfig.file");
    }

    /** A fresh install copies the bundled databases and ends on the course dashboard. */
    @Test
    public void freshInstallReachesDashboardWithBundledCourse() throws Exception {
        SplashActivity splash = onboard("25");
        for (String name : new String[]{"Courses.db", "FEL_Words.db", "FEL_Phrases.db"}) {
            assertTrue(name, context.getDatabasePath(name).length() > 0);
        }
        assertTrue(FreshInstall.waitFor(() -> fragment(splash, "first_start_up_register_fragment") != null, 10));
        click(splash, R.id.register_skip_button);
        Intent main = nextActivity(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The learn tab shows the Turkish course's topics from FEL_Words.db once level 1 is in.
        assertTrue(FreshInstall.waitFor(() -> FreshInstall.findText(activity.getWindow().getDecorView(), "Basics") != null, 30));
        assertNotNull(FreshInstall.findText(activity.getWindow().getDecorView(), "Learn"));
    }

    /** A later start keeps the copied databases: their copied flags stay set, so no start copies them again. */
    @Test
    public void laterStartKeepsTheCopiedDatabases() throws Exception {
        firstStartDone();
        SplashActivity next = launch(launcher());
        assertEquals(MainActivity.class.getName(), nextActivity(next).getComponent().getClassName());
        assertTrue(AppPreferences.isWordsDatabaseExists(context));
        assertTrue(AppPreferences.isPhrasesDatabaseExists(context));
    }

    /**
     * With Play answering (test code only), a later start's purchase
     * refresh keeps the lifetime product, reads the in-app history and the subscriptions; the promo
     * then opens the store as the dashboard starts, once: Back gives the dashboard its bar, and a
     * return (Play's purchase sheet) opens no store again.
     */
    @Test
    public void laterStartReadsPlayAndThePromoOpensTheStoreOnce() throws Exception {
        firstStartDone();
        PlayClient play = PlayClient.install(context);
        SplashActivity splash = launch(launcher());
        Intent intent = nextActivity(splash);
        assertEquals(java.util.Arrays.asList("inapp 4", "inapp history", "subs 9", "subs history"), play.asked);
        assertEquals("com.fel.premium.lifetime", SettingsStore.getInstance(context).getStoreProduct().getSku());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        FreshInstall.run(1000);
        View bar = main.get().findViewById(R.id.bottom_navigation);
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("menu_without_menu"));
        main.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        main.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        FreshInstall.run(1000);
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("menu_without_menu"));
        assertTrue(bar.isShown() && bar.getTranslationY() == 0f);

        main.pause().resume();
        FreshInstall.run(1000);
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("menu_without_menu"));
    }

    /** "Sign in" tapped just before the intro's next 10-second advance; the advance finds the intro gone. */
    @Test
    public void signInJustBeforeTheIntroAdvances() throws Exception {
        SplashActivity splash = launch(launcher());
        assertTrue(FreshInstall.waitFor(() -> fragment(splash, "first_start_up_fragment") != null, 20));
        ViewPager pager = splash.findViewById(R.id.startup_viewpager);
        // The first advance, watched in 10 ms steps; the next one is due 10 s later.
        for (int i = 0; i < 1500 && pager.getCurrentItem() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(1, pager.getCurrentItem());
        FreshInstall.run(9700);
        // The next advance falls due while the intro is leaving.
        click(splash, R.id.onboarding_sing_in_text);
        assertTrue(fragment(splash, "first_start_up_login_fragment") instanceof SignInFragment);
    }

    /** The choices (Spanish speaker, English course, age 12) are stored; another course than the app's own goes on to placement. */
    @Test
    public void courseSetUpIsStored() throws Exception {
        SplashActivity splash = onboard(1, 1, "12");
        assertEquals(12, AppPreferences.getUserAge(context));
        assertEquals(1, AppPreferences.getSettings(context).getChannel());
        assertEquals(1, AppUtils.getCurrentCourseId(context));
        assertEquals(3, AppUtils.getNativeLanguageId(context));
        assertTrue(fragment(splash, "placement_main_fragment_tag") instanceof PlacementFirstFragment);
        // A child (13 or younger) is not asked to register.
        assertNull(fragment(splash, "first_start_up_register_fragment"));
    }

    /** The onboarding paywall shows the store's plan; unpaid, buying fails and close goes on to MainActivity. */
    @Test
    public void onboardingPaywallStaysUnpaidAndCloses() throws Exception {
        SplashActivity splash = paywall();
        assertNull(shadowOf(splash).getNextStartedActivity());

        click(splash, R.id.activate_btn);
        FreshInstall.run(2000);
        assertFalse(SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context)));
        assertNotNull(fragment(splash, "first_start_up_premium_fragment"));

        click(splash, R.id.closeBtn);
        assertEquals(MainActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        assertFalse(SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context)));
    }

    /** A first-start (one-course) paywall hides the all-courses line with its block; Back leaves the paywall. */
    @Test
    public void oneCoursePaywallHidesTheCoursesLineAndGoesBack() throws Exception {
        SplashActivity splash = paywall();
        View view = fragment(splash, "first_start_up_premium_fragment").getView();
        assertFalse(view.findViewById(R.id.allCoursesTxt).isShown());
        assertTrue(view.findViewById(R.id.allWordsTxt).isShown());

        assertTrue(view.findViewById(R.id.startupBackButton).performClick());
        FreshInstall.run(800);
        assertNull(fragment(splash, "first_start_up_premium_fragment"));
        assertNotNull(fragment(splash, "first_start_up_register_fragment"));
    }

    /** The onboarding paywall (remote config: monthly trial offered) reached by an adult who skips registering. */
    private SplashActivity paywall() throws Exception {
        File config = File.createTempFile("remote-config", ".json");
        config.deleteOnExit();
        java.nio.file.Files.write(config.toPath(),
                "{\"Onboarding\": \"{\\\"offer-trial\\\": \\\"true\\\", \\\"type-trial\\\": \\\"monthly\\\"}\"}".getBytes("UTF-8"));
        System.setProperty("firebase.remoteconfig.file", config.getPath());
        listInStore("com.fel.one.subscription.1month", "com.fel.all.subscription.1month.trial");

        SplashActivity splash = onboard("25");
        assertTrue(FreshInstall.waitFor(() -> fragment(splash, "first_start_up_register_fragment") != null, 10));
        click(splash, R.id.register_skip_button);
        assertTrue(FreshInstall.waitFor(() -> fragment(splash, "first_start_up_premium_fragment") instanceof ActivatePremiumFragment, 10));
        return splash;
    }

    /** A link's six-month offer is set against the regular six-month subscription, price against price. */
    @Test
    public void sixMonthOfferComparesWithTheSixMonthSubscription() throws Exception {
        firstStartDone();
        listInStore("com.fel.all.subscription.12month=59.99", "com.fel.all.subscription.6month=39.99", "com.fel.all.subscription.6month.50off=19.99");

        SplashActivity splash = launch(launcher().setData(Uri.parse("https://invite.example/?offer6month=1")));
        assertTrue(FreshInstall.waitFor(() -> splash.getSupportFragmentManager().findFragmentById(R.id.SplashActivityContainer)
                instanceof OneTimeOfferFragment, 10));
        assertEquals("-50%", ((TextView) splash.findViewById(R.id.one_time_offer_price_text_percent)).getText().toString());
        assertEquals(context.getString(R.string.one_time_offer_6m_bottom_prices, "$3.33", "$6.67"),
                ((TextView) splash.findViewById(R.id.one_time_offer_price_at_bottom)).getText().toString());
    }

    /** A link's trial opens the trial screen (free trial, then the price); a lifetime offer the lifetime one, against the regular price. */
    @Test
    public void trialAndLifetimeLinksOpenTheirOwnOfferScreens() throws Exception {
        firstStartDone();
        listInStore("com.fel.all.subscription.12month=59.99", "com.fel.premium.lifetime=99.99", "com.fel.premium.lifetime.50off=49.99");

        SplashActivity trial = launch(launcher().setData(Uri.parse("https://invite.example/?offer=trial")));
        assertTrue(FreshInstall.waitFor(() -> trial.getSupportFragmentManager().findFragmentById(R.id.SplashActivityContainer)
                instanceof DeepLinkTrialFragment, 10));
        assertEquals("Free trial, then $59.99 a year.", text(trial, R.id.one_time_offer_price_at_bottom));
        // A signed-in user's OK gets the store's answer (no store here: unavailable).
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("trial" + System.nanoTime() + "@example.org", "secret123");
        assertTrue(FreshInstall.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 5));
        click(trial, R.id.one_time_offer_button_ok);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(FreshInstall.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.dialog_wrong_title)));

        SplashActivity lifetime = launch(launcher().setData(Uri.parse("https://invite.example/?offer_lifetime=50")));
        assertTrue(FreshInstall.waitFor(() -> lifetime.getSupportFragmentManager().findFragmentById(R.id.SplashActivityContainer)
                instanceof OneTimeOfferFragment2, 10));
        assertEquals("$49.99", text(lifetime, R.id.one_time_offer_price_text_top_2));
        assertEquals("$99.99", text(lifetime, R.id.one_time_offer_price_text_top_4));
        assertEquals("-50%", text(lifetime, R.id.one_time_offer_price_text_percent));
    }

    /** A tapped offer push (offer=50) shows the offer its link shows; a later plain start shows none. */
    @Test
    public void tappedOfferPushShowsItsOffer() throws Exception {
        firstStartDone();
        listInStore("com.fel.all.subscription.12month=59.99", "com.fel.all.subscription.12month.50off=29.99");
        com.onesignal.OneSignal.receiveNotification(context, "Offer", "50% off", new org.json.JSONObject().put("offer", "50"));
        android.app.NotificationManager notifications = context.getSystemService(android.app.NotificationManager.class);

        SplashActivity splash = launch(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertTrue(FreshInstall.waitFor(() -> splash.getSupportFragmentManager().findFragmentById(R.id.SplashActivityContainer)
                instanceof OneTimeOfferFragment, 10));
        assertEquals("-50%", text(splash, R.id.one_time_offer_price_text_percent));
        assertEquals(50, AppPreferences.getOneSignalDiscount(context));

        SplashActivity next = launch(launcher());
        assertEquals(MainActivity.class.getName(), nextActivity(next).getComponent().getClassName());
    }

    private static String text(SplashActivity splash, int id) {
        return ((TextView) splash.findViewById(id)).getText().toString();
    }

    /** The offer notification's action opens the offer screen; skipping it resumes start-up. */
    @Test
    public void offerActionShowsOfferThenMain() throws Exception {
        firstStartDone();
        listInStore("com.fel.all.subscription.12month", "com.fel.all.subscription.12month.50off");

        SplashActivity splash = launch(launcher().setAction("rate_offer"));
        assertTrue(FreshInstall.waitFor(() -> splash.getSupportFragmentManager().findFragmentById(R.id.SplashActivityContainer)
                instanceof OneTimeOfferFragment, 10));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The way past the offer is shown.
        TextView skip = splash.findViewById(R.id.one_time_offer_skip_title);
        assertTrue(skip.isShown() && skip.getText().length() > 0);
        click(splash, R.id.one_time_offer_skip_title);
        assertEquals(MainActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        // Start-up resumes once: MainActivity is not started a second time.
        FreshInstall.run(2000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** After an update from a version before 1676 the what's-new screen shows once. */
    @Test
    public void whatsNewAfterUpdateThenMain() throws Exception {
        firstStartDone();
        // The version the older install recorded.
        AppPreferences.getPreferences(context).edit().putInt("pref_last_version_code", 1600).commit();

        SplashActivity splash = launch(launcher());
        assertTrue(FreshInstall.waitFor(() -> fragment(splash, "start_up_whats_new_fragment_tag") instanceof WhatsNewFragment, 10));
        assertNull(shadowOf(splash).getNextStartedActivity());
        click(splash, R.id.whatsNewContinueBtn);
        assertEquals(MainActivity.class.getName(), nextActivity(splash).getComponent().getClassName());

        SplashActivity next = launch(launcher());
        assertEquals(MainActivity.class.getName(), nextActivity(next).getComponent().getClassName());
        assertNull(fragment(next, "start_up_whats_new_fragment_tag"));
    }

    /** An invite link's parameters are stored on start. */
    @Test
    public void deepLinkParametersAreStored() throws Exception {
        String link = "https://invite.example/start?invitedby=USER7&favid=FAV3&onboard=12&skip=1&type=2";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/?link=" + Uri.encode(link)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The tapped link opens the activity the manifest names for it.
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(SplashActivity.class.getName(), target.activityInfo.name);
        launch(intent.setClassName(context, target.activityInfo.name));

        assertEquals("USER7", AppPreferences.getReferUserId(context));
        assertEquals("FAV3", AppPreferences.getSavedFavorite(context));
        assertTrue(AppPreferences.isDeepLinkOnboardingCatched(context));
        assertEquals(12, AppPreferences.getDeepLinkParamOnboard(context, "onboard"));
        assertEquals(1, AppPreferences.getDeepLinkParamOnboard(context, "skip"));
        assertEquals(2, AppPreferences.getDeepLinkParamOnboard(context, "type"));
    }

    /** A user who signs in on the intro keeps the account (e-mail, signed in) through the age step. */
    @Test
    public void signInOnIntroKeepsTheUserThroughTheAgeStep() throws Exception {
        new com.google.firebase.auth.internal.AccountStore(com.google.firebase.FirebaseApp.getInstance()).create("ana@mail.example", "secret12");
        SplashActivity splash = launch(launcher());
        assertTrue(FreshInstall.waitFor(() -> fragment(splash, "first_start_up_fragment") != null, 20));
        click(splash, R.id.onboarding_main_skip);
        click(splash, R.id.onboarding_sing_in_text);
        ((EditText) splash.findViewById(R.id.email_edit_text)).setText("ana@mail.example");
        ((EditText) splash.findViewById(R.id.password_edit_text)).setText("secret12");
        click(splash, R.id.sign_in_button);
        assertTrue(FreshInstall.waitFor(() -> fragment(splash, "start_up_settings_fragment_tag") != null, 10));
        tapRow(splash, 0);
        click(splash, R.id.start_up_settings_layout_next);
        tapRow(splash, 0);
        click(splash, R.id.start_up_settings_layout_next);
        ((EditText) splash.findViewById(R.id.age_edit_text)).setText("20");
        click(splash, R.id.nextButton);

        assertEquals(20, AppPreferences.getUserAge(context));
        assertEquals("ana@mail.example", AppPreferences.getUserMail(context));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // ---- the user's part ----

    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private SplashActivity launch(Intent intent) throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        opened.add(controller);
        FreshInstall.run(1500);
        return controller.get();
    }

    /**
     * A fresh install opened from the launcher: the intro (skipped to its last page, then start),
     * the spoken language (row 0: English), the course (row 0: Turkish, the app's own), the age;
 * the placement test then offered is skipped.
     */
    private SplashActivity onboard(String age) throws Exception {
        SplashActivity splash = onboard(0, 0, age);
        // Turkish is not the speaker's language: the placement test is offered, and skipped.
        PlacementFirstFragment placement = (PlacementFirstFragment) fragment(splash, "placement_main_fragment_tag");
        assertTrue(placement.getView().findViewById(R.id.skipButton).performClick());
        FreshInstall.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.simpleDialogPositive).performClick();
        FreshInstall.run(800);
        return splash;
    }

    private SplashActivity onboard(int spokenRow, int courseRow, String age) throws Exception {
        SplashActivity splash = launch(launcher());
        assertTrue(FreshInstall.waitFor(() -> fragment(splash, "first_start_up_fragment") != null, 20));
        click(splash, R.id.onboarding_main_skip);
        click(splash, R.id.startup_main_button);
        assertTrue(fragment(splash, "start_up_settings_fragment_tag") instanceof StartUpSettingsFragment);
        tapRow(splash, spokenRow);
        click(splash, R.id.start_up_settings_layout_next);
        tapRow(splash, courseRow);
        click(splash, R.id.start_up_settings_layout_next);
        assertTrue(fragment(splash, "first_start_up_age_fragment") instanceof AgeFragment);
        // The age screen logs its screen view; no dialog covers the form.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("Enter Age - Get Started")));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) splash.findViewById(R.id.age_edit_text)).setText(age);
        click(splash, R.id.nextButton);
        return splash;
    }

    /** A first start done (as a child: no registration), ending in MainActivity; the splash is gone. */
    private void firstStartDone() throws Exception {
        SplashActivity splash = onboard("12");
        assertEquals(MainActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        FreshInstall.waitFor(splash::isFinishing, 5);
        for (ActivityController<SplashActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    private static void click(SplashActivity splash, int id) throws Exception {
        assertTrue(splash.getResources().getResourceEntryName(id), splash.findViewById(id).performClick());
        FreshInstall.run(800);
    }

    private static void tapRow(SplashActivity splash, int position) throws Exception {
        RecyclerView list = splash.findViewById(R.id.start_up_settings_recycler_view);
        list.scrollToPosition(position);
        FreshInstall.run(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        FreshInstall.run(300);
    }

    private static Fragment fragment(SplashActivity splash, String tag) {
        return splash.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Intent nextActivity(SplashActivity splash) throws Exception {
        FreshInstall.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 10);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    /** The store lists these subscriptions (not bought; "sku=price" in dollars, else $9.99), as Play Billing's details answer brings them. */
    private void listInStore(String... skus) throws Exception {
        ArrayList<ProductInfo> products = new ArrayList<>();
        for (String entry : skus) {
            String sku = entry.split("=")[0], price = entry.contains("=") ? entry.split("=")[1] : "9.99";
            SkuDetails details = new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"$" + price + "\","
                    + "\"price_amount_micros\":" + Math.round(Double.parseDouble(price) * 1000000) + ",\"price_currency_code\":\"USD\",\"title\":\"Premium\",\"description\":\"\","
                    + "\"subscriptionPeriod\":\"P" + AppUtils.getSubscriptionType(sku) + "M\"}");
            products.add(new ProductInfo(0, sku, details, 1, AppUtils.getSubscriptionType(sku), 0L, 0L, 0, null, false));
        }
        SettingsStore.getInstance(context).saveSubscriptions(products);
    }
}
