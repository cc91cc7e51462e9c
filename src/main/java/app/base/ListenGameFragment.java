package app.base;

import app.model.WrongWordItem;

/**
 * Listening game (213): the word is only heard, with no picture or text, and the learner picks
 * the written course word out of four.
 */
public class ListenGameFragment extends ReviewGameFragment {

    @Override
    public String questionText() {
        return "";
    }

    @Override
    public String choiceText(WrongWordItem choice) {
        return choice.getText();
    }

    @Override
    public boolean showImage() {
        return false;
    }
}
