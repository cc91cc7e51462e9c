package com.norvotix.activities.baseGames;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvotix.turkish.R;

import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseManager;
import app.database.UserDataDatabase;
import app.events.ReloadEvent;
import app.progress3.StreakRepository;
import app.util.AppUtils;
import app.util.SoundPlayer;
import base.BaseActivity;
import drawing.ShapeItem;
import drawing.ShapeView;
import media.MediaItem;
import phoneme.PhonemeItem;
import phonetics.lesson.PhoneticMediaQueries;

import org.greenrobot.eventbus.EventBus;

/**
 * Alphabet lesson of app 1, opened from the dashboard with the topic (TopicID) and subtopic
 * (SubtopicID) media ids and their titles. It steps through the subtopic's quiz words
 * (PhoneticMediaQueries.loadQuizItems): each page shows the word with the letter marked, the letters
 * it teaches and its translation, and plays the word. Above them stand the letter's phoneme, its
 * type, its drawing (the alphabet's shapes file) and a button that plays the letter. After the
 * words a choice asks which letter the played sound is. Then, or on back, the lesson ends and its
 * time counts for the day.
 */
public class AbcActivity extends BaseActivity {
    public int topicId, subtopicId, index = -1;
    public String topicTitle, subtopicTitle;
    public ArrayList<MediaItem> items = new ArrayList<>();
    public PhoneticMediaQueries queries = new PhoneticMediaQueries();
    public long startTime;
    public PhonemeItem letter;
    public SoundPlayer soundPlayer;

