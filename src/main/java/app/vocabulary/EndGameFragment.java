/*
 * Builds the results screen shown after a quiz game. It reads the game's results, answer lists and
 * reward counts from the fragment arguments, then shows the counts, a progress star, reward
 * buttons and two toggle buttons that slide open a list of correct or wrong items. For the
 * TYPE_LIST game type, correctWords and wrongWords come straight from the arguments; for other
 * types, buildAnswerLists derives them from gameWords, and showAnswerList copies one of them into
 * a RecyclerView. selectedButton and buttonState are shared by the layout listener and both button
 * click handlers, and they survive recreation through onSaveInstanceState. The Continue button
 * calls updateGameResult, which picks the next screen.
 */
package app.vocabulary;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.animations.EndGameCircleStar;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import app.adapter.AnswerAdapter;
import app.animation.FadeAnimator;
import app.anim.ItemAnimator;
import app.anim.SlideAnimation;
import app.base.BaseQuizFragment;
import compat.DrawableLoader;
import app.model.AnswerItem;
import app.model.AnswerListHolder;
import app.model.CompletedGame;
import app.events.GameEvent;
import app.model.GameResultSessionHolder;
import app.model.QuestionRecord;
import app.model.WordItem;
import app.model.WordListHolder;
import app.perf.PerformanceTracer;
import app.progress3.BeeRewardDisplay;
import app.progress3.ProgressTask;
import app.signin.BaseSignInActivity;
import app.util.Analytics;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import org.greenrobot.eventbus.EventBus;

public class EndGameFragment extends BaseQuizFragment {

    /**
     * Set in onViewCreated. showAnswerList does nothing while this is still null.
     */
    public View rootView;

    /**
     * Taken from getContext() in onViewCreated. Most methods below use it, so they must not run
     * before onViewCreated.
     */
    public Context context;

    /**
     * 0 means no list is open, 1 means the correct-answers button and 2 means the wrong-answers
     * button. It is saved under "selectedBtn".
     */
    public int selectedButton = 0;
    /**
     * Phase passed to SlideAnimation. The click handlers move it 0→1, 1→2, 2→1 and 3→2 on the same
     * button, and set it to 3 when switching from the other button. A restore after recreation
     * sets it to 2, and the layout listener then sets it to 1.
     */
    public int buttonState = 0;
    /**
     * Measured height of the container in orientation 1, otherwise its width. It stays 0 until the
     * first layout pass runs the global layout listener.
     */
    public int answerOffset;
    /**
     * Offset that places colt under trueAnswers. rightMargin on the next line does the same for
     * wrongAnswers. Both are computed once in the layout listener.
     */
    public int leftMargin;
    public int rightMargin;

    /**
     * Subtopic progress before this game, read from "currentSubtopicProgress" and compared in
     * updateGameResult.
     */
    public float subtopicProgress;

    public Analytics rewardHelper;

    /**
     * Filled only for game types other than TYPE_LIST. It is the source that buildAnswerLists
     * reads.
     */
    public ArrayList<WordItem> gameWords;
    public ArrayList<CompletedGame> gameResults;
    /**
     * For TYPE_LIST these lists are replaced by the lists passed in the arguments. Otherwise they
     * are refilled in place by buildAnswerLists.
     */
    public ArrayList<AnswerItem> correctWords = new ArrayList<>();
    public ArrayList<AnswerItem> wrongWords = new ArrayList<>();

    /**
     * Shown in correct_count_txt and wrong_count_txt. For types other than TYPE_LIST they are
     * reset to the list sizes after every rebuild.
     */
    public int correctCount = 0;
    public int wrongCount = 0;
    public int gameType;
    /**
     * Read from "localFlowers" on first creation and from saved "flowers" on recreation. beeCount
     * always comes from "localBees".
     */
    public int flowerCount = 0;
    public int beeCount = 0;

    // ==================== Progress calculation ====================

