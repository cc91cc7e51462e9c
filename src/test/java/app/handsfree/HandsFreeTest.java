package app.handsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dashboard.FreshInstall;
import app.progress3.SettingsStore;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.vocabulary.VocabularyFragment;

/**
 * The hands-free button of the words dashboard opens the hands-free screen, which
 * plays the chosen words in wpActivity (review game 9, mode 111); its settings are kept per course
 * and app. Hands-free is for subscribers and not for a course in the user's own language.
 */
@RunWith(RobolectricTestRunner.class)
public class HandsFreeTest {

    /** A subscription as Play reports a bought one; the test plays the store here. */
    private static void subscribe(Application app) throws Exception {
        SettingsStore.getInstance(app).savePurchase(new Purchase("{\"orderId\":\"GPA.test\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"com.fel.all.subscription.12month\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"autoRenewing\":true,\"acknowledged\":true}", ""));
    }

    private static ActivityController<MainActivity> openHandsFree(Application app) throws Exception {
        ActivityController<MainActivity> main = FreshInstall.startMain();
        View root = main.get().getWindow().getDecorView();
        assertTrue(FreshInstall.waitFor(() -> root.findViewWithTag("hands_free_btn_2") != null
                && root.findViewWithTag("hands_free_btn_2").getVisibility() == View.VISIBLE, 20));
        root.findViewWithTag("hands_free_btn_2").performClick();
        FreshInstall.run(500);
        return main;
    }

    private static HandsFreeFragment handsFree(MainActivity main) {
        return (HandsFreeFragment) main.getSupportFragmentManager().findFragmentByTag("hands_free_frag");
    }

    /** A subscriber selects all words and plays them hands-free. */
    @Test
    public void subscriberPlaysTheWordsHandsFree() throws Exception {
        Application app = FreshInstall.prepare(true);
        subscribe(app);
        ActivityController<MainActivity> main = openHandsFree(app);
        HandsFreeFragment fragment = handsFree(main.get());
        assertNotNull(fragment);

        assertTrue(FreshInstall.waitFor(() -> fragment.groupItems != null, 10));
        fragment.selectAllCheckBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        fragment.selectAllCheckBox.performClick();
        assertTrue(fragment.playButton.isEnabled());
        fragment.playButton.performClick();
        assertTrue(FreshInstall.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 10));

        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(wpActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(9, started.getIntExtra("gameTypeFlag", 0));
        assertEquals(111, started.getIntExtra("reviewType", 0));
        assertEquals(2, started.getIntExtra("reviewAppID", 0));
    }

    /** The hands-free filter's rows show their topic's and, opened, their subtopic's icon. */
    @Test
    public void filterRowsShowTopicAndSubtopicIcons() throws Exception {
        Application app = FreshInstall.prepare(true);
        subscribe(app);
        HandsFreeFragment fragment = handsFree(openHandsFree(app).get());
        assertTrue(FreshInstall.waitFor(() -> fragment.groupItems != null, 10));
        FreshInstall.tapText(fragment.getView(), "Basics");
        FreshInstall.run(500);

        for (String row : new String[]{"Basics", "Greetings"}) {
            ImageView icon = ((View) FreshInstall.findText(fragment.getView(), row).getParent()).findViewById(R.id.iconImg);
            assertNotNull(icon.getDrawable());
        }
    }

    /** The session started from the hands-free screen plays its words one after the other. */
    @Test
    public void sessionPlaysTheWordsInTurn() throws Exception {
        Application app = FreshInstall.prepare(true);
        subscribe(app);
        VocabularyFragment words = startSession(app);
        assertEquals(0, words.pager.getCurrentItem());
        // The sound-off banner, shown on this silent device, keeps the card below its close X.
        View banner = words.getActivity().findViewById(R.id.no_sound_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getHeight() > 0 && words.getActivity().findViewById(R.id.mainContentFragments).getTop() >= banner.getBottom());
        // Each word: its sound (at most MAX_SOUND_MILLIS here, where the player reports no end), then the pause.
        FreshInstall.run(VocabularyFragment.MAX_SOUND_MILLIS + 1500);
        assertEquals(1, words.pager.getCurrentItem());
        FreshInstall.run(VocabularyFragment.MAX_SOUND_MILLIS + 1500);
        assertEquals(2, words.pager.getCurrentItem());
    }

