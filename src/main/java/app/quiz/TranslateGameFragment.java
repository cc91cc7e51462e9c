package app.quiz;

import app.base.ReviewGameFragment;
import app.model.WrongWordItem;

/**
 * Translation game (308): the phrase's translation is shown, and the learner picks the course
 * phrase out of four. Picture and sound would give the answer away, so neither is offered first.
 */
public class TranslateGameFragment extends ReviewGameFragment {

    @Override
    public String questionText() {
        return getTranslation(current.getId());
    }

    @Override
    public String choiceText(WrongWordItem choice) {
        return choice.getText();
    }

    @Override
    public boolean showImage() {
        return false;
    }

    @Override
    public boolean playOnStart() {
        return false;
    }
}
