package com.norvotix.activities.baseGames;

import android.os.Bundle;

import java.util.ArrayList;

import media.MediaItem;

/**
 * Pronunciation-rules lesson of app 1, opened from the dashboard (flag 2) with the topic
 * (TopicID) and subtopic (SubtopicID) media ids and their titles, or from the rules review with
 * the chosen rule ids (rulesList). Each page shows one rule (its letter formula) with an example
 * word and the word's translation. After the last rule, or on back, the lesson ends and its time
 * counts for the day. Paging, timing and finishing are the alphabet lesson's.
 */
public class RulesActivity extends AbcActivity {

    /**
     * The chosen rules' quiz words, or the subtopic's when no rules were chosen.
     */
    @Override
    public ArrayList<MediaItem> loadItems(Bundle extras) {
        String[] rules = extras != null ? extras.getStringArray("rulesList") : null;
        return rules != null ? loadRuleItems(rules) : super.loadItems(extras);
    }

    /**
     * A rule page: the letter formula, then the example word and its translation.
     */
    @Override
    public void showItem(MediaItem item) {
        super.showItem(item);
        mainText.setText(item.getFormula());
        secondText.setText(item.getText());
    }

    /**
     * The quiz words of each chosen rule (a subtopic media id, as the rules review lists them).
     */
    public final ArrayList<MediaItem> loadRuleItems(String[] ruleIds) {
        ArrayList<MediaItem> list = new ArrayList<>();
        for (String ruleId : ruleIds) {
            int id = Integer.parseInt(ruleId);
            list.addAll(queries.loadQuizItems(this, id, id));
        }
        return list;
    }

    /**
     * Shows the rule at index, or the next one for -1. Past the last rule the lesson is finished.
     */
    public void loadNextRule(int index, int direction) {
        loadNextGame(index, direction);
    }

    /**
     * Ends the lesson with result; a positive duration (ms) is added to today's study time.
     */
    public void finishRules(int result, long duration) {
        finishGame(result, duration);
    }
}
