/*
 * Holds one rule's ids and texts; the constructor sets every field and the getters return them
 * unchanged. Both this class and Rule implement Serializable because a Bundle stores the whole
 * object graph, and a field of a non-serializable type would make that fail.
 */
package grammar;

import java.io.Serializable;

/**
 * A pronunciation rule with its phoneme and an example word, passed to the report screen in a
 * Bundle.
 */
public class RulesData implements Serializable {
    public int ruleId, phonemeId, wordId;
    public String phonemeSymbol, longRule, word, wordPhonetic, wordTranslation;
    /**
     * Its type is Rule, which is why Rule must stay Serializable; a null value here is stored as
     * null.
     */
    public Rule shortRule;

    public RulesData(int ruleId, int phonemeId, String phonemeSymbol, Rule shortRule, String longRule, int wordId, String word, String wordPhonetic, String wordTranslation) {
        this.ruleId = ruleId;
        this.phonemeId = phonemeId;
        this.phonemeSymbol = phonemeSymbol;
        this.shortRule = shortRule;
        this.longRule = longRule;
        this.wordId = wordId;
        this.word = word;
        this.wordPhonetic = wordPhonetic;
        this.wordTranslation = wordTranslation;
    }

    public int getRuleId() {
        return ruleId;
    }

    public int getPhonemeId() {
        return phonemeId;
    }

    public String getPhonemeSymbol() {
        return phonemeSymbol;
    }

    public Rule getShortRule() {
        return shortRule;
    }

    public String getLongRule() {
        return longRule;
    }

    public int getWordId() {
        return wordId;
    }

    public String getWord() {
        return word;
    }

    public String getWordPhonetic() {
        return wordPhonetic;
    }

    public String getWordTranslation() {
        return wordTranslation;
    }

    /**
     * The short form of a rule.
     */
    public static class Rule implements Serializable {
        /**
         * The only field of the short rule, returned as it is by getText.
         */
        public String text;

        public Rule(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
