package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.circleProgressDownloader.CircleProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

import app.dashboard.FreshInstall;
import app.model.ProgressTotals;
import app.util.AppUtils;
import app.util.ContentDownloadManager;
import app.util.ResourceUtils;
import drawing.ShapeView;
import progress.ProgressTotalsTask;

/**
 * An alphabet card's letter (app 1) opens AbcActivity, or RulesActivity for the
 * rules flag, with the extras dashboard2.DashboardFragment.openGame gives them (topic = the
 * letter group's media id, subtopic = the letter's); the lesson steps through the letter's words
 * from the Media table of the bundled Courses.db, then asks for the letter by its sound.
 */
@RunWith(RobolectricTestRunner.class)
public class AlphabetLessonTest {

    private static Intent letterIntent(Class<? extends Activity> cls, int flag) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), cls);
        intent.putExtra("gameTypeFlag", flag);
        intent.putExtra("reviewAppID", 1);
        intent.putExtra("TopicID", 10);
        intent.putExtra("SubtopicID", 101);
        intent.putExtra("TopicTitleGame", "Vowels");
        intent.putExtra("SubtopicTitleGame", "A");
        return intent;
    }

    /**
     * The Turkish course, whose alphabet Courses.db holds, has an alphabet tab whose
     * letters open AbcActivity; a lesson that ends counts its letter, once however often it is
     * taken: its group's card moves on return and so does the Progress page's share of letters.
     */
    @Test
    public void alphabetTabOfTheCourseOpensTheLetterLessonWhoseEndCounts() throws Exception {
        Application app = FreshInstall.prepare(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> main = FreshInstall.startMain();
        View root = main.get().getWindow().getDecorView();
        assertTrue(FreshInstall.waitFor(() -> FreshInstall.findText(root, "Vowels") != null, 20));
        assertNotNull(FreshInstall.findText(root, "Alphabet"));

        FreshInstall.tapText(root, "Vowels");
        FreshInstall.run(2000);
        ((View) FreshInstall.findText(root, "aA").getParent()).performClick();
        FreshInstall.run(300);

        Intent started = Shadows.shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AbcActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(101, started.getIntExtra("SubtopicID", 0));
        assertEquals("a", started.getStringExtra("SubtopicTitleGame"));

        main.pause().stop();
        for (int run = 0; run < 2; run++) {
            AbcActivity lesson = Robolectric.buildActivity(AbcActivity.class, started).setup().get();
            for (int i = 0; i < 4; i++) {
                lesson.findViewById(R.id.lessonNextBtn).performClick();
            }
            assertTrue(lesson.isFinishing());
        }
        main.restart().resume();
        // One of the group's four letters.
        assertTrue(FreshInstall.waitFor(() -> cardProgress(FreshInstall.findText(root, "Vowels")) == 0.25f, 10));
        ProgressTotals totals = new ProgressTotalsTask(app, "progressWords", "progressPhrases").doInBackground(AppUtils.getCurrentCourseId(app));
        assertEquals(0.125f, totals.getTabOneProgress(), 0.001f);
    }

    /** The progress drawn on the shown ring of the card around view. */
    private static float cardProgress(View view) {
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            CircleProgressBar ring = shownRing(view);
            if (ring != null) return ring.progressInactive + ring.progressActive + ring.progressKnow;
        }
        return -1;
    }

    private static CircleProgressBar shownRing(View view) {
        if (view instanceof CircleProgressBar && view.isShown()) return (CircleProgressBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CircleProgressBar ring = shownRing(((ViewGroup) view).getChildAt(i));
            if (ring != null) return ring;
        }
        return null;
    }

    /** A lesson opened without titles (the tutorial card) is named after its letter; the meaning is in the user's language. */
    @Test
    public void lessonWithoutTitlesShowsItsLetterAndEnglishMeanings() throws Exception {
        FreshInstall.prepare(true);
        Intent intent = letterIntent(AbcActivity.class, 1);
        intent.putExtra("SubtopicID", 121);
        intent.putExtra("TopicTitleGame", "");
        intent.putExtra("SubtopicTitleGame", "");
        AbcActivity lesson = Robolectric.buildActivity(AbcActivity.class, intent).setup().get();

        assertEquals("ç", ((TextView) lesson.findViewById(R.id.lessonTitle)).getText().toString());
        assertEquals("çay", ((TextView) lesson.findViewById(R.id.lessonMainText)).getText().toString());
        assertEquals("tea", ((TextView) lesson.findViewById(R.id.lessonTranslation)).getText().toString());
    }

    /**
     * With the alphabet's files on the device the letter shows its phoneme, type and drawing
     * and is played; after the words a choice asks for the played letter and shows the answer.
     */
    @Test
    public void letterLessonShowsPhonemeStrokesSoundAndChoice() throws Exception {
        Application app = FreshInstall.prepare(true);
        ContentDownloadManager.getInstance(app, false).downloadAlphabet();
        assertTrue(FreshInstall.waitFor(() -> ResourceUtils.getSoundFile(app, 1, 101).exists(), 20));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AbcActivity lesson = Robolectric.buildActivity(AbcActivity.class, letterIntent(AbcActivity.class, 1)).setup().get();

        assertEquals("/a/", ((TextView) lesson.findViewById(R.id.phonemeTxt)).getText().toString());
        assertEquals("Vowel", ((TextView) lesson.findViewById(R.id.typeNameTxt)).getText().toString());
        assertEquals(2, ((ShapeView) lesson.findViewById(R.id.lessonShapes)).shapes.size());
        lesson.findViewById(R.id.lessonListenBtn).performClick();
        assertTrue(lesson.soundPlayer.getDuration() > 0);

        for (int i = 0; i < 3; i++) {
            lesson.findViewById(R.id.lessonNextBtn).performClick();
        }
        ViewGroup choices = lesson.findViewById(R.id.lessonChoices);
        assertEquals(View.VISIBLE, choices.getVisibility());
        assertEquals(5, choices.getChildCount());
        View right = FreshInstall.findText(choices, "a");
        View wrong = choices.getChildAt(choices.getChildAt(0) == right ? 1 : 0);
        wrong.performClick();
        assertEquals(0xFF43A047, ((ColorDrawable) right.getBackground()).getColor());
        assertEquals(lesson.getResources().getColor(R.color.wrong_write_text_color), ((ColorDrawable) wrong.getBackground()).getColor());
        assertFalse(right.isEnabled());

        lesson.findViewById(R.id.lessonNextBtn).performClick();
        assertTrue(lesson.isFinishing());
    }

    /** The letter's words are shown one by one with their meanings; after them and the choice the lesson ends. */
    @Test
    public void letterLessonShowsItsWordsAndEnds() throws Exception {
        FreshInstall.prepare(true);
        ActivityController<AbcActivity> controller = Robolectric.buildActivity(AbcActivity.class, letterIntent(AbcActivity.class, 1)).setup();
        AbcActivity lesson = controller.get();

        assertFalse(lesson.isFinishing());
        assertEquals("A", ((TextView) lesson.findViewById(R.id.lessonTitle)).getText().toString());
        assertEquals(3, lesson.items.size());
        assertTrue(((TextView) lesson.findViewById(R.id.lessonMainText)).getText().toString().matches("araba|anne|elma"));

        Map<String, String> meanings = Map.of("araba", "car", "anne", "mother", "elma", "apple");
        for (int i = 0; i < 4; i++) {
            if (i < 3) {
                assertEquals(meanings.get(((TextView) lesson.findViewById(R.id.lessonMainText)).getText().toString()),
                        ((TextView) lesson.findViewById(R.id.lessonTranslation)).getText().toString());
            }
            lesson.findViewById(R.id.lessonNextBtn).performClick();
        }
        assertTrue(lesson.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(lesson).getResultCode());
    }

    /** The rules flag opens the rules lesson: the letter's rule with an example word. */
    @Test
    public void rulesLessonShowsTheLettersRule() throws Exception {
        FreshInstall.prepare(true);
        RulesActivity lesson = Robolectric.buildActivity(RulesActivity.class, letterIntent(RulesActivity.class, 2)).setup().get();

        assertFalse(lesson.isFinishing());
        assertEquals("a", ((TextView) lesson.findViewById(R.id.lessonMainText)).getText().toString());
        assertTrue(((TextView) lesson.findViewById(R.id.lessonSecondText)).getText().toString().matches("araba|anne|elma"));
    }
}
