package speech;

import java.io.Serializable;

/**
 * One speech check: what was heard for the word and whether it matched the expected text.
 */
public class SpeechAttempt implements Serializable {
    public int wordId;
    public String heardText, expectedText;
    public boolean correct;

    public SpeechAttempt(int wordId, String heardText, String expectedText, boolean correct) {
        this.wordId = wordId;
        this.heardText = heardText;
        this.expectedText = expectedText;
        this.correct = correct;
    }

    public int getWordId() {
        return wordId;
    }

    public String getHeardText() {
        return heardText;
    }

    public String getExpectedText() {
        return expectedText;
    }

    public boolean isCorrect() {
        return correct;
    }
}
