/*
 * Circle menu screen that lists the games of a subtopic with their progress and opens the one the
 * player picks through the host. onViewCreated builds one CircleItem for each achievement from
 * AppUtils.getGames, using calculateProgress scaled to percent. It gives CircleMenuView those
 * items, three summary progress values, a center image and colors, then animates the menu in.
 * Selecting an item changes the title text via updateSelectedText, and clicking one calls the
 * host's onCircleGameSelected. The next button asks computeNextGameId for a game and ends the
 * session when it gets 22 or 23. A back key-up calls returnToMenu.
 */
package app.game.circle;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.animation.AnimationConfig;
import app.animation.ViewAnimator;
import app.base.BaseQuizFragment;
import compat.DrawableLoader;
import app.model.CircleItem;
import app.perf.PerformanceTracer;
import app.progress2.Achievement;
import app.progress3.ProgressTask;
import app.model.CompletedGame;
import app.signin.BaseSignInActivity;
import app.util.Analytics;
import app.util.AppUtils;
import app.util.ClickBinder;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.circleMenu.CircleMenuView;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

public class ChooseGameCircleFragment extends BaseQuizFragment {

    public CircleMenuView circleMenuView;
    /**
     * Holds the items in circle order, which is also the order computeNextGameId scans; each
     * item's id is the achievement's getStars value.
     */
    public ArrayList<CircleItem> listItems = new ArrayList<>();
    public TextViewCustom gameText;
    public String subtopicTitle2;
    /**
     * Starts empty on each view creation and is replaced by the saved value when the state is
     * restored.
     */
    public String selectedText;
    public Analytics analytics;
    /**
     * Read from the "direction" argument and defaults to 1; the delayed entry animation runs only
     * for 1.
     */
    public int direction;

    /**
     * updateSelectedText clears it 300 ms after each call.
     */
    public boolean ignoreSelection;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start_games, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view has to be focusable and focused to receive key events, so the listener is
        // reattached on every resume.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        returnToMenu();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedText", selectedText);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Trace chooseGameCircleFragment = PerformanceTracer.startTrace("ChooseGamesCircleFragment");
        super.onViewCreated(view, savedInstanceState);

        // The entrance animation runs only on first creation, not after a state restore.
        if (rightToLeft && savedInstanceState == null) {
            new ViewAnimator.AnimationBuilder(view)
                    .setConfig(new AnimationConfig().setDuration(400L))
                    .build()
                    .start();
        }

        analytics = new Analytics();

        TextView subtopicText = view.findViewById(R.id.subtopicTxt);
        LinearLayout nextGameBtn = view.findViewById(R.id.nextGameBtn);
        gameText = view.findViewById(R.id.gameTxt);

        if (getArguments() != null) {
            subtopicTitle2 = getArguments().getString("SubtopicTitleGame");
            direction = getArguments().getInt("direction", 1);
        }

        selectedText = "";
        subtopicText.setText(subtopicTitle2);

        ArrayList<Achievement> continueLearnList = AppUtils.getGames(getActivity(), AppUtils.getCurrentCourseId(getContext()), gameKind, 23, 0, gameSettings.getJumpStyle(), remainingCount);
        ProgressTask progressTask = new ProgressTask(getActivity(), AppUtils.getCurrentCourseId(getContext()));

        int max = 100;

        for (int i = 0; i < continueLearnList.size(); i++) {
            // The achievement's getStars value serves as the game id for the progress lookup, the
            // item id and the image index.
            float itemProgress = calculateProgress(progressTask, continueLearnList.get(i).getStars());
            new StringBuilder().append(continueLearnList.get(i).getTitle()).append(" ").append(itemProgress);
            // Progress is stored as a percent, for example 0.4 becomes 40. The image index strips
            // 100, 200 or 300 by gameKind, so kind 2 with id 203 uses index 3, which is
            // circle_words_3.
            listItems.add(new CircleItem(continueLearnList.get(i).getStars(), continueLearnList.get(i).getTitle(), itemProgress * max, getCircleDrawable(continueLearnList.get(i).getStars() - (gameKind == 1 ? 100 : (gameKind == 2 ? 200 : 300)))));
        }

        float[] gamesAndSessions;
        // Mode 9 uses an all-zero array, so all three summary progress values are 0.
        if (gameMode == 9) {
            gamesAndSessions = new float[3];
        } else {
            gamesAndSessions = progressTask.new ProgressCalculator().computeSyncProgress(gameKind, topicId, subtopicId, subtopicTitle);
        }

        new StringBuilder().append("subt: ").append(gamesAndSessions[0]).append(" ").append(gamesAndSessions[1]).append(" ").append(gamesAndSessions[2]);

        circleMenuView = view.findViewById(R.id.circleMenu);

