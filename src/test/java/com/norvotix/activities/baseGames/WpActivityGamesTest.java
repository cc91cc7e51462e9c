package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.norvotix.turkish.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.endgame.EndGameGoalFragment;
import app.endgame.EndGameStreakFragment;
import app.endgame.EndGameSubtopicFragment;
import app.endgame.EndGameShareFragment;
import app.dashboard.FreshInstall;
import app.progress3.SettingsStore;
import app.progress3.StreakRepository;
import app.events.Lesson;
import app.events.Module;
import app.model.CompletedGame;
import app.model.WordListHolder;
import app.model.WordItem;
import app.progress3.AvailabilityChecker;
import app.progress3.GameListLoader;
import app.progress3.ReviewScheduler;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.vocabulary.EndGameFragment;
import app.vocabulary.MatchWordFragment;
import app.vocabulary.VocabularyFragment;
import app.base.BaseQuizFragment;
import app.base.ReviewGameFragment;
import app.model.WrongWordItem;
import app.quiz.CardGameFragment;
import app.quiz.PhraseGameFragment;
import app.quiz.ReadAlongFragment;
import app.quiz.WordListFragment;
import app.endgame.PopupMenuFragment;
import app.endgame.RapportItemFragment;
import app.endgame.ReportWpFragment;
import android.widget.EditText;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.List;
import app.game.circle.ChooseGameCircleFragment;
import app.progress3.FlowerWallet;
import app.quiz.FillInTheBlankFragment;
import com.norvotix.widgets.circleMenu.CircleMenuView;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.robolectric.shadows.ShadowDialog;
import com.android.billingclient.api.Purchase;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.PlayClient;

/**
 * Lesson games in wpActivity, started with the extras DashboardFragment.openGame
 * passes, after the bundled databases are copied as SplashActivity does and level 1 of the words
 * and phrases apps has its LevelsState row as the content download writes it.
 */
