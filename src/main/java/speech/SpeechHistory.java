package speech;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries the speech attempts of a page through a saved-state Bundle.
 */
public class SpeechHistory implements Serializable {
    public ArrayList<SpeechAttempt> items;

    public SpeechHistory(ArrayList<SpeechAttempt> items) {
        this.items = items;
    }

    public ArrayList<SpeechAttempt> getItems() {
        return items;
    }
}
