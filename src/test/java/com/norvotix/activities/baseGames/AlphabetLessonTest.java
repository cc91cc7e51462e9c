package com.norvotix.activities.baseGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.dashboard.FreshInstall;

/**
 * Jobs 8 and 64: an alphabet card's letter (app 1) opens AbcActivity, or RulesActivity for the
 * rules flag, with the extras dashboard2.DashboardFragment.openGame gives them (topic = the
 * letter group's media id, subtopic = the letter's); the lesson steps through the letter's words
 * from the Media table of the bundled Courses.db.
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

    /** Job 8: the Turkish course, whose alphabet Courses.db holds, has an alphabet tab whose letters open AbcActivity. */
    @Test
    public void alphabetTabOfTheCourseOpensTheLetterLesson() throws Exception {
        FreshInstall.prepare(true);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        View root = main.get().getWindow().getDecorView();
        assertTrue(FreshInstall.waitFor(() -> FreshInstall.findText(root, "Vowels") != null, 20));
        assertNotNull(FreshInstall.findText(root, "Alphabet"));

        View card = FreshInstall.findText(root, "Vowels");
        while (!card.isClickable()) card = (View) card.getParent();
        card.performClick();
        FreshInstall.run(2000);
        ((View) FreshInstall.findText(root, "a").getParent()).performClick();
        FreshInstall.run(300);

        Intent started = Shadows.shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AbcActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(101, started.getIntExtra("SubtopicID", 0));
    }

    /** Job 64: the letter's words are shown one by one; after the last one the lesson ends. */
    @Test
    public void letterLessonShowsItsWordsAndEnds() throws Exception {
        FreshInstall.prepare(true);
        ActivityController<AbcActivity> controller = Robolectric.buildActivity(AbcActivity.class, letterIntent(AbcActivity.class, 1)).setup();
        AbcActivity lesson = controller.get();

        assertFalse(lesson.isFinishing());
        assertEquals("A", ((TextView) lesson.findViewById(R.id.lessonTitle)).getText().toString());
        assertEquals(3, lesson.items.size());
        assertTrue(((TextView) lesson.findViewById(R.id.lessonMainText)).getText().toString().matches("araba|anne|elma"));

        for (int i = 0; i < 3; i++) {
            lesson.findViewById(R.id.lessonNextBtn).performClick();
        }
        assertTrue(lesson.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(lesson).getResultCode());
    }

    /** Job 8: the rules flag opens the rules lesson: the letter's rule with an example word. */
    @Test
    public void rulesLessonShowsTheLettersRule() throws Exception {
        FreshInstall.prepare(true);
        RulesActivity lesson = Robolectric.buildActivity(RulesActivity.class, letterIntent(RulesActivity.class, 2)).setup().get();

        assertFalse(lesson.isFinishing());
        assertEquals("a", ((TextView) lesson.findViewById(R.id.lessonMainText)).getText().toString());
        assertTrue(((TextView) lesson.findViewById(R.id.lessonSecondText)).getText().toString().matches("araba|anne|elma"));
    }
}
