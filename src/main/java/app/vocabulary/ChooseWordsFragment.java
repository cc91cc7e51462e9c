/*
 * Runs a two-choice vocabulary quiz: an image and an optional title for the current word, one
 * button with the correct word and one with a distractor taken from wrongWords. onViewCreated
 * restores or loads the distractor list and randomIndex, then setupView fills both buttons, marks
 * any earlier wrong pick and binds the choice and hint handlers. A correct pick or a hint marks
 * the correct button, sets clickable to false and calls showFeedback, which records answerMode,
 * plays the word and schedules endGame. answerMode, clickable and randomIndex are shared by all
 * handlers and saved in onSaveInstanceState, so a recreated view shows the same state.
 */
package app.vocabulary;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import compat.DrawableLoader;

import app.base.BaseQuizFragment;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.util.GameSessionManager;

import app.perf.PerformanceTracer;

import java.util.ArrayList;
import java.util.Random;

import app.model.WrongWordItem;
import app.model.WrongWordList;

import app.data.WordListLoader;

public class ChooseWordsFragment extends BaseQuizFragment {

    /**
     * Set from getHostActivity in onViewCreated; setupView, formatText and the click handlers all
     * read it, so it is null before the view is created.
     */
    public Context context;
    /**
     * Distractor list; only element 0 is ever shown. It may be null or empty, and then the wrong
     * button keeps whatever text the layout gives it.
     */
    public ArrayList<WrongWordItem> wrongWords;

    public TextViewCustom buttonOneText;
    public TextViewCustom buttonTwoText;

    /**
     * Turned false after a correct pick or a hint, so every later tap on the choices or the hint
     * is ignored.
     */
    public boolean clickable = true;
    /**
     * Stays 1 until the player acts, becomes 0 after any wrong pick (or a hint in mode 11) and 2
     * after a hint in other modes with no earlier wrong pick; showFeedback passes it to
     * recordAnswer and getResultDelay.
     */
    public int answerMode = 1;

    // 0: the correct answer is on the first button, 1: on the second
    public int randomIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_wp, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace spans the whole view setup and is stopped only after setupView returns.
        Trace t = PerformanceTracer.startTrace("ChooseWP_WordsGamesFragment");
        super.onViewCreated(view, savedInstanceState);

        context = getHostActivity();

        if (savedInstanceState != null) {
            // On recreation nothing is reloaded; the saved list, answer state and button order are
            // reused so the player sees the same pair.
            WrongWordList l = (WrongWordList) savedInstanceState.getSerializable("listWrongWords");
            if (l != null) wrongWords = l.getWords();
            // Bundle.getInt returns 0 for a missing key, which would read as a wrong answer.
            answerMode = savedInstanceState.getInt("AnswerGame");
            clickable = savedInstanceState.getBoolean("clickable", true);
            randomIndex = savedInstanceState.getInt("indexRandom");
        } else {
            // Mode 11 takes distractors by ids kept in GameSessionManager and does not draw
            // randomIndex, so a fresh fragment in that mode keeps 0 and shows the correct word on
            // the first button.
            if (gameMode == 11)
                wrongWords = new WordListLoader(getContext(), gameId, stage, lessonId).loadByIds(GameSessionManager.getInstance(context).getWords(gameId, 1));
            else {
                if (current != null)
                    wrongWords = new WordListLoader(getContext(), gameId, stage, lessonId).loadWrongWords(current.getGroupId(), current.getSubgroupId(), current.getWordId(), 1);
                // nextInt(2) yields 0 or 1, the two button positions.
                randomIndex = new Random().nextInt(2);
            }
            // Before any answer of the placement the other choice comes from the word's group.
            if (current != null && (wrongWords == null || wrongWords.isEmpty()))
                wrongWords = new WordListLoader(getContext(), gameId, stage, lessonId).loadWrongWords(current.getGroupId(), current.getSubgroupId(), current.getWordId(), 1);
        }

