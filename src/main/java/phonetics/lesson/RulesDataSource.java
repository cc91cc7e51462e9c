package phonetics.lesson;

import media.AudioSource;

/**
 * Splits an example word of a spelling rule around the letters the rule sounds.
 */
public class RulesDataSource {

    /**
     * The first occurrence of rule in word is the marked part; a word without it is all "before".
     */
    public AudioSource buildSource(String rule, String word) {
        int index = (rule == null || word == null) ? -1 : word.indexOf(rule);
        if (index < 0) {
            return new AudioSource(word, null, null);
        }
        return new AudioSource(word.substring(0, index), rule, word.substring(index + rule.length()));
    }
}