    public final float calculateProgress() {
        // Returns the share of finished games whose status is 1 or 2. For example, statuses 1, 2,
        // 0 and 3 give 2 / 4 = 0.5. A null or empty list gives 0.
        if (gameResults == null || gameResults.isEmpty()) {
            return 0.0f;
        }
        int correct = 0, total = 0;
        for (CompletedGame game : gameResults) {
            boolean isCorrect = game.getStatus() == 1 || game.getStatus() == 2;
            total++;
            if (isCorrect) correct++;
        }
        return total > 0 ? (float) correct / total : 0.0f;
    }

    // ==================== Answer lists ====================

    public final ArrayList<AnswerItem> buildAnswerLists() {
        // Clearing first lets the method be run again: the click handler in showAnswerList calls
        // it after marking a word, and the lists are rebuilt from gameWords instead of growing.
        correctWords.clear();
        wrongWords.clear();
        // The course id picks the audio, and the native-language id picks the image.
        int language = AppUtils.getCurrentCourseId(context);
        int translationLang = AppUtils.getNativeLanguageId(context);
        ArrayList<AnswerItem> allAnswers = new ArrayList<>();

        for (WordItem word : gameWords) {
            // Each AnswerItem takes its id and text from this loaded record, while the image
            // lookup uses the word's own id.
            QuestionRecord question = dataSource.loadPresentation(word.getLanguage(), word.getId());

            // Words whose isAnswered() is false go to correctWords and the rest go to wrongWords.
            // After markAnswered in the click handler, a rebuild sorts each word by its new state.
            if (!word.isAnswered()) {
                correctWords.add(new AnswerItem(
                        question.getId(),
                        question.getText(),
                        AppUtils.getAnswerImage(context, gameKind, translationLang, word.getId()),
                        AppUtils.getAnswerAudio(context, language, gameKind, question.getId())
                ));
            } else {
                wrongWords.add(new AnswerItem(
                        question.getId(),
                        question.getText(),
                        AppUtils.getAnswerImage(context, gameKind, translationLang, word.getId()),
                        AppUtils.getAnswerAudio(context, language, gameKind, question.getId())
                ));
            }
        }
        // This list is never filled by the loop. The callers shown read correctWords and
        // wrongWords instead of the return value.
        return allAnswers;
    }