    /** With "learned -> native" chosen, the session speaks each word's translation after its sound. */
    @Test
    public void sessionFollowsThePronunciationChoice() throws Exception {
        Application app = FreshInstall.prepare(true);
        subscribe(app);
        AppPreferences.setHandsFreePronunciation(app, AppUtils.getCurrentCourseId(app), 2, 2);
        VocabularyFragment words = startSession(app);
        // The device's text-to-speech engine reports itself ready.
        android.speech.tts.TextToSpeech voice = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(voice);
        shadowOf(voice).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);

        assertTrue(shadowOf(voice).getSpokenTextList().isEmpty());
        FreshInstall.run(VocabularyFragment.MAX_SOUND_MILLIS + 500);
        assertEquals(java.util.Collections.singletonList(words.getTranslation(words.allWords.get(0).getWordId())), shadowOf(voice).getSpokenTextList());
    }

    /** Order, pronunciation, word filter and hidden words each keep the row chosen on their page. */
    @Test
    public void eachSettingsPageKeepsItsChoice() throws Exception {
        Application app = FreshInstall.prepare(true);
        subscribe(app);
        ActivityController<MainActivity> main = openHandsFree(app);
        handsFree(main.get()).getView().findViewById(R.id.settingsButton).performClick();
        FreshInstall.run(500);
        int course = AppUtils.getCurrentCourseId(app);

        choose(main.get(), R.id.hands_free_pronunciation2, HandsFreeOrderFragment.class, R.id.hands_free_pronunciation_layout_2);
        choose(main.get(), R.id.hands_free_pronunciation, HandsFreePronunciationFragment.class, R.id.hands_free_pronunciation_layout_3);
        choose(main.get(), R.id.hands_free_filter, HandsFreeFilterFragment.class, R.id.hands_free_filter_layout_4);
        choose(main.get(), R.id.hands_free_hidden, HandsFreeHiddenFragment.class, R.id.hands_free_pronunciation_layout_2);

        assertEquals(2, AppPreferences.getHandsFreeOrder(app, course, 2));
        assertEquals(3, AppPreferences.getHandsFreePronunciation(app, course, 2));
        assertEquals(4, AppPreferences.getHandsFreeFilter(app, course, 2));
        assertEquals(2, AppPreferences.getHandsFreeHidden(app));
    }

    /** A filter chosen in the settings is applied to the list as soon as its page closes, with its banner. */
    @Test
    public void chosenFilterRebuildsTheList() throws Exception {
        Application app = FreshInstall.prepare(true);
        subscribe(app);
        ActivityController<MainActivity> main = openHandsFree(app);
        HandsFreeFragment fragment = handsFree(main.get());
        assertTrue(FreshInstall.waitFor(() -> fragment.groupItems != null && !fragment.groupItems.isEmpty(), 10));
        fragment.getView().findViewById(R.id.settingsButton).performClick();
        FreshInstall.run(500);

        // A new user has mastered nothing.
        choose(main.get(), R.id.hands_free_filter, HandsFreeFilterFragment.class, R.id.hands_free_filter_layout_3);
        assertTrue(fragment.groupItems.isEmpty());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.no_content_container).getVisibility());
        assertEquals("Mastered", ((TextView) fragment.getView().findViewById(R.id.filter_applied_text)).getText().toString());
        android.view.ViewGroup top = fragment.getView().findViewById(R.id.main_hands_free_top_container);
        int shown = top.getChildCount();

        // "All" gives the full list back without the banner; choosing again leaves the views above the list as they were.
        choose(main.get(), R.id.hands_free_filter, HandsFreeFilterFragment.class, R.id.hands_free_filter_layout_1);
        assertTrue(!fragment.groupItems.isEmpty() && fragment.getView().findViewById(R.id.filter_applied_text) == null);
        choose(main.get(), R.id.hands_free_filter, HandsFreeFilterFragment.class, R.id.hands_free_filter_layout_3);
        assertEquals(shown, top.getChildCount());
    }

    /** The order page's two rows name their choices (order 2 shuffles the words), as the settings list does. */
    @Test
    public void orderRowsHaveTheirTexts() throws Exception {
        Application app = FreshInstall.prepare(true);
        subscribe(app);
        ActivityController<MainActivity> main = openHandsFree(app);
        handsFree(main.get()).getView().findViewById(R.id.settingsButton).performClick();
        FreshInstall.run(500);
        main.get().getSupportFragmentManager().findFragmentByTag("hands_free_settings_fragment").getView().findViewById(R.id.hands_free_pronunciation2).performClick();
        FreshInstall.run(500);

        View order = null;
        for (androidx.fragment.app.Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof HandsFreeOrderFragment) order = f.getView();
        }
        assertEquals("In order", ((TextView) order.findViewById(R.id.hands_free_pronunciation_checkbox_1)).getText().toString());
        assertEquals("Random order", ((TextView) order.findViewById(R.id.hands_free_pronunciation_checkbox_2)).getText().toString());
    }

    /** The session a subscriber starts with all words selected, its media browser bound to the app's player service. */
    private static VocabularyFragment startSession(Application app) throws Exception {
        ActivityController<MainActivity> main = openHandsFree(app);
        HandsFreeFragment fragment = handsFree(main.get());
        assertTrue(FreshInstall.waitFor(() -> fragment.groupItems != null, 10));
        fragment.selectAllCheckBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        fragment.selectAllCheckBox.performClick();
        fragment.playButton.performClick();
        assertTrue(FreshInstall.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 10));
        AppPreferences.setHandsFreePause(app, AppUtils.getCurrentCourseId(app), 2, 1.0f);
        com.norvotix.utils.MediaPlayerService player = Robolectric.buildService(com.norvotix.utils.MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, com.norvotix.utils.MediaPlayerService.class),
                player.onBind(new Intent(androidx.media.MediaBrowserServiceCompat.SERVICE_INTERFACE)));

        wpActivity session = Robolectric.buildActivity(wpActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        FreshInstall.run(1000);
        VocabularyFragment words = null;
        for (androidx.fragment.app.Fragment f : session.getSupportFragmentManager().getFragments()) {
            if (f instanceof VocabularyFragment) words = (VocabularyFragment) f;
        }
        assertNotNull(words);
        return words;
    }

    /** Opens a settings page from its row and taps the row of the page, then goes back. */
    private static void choose(MainActivity main, int settingsRow, Class<? extends androidx.fragment.app.Fragment> page, int row) throws Exception {
        main.getSupportFragmentManager().findFragmentByTag("hands_free_settings_fragment").getView().findViewById(settingsRow).performClick();
        FreshInstall.run(500);
        androidx.fragment.app.Fragment shown = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) shown = f;
        }
        assertNotNull(page.getSimpleName(), shown);
        shown.getView().findViewById(row).performClick();
        main.getSupportFragmentManager().popBackStackImmediate();
        FreshInstall.run(300);
    }

    /** Without a subscription the screen offers the store instead of playing. */
    @Test
    public void unpaidUserIsSentToTheStore() throws Exception {
        Application app = FreshInstall.prepare(true);
        ActivityController<MainActivity> main = openHandsFree(app);
        View screen = handsFree(main.get()).getView();

        assertEquals(View.GONE, screen.findViewById(R.id.main_hands_free_button).getVisibility());
        // The lock page says what is locked.
        java.util.ArrayList<View> words = new java.util.ArrayList<>();
        screen.findViewsWithText(words, app.getString(R.string.premium_item_text_4), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, words.size());
        assertEquals(View.VISIBLE, words.get(0).getVisibility());
        screen.findViewById(R.id.locked_layout_button).performClick();
        FreshInstall.run(500);
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("menu_without_menu"));
    }

    /** A course in the user's own language has no hands-free mode. */
    @Test
    public void courseInTheOwnLanguageIsRefused() throws Exception {
        Application app = FreshInstall.prepare(true);
        subscribe(app);
        ActivityController<MainActivity> main = FreshInstall.startMain();
        AppPreferences.setNativeLanguage(app, AppUtils.getCurrentCourseId(app));

        main.get().showHandsFree(2);
        FreshInstall.run(300);
        assertNull(handsFree(main.get()));
    }

    /** The pause between words is set in the settings and kept for the course and app. */
    @Test
    public void pauseSettingIsKept() throws Exception {
        Application app = FreshInstall.prepare(true);
        subscribe(app);
        ActivityController<MainActivity> main = openHandsFree(app);
        handsFree(main.get()).getView().findViewById(R.id.settingsButton).performClick();
        FreshInstall.run(500);
        View settings = main.get().getSupportFragmentManager().findFragmentByTag("hands_free_settings_fragment").getView();
        settings.findViewById(R.id.hands_free_pause).performClick();
        FreshInstall.run(500);

        SeekBar seekBar = main.get().findViewById(R.id.seekBar);
        seekBar.setProgress(10);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(1.5f, AppPreferences.getHandsFreePause(app, 2, 2), 0.001f);

        // Re-created (the device's configuration changed), the screen keeps its pages and their app.
        main.recreate();
        FreshInstall.run(500);
        assertEquals(2, handsFree(main.get()).appId);
        assertNotNull(main.get().findViewById(R.id.seekBar));
    }
}
