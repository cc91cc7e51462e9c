package app.quiz;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.chip.ChipGroup;
import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.base.BaseQuizFragment;
import app.util.ClickBinder;
import compat.DrawableLoader;

/**
 * Phrase building game (309): the translation is shown and the learner builds the course phrase
 * by tapping its words in order among a few words that do not belong to it. Tokens and choices
 * come from PhraseQuizHelper; a wrong tap marks the word and lowers the result to 0.
 */
public class PhraseGameFragment extends BaseQuizFragment {

    public PhraseQuizHelper helper;
    /**
     * The phrase's tokens in order, and all the tokens offered, in the order shown.
     */
    public ArrayList<String> answerTokens, choiceTokens;
    /**
     * How many tokens of the phrase have been placed.
     */
    public int placedCount = 0;
    public int answerGame = 1;
    public boolean clickable = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quiz_build, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (current == null) return;

        helper = new PhraseQuizHelper(getContext());

        // A recreated round starts over with the same tokens.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList("answerTokens") != null) {
            answerTokens = savedInstanceState.getStringArrayList("answerTokens");
            choiceTokens = savedInstanceState.getStringArrayList("choiceTokens");
            answerGame = savedInstanceState.getInt("AnswerGame");
        } else {
            answerTokens = buildAnswerTokens();
            choiceTokens = new ArrayList<>(answerTokens);
            choiceTokens.addAll(buildExtraTokens());
            Collections.shuffle(choiceTokens);
            activityRef.get().playSound(gameId, current.getAudioId(), false, 1000L);
        }

        TextViewCustom questionText = view.findViewById(R.id.question_text);
        questionText.setText(getTranslation(current.getId()));

        new ClickBinder(view.findViewById(R.id.normal_sound_btn), true).bind(v -> {
            activityRef.get().playSound(gameId, current.getAudioId(), false, 0L);
            return false;
        });

        TextViewCustom answerText = view.findViewById(R.id.answer_text);
        ChipGroup choicesGroup = view.findViewById(R.id.choices_group);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (String token : choiceTokens) {
            TextView tokenView = (TextView) inflater.inflate(R.layout.quiz_token_item, choicesGroup, false);
            tokenView.setText(token);
            choicesGroup.addView(tokenView);
            new ClickBinder(tokenView, true).bind(v -> {
                if (clickable) {
                    onTokenClicked(tokenView, answerText);
                }
                return false;
            });
        }
    }

    /**
     * The next token of the phrase is moved into the answer; any other token is marked wrong.
     * Placing the last token records the result and ends the game.
     */
    public void onTokenClicked(TextView tokenView, TextViewCustom answerText) {
        String expected = answerTokens.get(placedCount);
        if (!helper.isSameText(expected, tokenView.getText().toString(), false)) {
            answerGame = 0;
            tokenView.setBackground(DrawableLoader.getDrawable(getContext(), R.drawable.rectangle_background_wrong));
            activityRef.get().onAnswerResult(0);
            return;
        }
        tokenView.setVisibility(View.INVISIBLE);
        placedCount++;
        answerText.setText((answerText.getText().toString() + tokenSeparator() + expected.trim()).trim());

        if (placedCount == answerTokens.size()) {
            clickable = false;
            answerText.setBackground(DrawableLoader.getDrawable(getContext(), R.drawable.rectangle_background_true));
            activityRef.get().onAnswerResult(1);
            recordAnswer(circleGameId, activityRef.get().getCurrentGameId(), current.getId(), answerGame);
            endGame(1000L);
        }
    }

    /**
     * What joins the placed tokens in the answer line: words are spaced.
     */
    public String tokenSeparator() {
        return " ";
    }

    public ArrayList<String> buildAnswerTokens() {
        return helper.buildDisplayWords(helper.tokenizeQuestion(current), false);
    }

    /**
     * Words from other phrases offered beside the phrase's own.
     */
    public ArrayList<String> buildExtraTokens() {
        String[] answers = helper.tokenizeQuestion(current);
        return new ArrayList<>(Arrays.asList(helper.buildChoices(answers, activityRef.get().getCurrentGameId(), false)));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The view must hold focus to receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    activityRef.get().onBackRequested(gameId, activityRef.get().getCurrentGameId());
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("answerTokens", answerTokens);
        outState.putStringArrayList("choiceTokens", choiceTokens);
        outState.putInt("AnswerGame", answerGame);
    }
}
