package com.norvotix.activities.baseGames;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.progress3.StreakRepository;
import app.util.AppUtils;
import base.BaseActivity;
import media.MediaItem;
import phonetics.lesson.PhoneticMediaQueries;

/**
 * Alphabet lesson of app 1, opened from the dashboard with the topic (TopicID) and subtopic
 * (SubtopicID) media ids and their titles. It steps through the subtopic's quiz words
 * (PhoneticMediaQueries.loadQuizItems): each page shows the word, the letters it teaches and its
 * translation. After the last word, or on back, the lesson ends and its time counts for the day.
 */
public class AbcActivity extends BaseActivity {
    public int topicId, subtopicId, index = -1;
    public String topicTitle, subtopicTitle;
    public ArrayList<MediaItem> items = new ArrayList<>();
    public PhoneticMediaQueries queries = new PhoneticMediaQueries();
    public long startTime;

    public TextView mainText, secondText, translationText;
    public ProgressBar progressBar;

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
        ((TextView) findViewById(R.id.lessonTitle)).setText(subtopicTitle != null ? subtopicTitle : topicTitle);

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
     * A word page: the word, the letters it teaches and its translation.
     */
    public void showItem(MediaItem item) {
        mainText.setText(item.getText());
        secondText.setText(item.getFormula());
        translationText.setText(queries.getMediaTranslation(this, item.getMediaId()));
    }

    /**
     * Ends the lesson with result; a positive duration (ms) is added to today's study time.
     */
    public void finishGame(int result, long duration) {
        if (duration > 0) {
            new StreakRepository().addDuration(this, AppUtils.getCurrentCourseId(this), duration);
        }
        setResult(result);
        finish();
    }
}
