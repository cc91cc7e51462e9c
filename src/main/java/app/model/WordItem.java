package app.model;

import android.content.Context;

import java.io.Serializable;

/**
 * One word or phrase of a game list. appType (2 words, 3 phrases) is also read as language, word
 * type and group id. answered starts false.
 */
public class WordItem implements Serializable {
    public int appType, id, audioId;
    public boolean learned, answered;

    public WordItem(int appType, int id, int audioId, boolean learned) {
        this.appType = appType;
        this.id = id;
        this.audioId = audioId;
        this.learned = learned;
    }

    public int getId() {
        return id;
    }

    public int getWordId() {
        return id;
    }

    public int getAppType() {
        return appType;
    }

    public int getAppId() {
        return appType;
    }

    public int getLanguage() {
        return appType;
    }

    public int getWordType() {
        return appType;
    }

    public int getGroupId() {
        return appType;
    }

    public boolean isLearned() {
        return learned;
    }

    public boolean isDone() {
        return learned;
    }

    public boolean isAnswered() {
        return answered;
    }

    /**
     * Only the in-memory flag; callers save the answer state themselves.
     */
    public void markAnswered(Context context, boolean answered) {
        this.answered = answered;
    }
}
