package app.base;

import app.model.WrongWordItem;

/**
 * Picture game (218): only the word's picture is shown, and the learner picks the course word it
 * stands for out of four. The sound is played on request only, so it does not give the answer.
 */
public class PictureGameFragment extends ReviewGameFragment {

    @Override
    public String questionText() {
        return "";
    }

    @Override
    public String choiceText(WrongWordItem choice) {
        return choice.getText();
    }

    @Override
    public boolean playOnStart() {
        return false;
    }
}
