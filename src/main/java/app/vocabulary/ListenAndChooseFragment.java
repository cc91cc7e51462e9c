/*
 * Runs a listening quiz: the current word's audio plays and the user picks it from four
 * image-and-text choices, the correct word plus wrong words from WordListLoader. onViewCreated
 * binds the normal, slow and hint buttons, then either builds a fresh shuffled wordDataList or
 * restores it, with wrongWords, clickable and answerGame, from the saved Bundle. It then calls
 * initView, which fills slots found by the resource names "text_i" and "image_i", binds their
 * clicks and starts the startAnim chain. A tap goes through onChoiceClicked: a wrong pick sets
 * answerGame to 0, and a right pick locks input, plays a sound and calls reportResult.
 */
package app.vocabulary;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.norvotix.turkish.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;

import app.base.BaseQuizFragment;
import app.model.WordEntry;
import app.model.WordList;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.util.GameSessionManager;

import androidx.core.content.ContextCompat;
import com.google.firebase.perf.FirebasePerformance;
import app.model.WrongWordItem;
import app.model.WrongWordList;
import app.data.WordListLoader;

public class ListenAndChooseFragment extends BaseQuizFragment {

    /**
     * Gates the choice clicks and the hint button; it is set false after a correct pick or a hint,
     * and it is kept across recreation through the saved Bundle.
     */
    public boolean clickable = true;
    /**
     * Result code passed to playSound and recordAnswer: it starts at 1 and drops to 0 on any wrong
     * pick or a gameMode 11 hint. A hint sets it to 2 only while it is still nonzero, so an
     * earlier wrong pick is never upgraded.
     */
    public int answerGame = 1;
    public Context _this;
    /**
     * Wrong-word candidates; at most the first three become choices.
     */
    public ArrayList<WrongWordItem> wrongWords;
    /**
     * Choices in slot order, where slot i is the views named "text_i" and "image_i". initView and
     * startAnim act only when it holds exactly four entries.
     */
    public ArrayList<WordEntry> wordDataList;
    /**
     * Counts images in a row that had no animation to run. startAnim stops once it reaches 4, so a
     * set with no animations ends the chain after one pass instead of recursing forever.
     */
    public int shakeCount = 0;
    /**
     * Set in onDestroyView and checked at the top of startAnim, which stops the delayed animation
     * chain once the view is gone.
     */
    public boolean destroyed;

    /**
     * Finds the slot that holds the current word and passes its image to showConfirm, so with b
     * true the right answer is shown as confirmed (state 3) before any pick.
     */
    public final void setGreenConfirm(View itemView, boolean b) {
        for (int i = 0; i < wordDataList.size(); i++) {
            if (wordDataList.get(i).getIndex() == current.getId()) {
                ImageViewer confirm_image = itemView.findViewById(getResources().getIdentifier("image_" + i, "id", _this.getPackageName()));
                showConfirm(confirm_image, current.getId(), b);
                break;
            }
        }
    }

    /**
     * With show set, marks image, the choice of the word wordId, as the right one (state 3, as
     * after a correct pick).
     */
    public final void showConfirm(ImageViewer image, int wordId, boolean show) {
        if (show && image != null) {
            for (WordEntry entry : wordDataList) {
                if (entry.getIndex() == wordId) {
                    image.setState(topicId, 3, entry.getLevel(), false);
                }
            }
        }
    }

