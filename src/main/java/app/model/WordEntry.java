/*
 * Holds one vocabulary item: the word, its transliteration and translation, a level, an index and
 * whether it has been learned. learned is the only field with a setter.
 */
package app.model;

import java.io.Serializable;

public class WordEntry implements Serializable {
    public String word;
    public String transliteration;
    public String translation;
    public int level;

    public int index;

    public boolean learned;

    /**
     * The arguments come as word, translation, transliteration, which differs from the field
     * order, so callers must keep translation before transliteration.
     */
    public WordEntry(int index, String word, String translation, String transliteration, int level, boolean learned) {
        this.index = index;

        this.word = word;
        this.translation = translation;
        this.transliteration = transliteration;
        this.level = level;
        this.learned = learned;
    }

    public int getLevel() {
        return level;
    }

    public String getTranslation() {
        return translation;
    }

    public String getWord() {
        return word;
    }

    public boolean isLearned() {return learned;}

    public String getTransliteration() {
        return transliteration;
    }

    public int getIndex() {return index;}

    public void setLearned(boolean newvalue){this.learned = newvalue;}
}
