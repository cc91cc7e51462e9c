/*
 * Runs a spelling quiz screen where the player rebuilds a target word from the current item one
 * character at a time, either by tapping letter chips in a RecyclerView grid (keyboard mode 0) or
 * by typing into a system-keyboard field (mode 1). WriteWordHelper supplies the word, its start
 * and end bounds within the item text, and the letter lists. writeIndex tracks progress, and
 * showCurrentWord redraws the text and either finishes the word or refreshes the hint letters.
 * Wrong input raises wrongIndex and can drop answerGame to 0. Progress is saved to and restored
 * from the instance Bundle, and a delayed blink on the grid is cancelled as soon as the player
 * acts.
 */
package app.quiz;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.LetterAdapter;
import app.base.BaseQuizFragment;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import app.events.GameEvent;
import app.perf.PerformanceTracer;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.SmartEditText;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Fill in the blank quiz — the player reconstructs the target word by picking,
 * character by character, the next letter from a letter grid. A keyboard-type
 * setting chooses between the tap-to-pick chip grid and a system keyboard input.
 */
public class FillInTheBlankFragment extends BaseQuizFragment {
    /**
     * Target word from the helper; each input character is compared with it case-insensitively, at
     * position writeIndex + 1.
     */
    public String word;
    public RelativeLayout buttonsContainer;

    private RecyclerView gridList;
    private WriteWordHelper wordHelper;

    /**
     * -1 means nothing has been written yet, so the first expected character is word.charAt(0).
     */
    public int writeIndex = -1;            // index of the last written character within the word
    /**
     * Bounds of the word inside current.getText(). The word is complete when writeIndex +
     * startWord == endWord - 1; for example, with startWord 4 and endWord 9 that happens at
     * writeIndex 4.
     */
    private int startWord = 0;
    public int endWord = 0;
    /**
     * Result code passed to recordAnswer: it starts at 1, becomes 0 after too many wrong inputs,
     * and becomes 2 when the hint reveals the text, unless it is already 0.
     */
    private int answerGame = 1;

    public LetterAdapter adapter;
    /**
     * Gates all input, showCurrentWord and the chip highlight provider; it is cleared once the
     * word is completed or revealed.
     */
    public boolean clickable = true;
    private Animation blinkAnimation;

    private TextViewCustom writeTextView;

    /**
     * Only saved and restored here; the chip grid is fed from letters.
     */
    private ArrayList<String> restLetters;
    public ArrayList<String> letters;

    /**
     * Consecutive wrong chip taps; reset by a correct tap, and at 2 it triggers a highlight of the
     * matching chip.
     */
    private int wrongTries = 0;
    private int keyboardType;

    /**
     * Debounce for typed input: onTextChanged stores the latest text in typedText and reposts
     * inputRunnable.
     */
    private Handler inputHandler;
    private Runnable inputRunnable;
    private CharSequence typedText;

    private Handler animHandler;
    private Runnable animRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.fragment_write_word_phrases;

        if (gameSettings == null) {
            gameSettings = AppPreferences.getSettings(getHostActivity());
            keyboardType = gameSettings.getKeyboardMode();
        }

