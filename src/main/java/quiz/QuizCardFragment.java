package quiz;

import app.quiz.CardGameFragment;

/**
 * Phrase card game (311): the reverse of the word cards. The card shows the translation; turned,
 * it shows the course phrase and plays it, and the learner says whether they could recall it.
 */
public class QuizCardFragment extends CardGameFragment {

    @Override
    public String frontText() {
        return getTranslation(current.getId());
    }

    @Override
    public String backText() {
        return current.getText();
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
