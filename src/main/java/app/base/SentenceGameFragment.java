package app.base;

import java.util.ArrayList;

import app.quiz.PhraseGameFragment;

/**
 * Word building game (219): the word's translation is shown and the learner puts the word
 * together from its pieces (PhraseQuizHelper.splitIntoChunks), tapped in order. Only the word's
 * own pieces are offered.
 */
public class SentenceGameFragment extends PhraseGameFragment {

    @Override
    public ArrayList<String> buildAnswerTokens() {
        return helper.splitIntoChunks(current.getText());
    }

    @Override
    public String tokenSeparator() {
        return "";
    }

    @Override
    public ArrayList<String> buildExtraTokens() {
        return new ArrayList<>();
    }
}