@RunWith(RobolectricTestRunner.class)
public class WpActivityGamesTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        FreshInstall.resetProcess();
        context = ApplicationProvider.getApplicationContext();
        // The shared databases and settings are kept per process; each test has its own files.
        UserDataDatabase.closeAll();
        SettingsStore.instance = null;
        ProgressDatabaseHelper.copyDatabase(context, "Courses.db");
        ProgressDatabaseHelper.copyDatabase(context, "FEL_Words.db");
        ProgressDatabaseHelper.copyDatabase(context, "FEL_Phrases.db");
        new AvailabilityChecker(context).setLevelState(AppUtils.getCurrentCourseId(context), 2, 1, 1, 2);
        new AvailabilityChecker(context).setLevelState(AppUtils.getCurrentCourseId(context), 3, 1, 1, 2);
    }

    /** The lesson of topic 1 / subtopic 1 of the words app, as DashboardFragment.openGame starts it. */

    private wpActivity startLesson() {
        return startLesson(2);
    }

    private wpActivity startLesson(int app) {
        Bundle bundle = new Bundle();
        bundle.putInt("gameTypeFlag", 8);
        bundle.putInt("reviewAppID", app);
        bundle.putInt("TopicID", 1);
        bundle.putInt("SubtopicID", 1);
        bundle.putString("TopicTitleGame", "Basics");
        bundle.putString("SubtopicTitleGame", "Greetings");
        GameListLoader loader = new GameListLoader(context, 8, AppUtils.getCurrentCourseId(context),
                AppUtils.getNativeLanguageId(context), new AvailabilityChecker(context).getLevelIds(app), 1, 1,
                AppPreferences.getSettings(context));
        bundle.putSerializable("listWordsID", new WordListHolder(loader.loadAllWords(app)));
        bundle.putInt("topicPosition", 0);
        bundle.putSerializable("wpDashboardListData", new Module(new ArrayList<Lesson>()));
        wpActivity activity = Robolectric.buildActivity(wpActivity.class,
                new Intent(context, wpActivity.class).putExtras(bundle)).setup().get();
        idle(1);
        return activity;
    }

    /** Not the day's first session: the end screen, which saves the progress, comes at once (not the streak screen). */
    private void studiedToday() {
        new StreakRepository().addDuration(context, AppUtils.getCurrentCourseId(context), 60 * 1000L);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Fragment shown(wpActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments);
    }

    private static String text(wpActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers recorded before the game asked (the word cards count the first card's word). */
    private int before;

    /** The result recorded for the word since the game asked (1 right, 0 wrong, 2 by hint), -1 when none. */
    private int answered(wpActivity activity, int wordId) {
        for (int i = before; i < activity.allResults.size(); i++) {
            CompletedGame game = activity.allResults.get(i);
            if (game.getWordId() == wordId) return game.getResult();
        }
        return -1;
    }

    private boolean isAnswered(wpActivity activity, int wordId) {
        return answered(activity, wordId) != -1;
    }

    /** The item the shown game asks. */
    private int asked(wpActivity activity) {
        before = activity.allResults.size();
        return ((BaseQuizFragment) shown(activity)).current.getId();
    }

    private static View correctChoice(wpActivity activity) {
        return shown(activity).getView().findViewWithTag("test_correct_choose");
    }

    /** Answers each word the shown choice game asks right, until the game ends; gives how many it asked. */
    private static int winGame(wpActivity activity) {
        String game = shown(activity).getTag();
        int asked = 0;
        for (; asked < 10 && game.equals(shown(activity).getTag()); asked++) {
            View choice = correctChoice(activity);
            if (!choice.performClick()) ((View) choice.getParent()).performClick();
            idle(3);
        }
        return asked;
    }

    /** Taps each right pair of the shown Match game, until it ends. */
    private static void matchAll(wpActivity activity) {
        for (int round = 0; round < 20 && shown(activity) instanceof MatchWordFragment; round++) {
            MatchWordFragment match = (MatchWordFragment) shown(activity);
            View top = null, bottom = null;
            for (int i = 0; i < match.topInUse.size() && bottom == null; i++) {
                for (int j = 0; j < match.bottomInUse.size() && bottom == null; j++) {
                    top = match.getView().findViewWithTag("Top_" + i);
                    View other = match.getView().findViewWithTag("Bottom_" + j);
                    if (top != null && other != null && match.topInUse.get(i) != -1 && match.bottomInUse.get(j) != -1
                            && match.matchHelper.checkPair(match.allWords, match.topInUse.get(i), match.bottomInUse.get(j), false)) bottom = other;
                }
            }
            if (bottom == null) break;
            tap(top, 5, 5);
            idle(1);
            tap(bottom, 5, 5);
            idle(3);
        }
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The match game's item on one side (Top / Bottom) showing the text. */
    private static View matchItem(wpActivity activity, String side, String text) {
        for (int i = 0; i < 5; i++) {
            View item = shown(activity).getView().findViewWithTag(side + "_" + i);
            if (item != null && text.equals(((TextView) item.findViewById(R.id.item_drag_text)).getText().toString())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The word cards of the lesson circle, the streak screen of the first
     * session of the day, the end screen with the counts and the saved progress rows, then the
     * chooser, whose circle opens the game tapped.
     */
    @Test
    public void lessonCircleEndsWithStreakEndScreenProgressAndChooser() throws Exception {
        wpActivity activity = startLesson();

        assertTrue(shown(activity) instanceof VocabularyFragment);
        assertEquals("merhaba", text(activity, R.id.learn_word));
        assertEquals("hello", text(activity, R.id.parent_word));

        for (int i = 0; i < 12 && activity.findViewById(R.id.nextBtn) != null; i++) {
            activity.findViewById(R.id.nextBtn).performClick();
            idle(2);
        }

        // First finished session of the day: the streak screen takes the end screen's place.
        assertTrue(shown(activity) instanceof EndGameStreakFragment);
        assertEquals(6, activity.sessionResults.size());
        // The first day studied: a streak of one.
        for (int i = 0; i < 30 && text(activity, R.id.streakTxt).isEmpty(); i++) {
            Thread.sleep(100);
            idle(1);
        }
        assertEquals("1", text(activity, R.id.streakTxt));

        activity.findViewById(R.id.continueBtn).performClick();
        idle(3);

        assertTrue(shown(activity) instanceof EndGameFragment);
        assertEquals("6", text(activity, R.id.correct_count_txt));
        assertEquals("0", text(activity, R.id.wrong_count_txt));

        int rows = 0;
        for (int i = 0; i < 50 && rows < 6; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Cursor cursor = UserDataDatabase.getInstance(context).query(
                    "select p_WP_ID from " + ReviewScheduler.getTableName(2) + " where languageID = ?",
                    new String[]{String.valueOf(AppUtils.getCurrentCourseId(context))});
            rows = cursor.getCount();
            cursor.close();
        }
        assertEquals(6, rows);

        activity.findViewById(R.id.continueBtn).performClick();
        idle(3);

        assertTrue(shown(activity) instanceof ChooseGameCircleFragment);
        CircleMenuView circle = activity.findViewById(R.id.circleMenu);
        int index = 0;
        while (circle.items.get(index).id != 208) index++;
        float[] center = circle.itemCenter(index);
        tap(circle, center[0], center[1]);
        idle(2);

        assertEquals("game_208", shown(activity).getTag());
    }

    /**
     * A won game is counted: the lesson opens again on the chooser, whose circle of
     * that game is full, and the subtopic's dashboard progress moves.
     */
    @Test
    public void wonGameShowsInChooserAndDashboard() throws Exception {
        studiedToday();
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(208, 1);
        idle(2);
        winGame(activity);

        int course = AppUtils.getCurrentCourseId(context);
        float[] progress = new float[3];
        for (int i = 0; i < 50 && progress[0] <= 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            progress = new app.progress3.ProgressCalculator().getSubtopicProgress(context, course, 2, 1, 1);
        }
        assertTrue(progress[0] > 0);

        activity = startLesson();
        assertTrue(shown(activity) instanceof ChooseGameCircleFragment);
        CircleMenuView circle = activity.findViewById(R.id.circleMenu);
        int index = 0;
        while (circle.items.get(index).id != 208) index++;
        assertEquals(100f, circle.items.get(index).getProgress(), 0.01f);
    }

    /** With Just to speak on, as More → Course settings sets it, the lesson's cards show its words (the course has no transliteration). */
    @Test
    public void justToSpeakLessonShowsItsWords() {
        // As SplashActivity marks the copied words database: an outdated one turns the setting off.
        AppPreferences.setWordsLevelsDatabaseVersion(context);
        AppPreferences.getSettings(context).setJumpStyle(context, 1);
        wpActivity activity = startLesson();

        assertTrue(shown(activity) instanceof VocabularyFragment);
        assertEquals("merhaba", text(activity, R.id.learn_word));
    }

    /** A word's first answer, a wrong one too, leaves the word's row with the game played. */
    @Test
    public void wrongFirstAnswerIsStored() throws Exception {
        studiedToday();
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(208, 1);
        idle(2);
        int word = asked(activity);
        View wrong = activity.findViewById(correctChoice(activity).getId() == R.id.textButtonOne ? R.id.textButtonTwo : R.id.textButtonOne);
        ((View) wrong.getParent()).performClick();
        ((View) correctChoice(activity).getParent()).performClick();
        idle(3);
        assertEquals(0, answered(activity, word));
        // Stored with the game's answers when it ends.
        winGame(activity);

        Cursor row = null;
        for (int i = 0; i < 50 && (row == null || row.getCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            row = UserDataDatabase.getInstance(context).query("select gamesPlayedStatus, gamesBestAnswerStatus from progressWords where p_WP_ID = ?",
                    new String[]{String.valueOf(word)});
        }
        assertTrue(row.moveToFirst());
        assertTrue((row.getInt(0) & AppUtils.getGameBit(2, 208)) != 0);
        assertEquals(0, row.getInt(1) & AppUtils.getGameBit(2, 208));
        row.close();
    }

    /** A word right in every other circle of its lesson is learned by its last right game. */
    @Test
    public void rightInEveryCircleLearnsTheWord() throws Exception {
        studiedToday();
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(208, 1);
        idle(2);
        int word = asked(activity);
        int bits = 0;
        for (int game : new int[]{201, 202, 209, 212, 213, 214, 217}) bits |= AppUtils.getGameBit(2, game);
        ContentValues row = new ContentValues();
        row.put("languageID", AppUtils.getCurrentCourseId(context));
        row.put("p_WP_ID", word);
        row.put("gamesPlayedStatus", bits);
        row.put("gamesBestAnswerStatus", bits);
        row.put("changed", 0);
        UserDataDatabase.getInstance(context).deleteRows("progressWords", "p_WP_ID = ?", new String[]{String.valueOf(word)});
        UserDataDatabase.getInstance(context).insertRow("progressWords", null, row);

        winGame(activity);

        int state = 0;
        for (int i = 0; i < 50 && state == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Cursor cursor = UserDataDatabase.getInstance(context).query("select activityState from progressWords where p_WP_ID = ?",
                    new String[]{String.valueOf(word)});
            state = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            cursor.close();
        }
        assertEquals(1, state);
    }

    /**
     * The game that brings the subtopic to 100 % ends, after its end screen, on the
     * subtopic-done page with the subtopic's icon; its Share opens the share page.
     */
    @Test
    public void finishingTheSubtopicOpensItsDonePageWithIconAndShare() throws Exception {
        studiedToday();
        // A device with an app to share to.
        android.content.pm.ResolveInfo share = new android.content.pm.ResolveInfo();
        share.activityInfo = new android.content.pm.ActivityInfo();
        share.activityInfo.packageName = "com.example.share";
        share.activityInfo.name = "com.example.share.Send";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);
        wpActivity activity = startLesson();
        // Every word of the subtopic right in every other circle: Choose the word is the last.
        int bits = 0;
        for (int game : new int[]{201, 202, 209, 212, 213, 214, 217}) bits |= AppUtils.getGameBit(2, game);
        for (WordItem word : activity.words) {
            ContentValues row = new ContentValues();
            row.put("languageID", AppUtils.getCurrentCourseId(context));
            row.put("p_WP_ID", word.getId());
            row.put("gamesPlayedStatus", bits);
            row.put("gamesBestAnswerStatus", bits);
            row.put("changed", 0);
            UserDataDatabase.getInstance(context).insertRow("progressWords", null, row);
        }
        activity.onCircleGameSelected(208, 1);
        idle(2);
        winGame(activity);
        assertTrue(shown(activity) instanceof EndGameFragment);
        for (WordItem word : activity.words) saved("progressWords", word.getId(), AppUtils.getGameBit(2, 208));

        activity.findViewById(R.id.continueBtn).performClick();
        idle(3);

        assertTrue(shown(activity) instanceof EndGameSubtopicFragment);
        assertTrue(((ImageView) activity.findViewById(R.id.subtopicIconImg)).getDrawable() != null);
        activity.findViewById(R.id.shareBtn).performClick();
        idle(2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.popup_menu_container) instanceof EndGameShareFragment);
    }

    /** The word card's sound button (portrait: the cards screen's) plays the card's word. */
    @Test
    public void wordCardPlaysItsSound() throws Exception {
        wpActivity activity = startLesson();
        VocabularyFragment cards = (VocabularyFragment) shown(activity);
        java.io.File sound = app.util.ResourceUtils.getSoundFile(context, 2, cards.allWords.get(cards.pager.getCurrentItem()).audioId);
        sound.getParentFile().mkdirs();
        java.nio.file.Files.write(sound.toPath(), new byte[]{0});
        // As a device's player: the sound file has a length.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(context, android.net.Uri.fromFile(sound)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));

        activity.findViewById(R.id.vocabulary_sound_btn).performClick();
        idle(1);

        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, shadowOf(activity.soundPlayer.speedPlayer).getState());
    }

    /** The sentence game asks for the word by its translation in the user's language. */
    @Test
    public void sentenceGameAsksInTheUsersLanguage() {
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(219, 1);
        idle(2);
        int word = asked(activity);

        String question = text(activity, R.id.question_text);
        assertEquals(AppUtils.secondaryTextById(context, 2, word), question);
        assertTrue(!question.equals(AppUtils.getWordTextById(context, 2, word)));
    }

    /**
     * Choose-the-word offers the word and another one under the word's translation (a new
     * user's setting); the right one is scored right, and the game asks each word of the lesson.
     */
    @Test
    public void chooseWordRightAnswerIsRecorded() {
        studiedToday();
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(208, 1);
        idle(2);

        assertEquals("game_208", shown(activity).getTag());
        assertTrue(text(activity, R.id.textButtonOne).length() > 0);
        assertTrue(text(activity, R.id.textButtonTwo).length() > 0);
        int word = asked(activity);
        assertEquals(AppUtils.getWordTitle(((BaseQuizFragment) shown(activity)).current), text(activity, R.id.title_image));
        assertTrue(text(activity, R.id.title_image).length() > 0);
        ((View) correctChoice(activity).getParent()).performClick();
        idle(3);

        assertEquals(1, answered(activity, word));
        assertEquals("game_208", shown(activity).getTag());
        assertEquals(5, winGame(activity));
        assertTrue(shown(activity) instanceof EndGameFragment);
        assertEquals("6", text(activity, R.id.correct_count_txt));
    }

    /** Match words, a pair tapped on both sides. */
    @Test
    public void matchPairIsRecorded() {
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(209, 1);
        idle(2);

        assertEquals("game_209", shown(activity).getTag());
        before = activity.allResults.size();
        tap(matchItem(activity, "Top", "Hello"), 5, 5);
        idle(1);
        tap(matchItem(activity, "Bottom", "merhaba"), 5, 5);
        idle(3);

        assertEquals(1, answered(activity, 1));
    }

    /**
     * On this silent device the sound-off banner above the game shows (a sound played) and
     * goes (its X); each match word stays on its slot, at the slot's height, as the game area changes size.
     */
    @Test
    public void matchWordsStayOnTheirSlotsAsTheBannerShowsAndGoes() {
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(209, 1);
        idle(2);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
        for (int step = 0; step < 2; step++) {
            if (step == 0) org.greenrobot.eventbus.EventBus.getDefault().post(new app.util.PlaybackEvent(1));
            else activity.findViewById(R.id.noSoundClose).performClick();
            idle(1);
            assertEquals(step == 0 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.no_sound_container).getVisibility());
            for (int i = 0; i < 10; i++) {
                View item = shown(activity).getView().findViewWithTag((i < 5 ? "Top_" : "Bottom_") + i % 5);
                View slot = activity.findViewById(activity.getResources().getIdentifier((i < 5 ? "scrollContainerOne_" : "scrollContainerTwo_") + i % 5, "id", activity.getPackageName()));
                int[] itemAt = new int[2], slotAt = new int[2];
                item.getLocationInWindow(itemAt);
                slot.getLocationInWindow(slotAt);
                assertEquals(slotAt[1] + padding, itemAt[1]);
                assertEquals(slot.getHeight(), item.findViewById(R.id.drag_item).getHeight());
            }
        }
    }

    /** Listen-and-choose, answered by tapping the right picture, asks every word. */
    @Test
    public void listenAndChooseRightPictureIsRecorded() {
        studiedToday();
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(214, 1);
        idle(2);

        assertEquals("game_214", shown(activity).getTag());
        int word = asked(activity);
        correctChoice(activity).performClick();
        idle(3);

        assertEquals(1, answered(activity, word));
        // Each word of the lesson is asked.
        assertEquals("game_214", shown(activity).getTag());
        assertEquals(5, winGame(activity));
        assertTrue(shown(activity) instanceof EndGameFragment);
    }

    /**
     * Spelling (217) opens with its letters; fill-in-the-blank (307) shows its blank, is
     * written letter by letter and ends.
     */
    @Test
    public void spellAndFillInTheBlank() {
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(217, 1);
        idle(2);
        assertEquals("game_217", shown(activity).getTag());
        assertTrue(text(activity, R.id.writeTexView).contains("_"));
        // Chip mode (Keyboard off) offers no typing field.
        assertNull(activity.findViewById(R.id.editText));
        // Letters are matched as in Turkish: the dotted capital İ is an i, the dotless ı is not.
        BaseQuizFragment spelling = (BaseQuizFragment) shown(activity);
        assertTrue(spelling.charsEqualIgnoreCase('\u0130', 'i'));
        assertFalse(spelling.charsEqualIgnoreCase('\u0131', 'i'));

        activity = startLesson(3);
        activity.onCircleGameSelected(307, 1);
        idle(2);
        FillInTheBlankFragment game = (FillInTheBlankFragment) shown(activity);
        int phrase = asked(activity);
        // The phrase shows its blank, one mark a missing letter.
        assertTrue(text(activity, R.id.writeTexView).contains("\u2017"));
        assertNull(activity.findViewById(R.id.editText));
        RecyclerView letters = activity.findViewById(R.id.grid_list);
        for (int i = 0; i < 40 && !isAnswered(activity, phrase); i++) {
            // The chips show the word's letters (upper case when the word starts so); the one to
            // tap carries the next letter.
            char next = game.word.charAt(game.writeIndex + 1);
            for (int j = 0; j < game.letters.size(); j++) {
                if (Character.toLowerCase(game.letters.get(j).charAt(0)) == Character.toLowerCase(next)) {
                    letters.findViewHolderForAdapterPosition(j).itemView.findViewById(R.id.letterTxt).performClick();
                    break;
                }
            }
            idle(1);
        }

        assertEquals(1, answered(activity, phrase));
        idle(3);
        // The next phrase of the lesson is asked.
        assertEquals("game_307", shown(activity).getTag());
        assertTrue(asked(activity) != phrase);
    }

    /**
     * A later session of the day gets the plain end screen (no second streak screen);
     * one that brings today's time to the daily goal gets the goal screen, once that day.
     */
    @Test
    public void endScreenFollowsTodaysLearningTime() {
        int course = AppUtils.getCurrentCourseId(context);
        new StreakRepository().addDuration(context, course, 60 * 1000L);
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(208, 1);
        idle(2);
        winGame(activity);
        assertTrue(shown(activity) instanceof EndGameFragment);

        new StreakRepository().addDuration(context, course, 5 * 60 * 60 * 1000L);
        activity = startLesson();
        activity.onCircleGameSelected(208, 1);
        idle(2);
        winGame(activity);
        assertTrue(shown(activity) instanceof EndGameGoalFragment);

        // Once a day: its Continue leads to the plain end screen, not to the goal screen again.
        activity.findViewById(R.id.continueBtn).performClick();
        idle(3);
        assertTrue(shown(activity) instanceof EndGameFragment);
    }

    /**
     * The end screen shows both answer buttons in its row; an opened list has its title
     * above its rows, and Replay and Continue stay on screen under it.
     */
    @Test
    public void endScreenShowsBothButtonsAndItsListAboveReplayAndContinue() {
        studiedToday();
        wpActivity activity = startLesson();
        for (int i = 0; i < 12 && activity.findViewById(R.id.nextBtn) != null; i++) {
            activity.findViewById(R.id.nextBtn).performClick();
            idle(2);
        }
        assertTrue(shown(activity) instanceof EndGameFragment);
        assertTrue(onScreen(activity.findViewById(R.id.wrongAnswers)));

        activity.findViewById(R.id.trueAnswers).performClick();
        idle(1);
        RecyclerView rows = activity.findViewById(R.id.recycler_answers);
        assertEquals(6, rows.getAdapter().getItemCount());
        int[] title = new int[2], row = new int[2];
        View titleView = activity.findViewById(R.id.answersTitleTxt);
        titleView.getLocationInWindow(title);
        rows.getChildAt(0).getLocationInWindow(row);
        assertTrue(title[1] + titleView.getHeight() <= row[1]);
        assertTrue(onScreen(activity.findViewById(R.id.replayBtn)));
        assertTrue(onScreen(activity.findViewById(R.id.continueBtn)));

        activity.findViewById(R.id.trueAnswers).performClick();
        idle(1);
        assertFalse(activity.findViewById(R.id.layoutList).isShown());
    }

    /** The whole view lies inside its window. */
    private static boolean onScreen(View view) {
        android.graphics.Rect visible = new android.graphics.Rect();
        return view.getGlobalVisibleRect(visible) && visible.width() == view.getWidth() && visible.height() == view.getHeight();
    }

    /** Each other game screen opens under its id, takes a right answer and ends. */
    @Test
    public void otherGameTypesOpenAndTakeAnAnswer() {
        wpActivity activity = startLesson();
        for (int id : new int[]{212, 213, 218, 219, 202}) {
            playOnce(activity, id);
        }
        activity = startLesson(3);
        for (int id : new int[]{305, 306, 308, 309, 310, 311}) {
            playOnce(activity, id);
        }
    }

    /** A tap on the card's picture turns the card and offers Repeat and I know it. */
    @Test
    public void tapOnCardPictureTurnsTheCard() {
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(212, 1);
        idle(2);
        View picture = activity.findViewById(R.id.imageView);
        int[] at = new int[2];
        picture.getLocationInWindow(at);
        tap(activity.getWindow().getDecorView(), at[0] + picture.getWidth() / 2f, at[1] + picture.getHeight() / 2f);
        idle(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.know_btn).getVisibility());
    }

    /** The shown game is the circle's: its own id, or one of input circle 216's games 217 to 219. */
    private static boolean playing(wpActivity activity, int id) {
        int game = Integer.parseInt(shown(activity).getTag().substring(5));
        return game == id || id == 216 && game >= 217 && game <= 219;
    }

    private void playOnce(wpActivity activity, int id) {
        activity.onCircleGameSelected(id, 1);
        idle(2);
        assertTrue("game " + id + " opens", playing(activity, id));

        // Each of the game's items is answered, until the lesson's game ends.
        for (int round = 0; round < 10 && playing(activity, id); round++) {
            Fragment game = shown(activity);
            int item = asked(activity);
            View view = game.getView();
            if (game instanceof ReviewGameFragment) {
                ArrayList<WrongWordItem> choices = ((ReviewGameFragment) game).choices;
                for (int i = 0; i < choices.size(); i++) {
                    if (choices.get(i).getId() == item) {
                        view.findViewById(activity.getResources().getIdentifier("answer_" + i, "id", activity.getPackageName())).performClick();
                    }
                }
            } else if (game instanceof CardGameFragment) {
                view.findViewById(R.id.card_container).performClick();
                view.findViewById(R.id.know_btn).performClick();
            } else if (game instanceof PhraseGameFragment) {
                PhraseGameFragment phrase = (PhraseGameFragment) game;
                ViewGroup tokens = view.findViewById(R.id.choices_group);
                for (String token : new ArrayList<>(phrase.answerTokens)) {
                    for (int i = 0; i < tokens.getChildCount(); i++) {
                        TextView chip = (TextView) tokens.getChildAt(i);
                        if (chip.getVisibility() == View.VISIBLE && chip.getText().toString().equals(token)) {
                            chip.performClick();
                            break;
                        }
                    }
                }
            } else if (game instanceof ReadAlongFragment) {
                view.findViewById(R.id.continue_btn).performClick();
            } else if (game instanceof app.base.WriteWordFragment) {
                view.findViewById(R.id.hint_btn).performClick();
            } else if (game instanceof WordListFragment) {
                // Every row opened, then on.
                RecyclerView rows = view.findViewById(R.id.wordList);
                for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                    rows.scrollToPosition(i);
                    idle(1);
                    rows.findViewHolderForAdapterPosition(i).itemView.performClick();
                }
                view.findViewById(R.id.continueBtn).performClick();
            }
            idle(3);

            assertTrue("game " + id, isAnswered(activity, item) || game instanceof WordListFragment && activity.allResults.size() > before);
        }
        // An end screen (24 to 35) follows.
        int end = Integer.parseInt(shown(activity).getTag().substring(5));
        assertTrue("game " + id + " ends", end >= 24 && end <= 35);
    }

    /**
     * Circle 216 plays its own games (217 to 219); won, its ring alone is full in the
     * chooser, and Next opens a circle still to play.
     */
    @Test
    public void mixedPracticeFillsOnlyItsRingAndNextOpensACircleToPlay() throws Exception {
        studiedToday();
        ContentValues hints = new ContentValues();
        hints.put("easyHints", 10);
        UserDataDatabase.getInstance(context).insertRow("hints", null, hints);
        wpActivity activity = startLesson();
        playOnce(activity, 216);
        for (CompletedGame answer : activity.sessionResults) saved("progressWords", answer.getWordId(), AppUtils.getGameBit(2, 216));
        activity.findViewById(R.id.continueBtn).performClick();
        idle(3);

        CircleMenuView circle = activity.findViewById(R.id.circleMenu);
        // The cards' circle (201) counted its first word.
        for (int i = 1; i < circle.items.size(); i++) {
            assertEquals("circle " + circle.items.get(i).id, circle.items.get(i).id == 216 ? 100f : 0f, circle.items.get(i).getProgress(), 0.01f);
        }
        // Then the circle before it: Next goes round to a circle still to play.
        activity.onCircleGameSelected(214, 1);
        idle(2);
        winGame(activity);
        activity.findViewById(R.id.continueBtn).performClick();
        idle(3);
        activity.findViewById(R.id.nextGameBtn).performClick();
        idle(2);
        assertEquals("game_201", shown(activity).getTag());
    }

    /**
     * Back on a scored game with flowers asks first; leaving drops the session's answers
     * and stores none of them.
     */
    @Test
    public void backAsksThenLeavingDropsTheAnswers() {
        wpActivity activity = startLesson();
        // The first word card counted its word.
        assertEquals(1, activity.allResults.size());
        activity.onCircleGameSelected(209, 1);
        idle(2);
        tap(matchItem(activity, "Top", "Hello"), 5, 5);
        idle(1);
        tap(matchItem(activity, "Bottom", "merhaba"), 5, 5);
        idle(3);
        assertTrue(isAnswered(activity, 1));

        activity.onBackPressed();
        idle(1);

        assertTrue(activity.dialogPauseOpened);
        assertTrue(!activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.left_btn).performClick();
        idle(2);

        assertEquals(0, activity.allResults.size());
        assertTrue(shown(activity) instanceof ChooseGameCircleFragment);
        idle(2);
        assertEquals(0, best("progressWords", 1));
    }

    /**
     * The word card's options button opens the in-game menu with the lesson's topic,
     * subtopic and speech speed; a tap beside its rows (here over the card's Continue) closes it and
     * reaches nothing beneath: the card stays on its first word.
     */
    @Test
    public void optionsOpenInGameMenu() {
        AppPreferences.getSettings(context).setSpeedRatio(context, 0.8f);
        wpActivity activity = startLesson();
        activity.findViewById(R.id.optionsBtn).performClick();
        idle(1);

        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.popup_menu_container);
        assertTrue(menu instanceof PopupMenuFragment);
        assertTrue(activity.menuOpen);
        ListView rows = activity.findViewById(R.id.popupListView);
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown.add(((app.progress2.Measure) rows.getAdapter().getItem(i)).getName());
        }
        // The lesson's topic and subtopic, and the speech speed set (in percent).
        assertTrue(shown.contains("Basics"));
        assertTrue(shown.contains("Greetings"));
        assertTrue(shown.contains("80"));

        View next = activity.findViewById(R.id.nextBtn);
        int[] at = new int[2];
        next.getLocationInWindow(at);
        tap(activity.getWindow().getDecorView(), at[0] + next.getWidth() / 2f, at[1] + next.getHeight() / 2f);
        idle(1);
        VocabularyFragment cards = (VocabularyFragment) shown(activity);
        assertEquals(1, cards.allWords.get(cards.pager.getCurrentItem()).getWordId());
        assertTrue(!activity.menuOpen);
        assertTrue(activity.findViewById(R.id.vocabulary_sound_btn).isEnabled());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.popup_menu_container));
    }

    /**
     * A row of the word card's menu opens the word's report, whose first row is titled with
     * the word's transcription; the report sent is stored. Back then closes the report and the menu
     * under it, and the game goes on.
     */
    @Test
    public void reportFromWordCardIsStored() {
        // Online (Wi-Fi), as AppUtils.getConnectionType reads it: offline only a dialog shows.
        FreshInstall.network((Application) context.getApplicationContext(), true);
        wpActivity activity = startLesson();
        activity.findViewById(R.id.optionsBtn).performClick();
        idle(1);
        ListView rows = activity.findViewById(R.id.popupListView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        idle(1);

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("reportWpFragment") instanceof ReportWpFragment);
        RecyclerView reports = activity.findViewById(R.id.rapportRecyclerView);
        reports.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1);

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("rapportItemFragment") instanceof RapportItemFragment);
        assertEquals("meɾhaba: merhaba", text(activity, R.id.rapportItemTxt));
        ((EditText) activity.findViewById(R.id.rapportCommentEdit)).setText("wrong spelling");
        activity.findViewById(R.id.rapportSendBtn).performClick();
        idle(1);

        List<DocumentSnapshot> stored = FirebaseFirestore.getInstance().collection("reports").get().getResult().getDocuments();
        assertEquals(1, stored.size());
        assertEquals("wrong spelling", stored.get(0).getData().get("comment"));
        assertEquals(1L, stored.get(0).getData().get("parent"));

        for (int i = 0; i < 2; i++) {
            activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle(1);
        }
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.popup_menu_container));
        assertFalse(activity.isFinishing());
    }

    /**
     * Without hints nothing is revealed and the no-hints offer answers; a hint answers the
     * question, spends one and tells how many are left.
     */
    @Test
    public void hintSpendsOneHint() {
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(208, 1);
        idle(2);
        int word = asked(activity);
        activity.findViewById(R.id.hint_btn).performClick();
        idle(2);
        assertTrue(!isAnswered(activity, word));
        // No hints: the offer of packs, here (no store on the device) that the store is unavailable.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer != null && offer.isShowing());
        assertEquals(activity.getString(R.string.game_no_hints_store_unavailable),
                ((TextView) offer.findViewById(R.id.message_txt)).getText().toString());
        offer.dismiss();

        ContentValues hints = new ContentValues();
        hints.put("easyHints", 2);
        hints.put("smartHints", 0);
        hints.put("crownHints", 0);
        UserDataDatabase.getInstance(context).insertRow("hints", null, hints);

        activity.findViewById(R.id.hint_btn).performClick();
        idle(3);

        assertTrue(isAnswered(activity, word));
        assertEquals(1, new FlowerWallet().getHints(context)[0]);
        assertEquals(activity.getString(R.string.game_hints_left, "1"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Out of hints, Buy in the pack list starts the purchase of the pack the user chose,
     * and the completed purchase adds that pack's two counts to the easy and smart hints. Play is
     * stood in for by a client that offers the packs and keeps the purchase it is asked to start;
     * the completed purchase is handed to the manager as one that Play and the validation server
     * accepted.
     */
    @Test
    public void packBoughtFromTheNoHintsListAddsItsHints() throws Exception {
        // The list shows com.fel.all.gamepackage2 with these counts (BuyHintsController.prepareData).
        AppPreferences.setRemoteConfigJson(context, "Hints", "{\"gamepackage1\":{\"easy\":20,\"smart\":5}}");
        wpActivity activity = startLesson();
        BillingManager billing = BillingManager.getInstance(activity);
        PlayClient play = PlayClient.install(activity);
        activity.onCircleGameSelected(208, 1);
        idle(2);
        activity.findViewById(R.id.hint_btn).performClick();
        idle(2);
        // A guest is asked to register first; Buy hints opens the packs.
        ShadowDialog.getLatestDialog().findViewById(R.id.buy_hints).performClick();
        idle(1);
        Dialog list = ShadowDialog.getLatestDialog();
        ((RecyclerView) list.findViewById(R.id.hintsRecycler)).findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.hint_backgr).performClick();
        idle(1);
        list.findViewById(R.id.hints_buy).performClick();
        idle(2);
        assertEquals("com.fel.all.gamepackage2", play.started);

        java.lang.reflect.Method completed = BillingManager.class.getDeclaredMethod("processPurchase", Purchase.class);
        completed.setAccessible(true);
        completed.invoke(billing, new Purchase("{\"productId\":\"" + play.started
                + "\",\"purchaseToken\":\"t\",\"purchaseState\":1,\"acknowledged\":true}", "s"));
        idle(1);
        assertEquals(20, new FlowerWallet().getHints(context)[0]);
        assertEquals(5, new FlowerWallet().getHints(context)[1]);
        assertEquals(activity.getString(R.string.store_hints_by_dialog_success_message_buy, "20", "5"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString());
    }

    /** A Match hint refused for want of hints leaves no pair chosen: each pair made next is judged as made. */
    @Test
    public void refusedMatchHintLeavesThePairsToTheUser() {
        studiedToday();
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(209, 1);
        idle(2);
        MatchWordFragment match = (MatchWordFragment) shown(activity);
        activity.findViewById(R.id.hint_btn).performClick();
        idle(1);
        ShadowDialog.getLatestDialog().dismiss();

        // A pair other than the hint's, then the rest.
        int row = match.matchHelper.getMatchedRow() == 0 ? 1 : 0;
        tap(match.getView().findViewWithTag("Top_" + row), 5, 5);
        idle(1);
        for (int j = 0; j < match.bottomInUse.size(); j++) {
            if (match.matchHelper.checkPair(match.allWords, match.topInUse.get(row), match.bottomInUse.get(j), false)) {
                tap(match.getView().findViewWithTag("Bottom_" + j), 5, 5);
            }
        }
        idle(3);
        matchAll(activity);

        assertEquals("6", text(activity, R.id.correct_count_txt));
        assertEquals("0", text(activity, R.id.wrong_count_txt));
    }

    /** Waits for the end screen's save of the game's answers to give the item the bit. */
    private void saved(String table, int item, int bit) throws InterruptedException {
        for (int i = 0; i < 50 && (best(table, item) & bit) == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The best answer status of an item in a progress table (0 without a row). */
    private int best(String table, int item) {
        Cursor row = UserDataDatabase.getInstance(context).query("select gamesBestAnswerStatus from " + table + " where p_WP_ID = ?",
                new String[]{String.valueOf(item)});
        int status = row.moveToFirst() ? row.getInt(0) : 0;
        row.close();
        return status;
    }

    /**
     * An answer is saved for the game played and the item asked, in the table
     * of its app: match, listen-and-choose and spelling (by a hint) of the words, listen-and-choose
     * of the phrases; the review game, never played, stays unmarked.
     */
    @Test
    public void answersAreSavedForTheGamePlayed() throws Exception {
        studiedToday();
        wpActivity activity = startLesson();
        activity.onCircleGameSelected(209, 1);
        idle(2);
        matchAll(activity);
        saved("progressWords", 1, AppUtils.getGameBit(2, 209));
        assertTrue((best("progressWords", 1) & AppUtils.getGameBit(2, 209)) != 0);
        assertEquals(0, best("progressWords", 1) & AppUtils.getGameBit(2, 202));

        activity = startLesson();
        activity.onCircleGameSelected(214, 1);
        idle(2);
        int word = asked(activity);
        winGame(activity);
        saved("progressWords", word, AppUtils.getGameBit(2, 214));
        assertTrue((best("progressWords", word) & AppUtils.getGameBit(2, 214)) != 0);

        ContentValues hints = new ContentValues();
        hints.put("easyHints", 10);
        UserDataDatabase.getInstance(context).insertRow("hints", null, hints);
        activity = startLesson();
        activity.onCircleGameSelected(217, 1);
        idle(2);
        word = asked(activity);
        activity.findViewById(R.id.hint_btn).performClick();
        idle(3);
        // The game's other words, spelled by the hints left, end it.
        for (int i = 0; i < 10 && "game_217".equals(shown(activity).getTag()); i++) {
            activity.findViewById(R.id.hint_btn).performClick();
            idle(3);
        }
        saved("progressWords", word, AppUtils.getGameBit(2, 217));
        assertTrue((best("progressWords", word) & AppUtils.getGameBit(2, 217)) != 0);

        activity = startLesson(3);
        // The phrase cards (301) counted their first phrase; the game asks a phrase of the
        // lesson at random, which may be that one.
        int carded = ((VocabularyFragment) shown(activity)).allWords.get(0).getWordId();
        activity.onCircleGameSelected(303, 1);
        idle(2);
        int phrase = asked(activity);
        winGame(activity);
        saved("progressPhrases", phrase, AppUtils.getGameBit(3, 303));
        assertEquals(AppUtils.getGameBit(3, 303) | (phrase == carded ? AppUtils.getGameBit(3, 301) : 0), best("progressPhrases", phrase));
    }

    /** The card's mic, with the permissions the manifest asks granted, starts the recogniser or says there is none. */
    @Test
    public void wordCardMicAsksTheRecogniser() throws Exception {
        shadowOf((Application) context).grantPermissions(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        FreshInstall.network((Application) context, true);
        wpActivity activity = startLesson();
        activity.findViewById(R.id.vocabulary_mic_btn).performClick();
        idle(1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_speech_recognizer_not_available_title),
                ((TextView) dialog.findViewById(R.id.title_txt)).getText().toString());
    }

    /**
     * On a device with a speech service the card's mic listens, and the word heard is shown
     * against the card's word; the lesson stays open. The list closes on the card, and the mic
     * listens again; closed once more, the card's sound can be played.
     */
    @Test
    public void wordCardMicShowsTheWordHeardAndListensAgain() throws Exception {
        shadowOf((Application) context).grantPermissions(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        FreshInstall.network((Application) context, true);
        android.content.pm.ResolveInfo speech = new android.content.pm.ResolveInfo();
        speech.serviceInfo = new android.content.pm.ServiceInfo();
        speech.serviceInfo.packageName = "com.example.speech";
        speech.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(android.speech.RecognitionService.SERVICE_INTERFACE), speech);
        wpActivity activity = startLesson();
        activity.findViewById(R.id.vocabulary_mic_btn).performClick();
        idle(1);
        assertTrue(!activity.isFinishing());

        for (String said : new String[]{"lütfen", "merhaba"}) {
            if (said.equals("merhaba")) {
                assertTrue(activity.findViewById(R.id.vocabulary_mic_btn).isEnabled());
                activity.findViewById(R.id.vocabulary_mic_btn).performClick();
                idle(1);
            }
            Bundle heard = new Bundle();
            heard.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(said)));
            org.robolectric.shadows.ShadowSpeechRecognizer recognizer = org.robolectric.shadow.api.Shadow.extract(
                    org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            recognizer.triggerOnResults(heard);
            idle(1);

            assertTrue(!activity.isFinishing());
            assertTrue(shown(activity) instanceof VocabularyFragment);
            RecyclerView attempts = activity.findViewById(R.id.PhonemeList);
            attempts.measure(0, 0);
            attempts.layout(0, 0, 1000, 1000);
            assertEquals(said.equals("merhaba") ? 2 : 1, attempts.getAdapter().getItemCount());
            assertEquals(said, ((TextView) attempts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.phonemeTxt)).getText().toString());
            assertFalse(activity.findViewById(R.id.vocabulary_sound_btn).isEnabled());
            // The list's closer is shown on the card.
            View close = ((View) attempts.getParent()).findViewById(R.id.closeSpeechBtn);
            assertTrue(close.isShown());
            close.performClick();
            idle(1);
        }
        assertTrue(activity.findViewById(R.id.vocabulary_sound_btn).isEnabled());
    }
}