        // Mode 1 uses the layout with a system keyboard field; other modes keep the soft keyboard
        // hidden so only the chip grid takes input.
        if (keyboardType == 1) {
            layout = R.layout.fragment_write_word_phrases_sys_keyboard;
        } else {
            if (getHostActivity() != null)
                getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onDestroyView() {
        // Pending typed-input callbacks are removed so that processTextInput cannot run after the
        // view is gone.
        if (keyboardType == 1 && inputHandler != null && inputRunnable != null) {
            inputHandler.removeCallbacks(inputRunnable);

            inputHandler = null;
            inputRunnable = null;
        }

        stopAnimations();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            // Only an ACTION_UP of the back key is consumed and routed to handleBack; every other
            // key event passes through.
            getView().setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return false;

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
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

        // These keys must match the ones read back in onViewCreated, or a restored screen loses
        // its progress.
        outState.putString("FindSingleWord", word);
        outState.putBoolean("isClickable", clickable);
        outState.putInt("WriteIndex", writeIndex);
        outState.putStringArrayList("listLetters", letters);
        outState.putStringArrayList("restListLetters", restLetters);

        outState.putInt("startWord", this.startWord);
        outState.putInt("endWord", this.endWord);

        outState.putInt("AnswerGame", answerGame);
        outState.putInt("wrongTry", wrongTries);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace covers the whole view setup and is stopped at the end of this method.
        Trace trace = PerformanceTracer.startTrace("FillInTheBlankFragment");

        super.onViewCreated(view, savedInstanceState);

        writeTextView = view.findViewById(R.id.writeTexView);
        writeTextView.setTypeface(monoFont);

        wordHelper = new WriteWordHelper(getHostActivity());

        // On restore, state comes from the Bundle, and neither the blink animation nor the item
        // sound is restarted.
        if (savedInstanceState != null) {
            word = savedInstanceState.getString("FindSingleWord");

            clickable = savedInstanceState.getBoolean("isClickable");
            writeIndex = savedInstanceState.getInt("WriteIndex");

            letters = savedInstanceState.getStringArrayList("listLetters");
            restLetters = savedInstanceState.getStringArrayList("restListLetters");

            startWord = savedInstanceState.getInt("startWord");
            endWord = savedInstanceState.getInt("endWord");

            answerGame = savedInstanceState.getInt("AnswerGame");
            wrongTries = savedInstanceState.getInt("wrongTry", 0);
        } else {
            // setItem must run before the getters, which read the bounds, word and letters from
            // the item it was given.
            wordHelper.setItem(current);

            startWord = wordHelper.getStartWord();
            endWord = wordHelper.getEndWord();

            // Find single word
            word = wordHelper.getWord();
            wordHelper.setPosition(0);

            restLetters = wordHelper.getRestLetters();
            letters = wordHelper.getLetters();

            // On a fresh start, the grid starts blinking after 7 s, and the item sound is played
            // with a 1000 delay argument.
            scheduleBlinkAnimation(7000);
            ((wpActivity) activityRef.get()).playSound(gameKind, current.getSound(), false, 1000);
        }

        // setupButtons reads word.length(), so word must already be set on both paths.
        setupButtons(view);
        showCurrentWord();

        if (keyboardType == 1) {
            inputHandler = new Handler();
            // The runnable reads the typedText field when it runs, so only the most recent text is
            // processed.
            inputRunnable = () -> processTextInput(typedText);

            SmartEditText editText = view.findViewById(R.id.editText);
            if (writeTextView != null) {
                writeTextView.setOnClickListener(v -> EventBus.getDefault().post(new GameEvent(2, editText)));
            }

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A correct last character is processed after 1 ms. A wrong one waits 1000 ms,
                    // and any further change within that time cancels and reschedules it. If the
                    // check throws, for example on empty text or an index past the end, the delay
                    // stays 1 ms. skipApostropheIndex may advance writeIndex here.
                    if (clickable) {
                        typedText = s.subSequence(0, s.length());

                        inputHandler.removeCallbacks(inputRunnable);

                        int delay = 1;
                        try {
                            skipApostropheIndex();
                            boolean correctInput = Character.toLowerCase(word.charAt(writeIndex + 1)) ==
                                    Character.toLowerCase(s.charAt(s.length() - 1));

                            if (!correctInput) delay = 1000;
                        } catch (Exception e) {
                            // ignore all errors
                        }

                        inputHandler.postDelayed(inputRunnable, delay);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Posts the same event as tapping the text view, 400 ms after setup.
            new Handler().postDelayed(() -> {
                EventBus.getDefault().post(new GameEvent(2, editText));
            }, 400);
        }

        trace.stop();
    }

    /**
     * matchInput returns a positive step to advance writeIndex, a negative value for a wrong
     * input, or 0 to do nothing. A wrong input reports result 0 only on the second mistake, or on
     * a one-character text.
     */
    private void processTextInput(CharSequence s) {
        if (!clickable) return;

        stopAnimations();

        int moveVal = wordHelper.matchInput(s, writeIndex);
        if (moveVal != 0) {
            if (moveVal > 0) {
                writeIndex += moveVal;
                playSound(1);

                showCurrentWord();
            } else {
                wrongIndex++;
                if (wrongIndex > 1 || current.getText().length() == 1) {
                    answerGame = 0;
                    activityRef.get().onAnswerResult(0);
                }

                if (keyboardType == 1 && writeTextView != null) {
                    showWrongAnswer();
                }
            }
        }
    }

    /**
     * Looks up the next expected character in the full item text at writeIndex + startWord + 1,
     * and highlights the first chip whose first character matches. It only works if that chip's
     * view is among the grid's current children at the same index. After a highlight it stops the
     * blink and returns.
     */
    private void highlightMatchingLetter(boolean tip) {
        if (letters == null || letters.isEmpty()) return;

        String s = current.getText();
        for (int i = 0; i < letters.size(); i++) {
            if (s.length() > writeIndex + startWord + 1) {
                char currentSym = s.toLowerCase().charAt(writeIndex + startWord + 1);
                char btnFirstSym = letters.get(i).toLowerCase().charAt(0);
                if(currentSym == btnFirstSym) {
                    if (gridList != null && i < gridList.getChildCount()) {
                        RecyclerView.ViewHolder holder = gridList.getChildViewHolder(gridList.getChildAt(i));
                        if (holder != null) {
                            highlightView(holder.itemView, tip);

                            stopAnimations();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Steps writeIndex over an apostrophe so the player never has to enter it; for example, in
     * "don't" at writeIndex 2 the next expected character becomes 't'. Out-of-range indexes are
     * swallowed.
     */
    private void skipApostropheIndex() {
        try {
            if (word.charAt(writeIndex + 1) == '\'') {
                writeIndex++;
            }
        } catch (Exception e) {
            // ignore this error
        }
    }

    private void setupButtons(final View rootView) {
        // gridList and buttonsContainer stay null in mode 1, and the methods that use them check
        // for that.
        if (keyboardType == 0) {
            gridList = rootView.findViewById(R.id.grid_list);
            buttonsContainer = rootView.findViewById(R.id.newButtonsContainer);
        }

        View show = rootView.findViewById(R.id.hint_btn);
        ClickBinder show_bt = new ClickBinder(show, true);
        show_bt.bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                // The hint reveals the whole text, records answerGame 2 unless it is already 0,
                // locks input and completes the word, so onAnswerResult(1) fires here and again in
                // completeWord.
                if (clickable && consumeFirstHint(307)) {
                    stopAnimations();

                    writeTextView.setText(AppUtils.formatText(current.getText()));
                    if (answerGame != 0) {
                        answerGame = 2;
                    }

                    ((wpActivity) activityRef.get()).onAnswerResult(1);

                    clickable = false;
                    if (adapter != null) {
                        adapter.disable();
                    }

                    playSound(2);

                    completeWord();
                }
                return false;
            }
        });

        View sound = rootView.findViewById(R.id.normal_sound);
        ClickBinder sound_bt = new ClickBinder(sound, true);
        sound_bt.bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                activityRef.get().playSound(gameKind, current.getSound(), false, 0);
                return false;
            }
        });

        View soundSlow = rootView.findViewById(R.id.slow_sound);
        ClickBinder soundSlow_bt = new ClickBinder(soundSlow, true);
        soundSlow_bt.bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                activityRef.get().playSound(gameKind, current.getSound(), true, 0);
                return false;
            }
        });