        // Runs last because setupView reads wrongWords, randomIndex and answerMode as settled
        // above.
        setupView(view);
        t.stop();
    }

    /**
     * Does nothing when current is null; otherwise fills the image, title and both buttons and
     * binds all handlers. It is called once per view, from onViewCreated.
     */
    public final void setupView(View view) {
        if (current != null) {
            boolean hint = AppUtils.isTranslationHidden(context);

            ImageViewer imageView = view.findViewById(R.id.imageView);
            TextView titleImage = view.findViewById(R.id.title_image);

            buttonOneText = view.findViewById(R.id.textButtonOne);
            buttonTwoText = view.findViewById(R.id.textButtonTwo);

            View btnHint = view.findViewById(R.id.hint_btn);
            btnHint.setBackground(DrawableLoader.getDrawable(context, getSoundIconId(0)));
            imageView.loadImage(gameId, circleGameId, current.getImageId(), current.getAnimationMode() == 1 ? 500L : 0L);
            // When the translation is hidden the title is blanked instead of being hidden.
            titleImage.setText(hint ? "" : AppUtils.getWordTitle(current));

            LinearLayout buttonOne = view.findViewById(R.id.buttonOne);
            LinearLayout buttonTwo = view.findViewById(R.id.buttonTwo);

            // gameId 2 gets its own button background; every other game uses the phrases
            // background.
            int drawableId = gameId == 2 ? R.drawable.rectangle_background : R.drawable.rectangle_background_phrases;

            if (randomIndex == 0) {
                if (gameSettings.getJumpStyle() == 1 && current.getAlternateText() != null) {
                    // With jump style 1 and an alternate text, the button shows that text followed
                    // by the plain word in parentheses in a coloured font; the parenthesis is left
                    // out when the translation is hidden or gameId is 3.
                    buttonOneText.setText(AppUtils.fromHtml(formatText(current.getAlternateText()) + (!hint && gameId != 3 ? "<font color=#89768A>  (" + formatText(AppUtils.getWordText(current)) + ") </font>" : "")));
                    if (wrongWords != null && wrongWords.size() > 0)
                        buttonTwoText.setText(AppUtils.fromHtml(formatText(wrongWords.get(0).getAlternateText()) + (!hint && gameId != 3 ? "<font color=#89768A>  (" + formatText(AppUtils.getWordTextById(context, gameId, wrongWords.get(0).getWordId())) + ") </font>" : "")));
                } else {
                    buttonOneText.setText(formatText(AppUtils.getWordText(current)));
                    if (wrongWords != null && wrongWords.size() > 0)
                        buttonTwoText.setText(formatText(AppUtils.getWordTextById(context, gameId, wrongWords.get(0).getWordId())));
                }
                // The tag identifies whichever button holds the correct word.
                buttonOneText.setTag("test_correct_choose");
            } else {
                if (gameSettings.getJumpStyle() == 1 && current.getAlternateText() != null) {
                    if (wrongWords != null && wrongWords.size() > 0)
                        buttonOneText.setText(AppUtils.fromHtml(formatText(wrongWords.get(0).getAlternateText()) + (!hint && gameId != 3 ? "<font color=#89768A>  (" + formatText(AppUtils.getWordTextById(context, gameId, wrongWords.get(0).getWordId())) + ") </font>" : "")));
                    buttonTwoText.setText(AppUtils.fromHtml(formatText(current.getAlternateText()) + (!hint && gameId != 3 ? "<font color=#89768A>  (" + formatText(AppUtils.getWordText(current)) + ") </font>" : "")));
                } else {
                    if (wrongWords != null && wrongWords.size() > 0)
                        buttonOneText.setText(formatText(AppUtils.getWordTextById(context, gameId, wrongWords.get(0).getWordId())));
                    buttonTwoText.setText(formatText(AppUtils.getWordText(current)));
                }
                buttonTwoText.setTag("test_correct_choose");
            }

            // a previous wrong answer keeps the wrong button marked
            buttonOne.setBackground(DrawableLoader.getDrawable(context, answerMode == 0 && randomIndex == 1 ? R.drawable.rectangle_background_wrong : drawableId));
            // Example: answerMode 0 with randomIndex 0 means the correct word is on the first
            // button, so the second was picked wrongly and is drawn with the wrong background
            // again after recreation.
            buttonTwo.setBackground(DrawableLoader.getDrawable(context, answerMode == 0 && randomIndex == 0 ? R.drawable.rectangle_background_wrong : drawableId));

            // The correct flag follows randomIndex, so exactly one of the two buttons is the right
            // answer.
            setupChoiceButton(buttonOne, buttonOneText, randomIndex == 0);
            setupChoiceButton(buttonTwo, buttonTwoText, randomIndex == 1);

            // This value goes to consumeFirstHint, which decides whether the hint may be used.
            final int hintIndex = gameId == 2 ? 208 : 302;

            new ClickBinder(btnHint, true)
                    .bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View v) {
                            if (clickable) {
                                if (gameMode == 11) {
                                    revealAnswer(hint, buttonOne, buttonTwo);
                                    // In mode 11 a hint counts the same as a wrong answer, and
                                    // this must be set before showFeedback records it.
                                    answerMode = 0;
                                    activityRef.get().setAnswerState(0);
                                    ((wpActivity) activityRef.get()).onAnswerResult(1);
                                    showFeedback();
                                } else {
                                    // In modes other than 11, the hint works only when
                                    // consumeFirstHint lets it through. In mode 11 it always works.
                                    if (consumeFirstHint(hintIndex)) {
                                        revealAnswer(hint, buttonOne, buttonTwo);
                                        // Example: a wrong pick then a hint keeps 0; a hint with
                                        // no prior mistake gives 2.
                                        answerMode = answerMode == 0 ? answerMode : 2;
                                        activityRef.get().setAnswerState(2);
                                        ((wpActivity) activityRef.get()).onAnswerResult(1);
                                        showFeedback();
                                    }
                                }
                            }
                            return false;
                        }
                    });

            if (gameMode != 11) {
                // Outside mode 11 the correct button is highlighted as soon as the question
                // appears.
                highlightView(randomIndex != 0 ? buttonTwo : buttonOne, true);
            }
        }
    }

    /**
     * Binds one choice button; correct is fixed when the listener is bound, from randomIndex.
     */
    public final void setupChoiceButton(LinearLayout button, TextViewCustom textView, boolean correct) {
        new ClickBinder(button, true)
                .bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View v) {
                        if (clickable) {
                            if (correct) {
                                ((wpActivity) activityRef.get()).onAnswerResult(1);
                                setLayoutBackground(button, R.drawable.rectangle_background_true);
                                // Only a correct pick locks the buttons; a wrong pick leaves
                                // clickable true so the player can try the other button.
                                clickable = false;
                                // Unlike setupView, this text is not passed through formatText.
                                if (gameSettings.getJumpStyle() == 1 && current.getAlternateText() != null)
                                    textView.setText(AppUtils.fromHtml(current.getAlternateText() + (!AppUtils.isTranslationHidden(context) && gameId != 3 ? "<font color=#89768A>  (" + AppUtils.getWordText(current) + ") </font>" : "")));
                                else textView.setText(AppUtils.getWordText(current));
                                activityRef.get().setAnswerState(1);
                                showFeedback();
                            } else {
                                ((wpActivity) activityRef.get()).onAnswerResult(0);
                                // Once set to 0 it is never raised again, so a later correct pick
                                // still records a wrong first attempt.
                                answerMode = 0;
                                setLayoutBackground(button, R.drawable.rectangle_background_wrong);
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * Rewrites the correct button's text and gives it the correct background; responseLayout
     * starts as first and switches to second when randomIndex is 1.
     */
    public final void revealAnswer(boolean hint, LinearLayout first, LinearLayout second) {
        LinearLayout responseLayout = first;
        if (randomIndex == 0) {
            if (gameSettings.getJumpStyle() == 1 && current.getAlternateText() != null)
                buttonOneText.setText(AppUtils.fromHtml(current.getAlternateText() + (!hint && gameId != 3 ? "<font color=#89768A>  (" + AppUtils.getWordText(current) + ") </font>" : "")));
            else buttonOneText.setText(AppUtils.getWordText(current));
        } else {
            if (gameSettings.getJumpStyle() == 1 && current.getAlternateText() != null)
                buttonTwoText.setText(AppUtils.fromHtml(current.getAlternateText() + (!hint && gameId != 3 ? "<font color=#89768A>  (" + AppUtils.getWordText(current) + ") </font>" : "")));
            else buttonTwoText.setText(AppUtils.getWordText(current));
            responseLayout = second;
        }
        setLayoutBackground(responseLayout, R.drawable.rectangle_background_true);
        // Locks both choices and the hint so the answer cannot be given twice.
        clickable = false;
    }

    /**
     * Must run after answerMode is final, because the same value is recorded and used to pick the
     * delay. The word is played after 500 ms and the game ends once the result delay has passed.
     */
    public final void showFeedback() {
        // circleGameId is passed as both of the first two arguments.
        recordAnswer(circleGameId, circleGameId, current.getWordId(), answerMode);
        // The returned sound length feeds the result delay, so a longer word waits longer before
        // endGame.
        long soundLength = activityRef.get().playSound(gameId, current.getPosition(), false, 500L);
        endGame(AppUtils.getResultDelay(getContext(), soundLength, current.getText(), answerMode));
    }

    /**
     * Formats a word through AppUtils using this fragment's game, jump style, stage and lesson.
     */
    public final String formatText(String text) {
        return AppUtils.formatWordText(context, gameId, gameSettings.getJumpStyle(), stage, lessonId, text);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView can be null if the view is gone by the time the fragment resumes.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_UP is handled, so one press of back calls handleBack once, and
                    // returning true stops the host from also handling it.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // clickable is saved here and read back in onViewCreated.
        outState.putSerializable("listWrongWords", new WrongWordList(wrongWords));
        outState.putBoolean("clickable", clickable);
        outState.putInt("AnswerGame", answerMode);
        outState.putInt("indexRandom", randomIndex);
    }
}
