package app.model;

import java.io.Serializable;

/**
 * One row of the end-game answer list: the word id and text with two more texts (image and audio
 * names, or word text and translation).
 */
public class AnswerItem implements Serializable {
    /**
     * End-game list kinds: answers of the session, or words of a vocabulary circle.
     */
    public static final int TYPE_LIST = 0;
    public static final int TYPE_SPECIAL = 1;

    public int wordId;
    public String text, detail, extra;

    public AnswerItem(int wordId, String text, String detail, String extra) {
        this.wordId = wordId;
        this.text = text;
        this.detail = detail;
        this.extra = extra;
    }

    public int getId() {
        return wordId;
    }

    public int getWordId() {
        return wordId;
    }

    public String getText() {
        return text;
    }

    public String getDetail() {
        return detail;
    }

    public String getExtra() {
        return extra;
    }
}