        // The adapter gets 1 if the word starts with an uppercase letter, otherwise 0.
        if (word.length() > 0) {
            boolean isUpper = Character.isUpperCase(word.charAt(0));
            setupChipsLayout(isUpper ? 1 : 0);

            writeTextView.setTag("correct_" + current.getId());
        }
    }

    /**
     * Records the answer code, then ends the game after a delay computed from the text and that
     * code.
     */
    private void completeWord() {
        ((wpActivity) activityRef.get()).onAnswerResult(1);
        recordAnswer(lessonId, subtopicId, current.getId(), answerGame);

        long delay = AppUtils.getResultDelay(this.getContext(), 0, current.getText(), answerGame);
        endGame(delay);
    }

    /**
     * Waits for the grid's first layout so the cell width can be measured; the listener removes
     * itself, so the setup runs once.
     */
    private void setupChipsLayout(final int startsUpper) {
        if (keyboardType != 0)
            return;

        gridList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gridList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int cellWidth = AppUtils.getCellWidth(getHostActivity(), gridList);

                adapter = new LetterAdapter(getHostActivity(), letters, buttonsContainer, cellWidth, startsUpper);
                // On restore after completion, the new adapter starts disabled.
                if (!clickable) adapter.disable();

                // Returns 1 while input is locked; otherwise 2 for a letter whose first character
                // matches the next expected one and 3 for the rest.
                adapter.setHighlightProvider(new LetterAdapter.HighlightProvider() {
                    @Override
                    public int getHighlight(int position) {
                        if (clickable) {
                            skipApostropheIndex();

                            if (letters != null && letters.size() > position && Character.toLowerCase(word.charAt(writeIndex + 1)) == Character.toLowerCase(letters.get(position).charAt(0)))
                                return 2;
                            else
                                return 3;
                        } else
                            return 1;
                    }
                });

                gridList.setAdapter(adapter);

                // Lays chips out with at most six views per row and scrolling enabled; the
                // resolver gives every item the same gravity.
                ChipsLayoutManager mLayoutManager =
                        ChipsLayoutManager.newBuilder(getHostActivity())
                                .setChildGravity(1)
                                .setScrollingEnabled(true)
                                .setMaxViewsInRow(6)
                                .setGravityResolver(new IChildGravityResolver() {
                                    @Override
                                    public int getItemGravity(int position) {
                                        return 1;
                                    }
                                })
                                .setOrientation(1)
                                .setRowStrategy(6)
                                .withLastRow(true)
                                .build();

                gridList.setLayoutManager(mLayoutManager);

                adapter.setOnLetterClickListener(new LetterAdapter.OnLetterClickListener() {
                    @Override
                    public void onLetterClick(View v, int position) {
                        // Taps with a negative position are ignored.
                        if (clickable && wrongIndex + 1 > -1 && position > -1) {
                            skipApostropheIndex();

                            // Checks bounds on both lists before comparing, so a tap after the
                            // last character falls into the wrong branch instead of throwing.
                            if (letters != null && letters.size() > position && !letters.get(position).isEmpty() && word != null && word.length() > writeIndex + 1 && (Character.toLowerCase(word.charAt(writeIndex + 1)) == Character.toLowerCase(letters.get(position).charAt(0)))) {
                                writeIndex++;
                                playSound(1);

                                showCurrentWord();
                                wrongTries = 0;
                            } else {
                                // After the second consecutive wrong tap, the matching chip is
                                // highlighted with tip false.
                                if (++wrongTries >= 2) {
                                    highlightMatchingLetter(false);
                                }

                                // In chip mode wrongIndex counts wrong picks. More than one, or
                                // any on a one-character text, marks the answer as 0.
                                wrongIndex++;

                                if (wrongIndex > 1 || current.getText().length() == 1) {
                                    answerGame = 0;
                                }

                                ((wpActivity) activityRef.get()).onAnswerResult(0);
                            }

                            stopAnimations();
                        }
                    }
                });

                // One second after the grid is set up, the matching chip is highlighted with tip
                // true.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        highlightMatchingLetter(true);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Creates the handler and runnable lazily. The animation scales the grid to 98 % around its
     * centre in 200 ms steps, reversing endlessly until stopAnimations cancels it.
     */
    private void scheduleBlinkAnimation(final long delay) {
        if (animHandler == null)
            animHandler = new Handler();

        if (animRunnable == null) {
            animRunnable = new Runnable() {
                @Override
                public void run() {
                    if (gridList != null) {
                        blinkAnimation = new ScaleAnimation(1, 0.98f, 1, 0.98f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        blinkAnimation.setDuration(200);

                        blinkAnimation.setRepeatMode(Animation.REVERSE);
                        blinkAnimation.setRepeatCount(Animation.INFINITE);

                        blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        gridList.startAnimation(blinkAnimation);
                    }
                }
            };
        }

        animHandler.postDelayed(animRunnable, delay);
    }

    /**
     * Reloads the letters from the helper and pushes them to the adapter. It does nothing before
     * the first layout has created the adapter, or if the list is empty.
     */
    private void showHintAt(int position) {
        letters = wordHelper.getLetters();

        if (adapter != null && letters != null && !letters.isEmpty()) {
            adapter.updateLetters(letters, position);
        }
    }

    /**
     * Redraws the partially written text. When the last character of the word has been reached, it
     * locks input and completes the word; otherwise it asks the helper for the next letter
     * position, where -1 means there is none.
     */
    public void showCurrentWord() {
        if (!clickable)
            return;

        writeTextView.setText(AppUtils.formatText(wordHelper.buildDisplayText(current, writeIndex, startWord, endWord)));

        if (writeIndex + startWord == endWord - 1) {
            clickable = false;
            if (adapter != null) adapter.disable();

            completeWord();
        } else {
            //get next letter
            int position = wordHelper.findNextLetterPosition(current, writeIndex, startWord, gameSettings.getKeyboardMode());

            //find letter in letters list
            if (position != -1) {
                showHintAt(position);
            }
        }
    }

    /**
     * Colours the whole shown text with the wrong-answer colour and redraws it after 1 s. That
     * redraw does nothing if input has been locked in the meantime.
     */
    private void showWrongAnswer() {

        SpannableString wrongAnswer = new SpannableString(writeTextView.getText().toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getHostActivity().getResources().getColor(R.color.wrong_write_text_color));
        wrongAnswer.setSpan(colorSpan, 0, wrongAnswer.length(), 0);
        writeTextView.setText(wrongAnswer);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showCurrentWord();
            }
        }, 1000);
    }

    /**
     * Cancels a running blink and any pending start. Dropping the handler means a later
     * scheduleBlinkAnimation creates a new one while reusing the runnable.
     */
    private void stopAnimations() {
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
            blinkAnimation.reset();
        }

        if (animHandler != null) {
            animHandler.removeCallbacks(animRunnable);
            animHandler = null;
        }
    }
}
