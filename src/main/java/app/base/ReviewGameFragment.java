package app.base;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.norvotix.turkish.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.Collections;

import app.data.WordListLoader;
import app.model.WrongWordItem;
import app.model.WrongWordList;
import app.util.ClickBinder;
import compat.DrawableLoader;

/**
 * Review game (202): the course word is shown with its picture and sound, and the learner picks
 * its translation out of four, the word's own and three wrong words of the same subtopic. The
 * other choice games (213, 218, 308, 310) are built on it and only change what the question shows
 * and which text the choices carry.
 */
public class ReviewGameFragment extends BaseQuizFragment {

    /**
     * The word itself and the wrong words, in the order the choices show them.
     */
    public ArrayList<WrongWordItem> choices;
    public boolean clickable = true;
    /**
     * 1 until a wrong pick is made, then 0 for the rest of the question.
     */
    public int answerGame = 1;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quiz_choice, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (current == null) return;

        if (savedInstanceState != null && savedInstanceState.getSerializable("listChoices") != null) {
            choices = ((WrongWordList) savedInstanceState.getSerializable("listChoices")).getWords();
            clickable = savedInstanceState.getBoolean("isClickable");
            answerGame = savedInstanceState.getInt("AnswerGame");
        } else {
            choices = new ArrayList<>();
            choices.add(new WrongWordItem(current.getId(), current.getText(), current.getTransliteration(), current.getImageId()));
            ArrayList<WrongWordItem> wrongWords = new WordListLoader(getContext(), gameId, stage, lessonId)
                    .loadWrongWords(current.getGroupId(), current.getSubgroupId(), current.getId(), 10);
            for (WrongWordItem item : wrongWords) {
                // A wrong word with the same text as the answer would be a second right choice.
                if (choices.size() < 4 && !current.getText().equalsIgnoreCase(item.getText())) {
                    choices.add(item);
                }
            }
            Collections.shuffle(choices);
            if (playOnStart()) {
                activityRef.get().playSound(gameId, current.getAudioId(), false, 1000L);
            }
        }

        ImageViewer imageView = view.findViewById(R.id.imageView);
        if (showImage()) {
            imageView.loadImage(gameId, activityRef.get().getCurrentGameId(), current.getImageId(), 0L);
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextViewCustom questionText = view.findViewById(R.id.question_text);
        questionText.setText(questionText());

        View soundButton = view.findViewById(R.id.normal_sound_btn);
        new ClickBinder(soundButton, true).bind(v -> {
            activityRef.get().playSound(gameId, current.getAudioId(), false, 0L);
            return false;
        });

        for (int i = 0; i < 4; i++) {
            TextViewCustom answerView = view.findViewById(getResources().getIdentifier("answer_" + i, "id", packageName));
            if (i >= choices.size()) {
                answerView.setVisibility(View.GONE);
                continue;
            }
            WrongWordItem choice = choices.get(i);
            answerView.setText(choiceText(choice));
            new ClickBinder(answerView, true).bind(v -> {
                if (clickable) {
                    onChoiceClicked(answerView, choice);
                }
                return false;
            });
        }
    }

    /**
     * A wrong pick is marked and lowers the result; the right pick is marked, recorded with the
     * result and ends the game.
     */
    public void onChoiceClicked(TextViewCustom answerView, WrongWordItem choice) {
        if (choice.getId() != current.getId()) {
            answerGame = 0;
            answerView.setBackground(DrawableLoader.getDrawable(getContext(), R.drawable.rectangle_background_wrong));
            activityRef.get().onAnswerResult(0);
            return;
        }
        clickable = false;
        answerView.setBackground(DrawableLoader.getDrawable(getContext(), R.drawable.rectangle_background_true));
        activityRef.get().onAnswerResult(1);
        recordAnswer(circleGameId, activityRef.get().getCurrentGameId(), current.getId(), answerGame);
        endGame(1000L);
    }

    /**
     * The course word; the translations are the choices.
     */
    public String questionText() {
        return current.getText();
    }

    public String choiceText(WrongWordItem choice) {
        return getTranslation(choice.getId());
    }

    public boolean showImage() {
        return true;
    }

    public boolean playOnStart() {
        return true;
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
        outState.putSerializable("listChoices", new WrongWordList(choices));
        outState.putBoolean("isClickable", clickable);
        outState.putInt("AnswerGame", answerGame);
    }
}
