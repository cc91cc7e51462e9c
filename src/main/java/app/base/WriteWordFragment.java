/*
 * Runs a spelling quiz step in which the learner fills in a word one letter at a time, either by
 * tapping letter chips or by typing on the system keyboard, chosen by keyboardMode. letterIndexes
 * holds one entry per word position, with -1 marking a blank. findNextBlank picks the first blank,
 * and processLetter compares each input against it, filling it on a match and counting a miss
 * otherwise; updateAnswerView redraws the word after every call. buildChipLetters chooses up to 12
 * lowercase chips, and applyCaseLayout hands them to the grid once it has been laid out. When no
 * blank is left, showCompletion records answerGame and ends the round, while a delayed grid pulse
 * and a highlight of the expected chip act as hints.
 */
package app.base;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.turkish.R;
import com.norvotix.widgets.SmartEditText;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.adapter.ChipsAdapter;
import app.database.LanguageDatabase;
import app.events.GameEvent;
import app.model.CharacterList;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ButtonsHelper;
import app.util.ClickBinder;
import app.data.WordListLoader;

import org.greenrobot.eventbus.EventBus;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

public class WriteWordFragment extends BaseQuizFragment {

    private TextViewCustom writeTextView;
    private String word;
    private char[] wordChars;
    /**
     * letters is the chip list in display order; restLetters keeps needed letters beyond the first
     * 12 for a later rebuild.
     */
    private ArrayList<Character> letters, restLetters;
    private ChipsAdapter adapter;
    /**
     * Gates chip taps, typing and the hint button; it turns false once the word is complete or
     * revealed.
     */
    private boolean clickable = true;
    private ButtonsHelper buttonsHelper;
    /**
     * Counts correct letters starting from -1; processLetter compares it with letters.size() to
     * decide when to rebuild the chips.
     */
    private int usedIndex = -1;
    /**
     * The word's result: 1 while no penalty applies, 2 after a paid hint, 0 after repeated misses
     * or a reveal in game mode 11.
     */
    private int answerGame = 1;
    /**
     * One entry per word position: -1 while the position is blank, otherwise the position's own
     * index.
     */
    private ArrayList<Integer> letterIndexes;
    private RecyclerView gridList;
    private ImageViewer imageView;
    private Runnable hintRunnable;
    private Handler hintHandler;
    private Animation hintAnimation;
    private boolean uppercase;
    /**
     * typedText is the latest copy of the edit text; previousText is the part added since the last
     * check, measured with lastLength.
     */
    private CharSequence typedText, previousText;
    private int lastLength = 0;
    private Handler keyboardHandler;
    private Runnable keyboardRunnable;
    /**
     * Consecutive misses, reset by each correct letter; from the second miss on, the expected chip
     * is highlighted.
     */
    private int wrongTries = 0;
    private Context context;
    /**
     * 1 selects the system keyboard layout; setupViews and applyCaseLayout build the chip grid
     * only for 0.
     */
    private int keyboardMode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // keyboardMode is assigned only inside this branch; if gameSettings is already set, it
        // keeps its current value.
        if (gameSettings == null) {
            gameSettings = AppPreferences.getSettings(getActivity());
            keyboardMode = gameSettings.getKeyboardMode();
        }

        View rootView;

