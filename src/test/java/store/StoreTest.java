/*
 * Robolectric tests start MainActivity, either plainly or with the "open_store" action. Before
 * that, they put purchases, product details or offer times into SettingsStore and AppPreferences,
 * and then check the store's rows, dialogs and premium state. With no store on the device, every
 * purchase tap ends in the "billing unavailable" dialog. Tests that need a store answer call
 * BillingManager's callbacks (onPurchaseHistoryResponse, onPurchasesUpdated) directly with
 * hand-built results. setUp resets the process state, starts the local servers, signs out and
 * turns the network on, so each test begins as a guest on a fresh install. The helpers lay out the
 * courses list, read the latest dialog's title and build SkuDetails JSON.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;

import java.time.Duration;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dashboard.FreshInstall;
import app.events.ActionEvent;
import app.menu.MoreMenuFragment2;
import app.menu.RestorePurchaseFragment;
import app.menu.ShareReferralTest;
import app.progress3.SettingsStore;
import app.util.AppPreferences;
import app.util.AppUtils;
import store.ui.StoreAdapter;
import stubs.server.LocalServers;

/**
 * The store (courses and hints tabs), restore by order id, the offer banner and the
 * purchase refresh, with Play Billing answering "unavailable" as it does with no store; and the
 * purchase gates: nothing is premium unpaid, an unsigned purchase is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * The all-languages yearly subscription, used as the purchased or priced product in several
     * tests.
     */
    private static final String YEAR = "com.fel.all.subscription.12month";

    private Application context;

    @Before
    public void setUp() throws Exception {
        // Process state is reset before the local servers start, so each test starts from a fresh
        // install.
        FreshInstall.resetProcess();
        LocalServers.start();
        context = ApplicationProvider.getApplicationContext();
        FirebaseAuth.getInstance().signOut();
        // With the network on, requests from the app reach the local servers started above.
        FreshInstall.network(context, true);
    }

    /** The device is on Wi-Fi with internet. */
    private static void idle(int millis) {
        // Integer division drops the remainder: idle(250) runs two slices, or 200 ms, and any
        // value under 100 runs none.
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private MainActivity startMain(String action) {
        Intent intent = new Intent(context, MainActivity.class);
        // With a null action the main screen opens as usual; "open_store" makes it open on the
        // store, as the store tests rely on.
        if (action != null) intent.setAction(action);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(2000);
        return activity;
    }

    /** The first row of the store's courses tab: the current course. */
    private View firstCourseRow(MainActivity activity) {
        CoursesStoreFragment courses = null;
        // Scans every fragment of the activity and keeps the last CoursesStoreFragment found.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CoursesStoreFragment) courses = (CoursesStoreFragment) f;
        }
        assertNotNull("store courses tab", courses);
        RecyclerView list = courses.storeRecycler;
        // A fixed width and a height of up to 4000 px give the list room to lay out its first
        // rows; before layout, getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        // Child 0 is the current course's row; the tests read the packs row as child 1 of the same
        // list.
        return list.getChildAt(0);
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is checked for existence and visibility before its title is read, so a
        // missing dialog fails here and not as a null-pointer error.
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_txt)).getText().toString();
    }

    @Test
    public void storeOffersPremiumForTheCurrentCourseWhenUnpaid() {
        MainActivity activity = startMain("open_store");

        View row = firstCourseRow(activity);
        // An unpaid course row carries a subscribe button; a paid one, as in
        // storeShowsTheCourseSubscribedOnceAPurchaseIsStored, has none.
        assertNotNull(row.findViewById(R.id.subscribe_btn));
        assertFalse(SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context)));
    }

    @Test
    public void subscribeAsksTheStoreForTheCourseSubscriptionAndShowsItsAnswer() {
        MainActivity activity = startMain("open_store");
        View row = firstCourseRow(activity);
        // The per-month flower text stays hidden on the row of an unpaid course.
        assertEquals(View.GONE, row.findViewById(R.id.flower_per_month_txt).getVisibility());

        row.findViewById(R.id.subscribe_btn).performClick();
        idle(500);
        // No Play Store here: the library answers "billing unavailable" for the course's subscription.
        assertEquals(context.getString(R.string.store_billing_unavailable),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString());
        // The failed billing request leaves the course unpaid.
        assertFalse(SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context)));
    }

    /** The packs row offers one-language and all-languages subscriptions and the lifetime product, each card asking billing for its own. */
    @Test
    public void packsRowAsksTheStoreForEachCardsOwnProduct() throws Exception {
        // The store's details, as BillingManager keeps them once Play has answered (a course package makes one language a choice).
        java.util.ArrayList<app.billing.ProductInfo> subscriptions = new java.util.ArrayList<>();
        for (String sku : new String[]{YEAR, "com.fel.one.subscription.12month"}) {
            subscriptions.add(new app.billing.ProductInfo(0, sku, details(sku, "subs"), 1, 12, 0L, 0L, 0, null, false));
        }
        // Only the all-languages and one-language yearly plans are stored as subscriptions; the
        // lifetime product and the game package are stored as one-time products.
        SettingsStore.getInstance(context).saveSubscriptions(subscriptions);
        for (String sku : new String[]{"com.fel.one.premium.lifetime", "com.fel.all.gamepackage"}) {
            SettingsStore.getInstance(context).saveProduct(new app.progress2.Product(0, sku, details(sku, "inapp"), null, false, false));
        }
        MainActivity activity = startMain("open_store");
        RecyclerView list = (RecyclerView) firstCourseRow(activity).getParent();
        View packs = list.getChildAt(1);
        StoreAdapter adapter = (StoreAdapter) list.getAdapter();
        // The adapter's own listener is kept, and the wrapper forwards every call to it, so the
        // store behaves as usual while each product asked for is recorded.
        StoreAdapter.StoreActions store = adapter.listener;
        java.util.List<String> asked = new java.util.ArrayList<>();
        adapter.setListener(new StoreAdapter.StoreActions() {
            public void onHotOfferExpired() { store.onHotOfferExpired(); }
            public void onPackSelected(app.billing.ProductInfo product) { asked.add(product.getSku()); store.onPackSelected(product); }
            public void onProductSelected(SkuDetails sku) { asked.add(sku.getSku()); store.onProductSelected(sku); }
            public void onSubscribeClick(int position, app.model.store.PurchaseItem item) { store.onSubscribeClick(position, item); }
        });

        // The first tap, made before any tab is chosen, asks for YEAR. Tapping oneLanguageBtn
        // switches the card, so the second tap asks for the one-language yearly plan. The lifetime
        // card is reached through the parent of its label. The game package is stored but never
        // asked for.
        packs.findViewById(R.id.purchase_btn).performClick();
        packs.findViewById(R.id.oneLanguageBtn).performClick();
        idle(500);
        packs.findViewById(R.id.purchase_btn).performClick();
        ((View) FreshInstall.findText(packs, context.getString(R.string.label_lifetime_btn)).getParent()).performClick();
        idle(500);
        assertEquals(java.util.Arrays.asList(YEAR, "com.fel.one.subscription.12month", "com.fel.one.premium.lifetime"), asked);
        // No Play Store here: billing answers "unavailable", and nothing is bought.
        assertEquals(context.getString(R.string.store_billing_unavailable),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString());
        // hasPremiumAccess is keyed by the user and not by the course, so this covers every pack
        // as well as the current course.
        assertFalse(SettingsStore.getInstance(context).hasPremiumAccess(AppUtils.getUserKey(context)));
    }

    /**
     * Back on the store opened from More gives the More list back with its bottom bar; a Back that reaches the
     * activity (the store not focused) closes the store with the tab and shows the dashboard with its bar.
     */
    @Test
    public void backFromTheStoreShowsTheScreenBeneathWithItsBar() {
        MainActivity activity = startMain(null);
        View bar = activity.findViewById(R.id.bottom_navigation);
        // Opens the More tab, then its store item; the store fragment is tagged
        // "menu_without_menu", and its bottom bar is moved down off screen.
        activity.findViewById(R.id.dash_menu_more).performClick();
        idle(1000);
        FreshInstall.tapText(activity.getWindow().getDecorView(), context.getString(R.string.more_menu_item_store));
        idle(1000);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("menu_without_menu"));
        assertTrue(bar.getTranslationY() > 0);

        // A down and up Back pair goes through dispatchKeyEvent to the focused view, so the store
        // handles it and gives the More list back. The second path calls onBackPressed on the
        // activity itself.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle(1000);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("menu_without_menu"));
        assertEquals(0f, bar.getTranslationY(), 0f);

        FreshInstall.tapText(activity.getWindow().getDecorView(), context.getString(R.string.more_menu_item_store));
        idle(1000);
        activity.onBackPressed();
        idle(1000);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("menu_without_menu"));
        // After the second Back, the dashboard fragment under its bottom-navigation tag is
        // visible, and the bar is back at translation 0.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_2131362305").isVisible());
        assertEquals(0f, bar.getTranslationY(), 0f);
    }

    /**
     * With only all-languages products priced the packs row shows that tab alone, full width; with the
     * one-language subscriptions priced too (no game package) it offers both tabs, the first card has its coloured
     * band, the terms and privacy links are worded and the course row shows the kept price.
     */
    @Test
    public void storeCardsShowTheirTabsWordedLinksAndKeptPrices() throws Exception {
        java.util.ArrayList<app.billing.ProductInfo> subscriptions = new java.util.ArrayList<>();
        for (String sku : new String[]{YEAR, "com.fel.one.subscription.12month", CoursesStoreFragment.COURSE_SKU}) {
            subscriptions.add(new app.billing.ProductInfo(0, sku, details(sku, "subs"), 1, 12, 0L, 0L, 0, null, false));
        }
        // Only YEAR, the first of the three, is stored at first, so the packs row has only
        // all-languages products priced.
        SettingsStore.getInstance(context).saveSubscriptions(new java.util.ArrayList<>(subscriptions.subList(0, 1)));
        MainActivity activity = startMain("open_store");
        View packs = ((RecyclerView) firstCourseRow(activity).getParent()).getChildAt(1);
        assertFalse(packs.findViewById(R.id.oneLanguageBtn).isShown());
        // Wider than half the row means the lone all-languages tab takes the full width.
        assertTrue(packs.findViewById(R.id.allLanguageBtn).getWidth() > packs.getWidth() / 2);

        SettingsStore.getInstance(context).saveSubscriptions(subscriptions);
        // refresh makes the courses tab read the three stored subscriptions again without
        // restarting the activity.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CoursesStoreFragment) ((CoursesStoreFragment) f).refresh();
        }
        View row = firstCourseRow(activity);
        packs = ((RecyclerView) row.getParent()).getChildAt(1);

        // The course row shows the kept price from details, "$9.99", followed by the singular
        // month word.
        assertEquals("$9.99 / " + context.getString(R.string.month_text_singular), ((TextView) row.findViewById(R.id.description_txt)).getText().toString());
        // With both tabs offered, the one-language tab is wider than a third of the row.
        assertTrue(packs.findViewById(R.id.oneLanguageBtn).getWidth() > packs.getWidth() / 3);
        assertTrue(packs.findViewById(R.id.bestseller_bg).getHeight() > 0);
        assertEquals(context.getString(R.string.label_eula_button), ((TextView) packs.findViewById(R.id.termsTxt)).getText().toString());
        assertEquals(context.getString(R.string.label_privacy_button), ((TextView) packs.findViewById(R.id.privacyTxt)).getText().toString());
    }

    /**
     * Builds the JSON of a store product with a $9.99 price; 9990000 micros is 9.99 × 1,000,000.
     * Only "subs" gets a yearly subscriptionPeriod: details(YEAR, "subs") ends with
     * "subscriptionPeriod":"P1Y", while the "inapp" products have no period.
     */
    private static SkuDetails details(String sku, String type) throws Exception {
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"$9.99\",\"price_amount_micros\":9990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"Premium\",\"description\":\"\"" + (type.equals("subs") ? ",\"subscriptionPeriod\":\"P1Y\"" : "") + "}");
    }

    @Test
    public void storeShowsTheCourseSubscribedOnceAPurchaseIsStored() {
        // Paid by test code: the row BillingManager stores for a verified subscription.
        SettingsStore.getInstance(context).saveRow(0, YEAR, 1, 12, null, "token", true, 1);

        View row = firstCourseRow(startMain("open_store"));
        // A stored subscription row removes the subscribe button and shows its until text in its
        // place.
        assertNull(row.findViewById(R.id.subscribe_btn));
        assertNotNull(row.findViewById(R.id.until_txt));
    }

    @Test
    public void hintsTabListsOnlyFlowerPacksAndAsksGuestsToRegister() {
        MainActivity activity = startMain("open_store");
        HintsStoreFragment hints = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HintsStoreFragment) hints = (HintsStoreFragment) f;
        }
        assertNotNull(hints);
        // No store: the Play packages (section type 2) never load; easy and smart flower packs do.
        assertEquals(2, hints.hintSections.size());
        assertEquals(4, hints.hintSections.get(0).getType());

        // Tapping a flower pack as a guest opens the register dialog in place of the purchase
        // question.
        hints.handleHintPurchase(4, hints.hintSections.get(0).getPackages().get(0));
        assertEquals(context.getString(R.string.dialog_register_to_buy_hints_title), dialogTitle());
    }

    /** A signed-in user with flowers enough buys hints for flowers: the server takes the flowers and grants the hints. */
    @Test
    public void flowerHintPurchaseTakesTheFlowersAndGrantsTheHints() {
        // An address made unique with System.nanoTime keeps repeated runs from running into an
        // account that already exists.
        assertTrue(FirebaseAuth.getInstance().createUserWithEmailAndPassword("hints" + System.nanoTime() + "@mail.example", "secret12").isSuccessful());
        // Sets the flower balance of the new user's cloud copy to 600 before the app starts.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("v1/users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/ea").updateChildren(Collections.<String, Object>singletonMap("fl", 600));
        MainActivity activity = startMain("open_store");
        // MainActivity's sync (3 s after the start) reads the cloud copy's balance.
        idle(2000);
        HintsStoreFragment hints = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HintsStoreFragment) hints = (HintsStoreFragment) f;
        }
        store.model.HintPackage pack = hints.hintSections.get(0).getPackages().get(0);
        // The test reads the easy-hint count at index 0 of the wallet before buying.
        int[] before = new app.progress3.FlowerWallet().getHints(context);

        hints.handleHintPurchase(4, pack);
        assertEquals(context.getString(R.string.store_hints_by_dialog_question_easy, String.valueOf(pack.getHints()), String.valueOf(pack.getFlowers())),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString());
        // right_btn confirms the purchase; 500 ms lets the server call and its answer go through.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        idle(500);

        assertEquals(context.getString(R.string.store_hints_by_dialog_success_title), dialogTitle());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString().contains(pack.getHints() + " easy hints"));
        // The easy hints rise by the pack's hint count. For a pack costing 50 flowers, the balance
        // goes from 600 to 550.
        assertEquals(before[0] + pack.getHints(), new app.progress3.FlowerWallet().getHints(context)[0]);
        assertEquals(600 - pack.getFlowers(), AppPreferences.getFlowers(context));
    }

    private static RestorePurchaseFragment findRestore(MainActivity activity) {
        // Returns the first RestorePurchaseFragment among the activity's fragments, or null when
        // there is none.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RestorePurchaseFragment) return (RestorePurchaseFragment) f;
        }
        return null;
    }

    @Test
    public void restoreFromTheMoreTabIsRefusedByTheServer() {
        // A signed-in user gets as far as the server; a guest is stopped earlier, as
        // restoreAsksGuestsToSignIn shows.
        assertTrue(FirebaseAuth.getInstance().createUserWithEmailAndPassword("buyer" + System.nanoTime() + "@mail.example", "secret12").isSuccessful());
        MainActivity activity = startMain(null);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.dash_menu_more);
        idle(500);
        MoreMenuFragment2 more = (MoreMenuFragment2) activity.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_2131362306");
        // Row 29 of the More menu opens the restore screen, the same 29 that the ActionEvent in
        // restoreAsksGuestsToSignIn carries.
        ShareReferralTest.tapRow(more.getView(), more.buildMenuItems(activity), 29);
        idle(500);
        RestorePurchaseFragment restore = findRestore(activity);
        assertNotNull(restore);
        EditText order = restore.getView().findViewById(R.id.orderEditText);

        order.setText("GPA.1234");
        restore.getView().findViewById(R.id.restoreBtn).performClick();
        // The short order id is turned down at once, with no looper idling, so this check runs
        // before any request.
        assertEquals(context.getString(R.string.r_p_s_t_4), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();

        // The full-length order id passes the local check and goes to the server, whose answer
        // needs the 500 ms idle.
        order.setText("GPA.1234-5678-9012-34567");
        restore.getView().findViewById(R.id.restoreBtn).performClick();
        idle(500);
        // RESTORE_PURCHASE refuses, and the user is told so; nothing is restored.
        assertEquals(context.getString(R.string.dialog_wrong_title), dialogTitle());
        // The refusal message quotes the order id the user entered.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString().contains("GPA.1234-5678-9012-34567"));
        assertFalse(SettingsStore.getInstance(context).hasPremiumAccess(AppUtils.getUserKey(context)));
    }

    @Test
    public void restoreAsksGuestsToSignIn() {
        MainActivity activity = startMain(null);
        // The store's "restore" button.
        EventBus.getDefault().post(new ActionEvent(29, 1));
        idle(500);
        RestorePurchaseFragment restore = findRestore(activity);
        ((EditText) restore.getView().findViewById(R.id.orderEditText)).setText("GPA.1234-5678-9012-34567");

        restore.getView().findViewById(R.id.restoreBtn).performClick();
        // A guest is asked to sign in right away, before any request is made.
        assertEquals(context.getString(R.string.r_p_s_t_1), dialogTitle());
    }

    @Test
    public void runningHotOfferShowsTheToolbarBannerWithItsDiscount() {
        // startOffer(30) starts an offer at 30 percent, which the banner text must show as "30%".
        new notifications.RegionDetector(context).startOffer(30);

        MainActivity activity = startMain(null);
        View banner = activity.findViewById(R.id.premiumToolbarOffer);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(((TextView) banner.findViewById(R.id.offerText)).getText().toString().contains("30%"));
    }

    @Test
    public void upgradeOfferOpensForAnEngagedUserInALowerPricedMarketDuringAHotOffer() throws Exception {
        // The store's details of the offer's two plans, priced in lira (given by test code: no store here).
        java.util.ArrayList<app.billing.ProductInfo> plans = new java.util.ArrayList<>();
        for (String sku : new String[]{"com.fel.all.subscription.12month.30off", "com.fel.all.subscription.1month"}) {
            // Priced at 99.99 lira (99990000 micros), with each plan's type taken from its SKU
            // through AppUtils.getSubscriptionType.
            plans.add(new app.billing.ProductInfo(0, sku, new com.android.billingclient.api.SkuDetails("{\"productId\":\"" + sku
                    + "\",\"type\":\"subs\",\"price\":\"TRY 99.99\",\"price_amount_micros\":99990000,\"price_currency_code\":\"TRY\",\"subscriptionPeriod\":\"P1M\"}"),
                    1, AppUtils.getSubscriptionType(sku), 0L, 0L, 0, null, false));
        }
        notifications.RegionDetector region = new notifications.RegionDetector(context);
        region.updatePrices(plans);
        SettingsStore.getInstance(context).saveSubscriptions(plans);
        new app.progress3.BeeRewardDisplay().addFlowers(context, 2, 0, 50);
        region.startOffer(30);
        // The first start's offer window (remote config) is running.
        AppPreferences.setOfferStartTime(context, AppUtils.currentTimeMillis());

        startMain(null);
        idle(1000);
        // The store's answer to the offer's query arrives.
        BillingManager.getInstance(context).onPurchaseHistoryResponse(BillingResult.newBuilder().setResponseCode(0).build(), Collections.emptyList());
        idle(500);

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertNotNull(offer.findViewById(R.id.purchase_btn));
        // The offer dialog opens with its purchase button, and opening it grants nothing.
        assertFalse(SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context)));
    }

    @Test
    public void hotOfferEndsAfterADay() {
        new notifications.RegionDetector(context).startOffer(30);
        // Moves the offer's start back 25 hours, past a day, so the banner must be hidden at
        // start-up.
        AppPreferences.setHotOffer(context, AppUtils.currentTimeMillis() - 25L * 60 * 60 * 1000);

        MainActivity activity = startMain(null);
        assertTrue(activity.findViewById(R.id.premiumToolbarOffer).getVisibility() != View.VISIBLE);
    }

    @Test
    public void refreshRecordsPurchaseHistoryButGrantsNothingWithoutAStore() throws Exception {
        BillingManager billing = BillingManager.getInstance(context, 2);
        billing.refresh();
        idle(500);
        // Before any history answer, YEAR is recorded as not purchased.
        assertTrue(AppPreferences.isNotPurchased(context, YEAR));

        // The store's history answer, given by test code.
        billing.onPurchaseHistoryResponse(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(
                new PurchaseHistoryRecord("{\"productId\":\"" + YEAR + "\",\"purchaseToken\":\"t\",\"purchaseTime\":1}", "")));
        // A history record flips only the not-purchased flag for YEAR; premium still needs a
        // verified purchase.
        assertFalse(AppPreferences.isNotPurchased(context, YEAR));
        assertFalse(SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context)));
    }

    @Test
    public void unsignedPurchaseIsDropped() throws Exception {
        BillingManager billing = BillingManager.getInstance(context, 2);
        final boolean[] told = {false};
        billing.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchased(Purchase purchase) {
                told[0] = true;
            }

            @Override
            public void onError(BillingResult billingResult) {
            }
        });
        // Both purchases are in state 1 and unacknowledged: one has an empty signature, the other
        // a non-empty signature string, and both must be dropped.
        Purchase unsigned = new Purchase("{\"productId\":\"" + YEAR + "\",\"purchaseToken\":\"t\",\"purchaseState\":1,\"acknowledged\":false}", "");
        Purchase forged = new Purchase("{\"productId\":\"" + YEAR + "\",\"purchaseToken\":\"t\",\"purchaseState\":1,\"acknowledged\":false}", "c2lnbmF0dXJl");

        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), java.util.Arrays.asList(unsigned, forged));

        // The listener is never told of either purchase, and the course stays unpaid.
        assertFalse(told[0]);
        assertFalse(SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context)));
    }
}
