/*
 * Holds one wrong answer choice: its id, text, transliteration and image id. getId and getWordId
 * read the same field. getTransliteration and getAlternateText read another.
 */
package app.model;

import java.io.Serializable;

/**
 * A wrong answer choice of a quiz. The alternate text is the transliteration.
 */
public class WrongWordItem implements Serializable {
    public int id, imageId;
    public String text, transliteration;

    public WrongWordItem(int id, String text, String transliteration, int imageId) {
        this.id = id;
        this.text = text;
        this.transliteration = transliteration;
        this.imageId = imageId;
    }

    public int getId() {
        return id;
    }

    public int getWordId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getTransliteration() {
        return transliteration;
    }

    /**
     * Reads transliteration, the same field QuestionRecord.getAlternateText reads for a correct
     * answer.
     */
    public String getAlternateText() {
        return transliteration;
    }

    public int getImageId() {
        return imageId;
    }
}
