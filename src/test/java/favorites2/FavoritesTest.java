package favorites2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.dashboard.FreshInstall;
import app.progress3.SettingsStore;
import app.progress3.StreakRepository;
import app.sync2.FavoriteRepository;
import app.util.AppUtils;
import app.vocabulary.FavoriteEndGameFragment;
import app.vocabulary.VocabularyFragment;

/**
 * Favourites in the review tab: a signed-in subscriber's lists, renamed and deleted
 * through the item options; the tab stays locked without a subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private Context context;
    private String table;
    private FavoriteRepository repository;

    @Before
    public void setUp() throws Exception {
        // A fresh install whose splash has copied the bundled databases; no one signed in.
        context = FreshInstall.prepare(true);
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("fav" + System.nanoTime() + "@example.org", "secret123");
        assertTrue(FreshInstall.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 5));
        // A favourite list with one group of two words, stored as GroupFragment stores them.
        int course = AppUtils.getCurrentCourseId(context);
        repository = new FavoriteRepository(context);
        repository.saveFavorite("My words", course, 1, 0);
        table = AppUtils.getFavoriteTableName(context, "My words");
        repository.saveGroup(table, course, 0, 1, "Greetings", 0, 0);
        int group = repository.getGroupId(table, 1);
        repository.saveItem(table, course, group, 1, 2, 0, 0, 0, AppUtils.currentTimeMillis(), 0);
        repository.saveItem(table, course, group, 3, 2, 0, 0, 0, AppUtils.currentTimeMillis(), 0);
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void subscriberBrowsesRenamesAndDeletesAFavouriteGroup() throws Exception {
        // Paid by a store purchase made in the test.
        View page = subscribedTab();

        RecyclerView list = page.findViewById(R.id.favoriteRecycler);
        layout(list);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Greetings", ((TextView) row.findViewById(R.id.titleTxt)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.countTxt)).getText().toString());

        // Options of the group → rename.
        row.findViewById(R.id.openBtn).performClick();
        idle(300);
        option(context.getString(R.string.fav_opt_rename)).performClick();
        idle(300);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.renameDialogEdit)).setText("Hello words");
        rename.findViewById(R.id.renameDialogOk).performClick();
        idle(300);
        layout(list);
        row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Hello words", ((TextView) row.findViewById(R.id.titleTxt)).getText().toString());

        // Options → delete, confirmed: the group and its words leave the list and the table.
        row.findViewById(R.id.openBtn).performClick();
        idle(300);
        option(context.getString(R.string.fav_opt_delete)).performClick();
        idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        idle(300);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, repository.getGroupId(table, 1));
        assertTrue(repository.getFavouriteIds(2).isEmpty());
    }

    /** The Favourites tab of a subscriber (set here, in test code). */
    private View subscribedTab() throws Exception {
        SettingsStore.getInstance(context).savePurchase(new Purchase(
                "{\"productId\":\"com.fel.all.subscription.1month\",\"purchaseToken\":\"t1\",\"autoRenewing\":true}", ""));
        return openFavouritesTab();
    }

    /** The game a tap on the button of the subscriber's tab's first group starts. */
    private Intent startedFromTab(int button) throws Exception {
        View page = subscribedTab();
        RecyclerView list = page.findViewById(R.id.favoriteRecycler);
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(button).performClick();
        return startedGame(page);
    }

    /** A subscriber's play on a favourite group starts the favourites game with its words. */
    @Test
    public void subscriberPlaysAFavouriteGroup() throws Exception {
        Intent started = startedFromTab(R.id.playBtn);
        assertEquals(wpActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(10, started.getIntExtra("gameTypeFlag", 0));
        assertEquals(2, ((app.model.WordListHolder) started.getSerializableExtra("listWordsID")).getWords().size());
    }

    /** Practice on a group opens the favourites game on its words and ends on the favourites' end screen. */
    @Test
    public void practiceOpensTheGameAndEndsOnTheFavouritesEndScreen() throws Exception {
        Intent started = startedFromTab(R.id.practiceBtn);
        assertEquals(12, started.getIntExtra("favoriteType", 0));

        // Not the day's first session: the end screen comes at once (not the streak screen).
        new StreakRepository().addDuration(context, AppUtils.getCurrentCourseId(context), 60 * 1000L);
        wpActivity game = Robolectric.buildActivity(wpActivity.class, started).setup().get();
        // The words' files may still be downloading: the wait screen opens the game once they are in.
        assertTrue(FreshInstall.waitFor(() -> game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments) instanceof VocabularyFragment, 30));
        for (int i = 0; i < 12 && game.findViewById(R.id.nextBtn) != null; i++) {
            game.findViewById(R.id.nextBtn).performClick();
            idle(2000);
        }
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments) instanceof FavoriteEndGameFragment);
        assertEquals(context.getString(R.string.favorite_end_game_question), ((TextView) game.findViewById(R.id.questionTxt)).getText().toString());
        // Follow-up 48 A: the game's end uploads the favourite's progress (CloudSync from the game screen).
        assertTrue(FreshInstall.waitFor(() -> FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).collection("p").document(AppUtils.getFavoriteFid(table)).get().getResult().getData() != null, 10));
    }

    /** The game the tab or list started (a tap on a play or practice icon or option). */
    private static Intent startedGame(View page) throws InterruptedException {
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(20);
            idle(100);
            started = shadowOf((Activity) page.getContext()).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        return started.intent;
    }

    /**
     * Show items on a favourite group lists the group's words. A word's row
     * offers the word's own actions; a delete leaves delete mode and the tab counts what is left.
     */
    @Test
    public void showItemsListsTheGroupsWords() throws Exception {
        View page = subscribedTab();
        RecyclerView list = page.findViewById(R.id.favoriteRecycler);
        FavoritesFragment level = shownItems(page, list);

        RecyclerView words = level.getView().findViewById(R.id.topicsRecycler);
        layout(words);
        assertEquals(2, words.getAdapter().getItemCount());
        assertEquals(AppUtils.getWordTextById(context, 2, 3), ((TextView) words.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.titleTxt)).getText().toString());

        // A word's row: Play, Practice, Delete; its Practice plays that word alone.
        words.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        assertEquals(3, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.optionsDialogList)).getChildCount());
        option(context.getString(R.string.fav_opt_practice)).performClick();
        assertEquals(1, ((app.model.WordListHolder) startedGame(page).getSerializableExtra("listWordsID")).getWords().size());

        // Delete mode → select the second word → Delete → confirm.
        level.getView().findViewById(R.id.stateBtn).performClick();
        idle(300);
        option(context.getString(R.string.fav_opt_delete_mode)).performClick();
        idle(300);
        layout(words);
        words.findViewHolderForAdapterPosition(1).itemView.performClick();
        level.getView().findViewById(R.id.bottomBtn).performClick();
        idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        idle(300);
        assertEquals(1, level.adapter.getMode());
        // Follow-up 48 B: a word's red icon removes it from the list, once confirmed.
        layout(words);
        words.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteBtn).performClick();
        idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        idle(300);
        assertEquals(0, words.getAdapter().getItemCount());
        level.getView().findViewById(R.id.backBtn).performClick();
        idle(1000);
        layout(list);
        assertEquals("0", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.countTxt)).getText().toString());
    }

    /** In delete mode Select all checks every word and Delete removes them all; Deselect all clears them. */
    @Test
    public void selectAllChecksEveryWordForDelete() throws Exception {
        View page = subscribedTab();
        RecyclerView list = page.findViewById(R.id.favoriteRecycler);
        FavoritesFragment level = shownItems(page, list);
        level.getView().findViewById(R.id.stateBtn).performClick();
        idle(300);
        option(context.getString(R.string.fav_opt_delete_mode)).performClick();
        idle(300);

        TextView selectAll = level.getView().findViewById(R.id.selectAllBtn);
        selectAll.performClick();
        idle(300);
        assertEquals(2, level.adapter.getSelectedItems().size());
        selectAll.performClick();
        idle(300);
        assertEquals(context.getString(R.string.fa_fn_se_al), selectAll.getText().toString());
        assertTrue(level.adapter.getSelectedItems().isEmpty());
        selectAll.performClick();
        idle(300);
        level.getView().findViewById(R.id.bottomBtn).performClick();
        idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        idle(300);
        assertEquals(0, level.adapter.getItemCount());
        level.getView().findViewById(R.id.backBtn).performClick();
        idle(1000);
        layout(list);
        assertEquals("0", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.countTxt)).getText().toString());
    }

    /** Show items on the tab's first group: the level listing its words. */
    private FavoritesFragment shownItems(View page, RecyclerView list) {
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.openBtn).performClick();
        idle(300);
        option(context.getString(R.string.fav_opt_open_list)).performClick();
        idle(1000);
        return (FavoritesFragment) ((MainActivity) page.getContext()).getSupportFragmentManager().findFragmentByTag("fav_fragment_1");
    }

    @Test
    public void withoutSubscriptionTheTabIsLocked() {
        View page = openFavouritesTab();
        View locked = page.findViewById(R.id.favoriteLockedBtn);
        assertNotNull(locked);
        assertEquals(context.getString(R.string.sls_t), ((TextView) page.findViewById(R.id.lockedScreen).findViewById(R.id.titleTxt)).getText().toString());
        // The list's own controls (bound only for a list of the level below) and its empty bar are not shown.
        for (int id : new int[]{R.id.backBtn, R.id.selectAllBtn, R.id.stateBtn}) assertEquals(View.GONE, page.findViewById(id).getVisibility());
        assertEquals(0, page.findViewById(R.id.bottomBtn).getHeight());
    }

    private View openFavouritesTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        activity.onNavigationItemSelected(activity.bottomNavigation.getMenu().findItem(R.id.dash_menu_review));
        idle(1000);
        Fragment review = activity.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_2131362307");
        review.getView().findViewById(R.id.favoriteTabBtn).performClick();
        idle(1000);
        return review.getView().findViewById(R.id.reviewPageContainer);
    }

    /** The option with the text in the open options dialog. */
    private static View option(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup options = dialog.findViewById(R.id.optionsDialogList);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (text.contentEquals(((TextView) options.getChildAt(i)).getText())) return options.getChildAt(i);
        }
        throw new AssertionError("no option " + text);
    }

    /** The emulated screen is too small to show the list under the tab's buttons. */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1500);
    }

    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