        circleMenuView.setVisibility(View.INVISIBLE);

        circleMenuView.setListItems(listItems);

        // Inactive is element 2 plus element 0, active is element 2 plus element 1, and know is
        // element 2 alone. For example, {0.2, 0.3, 0.5} gives 0.7, 0.8 and 0.5.
        circleMenuView.setInactiveProgress(gamesAndSessions[2] + gamesAndSessions[0]);
        circleMenuView.setActiveProgress(gamesAndSessions[2] + gamesAndSessions[1]);
        circleMenuView.setKnowProgress(gamesAndSessions[2]);
        circleMenuView.setCenterImage(getSubtopicImageId(subtopicId));

        circleMenuView.setCircleType(1);
        circleMenuView.setHintDuration(7000L);

        applyCircleColors();

        // On this path the items are set up while the menu is invisible, and the menu is shown 400
        // ms later, the same length as the view's entrance animation. Otherwise it appears at
        // once.
        if (savedInstanceState == null && direction == 1 && rightToLeft) {
            circleMenuView.setupItems();
            circleMenuView.setAnimatingIn(true);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (circleMenuView != null) {
                        circleMenuView.setAutoSelection(true);
                        circleMenuView.setVisibility(View.VISIBLE);
                        circleMenuView.startAnimation();
                    }
                }
            }, 400L);
        } else {
            circleMenuView.setAnimatingIn(false);
            circleMenuView.setVisibility(View.VISIBLE);

            circleMenuView.setupItems();
            circleMenuView.startAnimation();
        }

        if (savedInstanceState != null) {
            selectedText = savedInstanceState.getString("selectedText");
        }

        gameText.setText(selectedText);

        circleMenuView.setOnSelectedListener(new CircleMenuView.CircleSelectionListener() {
            @Override
            public boolean onSelected(int id) {
                new StringBuilder().append("onSelected: ").append(id);

                // Id -1 changes nothing; -3 clears the text, -2 shows the subtopic title and any
                // other id shows that item's title.
                if (id != -1) {
                    updateSelectedText(id);
                }

                return false;
            }

            @Override
            public boolean onClicked(int id) {
                new StringBuilder().append("onClicked: ").append(id);

                if (getContext() != null) {
                    ((wpActivity) getContext()).resetTimer();
                }

                // Id -2 opens game 201 for kind 2 and game 301 for any other kind; any other id
                // opens that game.
                if (id == -2) {
                    activityRef.get().onCircleGameSelected((gameKind == 2 ? 201 : 301), 1);
                    if (analytics != null) {
                        analytics.logGameSelected(getActivity(), gameKind, (gameKind == 2 ? 201 : 301));
                    }
                } else {
                    activityRef.get().onCircleGameSelected(id, 1);
                    if (analytics != null) {
                        analytics.logGameSelected(getActivity(), gameKind, id);
                    }
                }


                // The content log is sent only from a BaseSignInActivity and only when the first
                // subtopic name is non-empty.
                if (getContext() instanceof BaseSignInActivity) {
                    String[] opentText = AppUtils.getSubtopicNames(getContext(), gameKind, topicId, subtopicId);
                    if (opentText[0] != null && !opentText[0].isEmpty()) {
                        ((BaseSignInActivity) getContext()).logSelectContent(gameKind, opentText[0], opentText[1], AppUtils.getGameName(getContext(), gameKind, id));
                    }
                }

                return false;
            }
        });

        new Analytics().logScreen(getActivity(), (gameKind == 2 ? "Choose Game - Words" : "Choose Game - Phrases"));

        new ClickBinder(nextGameBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                int nextId = computeNextGameId();

                // Ids 23 and 22 end the session through finishGames instead of opening a game.
                if (nextId == 23 || nextId == 22) {
                    activityRef.get().finishGames();
                } else {
                    activityRef.get().onCircleGameSelected(nextId, 1);
                    if (analytics != null) {
                        analytics.logGameSelected(getActivity(), gameKind, nextId);
                    }
                }

                return false;
            }
        });

        chooseGameCircleFragment.stop();
    }

    /**
     * Picks the next game to open. Scanning starts just after circleGameId, or at index 0 when
     * that id is 0, missing or last. It goes round the list once and takes the first item under
     * 100 percent. Mode 8 takes any such item, mode 9 skips 201 and 301, and other modes take none.
     * Ids [201, 202, 203] at [40, 100, 100] with current 202 give 201.
     */
    public final int computeNextGameId() {
        // When remainingCount is 0 the method returns 23 without scanning, so the next button ends
        // the session.
        if (remainingCount == 0) {
            return 23;
        }
        int nextId = 23;
        if (listItems != null && !listItems.isEmpty()) {
            int startIndex = 0;
            // When circleGameId is 0 or not in the list, the scan starts at index 0.
            if (this.circleGameId != 0) {
                // start after the current game; after the last one start from the first
                for (int i = 0; i < listItems.size(); i++) {
                    if (listItems.get(i).getId() == this.circleGameId) {
                        startIndex = i == listItems.size() - 1 ? 0 : i + 1;
                        break;
                    }
                }
            }
            for (int j = 0; j < listItems.size(); j++) {
                // The modulo wraps the scan around the list: with 3 items and a start of 2, it
                // visits indices 2, 0 and 1.
                CircleItem item = listItems.get((startIndex + j) % listItems.size());
                new StringBuilder().append(this.circleGameId).append(" ").append(item.getProgress()).append("");
                if (item.getProgress() < 100 && (gameMode == 8 || (gameMode == 9 && item.getId() != 201 && item.getId() != 301))) {
                    new StringBuilder().append(item.getProgress()).append(" ").append(item.getTitle());
                    nextId = item.getId();
                    break;
                }
            }
        }
        // After a scan in mode 9 that finds nothing, it falls back to 208 for kind 2 and 302
        // otherwise, so the result is never 23 on that path.
        if (gameMode == 9 && nextId == 23) {
            nextId = gameKind == 2 ? 208 : 302;
        }
        return nextId;
    }

    /**
     * In mode 9 the result is 1 if any session result has this game id and 0 otherwise; in all
     * other modes it is the ProgressCalculator's gameScore.
     */
    public final float calculateProgress(ProgressTask progressTask, int gameId) {
        float itemProgress;

        if (gameMode == 9) {
            ArrayList<CompletedGame> currentGames = activityRef.get().getSessionResults();
            float sessionProgress = 0;

            if (!currentGames.isEmpty()) {
                for (CompletedGame completedGame : currentGames) {
                    if (completedGame.getGameId() == gameId) {
                        sessionProgress = 1;
                        break;
                    }
                }
            }
            itemProgress = sessionProgress;
        } else {
            itemProgress = progressTask.new ProgressCalculator().gameScore(gameKind, topicId, subtopicId, gameId, subtopicTitle);
        }

        return itemProgress;
    }

    public final void updateSelectedText(int id) {
        if (id == -3) {
            selectedText = "";

            AppUtils.animateText(gameText, selectedText, 100);
        } else if (id == -2) {
            selectedText = subtopicTitle2;

            // The title is animated only when the shown text differs from it, ignoring case, so
            // repeated centre selections do not replay the animation.
            if (!gameText.getText().toString().equalsIgnoreCase(selectedText)) {
                AppUtils.animateText(gameText, selectedText, 100);
            }
        } else {
            // An id that matches no item leaves the text unchanged.
            for (int i = 0; i < listItems.size(); i++) {
                if (listItems.get(i).getId() == id) {
                    selectedText = listItems.get(i).getTitle();
                    AppUtils.animateText(gameText, selectedText, 100);

                    break;
                }
            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ignoreSelection = false;
            }
        }, 300);
    }

    /**
     * Has no effect when detached. Mode 9 uses the active color for the wave center; all other
     * colors are fixed resources.
     */
    public final void applyCircleColors() {

        if (getActivity() != null) {
            FragmentActivity ctx = getActivity();
            circleMenuView.setKnowColor(DrawableLoader.getColor(ctx, R.color.know_progress_color));
            circleMenuView.setMarginColor(DrawableLoader.getColor(ctx, R.color.words_circle_margin_color));
            circleMenuView.setProgressBackgroundColor(DrawableLoader.getColor(ctx, R.color.words_circle_progress_bg_color));
            circleMenuView.setProgressColor(DrawableLoader.getColor(ctx, R.color.words_circle_progress_color));
            circleMenuView.setBackgroundColor(DrawableLoader.getColor(ctx, R.color.words_circle_background_color));
            circleMenuView.setUnfinishedColor(DrawableLoader.getColor(ctx, R.color.words_circle_unfinished_color));
            circleMenuView.setFinishedColor(DrawableLoader.getColor(ctx, R.color.words_circle_finished_color));
            circleMenuView.setClickedColor(DrawableLoader.getColor(ctx, R.color.words_circle_clicked_color));
            circleMenuView.setLinesColor(DrawableLoader.getColor(ctx, R.color.words_circle_lines_color));

            circleMenuView.setWaveCenterColor(DrawableLoader.getColor(ctx, gameMode == 9 ? R.color.words_active : R.color.words_circle_wave_color_center));
            circleMenuView.setInactiveColor(DrawableLoader.getColor(ctx, R.color.words_wave_2_inactive));
            circleMenuView.setActiveColor(DrawableLoader.getColor(ctx, R.color.words_active));
        }
    }
}
