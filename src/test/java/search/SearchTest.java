/*
 * Robolectric tests drive MainActivity through its toolbar search. Each test stores a subscription
 * purchase in SettingsStore or leaves it out, opens the search fragment tagged "fav_search_frag",
 * types into its box, and reads the results held by the words or phrases page of its ViewPager.
 * Between steps, idle advances the main looper in 100 ms slices so that fragment transactions and
 * searches started by a text change finish before the assertions run. The premium test registers
 * the instance on the EventBus so that onStep can collect, in posted, the start value of each Step
 * posted. setUp prepares a fresh install for every test.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dashboard.FreshInstall;
import app.progress2.Step;
import app.progress3.SettingsStore;

/**
 * Search from the toolbar: the course's words that hold the typed text, and the
 * subscription gate on the search box and the phrases page.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Context context;
    /**
     * Filled by onStep only while the instance is registered on the EventBus, which happens just
     * in withoutSubscriptionSearchOnlyOffersPremium.
     */
    private final java.util.ArrayList<Integer> posted = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh install whose splash has copied the bundled databases; no one signed in.
        context = FreshInstall.prepare(true);
        // Signing out makes every test start as a guest, whatever account an earlier test left on
        // the shared auth instance.
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * The subscribed path: two pages, the search box visible, and typing "eve" gives exactly one
     * row, "evet", translated "yes".
     */
    @Test
    public void subscriberFindsWordsHoldingTheTypedText() throws Exception {
        // A store subscription, as BillingManager records a verified purchase.
        SettingsStore.getInstance(context).savePurchase(new Purchase(
                "{\"productId\":\"com.fel.all.subscription.1month\",\"purchaseToken\":\"t1\",\"autoRenewing\":true}", ""));
        MainActivity activity = startMain();
        activity.findViewById(R.id.search_icon).performClick();
        // The click only queues the fragment transaction; a second of looper time lets it commit
        // before the fragment is looked up by tag.
        idle(1000);

        SearchMainFragment search = (SearchMainFragment) activity.getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        assertNotNull(search);
        ViewPager pager = search.getView().findViewById(R.id.search_main_view_pager);
        // Two pages means words and phrases; without a subscription the same pager holds only one
        // page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.search_edit_text_container).getVisibility());

        EditText edit = search.getSearchEditText();
        edit.setText("eve");
        // Setting the text only starts the search; 500 ms of looper time lets the results reach
        // the list before they are counted.
        idle(500);
        // Asking the adapter for position 0 gives the words page fragment without swiping to it.
        SearchListFragment words = (SearchListFragment) pager.getAdapter().instantiateItem(pager, 0);
        RecyclerView list = words.getView().findViewById(R.id.resultsList);
        assertEquals(1, list.getAdapter().getItemCount());
        // Without an explicit measure and layout the RecyclerView has no child views, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.titleTxt);
        assertEquals("evet", title.getText().toString());
        // The typed text is marked in the row.
        android.text.Spanned marked = (android.text.Spanned) title.getText();
        HighlightSpan[] spans = marked.getSpans(0, marked.length(), HighlightSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, marked.getSpanStart(spans[0]));
        // "eve" is three characters and starts "evet", so the single span runs from 0 to 3.
        assertEquals(3, marked.getSpanEnd(spans[0]));
        TextView translation = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.translationTxt);
        assertEquals("yes", translation.getText().toString());
    }

    /** Search opens with its Filters button; a word in the user's language finds the course's word. */
    @Test
    public void searchOffersFiltersAndFindsByTheUsersLanguage() throws Exception {
        // wordsPage opens the search on a subscribed start and returns page 0; the parent fragment
        // manager is where the search fragment itself is registered.
        SearchListFragment words = wordsPage(startSubscribed());
        SearchMainFragment search = (SearchMainFragment) words.getParentFragmentManager().findFragmentByTag("fav_search_frag");
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.show_filter_button).getVisibility());

        search.getSearchEditText().setText("bread");
        idle(500);
        // Typing an English word finds the course's word: one result, with id 13 as the first
        // element of its int[] and "ekmek" as its text.
        assertEquals(1, words.resultIds.size());
        assertEquals(13, words.resultIds.get(0)[0]);
        assertEquals("ekmek", words.resultTexts.get(0));
    }

    /** The phrases page, opened after typing on the words page, lists the typed word's phrases. */
    @Test
    public void phrasesPageListsTheTextTypedBefore() throws Exception {
        SearchListFragment words = wordsPage(startSubscribed());
        SearchMainFragment search = (SearchMainFragment) words.getParentFragmentManager().findFragmentByTag("fav_search_frag");
        search.getSearchEditText().setText("ekmek");
        idle(500);

        ViewPager pager = search.getView().findViewById(R.id.search_main_view_pager);
        // Switching to the phrases page only after typing checks that text typed on the words page
        // carries over to the other page.
        pager.setCurrentItem(1);
        idle(500);
        SearchListFragment phrases = (SearchListFragment) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals(1, phrases.resultIds.size());
        // The one phrase found for "ekmek" has id 12.
        assertEquals(12, phrases.resultIds.get(0)[0]);
    }

    /** The search page's back control is on screen with its word and closes the page. */
    @Test
    public void backControlClosesTheSearchPage() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.search_icon).performClick();
        idle(1000);
        View back = activity.getSupportFragmentManager().findFragmentByTag("fav_search_frag").getView().findViewById(R.id.buttonBack);
        // A height above zero shows that the control was laid out on screen and not merely
        // inflated.
        assertTrue(back.getHeight() > 0);
        assertNotNull(FreshInstall.findText(back, context.getString(R.string.label_back_btn)));

        back.performClick();
        idle(1000);
        // Once the back click has been processed, the search fragment is no longer found by its
        // tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fav_search_frag"));
    }

    /** A topic chosen in the search filters narrows the words listed to those of the topic. */
    @Test
    public void topicFilterNarrowsTheResults() throws Exception {
        SearchListFragment words = wordsPage(startSubscribed());
        // The unfiltered count is taken first; the filter must then give a smaller count that is
        // still above zero.
        int all = words.resultIds.size();

        // Topic 2 picked in the words' filter screen, as SearchFilterFragment sends it.
        java.util.ArrayList<Integer> topics = new java.util.ArrayList<>();
        topics.add(2);
        EventBus.getDefault().post(new data.Exercise(1, 2, 3, topics));
        idle(300);

        assertTrue(words.resultIds.size() > 0 && words.resultIds.size() < all);
        for (int[] id : words.resultIds) {
            // Every word left after filtering on topic 2 has an id from 13 to 24 in the bundled
            // data.
            assertTrue(id[0] >= 13 && id[0] <= 24);
        }
    }

    /** The filter screen keeps Show on screen under its sections; a topic chosen there and Show narrow the words. */
    @Test
    public void filterScreenShowAppliesTheChosenTopic() throws Exception {
        MainActivity activity = startSubscribed();
        SearchListFragment words = wordsPage(activity);
        int all = words.resultIds.size();
        // Opens the filter screen in the words page's container so that its own Show button can be
        // tested.
        words.showFilterFragment(2);
        idle(1000);
        View filter = activity.findViewById(R.id.search_filter_container);

        FreshInstall.tapText(filter, "Food");
        idle(300);
        View show = filter.findViewById(R.id.filter_show_button);
        // Show must be on screen, with a height above zero, and enabled once a topic is tapped.
        assertTrue(show.getHeight() > 0 && show.isEnabled());
        show.performClick();
        idle(500);

        assertTrue(words.resultIds.size() > 0 && words.resultIds.size() < all);
        // After Show the filter screen is gone, so its button can no longer be found under the
        // container.
        assertTrue(filter.findViewById(R.id.filter_show_button) == null);
    }

    @Test
    public void withoutSubscriptionSearchOnlyOffersPremium() {
        // Registering before the click lets onStep catch the Step posted by the Premium button;
        // the finally block unregisters so later tests don't feed posted.
        EventBus.getDefault().register(this);
        try {
            MainActivity activity = startMain();
            activity.findViewById(R.id.search_icon).performClick();
            idle(1000);

            SearchMainFragment search = (SearchMainFragment) activity.getSupportFragmentManager().findFragmentByTag("fav_search_frag");
            ViewPager pager = search.getView().findViewById(R.id.search_main_view_pager);
            // No search box and no phrases page: the one page offers Premium.
            assertEquals(View.GONE, search.getView().findViewById(R.id.search_edit_text_container).getVisibility());
            // A single page with no search box: the store's Premium page takes the place of both
            // result pages.
            assertEquals(1, pager.getAdapter().getCount());
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
            assertTrue(page instanceof SearchNoSubscriptionFragment);
            // The Premium page is not a BaseSearchFragment, so no search list lies behind the
            // paywall.
            assertFalse(page instanceof BaseSearchFragment);
            // The counts are the bundled data's, set when the splash copied the databases.
            assertEquals(context.getString(R.string.sls_2, String.valueOf(count("FEL_Words.db", "Words")), String.valueOf(count("FEL_Phrases.db", "Phrases"))),
                    ((TextView) page.getView().findViewById(R.id.woCountTxt)).getText().toString());

            View store = page.getView().findViewById(R.id.locked_layout_button);
            assertNotNull(store);
            store.performClick();
            idle(500);
            // The store button's click posts a Step whose start is 3.
            assertTrue(posted.contains(3));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Counts the rows of a table in a database the splash copied, opened read-only; it returns 0
     * when the cursor has no row. Try-with-resources closes the cursor, then the database. The
     * table name is joined straight into the SQL, and the callers here pass only fixed names.
     */
    private int count(String database, String table) {
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(context.getDatabasePath(database).getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor cursor = db.rawQuery("Select count(*) from " + table, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    @Subscribe
    public void onStep(Step step) {
        // Only the start value is kept, because it is all the premium test checks.
        posted.add(step.getStart());
    }

    /**
     * Stores the same one-month purchase as the first test, then starts the main screen.
     */
    private MainActivity startSubscribed() throws Exception {
        SettingsStore.getInstance(context).savePurchase(new Purchase(
                "{\"productId\":\"com.fel.all.subscription.1month\",\"purchaseToken\":\"t1\",\"autoRenewing\":true}", ""));
        return startMain();
    }

    /** The search, opened from the toolbar: its words page. */
    private static SearchListFragment wordsPage(MainActivity activity) {
        activity.findViewById(R.id.search_icon).performClick();
        idle(1000);
        SearchMainFragment search = (SearchMainFragment) activity.getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        ViewPager pager = search.getView().findViewById(R.id.search_main_view_pager);
        return (SearchListFragment) pager.getAdapter().instantiateItem(pager, 0);
    }

    private MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time lets the start-up work of the main screen settle before any
        // click.
        idle(2000);
        return activity;
    }

    private static void idle(long millis) {
        // Runs in 100 ms slices and rounds up: idle(250) runs at t = 0, 100 and 200, so 300 ms
        // pass; idle(0) runs nothing.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
