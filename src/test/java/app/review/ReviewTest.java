/*
 * Exercises the review tab against progress stored the way finished games store it. Each test
 * begins from a prepared fresh install with nobody signed in and words level 1 of the current
 * course marked available on the device. Answers go through ProgressTask, and some progressWords
 * rows are then edited directly. MainActivity is started, the review tab is opened through its
 * navigation listener, and views are found by their visible text. Because ProgressTask is an
 * AsyncTask and some work finishes only after further looper passes, the helpers poll conditions
 * while advancing the main looper in 100 ms steps. Assertions check the fragments shown, the
 * extras of the intent that starts wpActivity and per-course settings in AppPreferences.
 */
package app.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.dashboard.FreshInstall;
import app.model.CompletedGame;
import app.model.WordListHolder;
import app.progress3.AvailabilityChecker;
import app.progress3.ProgressTask;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * Review tab: MainActivity's review tab, a review list built from the stored
 * progress, the review game it starts, and the items-per-review setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    /**
     * Set in setUp from the prepared install and shared by the helpers.
     */
    private Context context;
    /**
     * Current course id, read once after prepare and used as the languageID of progress rows and
     * as the course key of settings.
     */
    private int course;

    @Before
    public void setUp() throws Exception {
        // A fresh install whose splash has copied the bundled databases; no one signed in.
        context = FreshInstall.prepare(true);
        FirebaseAuth.getInstance().signOut();
        // Read after prepare, so it is the course the prepared install has selected.
        course = AppUtils.getCurrentCourseId(context);
        // Words level 1 is on the device, as ContentDownloadManager.downloadLevel records it.
        new AvailabilityChecker(context).setLevelState(course, 2, 1, 1, 2);
    }

    @Test
    public void mistakesReviewStartsReviewGameWithTheMissedWord() throws Exception {
        // Word 3 answered right in one lesson game, then wrong in the next, saved as wpActivity
        // saves a session's answers.
        saveAnswer(new CompletedGame(2, 1, 1, 201, 208, 3, "yes", 1, true));
        // The same word with the same fields but the answer value 0, saved after the value 1
        // answer, so its latest answer is the wrong one.
        saveAnswer(new CompletedGame(2, 1, 1, 201, 208, 3, "yes", 0, true));

        MainActivity activity = startMain();
        // Calls the navigation listener directly with the review menu item instead of tapping the
        // bottom bar.
        activity.onNavigationItemSelected(activity.bottomNavigation.getMenu().findItem(R.id.dash_menu_review));
        idle(1000);
        // The review tab's fragment is looked up by the tag it is added under.
        View review = activity.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_2131362307").getView();
        click(findText(review, context.getString(R.string.review_topic_words)));
        idle(1000);
        click(findText(review, context.getString(R.string.review_words_subtopic_mistakes)));
        idle(500);

        // The mistakes subtopic opens a LevelFragment in the popup container.
        Fragment level = activity.getSupportFragmentManager().findFragmentById(R.id.popup_menu_container);
        assertTrue(level instanceof LevelFragment);
        // The topic holding the missed word is listed; ticking it selects its one word.
        RecyclerView list = level.getView().findViewById(R.id.level_recycler);
        // The list can fill only after further looper passes, so the test polls until a row exists
        // and its view holder is laid out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkImg));
        // After one topic is ticked, the total reads the count format filled with "1".
        assertEquals(context.getString(R.string.rev_it_w, "1"),
                ((TextView) level.getView().findViewById(R.id.totalTxt)).getText().toString());

        click(level.getView().findViewById(R.id.startReviewBtn));
        // The review game is started for a result, so the test polls the for-result intents rather
        // than the plain ones.
        ShadowActivity.IntentForResult started = waitForStarted(activity);
        assertEquals(wpActivity.class.getName(), started.intent.getComponent().getClassName());
        Bundle extras = started.intent.getExtras();
        assertEquals(9, extras.getInt("gameTypeFlag"));
        assertEquals(2, extras.getInt("reviewAppID"));
        assertEquals(5, extras.getInt("reviewType"));
        // The chosen words travel as a serialized WordListHolder, and here hold only word 3.
        WordListHolder words = (WordListHolder) extras.getSerializable("listWordsID");
        assertEquals(1, words.getWords().size());
        assertEquals(3, words.getWords().get(0).getId());
    }

    /**
     * After a lesson, "Time to review" lists the learned words whose review is due and
     * "Forgotten" those answered wrong since they were learned.
     */
    @Test
    public void timeToReviewAndForgottenListTheirWords() throws Exception {
        saveAnswer(new CompletedGame(2, 1, 1, 201, 208, 3, "yes", 1, true));
        saveAnswer(new CompletedGame(2, 1, 1, 201, 208, 4, "yes", 1, true));
        // Both learned (cycle 1); word 3 is due, word 4 not due but its last answer was wrong.
        learned(3, AppUtils.currentTimeMillis() - 1000, 1);
        // Word 3 expires 1 s in the past and is due; word 4 expires 86400000 ms (24 h) ahead and
        // is not due, but its last answer status is set to 0.
        learned(4, AppUtils.currentTimeMillis() + 86400000L, 0);
        MainActivity activity = startMain();

        // openReviewPage maps 3 to the Time to review page and any other value to the Forgotten
        // page.
        ReviewSubtopicFragment due = openReviewPage(activity, 3);
        assertEquals(1, due.words.size());
        assertEquals(3, due.words.get(0).getId());
        ReviewSubtopicFragment forgotten = openReviewPage(activity, 7);
        assertEquals(1, forgotten.words.size());
        assertEquals(4, forgotten.words.get(0).getId());
    }

    /** A review page's options button opens the options sheet for its app and subtopic. */
    @Test
    public void reviewPageOptionsButtonOpensTheOptions() {
        MainActivity activity = startMain();
        ReviewSubtopicFragment page = openReviewPage(activity, 7);

        click(page.getView().findViewById(R.id.reviewOptionsBtn));
        idle(500);

        // The sheet's tag is "OptionsReview", and it must carry the page's app 2 and subtopic 7.
        OptionsReviewFragment options = (OptionsReviewFragment) activity.getSupportFragmentManager().findFragmentByTag("OptionsReview");
        assertNotNull(options);
        assertEquals(2, options.appId);
        assertEquals(7, options.subtopicId);
    }

    /** A review page without words says there is nothing to review. */
    @Test
    public void emptyReviewPageSaysSo() {
        // No answers are saved in this test, so the Forgotten page has no words and shows the
        // message.
        ReviewSubtopicFragment page = openReviewPage(startMain(), 7);
        TextView message = page.getView().findViewById(R.id.noContentMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(context.getString(R.string.review_no_content_message), message.getText().toString());
    }

    /** A review page as the review tab opens it (ReviewTabFragment.openSubtopicFragment), words app. */
    private ReviewSubtopicFragment openReviewPage(MainActivity activity, int subtopic) {
        activity.onNavigationItemSelected(activity.bottomNavigation.getMenu().findItem(R.id.dash_menu_review));
        idle(1000);
        View review = activity.getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_2131362307").getView();
        // The words topic is clicked only when its subtopics are not already on screen, which lets
        // one test call this helper twice, as timeToReviewAndForgottenListTheirWords does.
        if (findTextView(review, context.getString(R.string.review_words_subtopic_forgotten)) == null) {
            click(findText(review, context.getString(R.string.review_topic_words)));
            idle(1000);
        }
        // Any subtopic other than 3 picks the Forgotten label.
        click(findText(review, context.getString(subtopic == 3 ? R.string.review_words_subtopic_time : R.string.review_words_subtopic_forgotten)));
        idle(500);
        return (ReviewSubtopicFragment) activity.getSupportFragmentManager().findFragmentById(R.id.popup_menu_container);
    }

    /** The word's progress row as the spaced review leaves it once learned. */
    private void learned(int word, long expiration, int lastAnswers) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("activityState", 1);
        values.put("activityCycle", 1);
        values.put("activityExpiration", expiration);
        // gamesLastAnswerStatus is written only when lastAnswers is 0; otherwise the value
        // ProgressTask stored stays.
        if (lastAnswers == 0) values.put("gamesLastAnswerStatus", 0);
        // Rows are matched by course and word id, so each word is expected to have a row already
        // from saveAnswer.
        app.database.UserDataDatabase.getInstance(context).updateRows("progressWords", values, "languageID = ? and p_WP_ID = ?",
                new String[]{String.valueOf(course), String.valueOf(word)});
    }

    @Test
    public void itemsPerReviewIsStoredPerCourseAndApp() {
        MainActivity activity = startMain();
        OptionsReviewFragment options = new OptionsReviewFragment();
        Bundle args = new Bundle();
        args.putInt("AppID", 2);
        args.putInt("subtopicID", 7);
        options.setArguments(args);
        // commitNow attaches the sheet synchronously, so its buttons can be clicked at once.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.popup_menu_container, options).commitNow();

        click(options.getView().findViewById(R.id.reviewBtn));
        idle(500);
        Fragment items = activity.getSupportFragmentManager().findFragmentByTag("ItemsPerReview");
        assertTrue(items instanceof ItemsPerReviewFragment2);

        SeekBar seekBar = items.getView().findViewById(R.id.seekBar);
        seekBar.setProgress(40);
        // setProgress alone stores nothing; calling the listener's onStopTrackingTouch directly
        // does what releasing the thumb does and triggers the save.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(40, AppPreferences.getSetting(context, course, 2, "ir", 2));

        // The info page of the same options sheet opens over the review screens.
        OptionsReviewFragment again = new OptionsReviewFragment();
        // The same arguments are reused, so the second sheet is also for app 2 and subtopic 7.
        again.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.popup_menu_container, again).commitNow();
        click(again.getView().findViewById(R.id.infoBtn));
        idle(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("InfoReview") instanceof ReviewInfoFragment);
    }

    @Test
    public void itemsPerReviewBelowTheMinimumIsStoredAsTheMinimum() {
        MainActivity activity = startMain();
        ItemsPerReviewFragment2 items = new ItemsPerReviewFragment2();
        Bundle args = new Bundle();
        args.putInt("AppID", 3);
        args.putInt("subtopicID", 3);
        items.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.popup_menu_container, items, "ItemsPerReview").commitNow();

        SeekBar seekBar = items.getView().findViewById(R.id.seekBar);
        // 5 is set as a value below the minimum, so the stored value is raised to that minimum.
        seekBar.setProgress(5);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // The remote "review_item_limit" (30 unless the config says otherwise) is the least.
        int min = new com.norvotix.utils.RemoteConfigHelper().getReviewItemLimit(context);
        assertEquals(min, AppPreferences.getSetting(context, course, 3, "ir", 1));
    }

    private void saveAnswer(CompletedGame answer) throws InterruptedException {
        ArrayList<CompletedGame> answers = new ArrayList<>();
        answers.add(answer);
        // A single answer is wrapped in a list and saved by a ProgressTask for the current course.
        ProgressTask task = new ProgressTask(context, course, answers, 8);
        task.execute();
        // An AsyncTask reports FINISHED only after its completion step has run on the main thread,
        // so waitFor has to idle the looper for this to become true.
        waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    private MainActivity startMain() {
        // Unlike ShareReferralTest, this starts the activity with its default intent and leaves
        // the signed-out state from setUp.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        return activity;
    }

    static void click(View view) {
        // A missing view fails here with an assertion rather than a NullPointerException inside
        // performClick.
        assertNotNull(view);
        view.performClick();
    }

    static void idle(long millis) {
        // Steps round up: idle(250) runs steps at t = 0, 100 and 200, so 300 ms, while
        // ShareReferralTest.idle(250) runs 200 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * One-method interface, so a lambda can be passed to waitFor.
     */
    interface Condition {
        boolean met();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        // At most 100 rounds of a 20 ms real sleep, which gives background threads time, and 100
        // ms of looper time: about 2 s real and 10 s simulated before the final assertion fails.
        for (int i = 0; i < 100 && !condition.met(); i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertTrue(condition.met());
    }

    static ShadowActivity.IntentForResult waitForStarted(MainActivity activity) throws InterruptedException {
        ShadowActivity.IntentForResult started = null;
        // Each poll takes the next for-result intent from the queue, so the intent returned is no
        // longer there for later checks.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            idle(100);
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        return started;
    }

    /** The clickable view that shows the text (a tile, card or button holding it). */
    static View findText(View root, String text) {
        TextView view = findTextView(root, text);
        // The searched text is the failure message, so a missing label is named in the error.
        assertNotNull(text, view);
        View v = view;
        // Climbs from the label through its parents to the first view with a click listener,
        // returning null if none has one, which click then rejects.
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    static TextView findTextView(View view, String text) {
        // Depth-first in child order, so the first matching TextView wins; contentEquals compares
        // characters, so styled text still matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findTextView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
