/*
 * Flash card fragment whose view is built once in onViewCreated: it restores or starts the card,
 * then binds taps on the card, the sound button and the two answer buttons. The flag flipped is
 * shared by the tap handlers, showBack, finishCard and the saved state, and it decides whether an
 * answer is accepted. finishCard reports a result to the activity, records it and ends the game.
 * The hooks frontText, backText, showImage and playOnStart set the card's texts, picture and audio
 * timing, and a subclass can override them.
 */
package app.quiz;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.norvotix.turkish.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;

import app.base.BaseQuizFragment;
import app.util.ClickBinder;

/**
 * Flash card game (212): the card shows the word's picture and course word; a tap turns it to the
 * translation, and the learner then says whether they knew it (result 1) or not (result 0).
 */
public class CardGameFragment extends BaseQuizFragment {

    /**
     * Set only by showBack and restored from the saved state; finishCard ignores answers while it
     * is false.
     */
    public boolean flipped = false;
    /**
     * Cleared by the first accepted answer, so a second tap on either button cannot record or end
     * the game twice.
     */
    public boolean clickable = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quiz_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a current item nothing is bound, and the inflated layout stays as it is.
        if (current == null) return;

        // After recreation the start sound is not played again; only the flipped state comes back,
        // and the back is rebuilt below.
        if (savedInstanceState != null) {
            flipped = savedInstanceState.getBoolean("cardFlipped");
        } else if (playOnStart()) {
            activityRef.get().playSound(gameId, current.getAudioId(), false, 1000L);
        }

        ImageViewer imageView = view.findViewById(R.id.imageView);
        if (showImage()) {
            imageView.loadImage(gameId, activityRef.get().getCurrentGameId(), current.getImageId(), 0L);
            // The picture is part of the card: a tap on it turns the card instead of enlarging it.
            imageView.setOnClickListener(v -> view.findViewById(R.id.card_container).performClick());
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextViewCustom frontText = view.findViewById(R.id.card_front_text);
        TextViewCustom backText = view.findViewById(R.id.card_back_text);
        frontText.setText(frontText());
        backText.setText(backText());

        View knowButton = view.findViewById(R.id.know_btn);
        View repeatButton = view.findViewById(R.id.repeat_btn);
        // Shows the back again after recreation; when playOnStart is false this also replays the
        // sound.
        if (flipped) {
            showBack(backText, knowButton, repeatButton);
        }

        // Only the first tap turns the card; later taps on it do nothing.
        new ClickBinder(view.findViewById(R.id.card_container), true).bind(v -> {
            if (!flipped) {
                showBack(backText, knowButton, repeatButton);
            }
            return false;
        });

        View soundButton = view.findViewById(R.id.normal_sound_btn);
        new ClickBinder(soundButton, true).bind(v -> {
            activityRef.get().playSound(gameId, current.getAudioId(), false, 0L);
            return false;
        });

        // Knew it gives result 1, and Repeat below gives result 0.
        new ClickBinder(knowButton, true).bind(v -> {
            finishCard(1);
            return false;
        });
        new ClickBinder(repeatButton, true).bind(v -> {
            finishCard(0);
            return false;
        });
    }

    /**
     * Turns the card and offers the two answers, which stay hidden until then.
     */
    public void showBack(TextViewCustom backText, View knowButton, View repeatButton) {
        flipped = true;
        backText.setVisibility(View.VISIBLE);
        knowButton.setVisibility(View.VISIBLE);
        repeatButton.setVisibility(View.VISIBLE);
        // The sound plays either on start or when the card turns: with playOnStart true it already
        // played on start, so it is not repeated here.
        if (!playOnStart()) {
            activityRef.get().playSound(gameId, current.getAudioId(), false, 0L);
        }
    }

    /**
     * Records the learner's own answer once and ends the game.
     */
    public void finishCard(int result) {
        // The answer buttons are hidden until the card turns, and this guard also rejects an
        // answer after the first one.
        if (!clickable || !flipped) return;
        clickable = false;
        // The activity learns the result first; the answer is then stored for the current item,
        // and the game ends after 500 ms.
        activityRef.get().onAnswerResult(result);
        recordAnswer(circleGameId, activityRef.get().getCurrentGameId(), current.getId(), result);
        endGame(500L);
    }

    public String frontText() {
        return current.getText();
    }

    /**
     * The translation is looked up by the current item's id.
     */
    public String backText() {
        return getTranslation(current.getId());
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
        // Uses the same key that onViewCreated reads back.
        outState.putBoolean("cardFlipped", flipped);
    }
}