    /**
     * Shows one list in a fresh copy, so rows removed through the adapter leave correctWords and
     * wrongWords untouched until they are rebuilt. The title depends on gameType, then on
     * gameKind: 2 uses the "words" titles and any other index uses the "phrases" titles.
     */
    public final void showAnswerList(final boolean showCorrect) {
        final ArrayList<AnswerItem> displayList = new ArrayList<>();

        // Before onViewCreated has stored the root, no list is shown.
        if (rootView == null) {
            return;
        }

        TextView answersTitle = rootView.findViewById(R.id.answersTitleTxt);

        if (showCorrect) {
            displayList.addAll(correctWords);
            String title;
            if (gameType == AnswerItem.TYPE_LIST) {
                title = getResources().getString(R.string.end_game_correct_answers_title);
            } else if (gameKind == 2) {
                title = getResources().getString(R.string.end_game_active_words_title);
            } else {
                title = getResources().getString(R.string.end_game_active_phrases_title);
            }
            answersTitle.setText(title);
        } else {
            displayList.addAll(wrongWords);
            String title;
            if (gameType == AnswerItem.TYPE_LIST) {
                title = getResources().getString(R.string.end_game_wrong_answers_title);
            } else if (gameKind == 2) {
                title = getResources().getString(R.string.end_game_hidden_words_title);
            } else {
                title = getResources().getString(R.string.end_game_hidden_phrases_title);
            }
            answersTitle.setText(title);
        }

        final RecyclerView recyclerView = rootView.findViewById(R.id.recycler_answers);
        // An empty list hides the RecyclerView with INVISIBLE, so it keeps its space in the
        // layout.
        if (displayList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            // The item animator gets 1 for the correct list and 2 for the wrong list.
            recyclerView.setItemAnimator(new ItemAnimator(showCorrect ? 1 : 2));

            final AnswerAdapter adapter = new AnswerAdapter(
                    context, displayList, gameKind, gameType, showCorrect, gameSettings.getJumpStyle()
            );
            recyclerView.setAdapter(adapter);

            adapter.setOnAnswerClickListener(new AnswerAdapter.OnAnswerClickListener() {
                @Override
                public void onAnswerClick(AnswerAdapter.AnswerViewHolder holder, AnswerItem word, int position) {

                    // Rows of TYPE_LIST games act as play buttons. For other types, tapping a row
                    // moves the word out of the shown list.
                    if (gameType == AnswerItem.TYPE_LIST) {
                        final ImageView imageView = holder.getImage();
                        final TextViewCustom textView = holder.getTextView();

                        // Dims the image to 0.7 and swaps the text color. The delayed runnable
                        // below restores both after the sound's length.
                        AppUtils.animateImageAlpha(imageView, 1.0f, 0.7f, false);

                        final int backColorFrom = DrawableLoader.getColor(context, R.color.text_type_1_color);
                        final int backColorTo = DrawableLoader.getColor(context, R.color.words_toolbar_background_color);

                        AppUtils.animateTextColor(textView, backColorFrom, backColorTo);

                        // playSound returns the sound's length, after which the row highlight is
                        // reverted below.
                        long mDuration = ((wpActivity) activityRef.get()).playSound(
                                gameKind, displayList.get(position).getId(), false, 0L
                        );

                        // Posted on the looper of the calling thread, which is the UI thread for a
                        // click. The captured views are restored even if the row has scrolled or
                        // been rebound by then.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.animateImageAlpha(imageView, 0.7f, 1.0f, false);
                                AppUtils.animateTextColor(textView, backColorTo, backColorFrom);
                            }
                        }, mDuration);

                    } else {
                        new StringBuilder().append(position).append(" ").append(displayList.size());
                        // Checks the position against the size of the copy, which shrinks as rows
                        // are removed.
                        if (position >= 0 && position < displayList.size()) {
                            // The item is removed by equality, and notifyItemRemoved animates that
                            // row out at the given position.
                            displayList.remove(word);
                            adapter.notifyItemRemoved(position);

                            // Stores the new state for this word id under the current course and
                            // gameKind, with showCorrect as the stored flag.
                            AppUtils.saveAnswerState(context, AppUtils.getCurrentCourseId(context), gameKind, word.getId(), showCorrect);

                            // Only the first gameWords entry with a matching id is marked; break
                            // stops the search there.
                            for (int j = 0; j < gameWords.size(); j++) {
                                if (gameWords.get(j).getId() == word.getId()) {
                                    gameWords.get(j).markAnswered(context, showCorrect);
                                    break;
                                }
                            }

                            // Rebuilding updates the counters shown on the buttons. The displayed
                            // copy is not rebuilt, so the word appears in the other list only when
                            // that list is opened again.
                            buildAnswerLists();
                            correctCount = correctWords.size();
                            wrongCount = wrongWords.size();

                            TextView correct = rootView.findViewById(R.id.correct_count_txt);
                            TextView wrong = rootView.findViewById(R.id.wrong_count_txt);

                            correct.setText(String.valueOf(correctCount));
                            wrong.setText(String.valueOf(wrongCount));
                        }
                    }
                }
            });

        } else {
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    public final void updateGameResult() {
        // Modes 9 and 10 skip the progress check. In special mode the host opens screen 23;
        // otherwise the host activity finishes.
        if (gameMode == 10 || gameMode == 9) {
            if (activityRef.get().isSpecialMode()) {
                activityRef.get().openFragment(23, 1);
            } else {
                activityRef.get().finish();
            }
            return;
        }

        // ProgressCalculator is an inner class, so it needs a ProgressTask instance for the
        // current course.
        ProgressTask.ProgressCalculator stats = new ProgressTask(context, AppUtils.getCurrentCourseId(context)).new ProgressCalculator();
        float[] resPositions = stats.computeSyncProgress(gameKind, topicId, subtopicId, subtopicTitle);

        new StringBuilder().append(subtopicProgress).append(" ").append(resPositions[1]).append(" ").append(resPositions[2]).append(" ").append(resPositions[1] + resPositions[2]);

        if (AppUtils.isTablet()) {
            activityRef.get().openFragment(23, 1);
        } else {
            // Screen 29 opens only when this game takes the subtopic from below 1.0 to at least
            // 1.0. For example, subtopicProgress 0.9 with resPositions[1] = 0.6 and
            // resPositions[2] = 0.4 sums to 1.0 and opens 29. Otherwise screen 35 opens if a
            // reward is available, else 23. Tablets always get 23.
            if (subtopicProgress < 1.0f && (resPositions[1] + resPositions[2]) >= 1.0f) {
                activityRef.get().openFragment(29, 1);
            } else {
                if (AppUtils.isRewardAvailable(context, flowerCount, shuffleEnabled)) {
                    activityRef.get().openFragment(35, 1);
                } else {
                    activityRef.get().openFragment(23, 1);
                }
            }
        }
    }

    public final void setupResultButtons(final View root, final Bundle savedInstanceState) {
        final ConstraintLayout container = root.findViewById(R.id.sizableContainer);

        final RelativeLayout trueAnswers = root.findViewById(R.id.trueAnswers);
        final RelativeLayout wrongAnswers = root.findViewById(R.id.wrongAnswers);
        final RelativeLayout layoutList = root.findViewById(R.id.layoutList);

        final ImageView colt = root.findViewById(R.id.colt);
        ImageView leftImage = root.findViewById(R.id.leftImage);
        ImageView rightImage = root.findViewById(R.id.rightImage);

        // Both images are chosen by gameType.
        leftImage.setImageResource(gameType == AnswerItem.TYPE_LIST ? 2131231854 : 2131232358);
        rightImage.setImageResource(gameType == AnswerItem.TYPE_LIST ? 2131232395 : 2131231869);

        // Only one button is dimmed: when both counts are 0, only trueAnswers gets alpha 0.5.
        if (correctCount <= 0) {
            trueAnswers.setAlpha(0.5f);
        } else if (wrongCount <= 0) {
            wrongAnswers.setAlpha(0.5f);
        }

        // Once laid out, compute the marker offsets and restore the previously opened list
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Sizes are known only after layout. The listener removes itself on its first run
                // while the fragment is added, so measuring and restoring happen once.
                if (isAdded() && root.getViewTreeObserver() != null) {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Worked example in orientation 1: trueAnswers 200 wide, wrongAnswers 200
                    // wide, colt 40 wide. leftMargin = 100 − 20 = 80, which centers colt under
                    // trueAnswers. rightMargin = 200 + 100 + 2 × padding_find − 20. The other
                    // orientation uses heights and leaves out the padding term.
                    answerOffset = orientation == 1 ? container.getMeasuredHeight() : container.getMeasuredWidth();
                    if (orientation == 1) {
                        leftMargin = Math.round(((float) trueAnswers.getMeasuredWidth() / 2) - ((float) colt.getMeasuredWidth() / 2));
                        rightMargin = trueAnswers.getMeasuredWidth() +
                                Math.round(((float) wrongAnswers.getMeasuredWidth() / 2)) +
                                getResources().getDimensionPixelSize(R.dimen.padding_find) * 2 -
                                Math.round(((float) colt.getMeasuredWidth() / 2));
                    } else {
                        rightMargin = trueAnswers.getMeasuredHeight() +
                                Math.round(((float) wrongAnswers.getMeasuredHeight() / 2)) -
                                Math.round(((float) colt.getMeasuredHeight() / 2));
                        leftMargin = Math.round(((float) trueAnswers.getMeasuredHeight() / 2)) -
                                Math.round(((float) colt.getMeasuredHeight() / 2));
                    }

                    // Reopens the list that was open before recreation. buttonState is set back to
                    // 1, and a duration of 0 makes SlideAnimation jump straight to its final
                    // state.
                    if (savedInstanceState != null && (selectedButton == 1 || selectedButton == 2)) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        if (selectedButton == 1) {
                            showAnswerList(true);
                            if (orientation == 1) {
                                params.setMargins(leftMargin, 0, 0, 0);
                            } else {
                                params.setMargins(0, leftMargin, 0, 0);
                            }
                            buttonState = 1;
                            colt.setLayoutParams(params);
                            Animation animNext = new SlideAnimation(
                                    context, root, trueAnswers, wrongAnswers, layoutList,
                                    answerOffset, buttonState, correctCount
                            );
                            animNext.setDuration(0L);
                            trueAnswers.startAnimation(animNext);
                        } else {
                            showAnswerList(false);
                            if (orientation == 1) {
                                params.setMargins(rightMargin, 0, 0, 0);
                            } else {
                                params.setMargins(0, rightMargin, 0, 0);
                            }
                            buttonState = 1;
                            colt.setLayoutParams(params);
                            Animation animNext = new SlideAnimation(
                                    context, root, wrongAnswers, trueAnswers, layoutList,
                                    answerOffset, buttonState, wrongCount
                            );
                            animNext.setDuration(0L);
                            wrongAnswers.startAnimation(animNext);
                        }
                    }
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        trueAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // With no correct answers, a tap is ignored unless this button is selected in
                // state 1 or 3, so an open list can still be closed.
                if (correctCount <= 0 && (selectedButton != 1 || (buttonState != 1 && buttonState != 3))) {
                    return;
                }

                setActiveIndex(1);

                // The list is filled before the slide starts, so it is ready when the panel opens.
                showAnswerList(true);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                if (orientation == 1) {
                    params.setMargins(leftMargin, 0, 0, 0);
                } else {
                    params.setMargins(0, leftMargin, 0, 0);
                }
                colt.setLayoutParams(params);
                new StringBuilder().append(selectedButton).append("");
                // Coming from the wrong-answers button gives state 3 with this button selected.
                // Otherwise states 0 and 2 open the list (state 1, selected 1), and states 1 and 3
                // close it (state 2, selected 0).
                if (selectedButton != 1 && selectedButton != 0) {
                    buttonState = 3;
                    selectedButton = 1;
                } else {
                    if (buttonState == 0) {
                        buttonState = 1;
                        selectedButton = 1;
                    } else if (buttonState == 1) {
                        buttonState = 2;
                        selectedButton = 0;
                    } else if (buttonState == 2) {
                        buttonState = 1;
                        selectedButton = 1;
                    } else if (buttonState == 3) {
                        buttonState = 2;
                        selectedButton = 0;
                    }
                }

                Animation animNext = new SlideAnimation(
                        context, root, trueAnswers, wrongAnswers, layoutList,
                        answerOffset, buttonState, wrongCount
                );
                animNext.setDuration(360L);
                animNext.setInterpolator(new AccelerateDecelerateInterpolator());
                // v is trueAnswers itself, so the slide runs on the tapped button with
                // wrongAnswers and layoutList passed along.
                v.startAnimation(animNext);

                animNext.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Puts the dimmed alpha back after each slide when there is nothing to
                        // list.
                        if (correctCount == 0) {
                            trueAnswers.setAlpha(0.5f);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        });

        wrongAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Same guard as the correct-answers button, with wrongCount and selection 2.
                if (wrongCount <= 0 && (selectedButton != 2 || (buttonState != 1 && buttonState != 3))) {
                    return;
                }

                setActiveIndex(1);

                showAnswerList(false);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );

                // The margin axis here comes from the current configuration's orientation, while
                // the other handlers use the orientation field.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    params.setMargins(rightMargin, 0, 0, 0);
                } else {
                    params.setMargins(0, rightMargin, 0, 0);
                }
                colt.setLayoutParams(params);

                // Same state cycle as the correct-answers button, with selection 2 in place of 1.
                if (selectedButton != 2 && selectedButton != 0) {
                    buttonState = 3;
                    selectedButton = 2;
                } else {
                    if (buttonState == 0) {
                        buttonState = 1;
                        selectedButton = 2;
                    } else if (buttonState == 1) {
                        buttonState = 2;
                        selectedButton = 0;
                    } else if (buttonState == 2) {
                        buttonState = 1;
                        selectedButton = 2;
                    } else if (buttonState == 3) {
                        buttonState = 2;
                        selectedButton = 0;
                    }
                }

                // The roles are swapped here: wrongAnswers is animated, and correctCount is
                // passed.
                Animation animNext = new SlideAnimation(
                        context, root, wrongAnswers, trueAnswers, layoutList,
                        answerOffset, buttonState, correctCount
                );
                animNext.setDuration(360L);
                animNext.setInterpolator(new AccelerateDecelerateInterpolator());
                v.startAnimation(animNext);

                animNext.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Puts the dimmed alpha back after each slide when there are no wrong
                        // items.
                        if (wrongCount == 0) {
                            wrongAnswers.setAlpha(0.5f);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        });
    }

    /**
     * Called only for TYPE_LIST. With zero or fewer flowers the button is hidden; otherwise it
     * shows "+N", for example "+5" for 5 flowers. The x2 icon is hidden in both cases and is
     * null-checked, while the flower views are not.
     */
    public final void updateFlowerButton(View root) {
        ImageView iconX2 = root.findViewById(R.id.x2Button);
        TextView count = root.findViewById(R.id.flowers_count_txt);

        LinearLayout flowers = root.findViewById(R.id.flowers_btn);

        if (flowerCount <= 0) {
            flowers.setVisibility(View.GONE);
            if (iconX2 != null) {
                iconX2.setVisibility(View.GONE);
            }
        } else {
            count.setText("+" + flowerCount);
            if (iconX2 != null) {
                iconX2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game, container, false);
    }

    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState) {
        // The trace is stopped on both exit paths: the early return when there is no context, and
        // the end of the method.
        Trace trace = PerformanceTracer.startTrace("EndGameFragment");
        super.onViewCreated(root, savedInstanceState);

        this.rootView = root;
        context = getContext();

        RelativeLayout parentContainer = root.findViewById(R.id.parentContainer);
        final EndGameCircleStar circleStar = root.findViewById(R.id.circleStar);
        RelativeLayout bottomViews = root.findViewById(R.id.bottomViews);
        LinearLayout resultContainer = root.findViewById(R.id.resultContainer);
        LinearLayout buttonsContainer = root.findViewById(R.id.buttonsContainer);

        TextView tvCorrect = root.findViewById(R.id.correct_count_txt);
        TextView tvWrong = root.findViewById(R.id.wrong_count_txt);

        final LottieAnimationView beeEmo = root.findViewById(R.id.beeEmoImage);

        LinearLayout btnBee = root.findViewById(R.id.bee_btn);
        LinearLayout btnFlowers = root.findViewById(R.id.flowers_btn);

        ImageView btnX2 = root.findViewById(R.id.x2Button);

        LinearLayout replayBtn = root.findViewById(R.id.replayBtn);
        LinearLayout nextButton = root.findViewById(R.id.continueBtn);

        TextView nextButtonTxt = root.findViewById(R.id.nextButtonTxt);

        // The views above are looked up even when there is no context; only the setup below is
        // skipped.
        if (context == null) {
            trace.stop();
            return;
        }

        if (getArguments() != null) {
            circleGameId = getArguments().getInt("CircleGameID");
            // The special type is used only in mode 8 with circle game 201 or 301. Every other
            // case uses the list type.
            gameType = gameMode == 8 && (circleGameId == 201 || circleGameId == 301) ?
                    AnswerItem.TYPE_SPECIAL : AnswerItem.TYPE_LIST;
            subtopicProgress = getArguments().getFloat("currentSubtopicProgress", 0.0f);
        }

        rewardHelper = new Analytics();

        if (getArguments() != null) {
            // If this argument is missing, gameResults stays null and calculateProgress returns 0.
            GameResultSessionHolder results = (GameResultSessionHolder) getArguments().getSerializable("gameResultSessionList");
            if (results != null) {
                gameResults = results.getResults();
            }

            // For TYPE_LIST, the counts are read from their own argument keys rather than taken
            // from the list sizes.
            if (gameType == AnswerItem.TYPE_LIST) {
                AnswerListHolder correct = (AnswerListHolder) getArguments().getSerializable("listCorrectWords");
                if (correct != null) {
                    correctWords = correct.getItems();
                }
                AnswerListHolder wrong = (AnswerListHolder) getArguments().getSerializable("listWrongWords");
                if (wrong != null) {
                    wrongWords = wrong.getItems();
                }
                correctCount = getArguments().getInt("correctAnswers");
                wrongCount = getArguments().getInt("wrongAnswers");
            } else {
                WordListHolder wordsHolder = (WordListHolder) getArguments().getSerializable("ListWords");
                if (wordsHolder != null) {
                    gameWords = wordsHolder.getItems();
                    buildAnswerLists();
                    correctCount = correctWords.size();
                    wrongCount = wrongWords.size();
                    new StringBuilder().append(correctCount).append(" ").append(wrongCount).append(" ").append(gameWords.size());
                }
            }

            // On recreation the saved flower count wins over the argument, so the value kept
            // across rotation is the one shown.
            flowerCount = savedInstanceState == null ? getArguments().getInt("localFlowers") : savedInstanceState.getInt("flowers");
            beeCount = getArguments().getInt("localBees");
        }

        // Rewards are credited and logged only on first creation, so recreating the fragment does
        // not add them again.
        if (savedInstanceState == null) {
            if (flowerCount > 0 || beeCount > 0) {
                new BeeRewardDisplay().addFlowers(context, gameKind, flowerCount, beeCount);

                if (context instanceof BaseSignInActivity) {
                    ((BaseSignInActivity) context).logVirtualCurrencyEarned(flowerCount);
                }
            }
        } else {
            // A list was open before recreation. State 2 is overwritten to 1 by the layout
            // listener when it reopens that list.
            selectedButton = savedInstanceState.getInt("selectedBtn");
            if (selectedButton == 1 || selectedButton == 2) {
                buttonState = 2;
            }
        }

        float progress = calculateProgress();
        new StringBuilder().append(topicId).append(" ")
                .append(subtopicId).append(" ")
                .append(circleGameId).append(" ")
                .append(progress).append(" ")
                .append(gameMode);

        tvCorrect.setText(String.valueOf(correctCount));
        tvWrong.setText(String.valueOf(wrongCount));

        // The bee button shows only when bees were earned and the bee reward is not disabled.
        if (beeCount > 0 && !AppUtils.isBeeRewardDisabled(context)) {
            TextView tvBeeCount = root.findViewById(R.id.bees_count_txt);

            tvBeeCount.setText("+" + beeCount);
        } else {
            btnBee.setVisibility(View.GONE);
        }

        // Flower and x2 buttons are shown only for TYPE_LIST games.
        if (gameType == AnswerItem.TYPE_LIST) {
            updateFlowerButton(root);
        } else {
            btnFlowers.setVisibility(View.GONE);
            btnX2.setVisibility(View.GONE);
        }

        nextButtonTxt.setText(getResources().getString(R.string.end_game_continue_btn));

        // Must run after the counts are set, because it reads them to dim the buttons and to size
        // the slides.
        setupResultButtons(root, savedInstanceState);

        // The progress value comes from calculateProgress above.
        circleStar.setProgress(progress);

        // On first display the blocks start hidden and the host's end-game animation reveals them.
        // On recreation the same call runs with animations off.
        if (savedInstanceState == null) {
            circleStar.setVisibility(View.INVISIBLE);
            bottomViews.setVisibility(View.INVISIBLE);
            resultContainer.setVisibility(View.INVISIBLE);
            buttonsContainer.setVisibility(View.INVISIBLE);

            ((AbstractActivity) context).playEndGameAnimation(parentContainer, beeEmo, progress, AppPreferences.isAppAnimationsEnabled(context), circleStar, bottomViews, resultContainer, buttonsContainer);

            if (!AppPreferences.isAppAnimationsEnabled(context)) {
                circleStar.setAnimated(false);
            }
        } else {
            ((AbstractActivity) context).playEndGameAnimation(parentContainer, beeEmo, progress, false, circleStar, bottomViews, resultContainer, buttonsContainer);
            circleStar.setAnimated(false);
        }

        // Mode 9 gets no replay button.
        if (gameMode == 9) {
            replayBtn.setVisibility(View.GONE);
        } else {
            // Replay resets the host's timer, reopens the same circle game, and logs the game end.
            new ClickBinder(replayBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    ((wpActivity) activityRef.get()).resetTimer();
                    ((wpActivity) activityRef.get()).openFragment(circleGameId, 1);

                    rewardHelper.logGameEnd(AppUtils.getGameName(getContext(), gameKind, circleGameId), gameKind, circleGameId);

                    if (getContext() instanceof BaseSignInActivity) {
                        String[] ids = AppUtils.getLinkParts(getContext(), gameKind, topicId, subtopicId);
                        // Content selection is logged only when the first link part is non-empty.
                        if (ids[0] != null && !ids[0].isEmpty()) {
                            ((BaseSignInActivity) getContext()).logSelectContent(
                                    gameKind,
                                    ids[0],
                                    ids[1],
                                    AppUtils.getGameName(getContext(), gameKind, circleGameId));
                        }
                    }

                    return false;
                }
            });
        }

        new ClickBinder(nextButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                // The ad counter is incremented on every Continue tap, before the next screen is
                // chosen.
                AppPreferences.incrementShowAdCount(context);
                updateGameResult();
                setActiveIndex(-1);
                return false;
            }
        });

        // tapping the screen skips the full-screen animation
        final RelativeLayout parentLayout = parentContainer;
        final RelativeLayout bottomLayout = bottomViews;
        final LinearLayout resultLayout = resultContainer;
        final LinearLayout buttonsLayout = buttonsContainer;
        // The tap skips the animation only while fullScreenAnimationView is still in the layout.
        // Removing it makes later taps do nothing.
        parentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LottieAnimationView fullScreenAnim = root.findViewById(R.id.fullScreenAnimationView);

                if (fullScreenAnim != null) {
                    AppPreferences.incrementSkipEndGameAnimation(context);

                    beeEmo.setVisibility(View.VISIBLE);
                    // The bee animation resumes from the progress the full-screen animation had
                    // reached.
                    beeEmo.setProgress(fullScreenAnim.getProgress());
                    beeEmo.playAnimation();
                    parentLayout.removeView(fullScreenAnim);

                    circleStar.setAnimated(false);

                    //fade-ins
                    bottomLayout.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.VISIBLE);
                    buttonsLayout.setVisibility(View.VISIBLE);
                    new FadeAnimator().fadeIn(bottomLayout, 350L, 0L);
                    new FadeAnimator().fadeIn(resultLayout, 350L, 0L);
                    new FadeAnimator().fadeIn(buttonsLayout, 350L, 0L);

                    // A full-screen dialog, if present, is removed together with the animation.
                    RelativeLayout signInDialog = parentLayout.findViewById(R.id.fullScreenDialog);
                    if (signInDialog != null) {
                        parentLayout.removeView(signInDialog);
                    }
                }
            }
        });

        trace.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the selection and the flower count are saved. The lists and other counts are
        // rebuilt from the arguments on recreation.
        outState.putInt("selectedBtn", selectedButton);
        outState.putInt("flowers", flowerCount);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus to receive key events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-up is handled, so a single press acts once. Key-down events pass
                    // through unhandled.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return false;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back is consumed here and turned into a GameEvent carrying the host's
                        // current screen and 1.
                        EventBus.getDefault().post(new GameEvent(activityRef.get().getCurrentGameId(), 1));
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