    /**
     * Each slot's views are looked up by name in the app's resources. An entry not learned shows
     * its translation and goes to state 4; a learned one shows its word, or an empty string when
     * AppUtils.hideWordText asks for that.
     */
    public final void initView(View view) {
        if (wordDataList != null && wordDataList.size() == 4) {
            for (int i = 0; i < wordDataList.size(); i++) {

                final TextViewCustom word_text = view.findViewById(getResources().getIdentifier("text_" + i, "id", packageName));
                final ImageViewer word_image = view.findViewById(getResources().getIdentifier("image_" + i, "id", packageName));

                if (word_image != null && word_text != null) {

                    if (!wordDataList.get(i).isLearned()) {
                        word_text.setText(wordDataList.get(i).getTranslation());
                        word_image.loadImage(gameKind, topicId, wordDataList.get(i).getLevel());
                        word_image.animateState(topicId, 4, wordDataList.get(i).getLevel(), 0L);
                    } else {
                        word_text.setText(AppUtils.hideWordText(_this) ? "" : wordDataList.get(i).getWord());
                        word_image.loadImage(gameKind, topicId, wordDataList.get(i).getLevel());
                    }

                    // Only the correct slot's image gets this tag.
                    if (wordDataList.get(i).getIndex() == current.getId()) {
                        word_image.setTag("test_correct_choose");
                    }

                    // position holds a fixed copy of i for the lambda. A tap does nothing once
                    // clickable is false.
                    final int position = i;
                    new ClickBinder(word_image, true).bind(clicked -> {
                        if (clickable) {
                            onChoiceClicked(word_image, position, word_text);
                        }
                        return false;
                    });
                }
            }

            // In gameMode 11 the answer is never pre-marked, whatever handsFree holds.
            if (gameMode != 11) {
                setGreenConfirm(view, handsFree);
            }

            // Starts the animation chain at slot 0.
            startAnim(view, 0);
        }
    }

    /**
     * Acts as a tap on the correct slot, so a hint always ends with the right answer chosen and
     * reported.
     */
    public final void onChoiceSelected(View itemView) {

        for (int i = 0; i < wordDataList.size(); i++) {
            if (wordDataList.get(i).getIndex() == current.getId()) {

                TextViewCustom word_text = itemView.findViewById(getResources().getIdentifier("text_" + i, "id", _this.getPackageName()));
                ImageViewer word_image = itemView.findViewById(getResources().getIdentifier("image_" + i, "id", _this.getPackageName()));

                onChoiceClicked(word_image, i, word_text);
                break;
            }
        }
    }

    public final void onChoiceClicked(ImageViewer iv, int i, TextViewCustom tv) {

        if (iv != null && tv != null) {
            // Pins the text view to its current measured height before the text changes, so a
            // longer label cannot change the layout height. A zero height means the view is not
            // laid out yet, and it is left alone.
            int height = tv.getHeight();

            if (height > 0) {
                tv.setHeight(height);
            }

            // Whether the pick is right is decided by translationsMatch with the current id and
            // the picked entry's id, not by comparing the ids here.
            boolean isRealWord = translationsMatch(_this, current.getId(), wordDataList.get(i).getIndex());

            if (!isRealWord) {
                // With jump style 1 and a transliteration present, the label shows the
                // transliteration, and in gameKind 2 it adds the translation in grey parentheses
                // through HTML; otherwise the plain translation is shown.
                if (settings.getJumpStyle() == 1 && wordDataList.get(i).getTransliteration() != null) {
                    tv.setText(AppUtils.fromHtml(wordDataList.get(i).getTransliteration() + (gameKind == 2 ? "<font color=#D0D0D0>   (" + wordDataList.get(i).getTranslation() + ") </font>" : "")));
                } else {
                    tv.setText(wordDataList.get(i).getTranslation());
                }

                // A wrong pick leaves clickable true, so the user can keep trying, and answerGame
                // stays 0 for the final report.
                answerGame = 0;
                activityRef.get().setAnswerState(0);

                // A learned entry is revealed with state 4 and marked not learned, so a second tap
                // on it does not set the state again.
                if (wordDataList.get(i).isLearned()) {
                    iv.setState(topicId, 4, wordDataList.get(i).getLevel(), false);
                    wordDataList.get(i).setLearned(false);
                }
            } else {
                if (settings.getJumpStyle() == 1 && wordDataList.get(i).getTransliteration() != null) {
                    tv.setText(AppUtils.fromHtml(wordDataList.get(i).getTransliteration() + (gameKind == 2 ? "<font color=#D0D0D0>   (" + wordDataList.get(i).getTranslation() + ") </font>" : "")));
                } else {
                    tv.setText(wordDataList.get(i).getTranslation());
                }


                iv.setState(topicId, 3, wordDataList.get(i).getLevel(), false);


                // Locks further taps, then plays sound 1 when answerGame is 0, else sound
                // answerGame. For example, a wrong pick followed by the right one plays sound 1
                // and records 0.
                clickable = false;
                playSound((answerGame == 0) ? 1 : answerGame);
                activityRef.get().setAnswerState(1);

                reportResult();

            }
        }
    }

