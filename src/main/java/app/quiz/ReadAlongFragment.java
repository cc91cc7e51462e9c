package app.quiz;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.base.BaseQuizFragment;
import app.util.ClickBinder;

/**
 * Read-along (305): the phrase and its translation are shown while the phrase is played; the
 * learner can replay it at normal or slow speed and reads along, then continues. Reading it
 * through counts as a right answer.
 */
public class ReadAlongFragment extends BaseQuizFragment {

    public boolean clickable = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_read_along, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (current == null) return;

        TextViewCustom phraseText = view.findViewById(R.id.phrase_text);
        TextViewCustom translationText = view.findViewById(R.id.translation_text);
        phraseText.setText(current.getText());
        translationText.setText(getTranslation(current.getId()));

        // The phrase is played by itself only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            activityRef.get().playSound(gameId, current.getAudioId(), false, 1000L);
        }

        new ClickBinder(view.findViewById(R.id.normal_sound_btn), true).bind(v -> {
            activityRef.get().playSound(gameId, current.getAudioId(), false, 0L);
            return false;
        });
        new ClickBinder(view.findViewById(R.id.slow_sound_btn), true).bind(v -> {
            activityRef.get().playSound(gameId, current.getAudioId(), true, 0L);
            return false;
        });
        new ClickBinder(view.findViewById(R.id.continue_btn), true).bind(v -> {
            if (clickable) {
                clickable = false;
                recordAnswer(circleGameId, activityRef.get().getCurrentGameId(), current.getId(), 1);
                endGame(500L);
            }
            return false;
        });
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
}