        // The system keyboard layout holds an edit text, while the chip layout sets the window to
        // keep the soft keyboard hidden because input comes from the chips.
        if (keyboardMode == 1) {
            rootView = inflater.inflate(R.layout.fragment_write_word_sys_keyboard, container, false);
        } else {
            if (getActivity() != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }

            rootView = inflater.inflate(R.layout.fragment_write_word, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removes a pending typed-text check so onTextTyped does not run after the views are gone;
        // the handler and runnable exist only in keyboard mode 1.
        if (keyboardMode == 1) {
            if (keyboardHandler != null && keyboardRunnable != null) {
                keyboardHandler.removeCallbacks(keyboardRunnable);

                keyboardHandler = null;
                keyboardRunnable = null;
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view takes focus so its key listener gets the back key; only key-up is handled,
        // and a zoomed image is reset before any back navigation.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (imageView != null && imageView.isZoomed()) {
                            imageView.resetZoom();

                            return true;
                        } else {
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
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onViewCreated; the letter lists are wrapped in
        // CharacterList so they can be stored as Serializable.
        outState.putBoolean("isClickable", clickable);
        outState.putSerializable("listLetters", new CharacterList(letters));
        outState.putSerializable("restListLetters", new CharacterList(restLetters));
        outState.putIntegerArrayList("listIndex", letterIndexes);
        outState.putInt("usedIndex", usedIndex);
        outState.putInt("AnswerGame", answerGame);
        outState.putInt("wrongTry", wrongTries);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Trace t = com.google.firebase.perf.FirebasePerformance.startTrace("WriteWordFragment");

        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        writeTextView = view.findViewById(R.id.writeTexView);
        writeTextView.setTypeface(monoFont);

        // Every index into wordChars comes from letterIndexes, which relies on both having the
        // same length.
        word = AppUtils.getCurrentWord(current);
        wordChars = word.toCharArray();

        if(current != null) {
            imageView = view.findViewById(R.id.imageView);
            // Image type 1 passes 500 to loadImage, while every other type passes 0.
            imageView.loadImage(topicId, lessonId, current.getImageUrl(), current.getImageType() == 1 ? 500L : 0L);
        }

        // On recreation the saved progress is restored and the chips are not rebuilt, so the
        // shuffled padding letters stay the same; the hint pulse is scheduled only on a fresh
        // start.
        if (savedInstanceState != null) {
            clickable = savedInstanceState.getBoolean("isClickable");

            CharacterList characterList = (CharacterList) savedInstanceState.getSerializable("listLetters");
            if (characterList != null) {
                letters = characterList.getCharacters();
            }

            characterList = (CharacterList) savedInstanceState.getSerializable("restListLetters");
            if (characterList != null) {
                restLetters = characterList.getCharacters();
            }

            usedIndex = savedInstanceState.getInt("usedIndex");
            letterIndexes = savedInstanceState.getIntegerArrayList("listIndex");
            answerGame = savedInstanceState.getInt("AnswerGame");
            wrongIndex = savedInstanceState.getInt("wrongIndex");
            wrongTries = savedInstanceState.getInt("wrongTry", 0);
        } else {
            // WordListLoader supplies the initial blanks; chips are then built from position 0,
            // and the hint pulse is scheduled for 7 seconds later.
            WordListLoader wordListLoader = new WordListLoader(context, topicId, stage, lessonId);
            letterIndexes = wordListLoader.load(settings, current);

            buildChipLetters(0);
            scheduleHint(7000);
        }

        setupViews(view);
        // With calledFromKeyboard false, processLetter skips all checks and only draws the answer,
        // with its first blank in orange.
        processLetter(view, ' ', false);


        if (keyboardMode == 1) {
            // Typed text is checked through keyboardRunnable, so several quick changes collapse
            // into one onTextTyped call.
            keyboardHandler = new Handler();
            keyboardRunnable = new Runnable() {
                @Override
                public void run() {
                    onTextTyped(typedText);
                }
            };

            SmartEditText editText = view.findViewById(R.id.editText);

            if (writeTextView != null) {
                writeTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Tapping the answer text posts a GameEvent with code 2 carrying the edit
                        // text.
                        EventBus.getDefault().post(new GameEvent(2, editText));
                    }
                });
            }

            FirebaseCrashlytics.getInstance().setCustomKey("frefrer", "showSoftKeyboard");

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change cancels the pending check and schedules a new one: after 1 ms
                    // when the last typed character matches the expected letter, and after 1000 ms
                    // otherwise, so a wrong key deleted within that second is never checked.
                    if (clickable) {
                        typedText = s.subSequence(0, s.length());

                        keyboardHandler.removeCallbacks(keyboardRunnable);
                        int delay = 1;

                        // A failure here, such as no blank being left (index -1) or an empty text
                        // (charAt(-1)), leaves the delay at 1 ms.
                        try {
                            char currentLetter = wordChars[findNextBlank()];
                            if (!charsEqualIgnoreCase(currentLetter, s.charAt(s.length() - 1))) {
                                delay = 1000;
                            }
                        } catch (Exception ignored) {
                        }

                        keyboardHandler.postDelayed(keyboardRunnable, delay);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Posts the same event as the text view's click, 400 ms after setup.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new GameEvent(2, editText));
                }
            }, 400);
        }

        t.stop();
    }

    /**
     * Only characters added since the last call are checked: with lastLength 2 and text "abc", the
     * slice is "c". On the first call the whole text is taken. If the text got shorter, such as
     * "ab" after "abc", the slice is empty, lastLength becomes 2, and nothing is checked.
     */
    private void onTextTyped(CharSequence typedText) {
        try {
            if (previousText == null) {
                previousText = typedText.subSequence(0, typedText.length());
            } else {
                previousText = typedText.subSequence(Math.min(lastLength, typedText.length()), typedText.length());
            }

            lastLength = typedText.length();

            if (previousText == null || previousText.length() <= 0) {
                return;
            }

            // Typed spaces are skipped and other characters are checked in order; each correct one
            // restores the normal text color after showWrongColor.
            for (int i = 0; i < previousText.length(); i++) {
                if (previousText.subSequence(i, i + 1).charAt(0) == ' ') {
                    continue;
                }

                if (checkLastTyped(previousText.subSequence(i, i + 1))) {
                    if (writeTextView != null) {
                        writeTextView.setTextColor(context.getResources().getColor(R.color.text_type_0_color));
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Checks only the last character of the sequence, and callers pass one-character slices. Input
     * is ignored once clickable is false, and any exception from processLetter yields false.
     */
    private boolean checkLastTyped(CharSequence sequence) {
        boolean success = false;

        if (clickable) {
            try {
                String seq = sequence.toString();
                String typedLetter = seq.substring(seq.length() - 1);

                cancelHintAnimation();

                success = processLetter(null, typedLetter.charAt(0), true);
            } catch (Exception ex) {}
        }

        return success;
    }

    /**
     * Returns the first position still marked -1, or -1 when the word is complete; callers use it
     * instead of keeping a cursor.
     */
    private int findNextBlank() {
        for (int i = 0; i < letterIndexes.size(); i++) {
            if (letterIndexes.get(i) == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pulses the chip matching the next expected letter, compared ignoring case. The chip is taken
     * as the grid child at the same index as in letters, so it is found only when i is below
     * getChildCount. Nothing happens in game mode 11 or when no blank is left, and the hint pulse
     * is cancelled once a chip is highlighted.
     */
    private void highlightMatchingLetter(TextViewCustom title_view, boolean repeat) {
        if (gameMode == 11) {
            return;
        }

        int currentWordIndex = findNextBlank();
        if (currentWordIndex < 0 || currentWordIndex >= wordChars.length) {
            return;
        }

        char currentLetter = Character.toLowerCase(wordChars[findNextBlank()]);

        for (int i = 0; i < letters.size(); i++) {
            if (Character.toLowerCase(letters.get(i)) == currentLetter) {
                if (gridList != null && i < gridList.getChildCount()) {
                    RecyclerView.ViewHolder ViewHolder = gridList.getChildViewHolder(gridList.getChildAt(i));

                    if (ViewHolder != null) {
                        View view = ViewHolder.itemView;
                        highlightView(view, repeat);
                        cancelHintAnimation();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reads the language's letter set from the UpCase column, one character per letter, and
     * shuffles it so padding chips vary between runs. Returns null when the language has no row,
     * and the cursor is closed in every case.
     */
    private ArrayList<Character> loadLetterSet() {
        String dbQuery = "Select UpCase from Languages where LanguageID = " + lessonId;
        ArrayList<Character> letters = new ArrayList<>();

        LanguageDatabase databaseHelper = LanguageDatabase.getInstance(getActivity());
        Cursor cursor = databaseHelper.query(dbQuery);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                for (int i = 0; i < cursor.getString(0).length(); i++) {
                    letters.add(cursor.getString(0).charAt(i));
                }

                Collections.shuffle(letters);
            } else {
                letters = null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return letters;
    }

    /**
     * Rebuilds the chips from the blanks at or after currentIndex. Each needed letter goes in
     * once, compared ignoring case and stored lowercase. The first 12 distinct letters fill
     * lettersTemp and later ones go to restLetters, which is checked only against lettersTemp.
     * Fewer than 12 are topped up from the shuffled language set. Always returns true.
     */
    private boolean buildChipLetters(int currentIndex) {
        ArrayList<Character> letterSetChars = loadLetterSet();
        FirebaseCrashlytics.getInstance().setCustomKey("WriteWord", "localWord " + word + " " + (letterSetChars != null ? letterSetChars.size() : 0));

        ArrayList<Character> lettersTemp = new ArrayList<>();
        restLetters = new ArrayList<>();
        int i;

        for (i = currentIndex; i < wordChars.length; i++) {
            if (letterIndexes.get(i) == -1) {
                char character = wordChars[i];

                boolean exists = false;
                if (!lettersTemp.isEmpty()) {
                    for (int j = 0; j < lettersTemp.size(); j++) {
                        if (charsEqualIgnoreCase(lettersTemp.get(j), character)) {
                            exists = true;
                            break;
                        }
                    }
                }

                // add if character isn't in lettersTemp yet;
                // beyond 12 letters it goes to restLetters
                if (!exists) {
                    if (lettersTemp.size() < 12) {
                        lettersTemp.add(Character.isUpperCase(character) ? Character.toLowerCase(character) : character);
                    } else {
                        restLetters.add(Character.isUpperCase(character) ? Character.toLowerCase(character) : character);
                    }

                }
            }
        }

        FirebaseCrashlytics.getInstance().setCustomKey("WriteWord", "lettersSize " + lettersTemp.size());

        // Padding stops at 12 chips and does not start when no blank letter was found, because the
        // loop breaks on an empty list.
        if (lettersTemp.size() < 12 && letterSetChars != null) {
            for (i = 0; i < letterSetChars.size(); i++) {
                if (lettersTemp.size() <= 0 || lettersTemp.size() >= 12) {
                    break;
                }

                boolean ex = false;
                for (int j = 0; j < lettersTemp.size(); j++) {
                    if (charsEqualIgnoreCase(lettersTemp.get(j), letterSetChars.get(i))) {
                        ex = true;
                        break;
                    }
                }
                char letter = letterSetChars.get(i);
                if (!ex) {
                    lettersTemp.add(Character.isUpperCase(letter) ? Character.toLowerCase(letter) : letter);
                }

                FirebaseCrashlytics.getInstance().setCustomKey("WriteWord", "2.letter: " + letter);
            }
        }

        // sort chars in lettersTemp

        Collections.sort(lettersTemp, new Comparator<Character>() {
            @Override
            public int compare(Character o1, Character o2) {
                return o1.compareTo(o2);
            }
        });

        // reorder in groups of 3: 0-2, 6-8, 3-5, 9-11
        letters = new ArrayList<>();

        for (i = 0; i < 3; i++) {
            if (i < lettersTemp.size()) {
                letters.add(lettersTemp.get(i));
            }
        }

        for (i = 6; i < 9; i++) {
            if (i < lettersTemp.size()) {
                letters.add(lettersTemp.get(i));
            }
        }

        for (i = 3; i < 6; i++) {
            if (i < lettersTemp.size()) {
                letters.add(lettersTemp.get(i));
            }
        }

        for (i = 9; i < 12; i++) {
            if (i < lettersTemp.size()) {
                letters.add(lettersTemp.get(i));
            }
        }

        return true;
    }

    private void setupViews(View view) {
        // The grid and ButtonsHelper exist only in chip mode, so with the system keyboard gridList
        // and buttonsHelper stay null and the code using them checks for that.
        if (keyboardMode == 0) {
            gridList = view.findViewById(R.id.grid_list);

            RelativeLayout container = view.findViewById(R.id.newButtonsContainer);
            buttonsHelper = new ButtonsHelper(context, container);
        }

        TextView title_image = view.findViewById(R.id.title_image);
        title_image.setTypeface(monoFont);
        // An empty title is shown when titles are hidden.
        title_image.setText(AppUtils.isTitleHidden(context) ? "" : String.valueOf(AppUtils.getTitleValue(current)));

        View hint_btn = view.findViewById(R.id.hint_btn);
        new ClickBinder(hint_btn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // In game mode 11 the hint reveals the whole word and sets answerGame to 0.
                // Otherwise consumeFirstHint(213) must return true, and answerGame becomes 2
                // unless it is already 0. Either way input stops and the round completes.
                if (clickable) {
                    if (gameMode == 11) {
                        cancelHintAnimation();

                        writeTextView.setText(AppUtils.getHintText(word));
                        answerGame = 0;
                        clickable = false;
                        playSound(answerGame);

                        showCompletion();
                    } else {
                        if (consumeFirstHint(213)) {
                            cancelHintAnimation();

                            writeTextView.setText(AppUtils.getHintText(word));
                            answerGame = answerGame != 0 ? 2 : answerGame;
                            clickable = false;
                            playSound(answerGame);

                            showCompletion();
                        }
                    }
                }

                return false;
            }
        });

        // The chip case follows the next blank's letter, or the first letter when the word is
        // complete; for a word starting "Ab" with nothing filled, the chips start upper case.
        int indexZoom = findNextBlank();

        if (wordChars != null) {
            boolean upperCase;
            if ((indexZoom != -1 && wordChars.length > indexZoom)
                    || (indexZoom == -1 && wordChars.length > 0)) {

                upperCase = Character.isUpperCase(wordChars[indexZoom == -1 ? 0 : indexZoom]);
                applyCaseLayout(view, upperCase);
            }
        }
    }

    /**
     * Stores the chip case and, in chip mode, rebuilds the adapter and layout manager from the
     * current letters. The work waits for the next global layout so AppUtils.getCellWidth can
     * measure the grid, and the listener removes itself so it runs once per call.
     */
    private void applyCaseLayout(View view, boolean isUppercase) {
        FirebaseCrashlytics.getInstance().setCustomKey("fnovjnlkdfl", "isUppercase: " + isUppercase);

        uppercase = isUppercase;

        if (keyboardMode == 0) {
            gridList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    gridList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (context != null) {
                        int cellWidth = AppUtils.getCellWidth(context, gridList);

                        adapter = new ChipsAdapter(context, letters, cellWidth, isUppercase);
                        gridList.setAdapter(adapter);

                        // At most 6 chips per row, which matches the two-blocks-of-three order set
                        // in buildChipLetters.
                        ChipsLayoutManager lm = ChipsLayoutManager.newBuilder(context)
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

                        gridList.setLayoutManager(lm);
                        adapter.setChipSelectListener(new ChipsAdapter.OnChipSelectListener() {
                            @Override
                            public void onChipSelected(View view, int type, int position) {
                                // Type 0 chips are marked through markAnswer and stop the hint;
                                // type 1 chips are checked as letters; all taps are ignored once
                                // clickable is false.
                                if (clickable) {
                                    if (type == 0) {
                                        buttonsHelper.markAnswer(view, type, 1);

                                        cancelHintAnimation();
                                    }

                                    if (type == 1) {
                                        processLetter(view, letters.get(position), true);
                                    }
                                }
                            }
                        });

                        // One second after the grid is built, the expected chip is pulsed.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TextViewCustom title_image = view.findViewById(R.id.title_image);
                                highlightMatchingLetter(title_image, true);
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    /**
     * Checks one input against the next blank; only calls with calledFromKeyboard true are
     * checked, chip taps included, and the answer is redrawn in every case. A wrong letter,
     * compared ignoring case, counts against the word and reports result 0 to the activity. A
     * right one fills the blank and then either finishes the word or adjusts the chips. Returns
     * true only for a right letter.
     */
    private boolean processLetter(View clickedView, char letter, boolean calledFromKeyboard) {
        int index = findNextBlank();
        boolean success = false;

        if (calledFromKeyboard) {
            if (!charsEqualIgnoreCase(wordChars[index], letter)) {
                wrongTries++;

                if (wrongTries >= 2) {
                    highlightMatchingLetter(null, false);
                }

                if (buttonsHelper != null) {
                    buttonsHelper.markAnswer(clickedView, 1, 3);
                }

                if (keyboardMode == 1) {
                    if (writeTextView != null) {
                        showWrongColor(writeTextView);
                    }
                }

                // wrongIndex counts misses over the whole word: the second miss, or the first on a
                // one-letter word, sets answerGame to 0.
                if (++wrongIndex > 1 || wordChars.length == 1) {
                    answerGame = 0;
                }

                activityRef.get().onAnswerResult(0);
            } else {
                playSound(1);

                if (buttonsHelper != null) {
                    buttonsHelper.markAnswer(clickedView, 1, 2);
                }

                wrongTries = 0;
                usedIndex++;
                letterIndexes.set(index, index);
                int nextIndex = findNextBlank();

                if (nextIndex == -1) {
                    clickable = false;

                    showCompletion();
                } else {
                    boolean isUppercase;

                    // usedIndex starts at -1, so with 12 chips this rebuild comes on the 13th
                    // correct letter; it happens only when restLetters holds letters.
                    if (usedIndex == letters.size() && restLetters.size() > 0 && buildChipLetters(index)) {
                        isUppercase = Character.isUpperCase(wordChars[index]);
                        applyCaseLayout(clickedView, isUppercase);
                    }

                    // When the next letter's case differs from the chip case, the grid is rebuilt
                    // in that case; for "aB", after "a" is typed the chips switch to upper case.
                    if (needsLowerCase(nextIndex)) {
                        applyCaseLayout(clickedView, false);
                    } else if (needsUpperCase(nextIndex)) {
                        applyCaseLayout(clickedView, true);
                    }
                }

                success = true;
            }
        }

        updateAnswerView();

        return success;
    }

    private boolean needsLowerCase(int index) {
        return uppercase && Character.isLowerCase(wordChars[index]);
    }

    private boolean needsUpperCase(int index) {
        return !uppercase && Character.isUpperCase(wordChars[index]);
    }

    /**
     * Stops a running pulse and any pending start; the handler is dropped, so a later scheduleHint
     * creates a new one while reusing hintRunnable.
     */
    private void cancelHintAnimation() {
        if (hintAnimation != null) {
            hintAnimation.cancel();
            hintAnimation.reset();
        }
        if (hintHandler != null) {
            hintHandler.removeCallbacks(hintRunnable);
            hintHandler = null;
        }
    }

    private void updateAnswerView() {
        FirebaseCrashlytics.getInstance().setCustomKey("fnovjnlkdfl", "showResult");
        // This local word shadows the field, which stays unchanged.
        String word = "";
        boolean orangeShown = false;

        // The first blank is drawn orange and the others as plain underscores; for example, "ab c"
        // with "b" and "c" open gives a, orange _, &nbsp;, _.
        for (int i = 0; i < letterIndexes.size(); i++) {

            if (letterIndexes.get(i) == -1) {
                if (!orangeShown) {
                    word += "<font color=#FF9800>_</font>";
                    orangeShown = true;
                } else {
                    word += "_";
                }
            } else {
                // Spaces become &nbsp; so the HTML text does not collapse them.
                word += wordChars[i] == ' ' ? "&nbsp;" : String.valueOf(wordChars[i]);
            }
        }

        writeTextView.setTextHtml(word);
    }

    /**
     * Records the score, plays the word and moves on once the result delay (which follows the
     * sound) has passed.
     */
    private void showCompletion() {
        long delay;

        // The score is stored with answerGame, so a hinted or failed word is recorded as such.
        recordAnswer(circleGameId, lessonId, current.getId(), answerGame);
        activityRef.get().onAnswerResult(1);

        long soundLength = activityRef.get().playSound(topicId, current.getSubtopicId(), false, 500L);
        // The wait before ending is derived from the length of the word's sound together with the
        // result.
        delay = AppUtils.getResultDelay(context, soundLength, null, answerGame);

        endGame(delay);
    }

    /**
     * Starts the grid pulse after hidDelay ms: a scale between 100% and 98% around the center, 200
     * ms each way, repeating until cancelHintAnimation stops it. With the system keyboard gridList
     * is null and nothing is animated.
     */
    private void scheduleHint(long hidDelay) {
        if (hintHandler == null) {
            hintHandler = new Handler();
        }
        if (hintRunnable == null) {
            hintRunnable = new Runnable() {
                @Override
                public void run() {
                    if (gridList != null) {
                        hintAnimation = new ScaleAnimation(1.f, 0.98f, 1.f, 0.98f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        hintAnimation.setDuration(200);
                        hintAnimation.setRepeatCount(Animation.INFINITE);
                        hintAnimation.setRepeatMode(Animation.REVERSE);
                        hintAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                        gridList.startAnimation(hintAnimation);
                    }
                }
            };
        }
        hintHandler.postDelayed(hintRunnable, hidDelay);
    }
}