    // Plays the choices' animations one after another, wrapping around to the first
    public final void startAnim(View itemView, int animationIndex) {
        if (destroyed)
            return;
        // The chain stops when the view is destroyed, when the list is not four long, or when four
        // images in a row had no animation.
        if (wordDataList != null && wordDataList.size() == 4 && shakeCount < 4) {

            final ImageViewer word_image = itemView.findViewById(getResources().getIdentifier("image_" + animationIndex, "id", packageName));

            if (word_image != null) {
                long d = 0;
                if(word_image.getAnimationDrawable()!=null){
                    // Waits three times the reported duration, so 400 gives 1200 ms. A missing
                    // drawable or a zero duration takes the else branch.
                    d = word_image.getAnimationDrawable().getDuration() * 3;
                }
                if (d > 0) {
                    word_image.getAnimationDrawable().start();

                    int index = animationIndex;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After the wait, the image is reloaded to reset it, the counter
                            // restarts, and the chain moves to the next slot, wrapping from 3 to
                            // 0. The posted task is never cancelled, so the destroyed check in
                            // startAnim is what ends it.
                            word_image.loadImage(gameKind, topicId, wordDataList.get(index).getLevel());

                            shakeCount = 0;

                            if (index + 1 >= wordDataList.size()) {
                                startAnim(itemView, 0);
                            } else {
                                startAnim(itemView, index + 1);
                            }
                        }
                    }, d);
                }else{
                    // With no animation, the slot is counted and the next one is started at once
                    // by direct recursion, at most four levels deep before shakeCount ends it.
                    shakeCount++;

                    if ((animationIndex + 1) >= wordDataList.size()) {
                        startAnim(itemView, 0);
                    } else {
                        startAnim(itemView, animationIndex + 1);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared here so a recreated view can run the animation chain again.
        destroyed = false;
        return inflater.inflate(R.layout.fragment_listen_and_choose, container, false);
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view must be focusable and focused to receive key events. Back is handled once, on
        // key-up, by handleBack and then consumed; other keys pass through.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            handleBack();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // These keys are read back in onViewCreated, so the shuffled order, the lock and the
        // result survive recreation.
        outState.putSerializable("listWrongWords", new WrongWordList(wrongWords));
        outState.putSerializable("listGameData", new WordList(wordDataList));
        outState.putBoolean("isClickable", clickable);
        outState.putInt("AnswerGame", answerGame);
    }

    @Override
    public void onViewCreated(@NonNull View itemView, Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("ListenAndChooseFragment");
        super.onViewCreated(itemView, savedInstanceState);
        // _this must be set before initView, which uses it for hideWordText, and before
        // setGreenConfirm and onChoiceClicked use it.
        _this = getHostActivity();

        View normal_sound = itemView.findViewById(R.id.normal_sound_btn);
        normal_sound.setBackground(ContextCompat.getDrawable(_this, R.drawable.ic_sound_normal));

        View slow_sound = itemView.findViewById(R.id.slow_sound_btn);
        slow_sound.setBackground(ContextCompat.getDrawable(_this, R.drawable.tlm_mini2_slow_button));

        View hint_sound = itemView.findViewById(R.id.hint_btn);
        hint_sound.setBackground(ContextCompat.getDrawable(_this, getSoundIconId(1)));

        // The normal and slow buttons replay the current word's audio and differ only in the
        // boolean flag.
        new ClickBinder(normal_sound, true).bind(view -> {
            activityRef.get().playSound(gameKind, current.getAudioId(), false, 0L);
            return false;
        });

        new ClickBinder(slow_sound, true).bind(view -> {
            activityRef.get().playSound(gameKind, current.getAudioId(), true, 0L);
            return false;
        });

        // In gameMode 11 the hint costs nothing but counts as wrong (answerGame 0). Otherwise it
        // acts only when consumeFirstHint(214) returns true, and it sets 2 unless a wrong pick
        // already set 0.
        new ClickBinder(hint_sound, true).bind(view -> {
            if (clickable) {
                if (gameMode == 11) {
                    clickable = false;
                    answerGame = 0;
                    onChoiceSelected(itemView);
                } else if (consumeFirstHint(214)) {
                    clickable = false;
                    if (answerGame != 0) {
                        answerGame = 2;
                    }
                    onChoiceSelected(itemView);
                }
            }
            return false;
        });

        // A restored state redraws the saved choices without reloading words or replaying audio.
        if (savedInstanceState != null) {
            WrongWordList list1 = (WrongWordList) savedInstanceState.getSerializable("listWrongWords");
            if (list1 != null) {
                wrongWords = list1.getItems();
            }

            WordList list2 = (WordList) savedInstanceState.getSerializable("listGameData");
            if (list2 != null) {
                wordDataList = list2.getWords();
            }
            clickable = savedInstanceState.getBoolean("isClickable");
            answerGame = savedInstanceState.getInt("AnswerGame");

            initView(itemView);
        } else {
            // gameMode 11 loads items for the ids from GameSessionManager.getWeakWordIds. Other
            // modes load wrong words by the current word's category, subcategory and id. Both
            // calls pass 10.
            if (gameMode == 11) {
                wrongWords = new WordListLoader(getContext(), gameKind, stage, lessonId).loadByIds(GameSessionManager.getInstance(_this).getWeakWordIds(gameKind, 10));
            } else {
                wrongWords = new WordListLoader(getContext(), gameKind, stage, lessonId).loadWrongWords(current.getCategoryId(), current.getSubcategoryId(), current.getId(), 10);
            }

            // Drops candidates whose text equals the current word's text, ignoring case.
            ArrayList<WrongWordItem> filtered = new ArrayList<>();

            for (WrongWordItem curWord : wrongWords) {
                if (!current.getText().equalsIgnoreCase(curWord.getText())) {
                    filtered.add(curWord);
                }
            }

            // wrongWords is replaced by the first three filtered items only when three or more
            // survive; otherwise it stays as loaded.
            if (filtered.size() > 2) {
                wrongWords = new ArrayList<>(filtered.subList(0, 3));
            }

            // The correct entry is added first and the wrong ones after it, then the shuffle moves
            // it to a random slot. With fewer than three wrong words the list has fewer than four
            // entries, and initView draws nothing.
            wordDataList = new ArrayList<>();
            wordDataList.add(new WordEntry(current.getId(), AppUtils.primaryTextOf(current), AppUtils.secondaryTextOf(current), current.getTransliteration(), current.getImageId(), true));

            for (int i = 0; i < 3; i++) {
                if (wrongWords.size() > i) {
                    int id = wrongWords.get(i).getId();
                    wordDataList.add(new WordEntry(id, AppUtils.getWordTextById(_this, gameKind, id), AppUtils.secondaryTextById(_this, gameKind, id), wrongWords.get(i).getTransliteration(), wrongWords.get(i).getImageId(), true));
                }
            }

            Collections.shuffle(wordDataList);
            // The word is played once, after a 1000 ms delay, and only on a fresh start.
            activityRef.get().playSound(gameKind, current.getAudioId(), false, 1000L);

            initView(itemView);
        }

        trace.stop();
    }

    /**
     * Records answerGame for the current word, then ends the game after the delay that
     * AppUtils.getResultDelay derives from the word text and answerGame.
     */
    public final void reportResult() {
        recordAnswer(circleGameId, topicId, current.getId(), answerGame);
        endGame(AppUtils.getResultDelay(_this, 0L, current.getText(), answerGame));
    }
}