    public TextView mainText, secondText, translationText;
    public ProgressBar progressBar;
    public LinearLayout choices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_layout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            topicId = extras.getInt("TopicID");
            subtopicId = extras.getInt("SubtopicID");
            topicTitle = extras.getString("TopicTitleGame");
            subtopicTitle = extras.getString("SubtopicTitleGame");
        }

        mainText = findViewById(R.id.lessonMainText);
        secondText = findViewById(R.id.lessonSecondText);
        translationText = findViewById(R.id.lessonTranslation);
        progressBar = findViewById(R.id.lessonProgress);
        choices = findViewById(R.id.lessonChoices);
        soundPlayer = new SoundPlayer(this);
        letter = loadLetter(subtopicId);
        // A lesson opened without titles (the tutorial card) is named after its letter.
        ((TextView) findViewById(R.id.lessonTitle)).setText(!TextUtils.isEmpty(subtopicTitle) ? subtopicTitle
                : letter != null ? letter.getText() : topicTitle);
        showLetter();

        findViewById(R.id.lessonBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.lessonNextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextGame(-1, 1);
            }
        });

        items = loadItems(extras);
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("lessonIndex", 0) - 1;
        }
        startTime = AppUtils.currentTimeMillis();
        loadNextGame(-1, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lessonIndex", index);
    }

    @Override
    public void onBackPressed() {
        finishGame(RESULT_CANCELED, AppUtils.currentTimeMillis() - startTime);
    }

    /**
     * Shows the word at index, or the next one for -1. Past the last word the lesson is finished.
     */
    public void loadNextGame(int index, int direction) {
        this.index = index < 0 ? this.index + 1 : index;
        choices.setVisibility(View.GONE);

        if (items != null && this.index == items.size() && letter != null) {
            showChoice();
            return;
        }
        if (items == null || this.index >= items.size()) {
            finishGame(RESULT_OK, AppUtils.currentTimeMillis() - startTime);
            return;
        }

        showItem(items.get(this.index));
        progressBar.setMax(items.size());
        progressBar.setProgress(this.index + 1);
    }

    /**
     * The subtopic's quiz words.
     */
    public ArrayList<MediaItem> loadItems(Bundle extras) {
        return queries.loadQuizItems(this, subtopicId, subtopicId);
    }

    /**
     * A word page: the word (a word of the lesson's letter with the letter marked), the letters it
     * teaches and its translation; the word is played.
     */
    public void showItem(MediaItem item) {
        mainText.setText(letter != null && item.getFormulaParentId() == letter.getId()
                ? Html.fromHtml(queries.formatHighlightedWord(this, item.getText(), letter.getLetter(), letter.getAltLetter()))
                : item.getText());
        secondText.setText(item.getFormula());
        translationText.setText(queries.getMediaTranslation(this, item.getMediaId()));
        soundPlayer.playSound(1, item.getMediaId(), 1f);
    }

    /**
     * The letter (a TypeID 9 media entry) with its capital, phoneme and type, or null when mediaId
     * is none.
     */
    public PhonemeItem loadLetter(int mediaId) {
        PhonemeItem item = null;
        Cursor c = DatabaseManager.getInstance(this).query("Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media"
                + " where TypeID = 9 and MediaID = ?", new String[]{String.valueOf(mediaId)});
        if (c != null) {
            if (c.moveToFirst()) {
                item = new PhonemeItem(c.getInt(0), c.getString(1), AppUtils.parseLetter(c.getString(1)),
                        AppUtils.parseLetter(c.getString(2)), c.getString(3), c.getString(4), c.getInt(5));
            }
            c.close();
        }
        return item;
    }

    /**
     * The letter's phoneme, type and drawing (strokes, then fills) and the button that plays it;
     * hidden without a letter.
     */
    public void showLetter() {
        View container = findViewById(R.id.letterContainer);
        if (letter == null) {
            container.setVisibility(View.GONE);
            return;
        }
        queries.bindPhonemeView(this, container, letter);
        List<ShapeItem> shapes = queries.loadStrokes(this, letter.getId(), "strokes");
        shapes.addAll(queries.loadFills(this, letter.getId(), "fills"));
        ((ShapeView) findViewById(R.id.lessonShapes)).setShapes(shapes);
        findViewById(R.id.lessonListenBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundPlayer.playSound(1, letter.getId(), 1f);
            }
        });
    }

    /**
     * The closing choice: the letter is played and asked for among four others, those of its group
     * first (topped up from the whole alphabet), in random order. A tap shows the right answer in
     * green and a wrong one in red.
     */
    public void showChoice() {
        ArrayList<PhonemeItem> options = queries.loadSimilarItems(this, letter, 4);
        ArrayList<PhonemeItem> exclude = new ArrayList<>(options);
        exclude.add(letter);
        if (options.size() < 4) {
            options.addAll(queries.loadRandomExcluding(this, exclude, 4 - options.size()));
        }
        options.add((int) (Math.random() * (options.size() + 1)), letter);

        mainText.setText("/" + letter.getPhoneme() + "/");
        secondText.setText(R.string.lesson_choice_question);
        translationText.setText("");
        choices.removeAllViews();
        choices.setVisibility(View.VISIBLE);
        for (PhonemeItem option : options) {
            Button button = new Button(this);
            button.setText(option.getText());
            button.setTag(option == letter);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < choices.getChildCount(); i++) {
                        View child = choices.getChildAt(i);
                        child.setEnabled(false);
                        if ((Boolean) child.getTag()) {
                            child.setBackgroundColor(0xFF43A047);
                            ((Button) child).setTextColor(Color.WHITE);
                        }
                    }
                    if (!(Boolean) v.getTag()) {
                        v.setBackgroundColor(getResources().getColor(R.color.wrong_write_text_color));
                        ((Button) v).setTextColor(Color.WHITE);
                    }
                }
            });
            choices.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        progressBar.setProgress(progressBar.getMax());
        soundPlayer.playSound(1, letter.getId(), 1f);
    }

    /**
     * Ends the lesson with result; a positive duration (ms) is added to today's study time. A
     * lesson of a letter from the alphabet tab (flag 1, or 2 for the rules lesson) that ends OK
     * stores its letter as done in progressAbc, one row per letter, which the alphabet cards, the
     * Progress page and the graphs read.
     */
    public void finishGame(int result, long duration) {
        if (duration > 0) {
            new StreakRepository().addDuration(this, AppUtils.getCurrentCourseId(this), duration);
        }
        int gameType = getIntent().getIntExtra("gameTypeFlag", 0);
        if (result == RESULT_OK && (gameType == 1 || gameType == 2)) {
            int course = AppUtils.getCurrentCourseId(this);
            String[] key = {String.valueOf(course), String.valueOf(topicId), String.valueOf(subtopicId)};
            UserDataDatabase.getInstance(this).deleteRows("progressAbc", "languageID = ? and TopicID = ? and SubtopicID = ?", key);
            ContentValues values = new ContentValues();
            values.put("languageID", course);
            values.put("TopicID", topicId);
            values.put("SubtopicID", subtopicId);
            values.put("GameID", 0);
            values.put("GameType", gameType);
            values.put("Progress", 1);
            values.put("DataTime", AppUtils.currentTimeMillis());
            values.put("changed", 1);
            UserDataDatabase.getInstance(this).insertRow("progressAbc", null, values);
            // The alphabet tab redraws this topic's card when the dashboard comes back.
            EventBus.getDefault().post(new ReloadEvent(1, 102, topicId));
        }
        soundPlayer.release();
        setResult(result);
        finish();
    }
}
