/*
 * Runs a round of word games inside one fragment container, choosing each screen from numeric game
 * ids combined with gameType, mode and sourceType. On a fresh start, onCreate goes through
 * startGameSetup (or openNextLevel when gameType is 11); on recreation it reads back the lists,
 * positions and the current fragment saved by onSaveInstanceState. loadGameItems fills gameItems
 * through GameListLoader, openGameAt picks an entry, and openNewFragment maps its id to a fragment
 * that commitFragment places in mainContentFragments. Answers arrive through onAnswerSubmitted and
 * onGameResult and are stored as CompletedGame entries in sessionResults and allResults. Past the
 * last entry, id 24 builds the end screen from those results, adjustEndGameType may substitute a
 * different end screen, and the results go to a ProgressTask. GameEvents on EventBus carry back,
 * keyboard and hide requests; the activity registers in onStart and unregisters in onDestroy.
 */
package com.norvotix.activities.baseGames;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.collections.IntArrayUtils;

import app.game.circle.BaseCircleGameFragment;
import app.game.circle.ChooseGameCircleFragment;
import app.game.circle.GameCircleListener;

import com.norvotix.turkish.R;
import com.norvotix.utils.MediaPlayerService;
import com.norvotix.widgets.SmartEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.metrics.Trace;

import app.events.Lesson;
import app.events.Section;
import app.events.Module;
import app.events.Unit;

import data.BundleWordList;

import dialogs.BaseDialog;
import dialogs.LoadingDialog;
import dialogs.LockedDialog;
import dialogs.MessageDialog;

import resources.download.ResourceWaitFragment;

import app.endgame.EndGameFavoriteFragment;
import app.endgame.EndGameFlowersFragment;
import app.endgame.EndGameGoalFragment;
import app.endgame.EndGameInviteFragment;
import app.endgame.EndGameLevelsFragment;
import app.endgame.EndGameRateFragment;
import app.endgame.EndGameStreakFragment;
import app.endgame.EndGameSubtopicFragment;
import app.endgame.ResultTwentyKFragment;

import app.sync2.FavoriteRepository;

import app.quiz.CardGameFragment;
import app.base.ListenGameFragment;
import app.base.PictureGameFragment;
import app.base.ReviewGameFragment;
import app.base.SentenceGameFragment;
import app.base.SpellGameFragment;

import app.progress2.Group;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.model.AllWordsHolder;
import app.model.AnswerItem;
import app.model.AnswerListHolder;
import app.model.CompletedGame;
import app.events.GameEvent;
import app.model.GameListHolder;
import app.model.GameListItem;
import app.model.GameResultSessionHolder;
import app.model.WordItem;
import app.model.WordListHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.perf.PerformanceTracer;

import app.placement.fragment.PlacementResultFragment;

import app.progress3.GameListLoader;
import app.progress3.ProgressTask;
import app.progress3.SettingsStore;
import app.progress3.StreakRepository;
import app.progress3.WordsLoadTask;

import app.quiz.FillInTheBlankFragment;
import app.quiz.PhraseGameFragment;
import quiz.QuizCardFragment;
import app.quiz.ReadAlongFragment;
import app.quiz.SoundGameFragment;
import app.quiz.TranslateGameFragment;
import app.quiz.WordListFragment;

import app.util.ActivityRegistry;
import app.util.Analytics;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.GameSessionManager;

import app.vocabulary.ChooseWordsFragment;
import app.vocabulary.EndGameFragment;
import app.vocabulary.FavoriteEndGameFragment;
import app.vocabulary.ListenAndChooseFragment;
import app.vocabulary.MatchWordFragment;
import app.vocabulary.VocabularyFragment;

/**
 * Activity driving the game flow. Most fields are public and are read or written by both the
 * lifecycle methods and the navigation methods, so the order of calls decides which screen and
 * which lists are current.
 */
public class wpActivity extends AbstractActivity implements GameCircleListener {
    /**
     * The static helpers below let the anonymous callbacks in this class (media connection,
     * background word loading, pause dialog) reach a given instance. Each one only forwards to the
     * matching instance member.
     */
    public static MediaBrowserCompat getMediaBrowser(wpActivity activity) {
        return activity.mediaBrowser;
    }

    public static void commitFragmentFrom(wpActivity activity, int appId, FragmentTransaction transaction,
                                          Fragment fragment, Bundle bundle, int gameId, Boolean addToBackStack) {
        activity.commitFragment(appId, transaction, fragment, bundle, gameId, addToBackStack);
    }

    public static void exitGameFrom(wpActivity activity, int appId, int fragmentId) {
        activity.exitGame(appId, fragmentId);
    }

    public static void showKeyboardFrom(wpActivity activity, SmartEditText editText) {
        activity.showSoftKeyboard(editText);
    }

    /**
     * Holds the WordsLoadTask from the latest opening of id 209/304 or 306. Each such opening
     * cancels the previous task before replacing it, and onDestroy cancels whatever is left.
     */
    public WordsLoadTask loadTask;

    /**
     * recordAnswer keeps one entry per answer key here. The list is emptied once the id-24 screen
     * has passed it on, and also by exitGame, restoreGame and resetGame.
     */
    public ArrayList<CompletedGame> sessionResults = new ArrayList<>(); //lista cu rezultatele jocurilor din sesiunea curenta
    /**
     * Keyed by circle id, game id and word id across rounds. clearSessionResults removes the
     * entries that match the current session.
     */
    public ArrayList<CompletedGame> allResults = new ArrayList<>(); //lista cu toate rezultatele
    /**
     * Tree of Lesson, then Unit, then Section. It comes from the intent extras (gameType 8 only)
     * or from saved state, and seekNextUnanswered walks it from the three position fields below.
     */
    public ArrayList<Lesson> dashboardTopics;
    /**
     * Rebuilt by every loadGameItems call. The indices given to openGameAt, openNewFragment and
     * onLevelCompleted point into this list.
     */
    public ArrayList<GameListItem> gameItems; //lista de jocuri de pe un cerc

    /**
     * The fragment committed last, tagged "game_" plus currentGameId. onSaveInstanceState stores
     * it under that tag and onCreate looks it up the same way.
     */
    public Fragment currentFragment;
    public MediaBrowserCompat mediaBrowser;
    public MessageDialog pauseDialog;
    public GameListLoader gameListLoader;
    public ProgressTask progressHelper;
    /**
     * Indices of a Lesson in dashboardTopics, a Unit within it and a Section within that Unit.
     * Together they mark where seekNextUnanswered starts scanning.
     */
    public int topicPosition, subtopicPosition, subtopicRowPosition;
    public SmartEditText answerEditText;

    /**
     * levelFragmentOpened becomes true when adjustEndGameType picks end screen 27 and is cleared
     * when the id-24 screen opens, so 27 is offered at most once per round.
     */
    public boolean dialogPauseOpened = false, levelFragmentOpened = false;
    /**
     * pauseTimer adds elapsed time to inAppDuration. A resumeTimeMillis of 0 means the timer is
     * stopped, so repeated pause calls add nothing.
     */
    public long inAppDuration = 0L, resumeTimeMillis = 0L;
    /**
     * openNewFragment sets these when id 24 is reached. adjustEndGameType clears each one once it
     * has used it to pick end screen 31 (goal) or 30 (streak).
     */
    public boolean showStreak = false, showGoal = false;
    /**
     * sessionFavCount is the favorite count at the start of the round and newFavCount the count
     * taken at the end screen; their difference decides end screen 34. currentWpIndex is the step
     * counter for advanceProgress.
     */
    public int sessionFavCount = 0, newFavCount = 0, lastReviewIndex = 0, currentWpIndex = 0;

    /**
     * For gameType 8, the sum of the second and third values from computeSyncProgress. It reaches
     * the end screen as "currentSubtopicProgress".
     */
    public float subtopicProgress;

    public wpActivity() {
        // The registry holds only a WeakReference, so that entry alone does not keep a destroyed
        // activity from being garbage collected.
        ActivityRegistry.register(new WeakReference<>(this));

        FirebaseCrashlytics.getInstance().setCustomKey("LocaleUtils", "LocaleUtils");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The trace starts before super.onCreate and stops at the end of this method, so it covers
        // both the restore path and the fresh-start path.
        Trace trace = PerformanceTracer.startTrace("wpActivity");

        super.onCreate(savedInstanceState);

        // Built from the current gameType, levelId, categoryId, title, topic and subtopic values.
        // restoreGame builds a new one after changing topic and subtopic.
        gameListLoader = new GameListLoader(this, gameType, levelId, categoryId, gameTitle, topicId, subtopicId, settings);
        progressHelper = new ProgressTask(this, levelId);

        // Only the second and third values feed subtopicProgress here. startGameSetup and exitGame
        // use the first value to choose between the chooser and a direct start.
        if (gameType == 8) {
            ProgressTask.ProgressCalculator calculator = progressHelper.new ProgressCalculator();
            float[] stats = calculator.computeSyncProgress(gameId, topicId, subtopicId, gameTitle);
            subtopicProgress = stats[1] + stats[2];
        }

        // Restore path: every key matches one written in onSaveInstanceState. A missing holder
        // leaves the field at its initial value, for example an empty sessionResults.
        if (savedInstanceState != null) {

            GameListHolder holder = (GameListHolder) savedInstanceState.getSerializable("listGames");
            if (holder != null) {
                gameItems = holder.getList();
            }

            GameResultSessionHolder holder3 = (GameResultSessionHolder) savedInstanceState.getSerializable("gameResultSessionList");
            if (holder3 != null) {
                sessionResults = holder3.getList();
            }

            GameResultSessionHolder holder4 = (GameResultSessionHolder) savedInstanceState.getSerializable("gameResultAllList");
            if (holder4 != null) {
                allResults = holder4.getList();
            }

            topicPosition = savedInstanceState.getInt("topicPosition");
            subtopicPosition = savedInstanceState.getInt("subtopicPosition");
            subtopicRowPosition = savedInstanceState.getInt("subtopicRowPosition");

            // The dashboard tree is saved wrapped in a Module, and only its lessons are read back.
            Module holder5 = (Module) savedInstanceState.getSerializable("wpDashboardListData");
            if (holder5 != null) {
                dashboardTopics = holder5.getLessons();
            }

            levelFragmentOpened = savedInstanceState.getBoolean("levFrOpened", false);

            currentGameId = savedInstanceState.getInt("GameID");

            dialogPauseOpened = savedInstanceState.getBoolean("dialogPauseOpened");
            inAppDuration = savedInstanceState.getLong("inAppDuration", 0L);

            FragmentManager fm = getSupportFragmentManager();

            // The fragment was saved under its "game_" plus id tag, so currentGameId has to be
            // restored first. A null result, when no fragment was saved, leaves the container as
            // the fragment manager restored it.
            currentFragment = fm.getFragment(savedInstanceState, "game_" + currentGameId);

            showStreak = savedInstanceState.getBoolean("showStreak", false);

            showGoal = savedInstanceState.getBoolean("showGoal", showGoal);

            sessionFavCount = savedInstanceState.getInt("curSesFavCount", 0);

            lastReviewIndex = savedInstanceState.getInt("lastReviewIndex", 0);
            currentWpIndex = savedInstanceState.getInt("currentWpIndex", 0);

            WordListHolder holderWords = (WordListHolder) savedInstanceState.getSerializable("listWordsID");
            if (holderWords != null) {
                words = holderWords.getList();
            }

            // Replaces the container with the recovered fragment under the same tag, so later
            // saves and lookups by tag still find it.
            if (currentFragment != null) {
                fm.beginTransaction().replace(R.id.mainContentFragments, currentFragment, "game_" + currentGameId).commit();
            }

            // A pause dialog that was open before recreation is shown again for the restored game
            // id.
            if (dialogPauseOpened)
                showPauseDialog(currentGameId);

        } else {

            // gameType 11 runs levels from GameSessionManager instead of building a game list.
            if (gameType == 11) {

                // While resources are missing, a ResourceWaitFragment gets five fixed arguments
                // with no ranges. Its fourth argument, 2, is the same one openNextLevel uses;
                // openNewFragment passes 1 or 3 instead.
                if (AppUtils.needsPlacementResources(this)) {

                    updateHeader(2, 100,
                            getResources().getString(R.string.downloading_wait_message_1),
                            true);

                    Bundle bundle = new Bundle();
                    bundle.putInt("resource_arg_1", 2);
                    bundle.putInt("resource_arg_2", 201);
                    bundle.putInt("resource_arg_3", 1);
                    bundle.putInt("resource_arg_4", 2);
                    bundle.putInt("resource_arg_5", AppUtils.getPlacementLanguageId(this));

                    ResourceWaitFragment resourceWaitFragment = new ResourceWaitFragment();
                    resourceWaitFragment.setRanges(null);

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // Commits with game id 0 and addToBackStack false, so currentGameId becomes 0
                    // and commitFragment leaves the header alone.
                    commitFragment(0, ft, resourceWaitFragment, bundle, 0, false);

                } else {
                    openNextLevel();
                }

            } else {
                // For gameType 10, counts how many of the round's words are already favorites.
                // adjustEndGameType later compares a fresh count against this baseline.
                if (gameType == 10) {

                    if (words != null && !words.isEmpty()) {
                        FavoriteRepository favoriteRepository = new FavoriteRepository(this);

                        for (WordItem item : words) {
                            if (favoriteRepository.isFavorite(this, gameId, item.getWordId())) {
                                sessionFavCount++;
                            }
                        }
                    }
                }

                // Only gameType 8 reads its dashboard positions and tree from the launching
                // intent.
                if (getIntent().getExtras() != null && gameType == 8) {

                    topicPosition = getIntent().getExtras().getInt("topicPosition");
                    subtopicPosition = getIntent().getExtras().getInt("subtopicPosition");
                    subtopicRowPosition = getIntent().getExtras().getInt("subtopicRowPosition");

                    Module holder6 = (Module) getIntent().getExtras().getSerializable("wpDashboardListData");
                    if (holder6 != null) {
                        dashboardTopics = holder6.getLessons();
                    }
                }

                // Chooses and opens the first screen of the round.
                startGameSetup();

                new StringBuilder()
                        .append("TopicID:").append(topicId)
                        .append(", SubtopicID:").append(subtopicId)
                        .append(", GameType:").append(gameType)
                        .append(", CircleGameID:").append(circleGameId)
                        .append(", GameID:").append(currentGameId)
                        .append(", AppID:").append(gameId)
                        .append(", listWordsID.size():").append(words.size());

                if (dialogPauseOpened)
                    showPauseDialog(currentGameId);
            }
        }

        // Ends the performance trace started at the top of onCreate.
        trace.stop();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending background word load before teardown.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // Matches the guarded register in onStart.
        EventBus.getDefault().unregister(this);

        // commitAllowingStateLoss is used because state may already have been saved by this point,
        // and a plain commit after onSaveInstanceState throws IllegalStateException.
        if (currentFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(currentFragment).commitAllowingStateLoss();
        }

        super.onDestroy();

        // Releases the media service connection opened by bindMediaService, if there is one.
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
    }

    /**
     * Fills gameItems for the id given and opens index 0. If nothing was built, it opens currentId
     * itself. Under gameType 8 or special mode, ids 216/312 use buildPracticeList and other ids
     * use buildQuestionSet. gameType 9 uses buildGameSet and takes circleGameId from the first
     * entry. sourceType 11/12 forces circle 201 (gameId 2) or 301. Everything else uses
     * buildGameList with the stage ids.
     */
    public void loadGameItems(int currentId, int direction) {
        gameItems = new ArrayList<>();

        if (gameType == 8 || isSpecialMode()) {
            if (currentId == 216 || currentId == 312) {
                gameItems = gameListLoader.buildPracticeList(this, gameId, words);
            } else {
                gameItems = gameListLoader.buildQuestionSet(gameId, words, circleGameId, currentId);
                new StringBuilder().append(words == null || words.isEmpty()).append(" ");
            }
        } else if (gameType == 9) {
            gameItems = gameListLoader.buildGameSet(gameId, words, mode);

            if (!gameItems.isEmpty()) {
                circleGameId = gameItems.get(0).getGameId();
            } else {
                // An empty gameType 9 set sends the user to the chooser, id 23.
                openNewFragment(gameId, 23, -1, 1, true);
            }

        } else if (sourceType == 11 || sourceType == 12) {

            // Example: gameId 2 gives circle 201; any other gameId gives 301.
            circleGameId = gameId == 2 ? 201 : 301;

            gameItems = gameListLoader.buildQuestionSet(gameId, words, circleGameId, currentId);

        } else {
            gameItems = gameListLoader.buildGameList(words, circleGameId, getStageIds());
        }

        // Example: gameId 2, currentId 202, every word answered, so it retries with 201. If 201
        // also yields nothing, the exclusion of 201 stops the recursion and openNewFragment(2,
        // 201, -1, direction, true) runs instead. Ids 23, 201 and 301 are excluded so this
        // recursion happens at most once.
        if (gameItems == null || gameItems.isEmpty()) {
            // everything answered: fall back to the default circle game of the app
            if (allAnswered() && currentId != 23 && currentId != 201 && currentId != 301) {
                if (gameId != 2) {
                    currentId = 301;
                } else {
                    currentId = 201;
                }

                loadGameItems(currentId, direction);
            } else {
                openNewFragment(gameId, currentId, -1, direction, true);
            }
        } else {
            // Passing true as levelStatus also makes openNewFragment apply the slide animation.
            openGameAt(0, true);
        }
    }

    /**
     * Converts the stage list stored for stageId into the int[] that buildGameList expects.
     */
    public final int[] getStageIds() {
        return IntArrayUtils.toIntArray(AppPreferences.getStageList(this, stageId));
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused is set, pauseTimer stops counting, so time in the background is not added
        // to inAppDuration. onResume restarts the timer.
        paused = true;

        pauseTimer();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the activity returns to the foreground, but unregistering happens
        // only in onDestroy. EventBus throws if the same subscriber registers twice, hence the
        // check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        // Rebuilds the pause dialog's window when the flag says it should be showing.
        if (dialogPauseOpened && pauseDialog != null) {
            pauseDialog.recreateDialog();
        }

        // Restarts the in-app timer that pauseTimer reads.
        resumeTimeMillis = AppUtils.currentTimeMillis();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Each list goes in a Serializable holder, and the keys must match the ones onCreate
        // reads.
        savedInstanceState.putSerializable("listGames", new GameListHolder(gameItems));
        savedInstanceState.putSerializable("gameResultSessionList", new GameResultSessionHolder(sessionResults));
        savedInstanceState.putSerializable("gameResultAllList", new GameResultSessionHolder(allResults));
        savedInstanceState.putBoolean("dialogPauseOpened", dialogPauseOpened);
        savedInstanceState.putInt("GameID", currentGameId);
        savedInstanceState.putInt("topicPosition", topicPosition);
        savedInstanceState.putInt("subtopicPosition", subtopicPosition);
        savedInstanceState.putInt("subtopicRowPosition", subtopicRowPosition);
        savedInstanceState.putSerializable("wpDashboardListData", new Module(dashboardTopics));
        savedInstanceState.putBoolean("levFrOpened", levelFragmentOpened);
        savedInstanceState.putLong("inAppDuration", inAppDuration);
        savedInstanceState.putBoolean("showStreak", showStreak);
        savedInstanceState.putBoolean("showGoal", showGoal);
        savedInstanceState.putInt("curSesFavCount", sessionFavCount);
        savedInstanceState.putSerializable("listWordsID", new WordListHolder(words));
        savedInstanceState.putInt("lastReviewIndex", lastReviewIndex);
        savedInstanceState.putInt("currentWpIndex", currentWpIndex);

        FragmentManager fm = getSupportFragmentManager();

        // Stores the fragment only while the manager still finds it under its tag, because
        // putFragment on a fragment the manager does not hold throws IllegalStateException.
        if (currentFragment != null
                && currentFragment.getTag() != null
                && fm.findFragmentByTag(currentFragment.getTag()) != null)
            fm.putFragment(savedInstanceState, currentFragment.getTag(), currentFragment);
    }

    /**
     * Disconnects any earlier browser, then connects to MediaPlayerService. Once connected, it
     * installs a MediaControllerCompat built from the session token as this activity's controller.
     * In this class only the mode-111 vocabulary screen calls it.
     */
    public final void bindMediaService() {

        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }

        mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MediaPlayerService.class)
                , new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                // This MediaControllerCompat no longer throws RemoteException, so no try is needed.
                MediaSessionCompat.Token token = wpActivity.getMediaBrowser(wpActivity.this).getSessionToken();
                // The static accessor reads mediaBrowser from inside the anonymous callback, which
                // has already been assigned by the time connect() reports back.
                MediaControllerCompat mediaController = new MediaControllerCompat(wpActivity.this, token);
                MediaControllerCompat.setMediaController(wpActivity.this, mediaController);
            }

            @Override
            public void onConnectionFailed() {

            }

            @Override
            public void onConnectionSuspended() {

            }


        }, null);

        mediaBrowser.connect();
    }

    /**
     * Returns false for a null or empty word list, so an empty round never triggers the fallback
     * in loadGameItems. It is true only when every WordItem reports isAnswered.
     */
    public final boolean allAnswered() {
        if (words != null && !words.isEmpty()) {
            for (WordItem item : words) {
                new StringBuilder().append(item.isAnswered()).append(" ");
                if (!item.isAnswered()) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns false only when the result is 1 or 2 and the word already has a session entry.
     * Example: word 7 is present and result is 2, so false; result 0 gives true; a word with no
     * entry gives true.
     */
    public final boolean isNotAnswered(int wordId, int result) {
        for (CompletedGame sessionResult : sessionResults) {
            if (sessionResult.getWordId() == wordId) {
                if (result == 1 || result == 2) {
                    return false;
                }
            }
        }

        return true;
    }

    public int getGameId() {
        return gameId;
    }

    public int getCircleGameId() {
        return circleGameId;
    }

    public int getCurrentGameId() {
        return currentGameId;
    }

    public int getGameType() {
        return gameType;
    }

    public ArrayList<CompletedGame> getSessionResults() {
        return allResults;
    }

    public long getInAppDuration() {
        return inAppDuration;
    }

    public int getLevelId() {
        return levelId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getMode() {
        return mode;
    }

    public boolean isReview() {
        return isReview;
    }

    public int getSubtopicId() {
        return subtopicId;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getGameTitle() {
        return gameTitle;
    }

    /**
     * For gameType 8, loads all words if none are present. Then a positive first
     * computeSyncProgress value together with unanswered words opens the chooser (23); otherwise
     * the round starts directly on 201 (gameId 2) or 301. gameType 9 opens the chooser in special
     * mode and otherwise builds its list. sourceType 11/12 takes the start id from the first
     * word's app id.
     */
    public final void startGameSetup() {
        if ((words == null || words.isEmpty()) && gameType == 8) {
            words = gameListLoader.loadAllWords(gameId);
        }

        // Both bars are turned off for the whole round.
        setTopBarEnabled(false);
        setBottomBarEnabled(false);

        new StringBuilder().append(gameType).append(" ").append(sourceType)
                .append(" ").append(gameId).append(" ").append(mode);

        if (gameType == 8) {
            ProgressTask.ProgressCalculator calculator = progressHelper.new ProgressCalculator();
            float[] stats = calculator.computeSyncProgress(gameId, getTopicId(), getSubtopicId(), getGameTitle());
            new StringBuilder().append(stats[0]).append(" ").append(stats[1]).append(" ")
                    .append(stats[2]).append(" ").append(getTopicId()).append(" ")
                    .append(getSubtopicId());
            // Example: first value 0.4 with 5 words left opens the chooser. A first value of 0, or
            // no words left, starts the full round at 201/301.
            boolean needsFullReview = stats[0] <= 0 || countRemainingWords() == 0;
            if (!needsFullReview) {
                currentGameId = 23;
                String title = getResources().getString(R.string.choose_game_title);
                updateHeader(gameId, currentGameId, title, false);
                openNewFragment(gameId, currentGameId, -1, 1, true);
            } else {
                int startId = (gameId == 2) ? 201 : 301;

                currentGameId = startId;
                circleGameId = startId;

                loadGameItems(startId, 0);
            }
            return;
        }

        if (gameType == 9) {
            if (isSpecialMode()) {
                currentGameId = 23;
                String title = getResources().getString(R.string.choose_game_title);
                updateHeader(gameId, currentGameId, title, false);
                openNewFragment(gameId, currentGameId, -1, 1, true);
            } else {
                // Builds the gameType 9 list from the current game id.
                loadGameItems(currentGameId, 0);
            }
            return;
        }

        if (sourceType == 11 || sourceType == 12) {
            // Requires at least one word, because the start circle comes from the app id of the
            // first word.
            int startId = (words.get(0).getAppId() == 2) ? 201 : 301;

            currentGameId = startId;
            circleGameId = startId;

            loadGameItems(startId, 0);
            return;
        }

        loadGameItems(currentGameId, 0);
    }

    /**
     * Maps a stored game state to the one shown. Example: state 5 becomes 4 when sound or
     * transliteration mode is 1, otherwise 3; state 3 becomes 0 under the same condition; other
     * states pass through.
     */
    @Override
    public Integer getGameIdAt(int index) {
        // This local gameId shadows the field of the same name; the field is not changed here.
        int gameId = AppUtils.getGameState(this, index, levelId);

        if (gameId == 5) {
            if (settings.getSoundMode() == 1 || settings.resolveTransitionMode(this) == 1) {
                gameId = 4;
            } else {
                gameId = 3;
            }
        } else if (gameId == 3) {
            if (settings.getSoundMode() == 1 || settings.resolveTransitionMode(this) == 1) {
                gameId = 0;
            }
        }

        return gameId;
    }

    /**
     * Moves topicId, subtopicId, both titles and the three positions to the next Section whose
     * progress, getBounds().getY() plus getPaddingTop(), is below 1. Example: 0.6 + 0.3 = 0.9 is
     * taken; 0.7 + 0.3 = 1.0 is skipped. Sections with id -146 are passed over. reviewId only
     * chooses the analytics screen name.
     */
    public final void seekNextUnanswered(int reviewId) {
        if (dashboardTopics == null || dashboardTopics.isEmpty()) return;

        boolean isFound = false;

        for (int i = topicPosition; i < dashboardTopics.size(); i++) {
            Lesson topic = dashboardTopics.get(i);

            if (topic.getUnits() != null) {
                boolean checkRest = false;

                // Only the starting topic resumes at the saved unit, and only the starting unit
                // resumes at the saved section. Every later topic or unit starts from 0.
                for (int j = (i == topicPosition ? subtopicPosition : 0); j < topic.getUnits().size(); j++) {
                    Unit subtopic = topic.getUnits().get(j);
                    for (int k = (i == topicPosition && j == subtopicPosition ? subtopicRowPosition : 0); k < subtopic.getSections().size(); k++) {
                        Section row = subtopic.getSections().get(k);

                        if (row.getId() != -146) {
                            // In later topics, the first section whose progress is below 1 is
                            // taken.
                            if (i != topicPosition) {

                                float progress = row.getBounds().getY() + row.getBounds().getPaddingTop();
                                new StringBuilder().append("2. ").append(topic.getTitle())
                                        .append(" ").append(row.getTitle())
                                        .append(" ").append(progress).append(" ").append(row.getBounds().getPaddingTop());

                                if (progress < 1) {
                                    topicId = topic.getId();
                                    subtopicId = row.getId();
                                    topicTitle = topic.getTitle();
                                    subtopicTitle = row.getTitle();
                                    topicPosition = i;
                                    subtopicPosition = j;
                                    subtopicRowPosition = k;
                                    isFound = true;
                                    // This break leaves only the section loop. The isFound checks
                                    // after each outer loop carry the exit outward.
                                    break;
                                }
                            } else {
                                // in the current topic, only rows after the current subtopic are considered
                                if (row.getId() == subtopicId) {
                                    // Marks the current subtopic. Only sections after it, within
                                    // the starting topic, can be picked.
                                    checkRest = true;
                                } else if (checkRest) {
                                    float progress = row.getBounds().getY() + row.getBounds().getPaddingTop();

                                    new StringBuilder().append("1. ").append(topic.getTitle())
                                            .append(" ").append(row.getTitle())
                                            .append(" ").append(progress).append(" ").append(row.getBounds().getPaddingTop());

                                    if (progress < 1) {
                                        topicId = topic.getId();
                                        subtopicId = row.getId();
                                        topicTitle = topic.getTitle();
                                        subtopicTitle = row.getTitle();
                                        topicPosition = i;
                                        subtopicPosition = j;
                                        subtopicRowPosition = k;
                                        isFound = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (isFound) {
                        break;
                    }
                }
            }

            if (isFound) {
                break;
            }
        }

        // With nothing found, it wraps to the first section of the first unit of the first topic,
        // which must then exist and have units and sections.
        if (!isFound) {
            topicPosition = 0;
            subtopicPosition = 0;
            subtopicRowPosition = 0;
            topicId = dashboardTopics.get(topicPosition).getId();
            subtopicId = dashboardTopics.get(topicPosition).getUnits().get(subtopicPosition).getSections().get(subtopicRowPosition).getId();
            topicTitle = dashboardTopics.get(topicPosition).getTitle();
            subtopicTitle = dashboardTopics.get(topicPosition).getUnits().get(subtopicPosition).getSections().get(subtopicRowPosition).getTitle();
        }

        Analytics analytics = new Analytics();
        // A reviewId of 2 logs the words screen name; any other value logs the phrases screen
        // name.
        analytics.logScreen(this, reviewId == 2 ? "Vocabulary Game - Words" : "Vocabulary Game - Phrases");
    }

    public boolean isSpecialMode() {
        // gameType 9 with mode 3 or 6. These rounds return to the chooser instead of finishing.
        return gameType == 9 && (mode == 3 || mode == 6);
    }

    /**
     * Called with the circle picked on the chooser. modeId becomes the animation direction in
     * loadGameItems.
     */
    public void onCircleGameSelected(int circleId, int modeId) {
        lastReviewIndex = 0;
        circleGameId = circleId;
        new StringBuilder().append("onCircleGameSelected: ").append(circleGameId);
        loadGameItems(circleId, modeId);
    }

    /**
     * gameType 11 either opens the next level or marks the course ready and shows the result.
     * Other types step to the next index, using -1 after the last. Example: 4 items and index 3
     * gives -1, and openGameAt then opens end screen 24; index 1 gives 2. It always returns false.
     */
    public boolean onLevelCompleted(int levelId, int index, ArrayList<Integer> gameItemList, ArrayList<Integer> circleList, boolean levelStatus) {

        if (gameType == 11) {
            if (GameSessionManager.getInstance(this).hasNextLevel()) {
                openNextLevel();
            } else {
                AppPreferences.setPlacementLevelReady(this, AppUtils.getCurrentCourseId(this));
                openPlacementResult();
            }

        } else {
            index = index >= gameItems.size() - 1 ? -1 : index + 1;

            openGameAt(index, levelStatus);
        }

        return false;
    }

    @Override
    public void onCircleDismissed() {
        handleDismiss();
    }

    @Override
    public void onGameResult(int appId, int gameId, int wordId, String text, int result) {
        // Only the second score value, the wrong count, is applied here, and nothing is recorded.
        // onAnswerSubmitted is the path that records answers.
        int[] data = AppUtils.computeScore(this, appId, circleGameId, gameId, wordId, text, result);
        applyWrongScore(data[1]);

        updateGameHeader(appId, gameId, true, false);
    }

    public void openFragment(int fragmentId, int direction) {
        new StringBuilder().append(this.circleGameId).append(" openFragment: ").append(fragmentId).append("");
        // Thin entry point that rebuilds the list for the given id.
        loadGameItems(fragmentId, direction);
    }

    public boolean shouldShowExitDialog(int gameId) {
        // The exit dialog appears only for scored games that have already earned local bees or
        // flowers.
        return AppUtils.isScoredGame(gameId) && (getLocalBees() > 0 || getLocalFlowers() > 0);
    }

    /**
     * Scores the answer with AppUtils.computeScore, then records it. For gameType 10 the correct
     * index is forced to 0 before updateProgress2.
     */
    public void onAnswerSubmitted(int appId, int index, int circleId, int gameId, int wordId, String text, int result) {
        int[] data = AppUtils.computeScore(this, appId, circleId, gameId, wordId, text, result);

        int correctIndex = gameType != 10 ? data[0] : 0;

        int wrongIndex = data[1];

        // gameType 11 also saves every answer to GameSessionManager.
        if (gameType == 11) {
            GameSessionManager.getInstance(this).saveAnswer(appId, wordId, result);
        }

        new StringBuilder().append(correctIndex)
                .append(" ").append(wrongIndex).append(" indexGame:").append(index)
                .append(" rAnswer: ").append(result).append(" ")
                .append(circleId).append(" ").append(gameId).append(" ").append(wordId);

        // recordAnswer assumes both lists exist, so they are recreated here if null.
        if (sessionResults == null)
            sessionResults = new ArrayList<>();

        if (allResults == null)
            allResults = new ArrayList<>();

        // For 201/301, an index other than -2, or a word that already has a counted entry, records
        // an uncounted entry and only when isNotAnswered allows it. Otherwise the answer updates
        // both progress values and the header and is recorded as counted. Example: index -2 for an
        // uncounted word takes the counted path.
        if (gameId == 201 || gameId == 301) {
            if (index != -2 || hasCorrectAnswer(wordId)) {
                if (isNotAnswered(wordId, result)) {
                    CompletedGame answerItem = new CompletedGame(appId, topicId, subtopicId, circleId, gameId, wordId, text, result, false);
                    recordAnswer(answerItem);
                }
            } else {
                updateProgress2(correctIndex);
                updateProgress3(wrongIndex);

                updateGameHeader(appId, gameId, true, false);

                CompletedGame answerItem = new CompletedGame(appId, topicId, subtopicId, circleId, gameId, wordId, text, result, true);

                recordAnswer(answerItem);
            }
        } else {
            // Answers from every other game are always recorded as counted and update both
            // progress values and the header.
            CompletedGame answerItem = new CompletedGame(appId, topicId, subtopicId, circleId, gameId, wordId, text, result, true);

            recordAnswer(answerItem);

            updateProgress2(correctIndex);

            updateProgress3(wrongIndex);

            updateGameHeader(appId, gameId, true, false);
        }
    }

    /**
     * True when any session entry for this word has isCounted set, whatever its result value.
     */
    public final boolean hasCorrectAnswer(int wordId) {
        for (CompletedGame item : sessionResults) {
            new StringBuilder().append(item.getText()).append(" ").append(item.isCounted());
            if (item.getWordId() == wordId && item.isCounted()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The first entry for a key wins and later duplicates are dropped. allResults is keyed by
     * circle, game and word id. sessionResults uses circle and word id while the activity's
     * circleGameId is 216 or 312, and circle, game and word id otherwise. Example: in circle 216,
     * word 5 answered in two different games is stored once.
     */
    public final void recordAnswer(CompletedGame answerItem) {
        if (allResults.isEmpty()) {
            allResults.add(answerItem);
        } else {
            boolean isFound = false;

            for (int i = 0; i < allResults.size(); i++) {
                if (allResults.get(i).getCircleId() == answerItem.getCircleId()
                        && allResults.get(i).getGameId() == answerItem.getGameId()
                        && allResults.get(i).getWordId() == answerItem.getWordId()
                ) {
                    isFound = true;
                }
            }

            if (!isFound) {
                allResults.add(answerItem);
            }
        }

        if (!sessionResults.isEmpty()) {
            boolean isFound = false;
            for (int i = 0; i < sessionResults.size(); i++) {
                // The check reads the activity's circleGameId, not the circle id stored on the
                // answer.
                if (circleGameId == 216 || circleGameId == 312) {
                    if (sessionResults.get(i).getCircleId() == answerItem.getCircleId()
                            && sessionResults.get(i).getWordId() == answerItem.getWordId()) {
                        isFound = true;
                    }
                } else {
                    if (sessionResults.get(i).getCircleId() == answerItem.getCircleId()
                            && sessionResults.get(i).getGameId() == answerItem.getGameId()
                            && sessionResults.get(i).getWordId() == answerItem.getWordId()) {
                        isFound = true;
                    }
                }
            }

            new StringBuilder().append(isFound).append(" ").append(answerItem.getText());

            if (!isFound) {
                sessionResults.add(answerItem);
            }
        } else {
            answerItem.getText();
            sessionResults.add(answerItem);
        }
    }

    /**
     * gameType 11 always finishes, setting result 888 when topicId is 666. Back from the chooser
     * (23) goes back when canGoBack allows it; otherwise it marks games closed and finishes. Back
     * from any other screen shows the pause dialog, if not already open, for scored games with
     * earnings, and otherwise exits directly.
     */
    public void onBackRequested(int gameId, int backFragmentId) {

        new StringBuilder().append(gameId).append(" ").append(backFragmentId);

        if (gameType == 11) {
            if (topicId == 666) {
                setResult(888);
            }

            finish();
        } else {
            if (backFragmentId == 23) {

                if (canGoBack()) {
                    goBack();
                } else {
                    AppPreferences.markGamesClosed(this);
                    finish();
                }

            } else {
                if (shouldShowExitDialog(backFragmentId)) {
                    if (!dialogPauseOpened) {
                        showPauseDialog(backFragmentId);
                    }
                } else {
                    exitGame(gameId, backFragmentId);
                }
            }
        }
    }

    /**
     * Only rewrites 24, and each stage runs only while the value is still 24, so the first match
     * wins in this order: 27, 31, 30, 32, 34, 28. Example: with both showGoal and showStreak set,
     * the result is 31 and only showGoal is cleared, so the next end screen can become 30.
     */
    public final int adjustEndGameType(int currentId, int defaultType) {
        if (!isReview && AppPreferences.getSettingByKey(this, 0, "ch") == 0 && defaultType == 24 && !levelFragmentOpened) {
            if (circleGameId == 201 || circleGameId == 301) {
                // For premium users, the first qualifying end only increments the counter. Later
                // ends can switch to 27 when sub-games exist.
                if (AppPreferences.isPremiumUser(this)) {
                    int subtopicEndCountPreferences = AppPreferences.getCounter(this, "vocabulary_end_game_premium");
                    if (subtopicEndCountPreferences > 0) {
                        int subGamesSize = AppUtils.countSubGames(this, currentId, this.levelId, this.gameTitle);
                        if (subGamesSize > 0) {
                            defaultType = 27;
                            levelFragmentOpened = true;
                        }
                    } else {
                        AppPreferences.incrementCounter(this, "vocabulary_end_game_premium");
                    }
                }
            }
        }

        if (defaultType == 24 && showGoal) {
            defaultType = 31;
            showGoal = false;
        }

        if (defaultType == 24 && showStreak) {
            defaultType = 30;
            showStreak = false;
        }

        if (defaultType == 24) {
            // The invite screen needs both invite preferences, a non-zero invite count and a
            // signed-in user.
            if (AppPreferences.isEndGameInvite(this) && AppPreferences.isEndGameInviteSession(this)) {
                if (AppUtils.getInviteCount(this) != 0 && AppUtils.isSignedIn(this)) {
                    defaultType = 32;
                }
            }
        }

        new StringBuilder().append(circleGameId).append(" ").append(defaultType).append(" ").append(AppPreferences.isEndGameFavorite(this));

        if (defaultType == 24) {
            if (circleGameId == 201 || circleGameId == 301) {
                if (AppPreferences.isEndGameFavorite(this) && AppUtils.isSignedIn(this)) {
                    if (SettingsStore.getInstance(this).hasFavorites(AppUtils.getCurrentCourseId(this))) {

                        // Counts favorites again now, under the app id passed in as currentId.
                        // Example: baseline 3 and now 5 gives screen 34, and case 34 then moves
                        // the baseline to 5.
                        newFavCount = 0;
                        FavoriteRepository favoriteRepository = new FavoriteRepository(this);

                        for (WordItem item : words) {
                            if (favoriteRepository.isFavorite(this, currentId, item.getWordId())) {
                                newFavCount++;
                            }
                        }

                        new StringBuilder().append(sessionFavCount).append(" ").append(newFavCount);

                        if (newFavCount - sessionFavCount > 0) {
                            defaultType = 34;
                        }
                    }
                }
            }
        }

        if (defaultType == 24) {
            // The flowers screen is considered only for gameType 8 with a positive streakCount.
            if (streakCount > 0 && gameType == 8) {
                if (AppUtils.shouldShowFlowers(this, isReview, statsHelper.getFlowerCounts(this)[0])) {
                    defaultType = 28;
                }
            }
        }

        return defaultType;
    }

    public final void exitGame(int gameId, int gameTypeFromDialog) {

        // Removes this session's answers from allResults as well, so an abandoned round leaves no
        // trace in either list.
        clearSessionResults();

        // Mode 111 lets the vocabulary screen handle its own exit.
        if (mode == 111) {

            if (currentFragment != null && currentFragment instanceof VocabularyFragment) {
                ((VocabularyFragment) currentFragment).onExitRequested();
            }

        } else if (gameType == 8) {
            ProgressTask.ProgressCalculator calculator = progressHelper.new ProgressCalculator();
            float[] stats = calculator.computeSyncProgress(gameId, getTopicId(), getSubtopicId(), getGameTitle());
            // Finishes when the round was a full start and the exit comes from 201/301. Otherwise
            // it removes the current game and returns to the chooser.
            boolean needsFullReview = stats[0] <= 0 || countRemainingWords() == 0;
            if (needsFullReview && (gameTypeFromDialog == 201
                    || gameTypeFromDialog == 301)) {
                finish();
            } else {
                if (currentFragment != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(currentFragment).commit();
                }

                openFragment(23, -1);
            }

        } else if (gameType == 10) {
            finish();
        } else if (gameType == 9) {
            // gameType 9 in special mode returns to the chooser; other gameType 9 rounds finish.
            if (isSpecialMode()) {
                openFragment(23, -1);
            } else {
                finish();
            }
        }
    }

    /**
     * Does nothing once the activity is finishing. It applies animations, may detour to a resource
     * wait screen, builds the arguments, then maps currentId to a fragment. When the access check
     * fails, a ResourceWaitFragment with three arguments is shown instead.
     */
    public void openNewFragment(int gameId, int currentId, int index, int arrowType, boolean showBackButton) {
        if (isFinishing())
            return;

        new StringBuilder().append(gameId).append(" ").append(circleGameId).append(" openNewFragment: ").append(currentId);
        new StringBuilder().append(currentId).append(" ").append(index).append(" ").append(arrowType);

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        Bundle bundle = new Bundle();

        // arrowType 1 slides forward, except into the chooser (23), which appears without
        // animation. Any other arrowType slides backward. No animation is set when showBackButton
        // is false.
        if (showBackButton) {
            if (arrowType == 1) {
                if (currentId != 23) {
                    ft.setCustomAnimations(R.animator.slide_in_from_right
                            , R.animator.slide_out_to_left);
                }
            } else {
                ft.setCustomAnimations(R.animator.slide_in_from_left
                        , R.animator.slide_out_to_right);
            }
        }


        // gameType 10 checks resources for the current word ranges. A result of 2 asks the user to
        // confirm exit and stops; 1 or 3 shows the wait screen with fourth argument 1; any other
        // value continues.
        if (gameType == 10) {
            int section = AppUtils.getCurrentCourseId(this);
            ArrayList ranges = AppUtils.toRanges(words);
            int download = AppUtils.checkResources(this, section, ranges);

            new StringBuilder().append(download).append(" ");
            switch (download) {
                case 2:
                    if (AppPreferences.isDownloadPromptPending(this)) {
                        AppPreferences.setDownloadPromptPending(this, false);
                    }

                    showExitConfirm();

                    return;
                case 1:
                case 3:

                    if (AppPreferences.isDownloadPromptPending(this)) {
                        AppPreferences.setDownloadPromptPending(this, false);
                    }

                    updateHeader(gameId, 100,
                            getResources().getString(R.string.downloading_wait_message_1),
                            true);

                    bundle.putInt("resource_arg_1", gameId);
                    bundle.putInt("resource_arg_2", currentId);
                    bundle.putInt("resource_arg_3", arrowType);
                    bundle.putInt("resource_arg_4", 1);
                    bundle.putInt("resource_arg_5", section);

                    ResourceWaitFragment resourceWaitFragment = new ResourceWaitFragment();
                    resourceWaitFragment.setRanges(ranges);
                    commitFragment(gameId, ft, resourceWaitFragment, bundle, currentId, false);
                    return;
            }
        }

        // Mode 111 checks its own resources. A result of 1 or 3 shows the wait screen with fourth
        // argument 3.
        if (mode == 111) {
            int section = AppUtils.getPlacementLanguageId(this);
            ArrayList ranges = AppUtils.toRanges(words);
            int download = AppUtils.checkPlacementResources(this, gameId, section, ranges);

            if (download == 1 || download == 3) {

                updateHeader(gameId, 100,
                        getResources().getString(R.string.downloading_wait_message_1),
                        true);

                bundle.putInt("resource_arg_1", gameId);
                bundle.putInt("resource_arg_2", currentId);
                bundle.putInt("resource_arg_3", arrowType);
                bundle.putInt("resource_arg_4", 3);
                bundle.putInt("resource_arg_5", section);

                ResourceWaitFragment resourceWaitFragment = new ResourceWaitFragment();
                resourceWaitFragment.setRanges(ranges);
                commitFragment(gameId, ft, resourceWaitFragment, bundle, currentId, false);
                return;
            }
        }

        // Arguments come from gameItems at that index. nextGameID is the next entry's id, or 0 for
        // the last entry. Example: 3 items at index 2 gives nextGameID 0.
        if (index > -1) {
            bundle.putInt("nextGameID", index + 1 < gameItems.size() ? gameItems.get(index + 1).getGameId() : 0);
            bundle.putInt("indexGame", index);
            bundle.putString("TitleGame", gameItems.get(index).getTitle());
            bundle.putInt("CircleGameID", gameItems.get(index).getCircleId());
            bundle.putSerializable("ListWords", new WordListHolder(gameItems.get(index).getWords()));

            // The header is told whether the id differs from the one currently shown.
            boolean openNewFragment = currentGameId != currentId;

            updateHeader(gameId, currentId,
                    gameItems.get(index).getTitle(),
                    openNewFragment);

        } else {
            // With no index, the game gets the whole word list and the current circle.
            bundle.putInt("indexGame", 0);
            bundle.putInt("CircleGameID", circleGameId);
            bundle.putSerializable("ListWords", new WordListHolder(words));
        }

        // The chooser and mode 111 always pass; any other id needs isGameAccessible.
        if (currentId == 23 || isGameAccessible() || mode == 111) {
            if (!AppUtils.isDemoMode()) {

                // The first time 24 is reached in a round, the timer stops and today's stored
                // duration is read. Zero stored time with streaks enabled sets showStreak. The
                // goal is minutes times 60000 ms. Example: goal 10 gives 600000; stored 420000
                // plus session 200000 is 620000, which sets showGoal if the other two checks hold.
                if (currentId == 24 && !showStreak && !showGoal) {

                    pauseTimer();

                    StreakRepository streakRepository = new StreakRepository();
                    long reviewTimes = streakRepository.getDuration(this, levelId, AppUtils.getCurrentDayTime());

                    if (reviewTimes == 0 && AppPreferences.isStreakEnabled(this)) {
                        showStreak = true;
                    }

                    reviewTimes += getInAppDuration();

                    long goalTargetMillis = settings.resolveGoalCount(this) * 1000 * 60;
                    if (!showGoal && AppPreferences.isDailyGoalEnabled(this)
                            && AppPreferences.isNewGoalDay(this)
                            && reviewTimes >= goalTargetMillis) {
                        showGoal = true;
                    }

                    // Session time is added to the stored duration and the timer resets, so the
                    // same time is never added twice.
                    if (getInAppDuration() > 0) {
                        streakRepository.addDuration(this, levelId, getInAppDuration());
                        resetTimer();
                    }
                }

                // Runs for every id but changes only 24. The first argument is the app id, which
                // adjustEndGameType uses for the favorites and sub-game lookups.
                currentId = adjustEndGameType(gameId, currentId);
            }

            switch (currentId) {
                case 23:
                    // Returning to the chooser restarts the progress step count and refreshes the
                    // scores.
                    currentWpIndex = 0;
                    refreshScores();

                    updateHeader(gameId, currentId,
                            getResources().getString(R.string.choose_game_title),
                            true);

                    // Topic titles and direction are added only when the activity was launched
                    // with extras.
                    if (getIntent() != null && getIntent().getExtras() != null) {
                        bundle.putInt("AppID", gameId);
                        bundle.putString("TopicTitleGame", topicTitle);
                        bundle.putString("SubtopicTitleGame", subtopicTitle);
                        bundle.putInt("direction", arrowType);
                        bundle.putSerializable("ListWords", new WordListHolder(words));
                    }

                    commitFragment(gameId, ft, new ChooseGameCircleFragment(), bundle, currentId, true);
                    break;
                case 201:
                case 301:
                    VocabularyFragment fragment = new VocabularyFragment();

                    // Mode 111 also connects the media service and turns on hands-free mode for
                    // the vocabulary screen.
                    if (mode == 111) {
                        bindMediaService();
                        fragment.enableHandsFree();
                    }

                    commitFragment(gameId, ft, fragment, bundle, currentId, true);
                    break;
                case 202:
                    commitFragment(gameId, ft, new ReviewGameFragment(), bundle, currentId, true);
                    break;
                case 208:
                case 302:
                    commitFragment(gameId, ft, new ChooseWordsFragment(), bundle, currentId, true);
                    break;
                case 209:
                case 304:
                    // Cancels any earlier loader first. Under 100 words, the words are taken
                    // synchronously from the task. Otherwise the fragment is committed from the
                    // listener after the background load, using the same transaction and bundle
                    // captured here.
                    if (loadTask != null)
                        loadTask.cancel(true);
                    loadTask = new WordsLoadTask(this, gameId,
                            gameType,
                            levelId, categoryId,
                            topicId, subtopicId,
                            settings, words);

                    if (words.size() < 100) {
                        bundle.putSerializable("allListWords", new AllWordsHolder(loadTask.getAllWords()));
                        commitFragment(gameId, ft, new MatchWordFragment(), bundle, currentId, true);
                    } else {
                        // large word lists are loaded in the background
                        LoadingDialog loading = new LoadingDialog();
                        loading.show(this, 500L);

                        int finalCircleId = currentId;
                        loadTask = new WordsLoadTask(this, gameId,
                                gameType,
                                levelId, categoryId,
                                topicId, subtopicId,
                                settings, words);
                        loadTask.setListener(new WordsLoadTask.Listener() {
                            @Override
                            public void onLoaded(Group groupHolder) {
                                loading.dismiss();
                                bundle.putSerializable("allListWords", new AllWordsHolder(groupHolder.getItems()));
                                commitFragmentFrom(
                                        wpActivity.this,
                                        gameId,
                                        ft,
                                        new MatchWordFragment(),
                                        bundle,
                                        finalCircleId,
                                        true);
                            }
                        });
                        loadTask.execute(currentId);
                    }

                    break;
                case 212:
                    commitFragment(gameId, ft, new CardGameFragment(), bundle, currentId, true);
                    break;
                case 213:
                    commitFragment(gameId, ft, new ListenGameFragment(), bundle, currentId, true);
                    break;
                case 214:
                case 303:
                    commitFragment(gameId, ft, new ListenAndChooseFragment(), bundle, currentId, true);
                    break;
                case 216:
                    // Ids 216 and 312 open no fragment themselves; they rebuild the list, which
                    // for gameType 8 or special mode goes through buildPracticeList.
                    loadGameItems(216, 1);
                    break;
                case 217:
                    commitFragment(gameId, ft, new SpellGameFragment(), bundle, currentId, true);
                    break;
                case 218:
                    commitFragment(gameId, ft, new PictureGameFragment(), bundle, currentId, true);
                    break;
                case 219:
                    commitFragment(gameId, ft, new SentenceGameFragment(), bundle, currentId, true);
                    break;
                case 305:
                    commitFragment(gameId, ft, new ReadAlongFragment(), bundle, currentId, true);
                    break;
                case 306:
                    if (loadTask != null)
                        loadTask.cancel(true);
                    loadTask = new WordsLoadTask(this, gameId,
                            gameType,
                            levelId, categoryId,
                            topicId, subtopicId,
                            settings, words);

                    // Same size rule as 209/304, but WordListFragment receives the option data
                    // instead of all words.
                    if (words.size() < 100) {
                        bundle.putSerializable("dataList", new BundleWordList(loadTask.getDataList()));
                        commitFragment(gameId, ft, new WordListFragment(), bundle, currentId, true);
                    } else {
                        LoadingDialog loading = new LoadingDialog();
                        loading.show(this, 500L);
                        int finalCircleId = currentId;
                        loadTask = new WordsLoadTask(this, gameId,
                                gameType,
                                levelId, categoryId,
                                topicId, subtopicId,
                                settings, words);
                        loadTask.setListener(new WordsLoadTask.Listener() {
                            @Override
                            public void onLoaded(Group groupHolder) {
                                loading.dismiss();
                                bundle.putSerializable("dataList", new BundleWordList(groupHolder.getOptions()));
                                commitFragmentFrom(
                                        wpActivity.this,
                                        gameId,
                                        ft,
                                        new WordListFragment(),
                                        bundle,
                                        finalCircleId,
                                        true);
                            }
                        });
                        loadTask.execute(currentId);
                    }
                    break;
                case 307:
                    commitFragment(gameId, ft, new FillInTheBlankFragment(), bundle, currentId, true);
                    break;
                case 308:
                    commitFragment(gameId, ft, new TranslateGameFragment(), bundle, currentId, true);
                    break;
                case 309:
                    commitFragment(gameId, ft, new PhraseGameFragment(), bundle, currentId, true);
                    break;
                case 310:
                    commitFragment(gameId, ft, new SoundGameFragment(), bundle, currentId, true);
                    break;
                case 311:
                    commitFragment(gameId, ft, new QuizCardFragment(), bundle, currentId, true);
                    break;
                case 312:
                    loadGameItems(312, 1);
                    break;
                case 24:
                    lastReviewIndex = 0;
                    currentWpIndex = 0;

                    // Special-mode rounds on circle 201/301 go back to the chooser instead of
                    // showing results.
                    if (isSpecialMode()
                            && (circleGameId == 201 || circleGameId == 301)) {
                        openFragment(23, 1);
                        break;
                    }

                    // While the activity is registered, this event reaches onMessageEvent as type
                    // 3 and hides the keyboard.
                    EventBus.getDefault().post(new GameEvent(3));

                    new StringBuilder().append(gameType).append(" ").append(circleGameId).append(" ").append(currentId);

                    // The review title is used only for gameType 9 when skipReviewTitle is not
                    // set.
                    String reviewTitle = gameType == 9 && !skipReviewTitle ? getResources().getString(R.string.end_game_title_review) : getResources().getString(R.string.end_game_title);

                    updateHeader(gameId, 24,
                            reviewTitle,
                            true);

                    levelFragmentOpened = false;

                    // Type 10 with sourceType 11 (play) or 12 (practice) gets the favorites variant of the end screen.
                    if (gameType == 10 && (sourceType == 11 || sourceType == 12)) {
                        currentFragment = new FavoriteEndGameFragment();
                    } else {
                        currentFragment = new EndGameFragment();
                    }

                    // Results 1 and 2 count as correct and 0 as wrong. The correct list is
                    // filtered against the wrong list; the second call only de-duplicates the
                    // wrong list.
                    ArrayList<AnswerItem> correctWords = buildAnswers(true);
                    ArrayList<AnswerItem> wrongWords = buildAnswers(false);

                    correctWords = filterAnswers(correctWords, wrongWords, true);
                    wrongWords = filterAnswers(correctWords, wrongWords, false);

                    bundle.putInt("CircleGameID", circleGameId);
                    bundle.putSerializable("listCorrectWords", new AnswerListHolder(correctWords));
                    bundle.putSerializable("listWrongWords", new AnswerListHolder(wrongWords));
                    bundle.putInt("correctAnswers", correctWords.size());
                    bundle.putInt("wrongAnswers", wrongWords.size());
                    bundle.putInt("localFlowers", getLocalFlowers());
                    bundle.putInt("localBees", getLocalBees());
                    // A copy is passed because sessionResults is cleared below; the ArrayList copy
                    // keeps the fragment's list intact.
                    bundle.putSerializable("gameResultSessionList", new GameResultSessionHolder(new ArrayList<>(sessionResults)));
                    bundle.putFloat("currentSubtopicProgress", subtopicProgress);
                    bundle.putSerializable("ListWords", new WordListHolder(words));

                    currentFragment.setArguments(bundle);
                    currentGameId = currentId;

                    new StringBuilder().append("localFlowers: ").append(getLocalFlowers()).append(" ").append(getLocalBees());

                    // Progress is saved in the background from another copy, except in mode 8 or
                    // demo mode. The session list is cleared either way once it has entries.
                    if (sessionResults != null && !sessionResults.isEmpty()) {
                        if (mode != 8) {
                            if (!AppUtils.isDemoMode()) {
                                new ProgressTask(
                                        this,
                                        levelId,
                                        new ArrayList<>(sessionResults),
                                        gameType,
                                        levelLimit,
                                        gameTitle
                                ).execute();
                            }
                        }

                        sessionResults.clear();

                        refreshScores();
                    }

                    // Committed directly rather than through commitFragment, so circleGameId and
                    // the header are left as set above.
                    ft.replace(R.id.mainContentFragments, currentFragment, "game_" + currentGameId).commitAllowingStateLoss();

                    break;
                case 27:
                    updateHeader(gameId, currentId,
                            "",
                            true);

                    bundle.putInt("AppID", gameId);
                    bundle.putInt("CircleGameID", circleGameId);

                    commitFragment(gameId, ft, new EndGameLevelsFragment(), bundle, currentId, true);
                    break;
                case 28:
                    updateHeader(gameId, currentId,
                            getResources().getString(R.string.end_game_title),
                            true);

                    commitFragment(gameId, ft, new EndGameFlowersFragment(), bundle, currentId, true);
                    break;
                case 29:
                    updateHeader(gameId, currentId,
                            getResources().getString(R.string.end_game_title),
                            true);

                    bundle.putInt("SubtopicID", subtopicId);

                    commitFragment(gameId, ft, new EndGameSubtopicFragment(), bundle, currentId, true);
                    break;
                case 30:
                    bundle.putInt("AppID", gameId);
                    updateHeader(gameId, currentId,
                            getResources().getString(R.string.str_ga_ti),
                            true);
                    commitFragment(gameId, ft, new EndGameStreakFragment(), bundle, currentId, true);
                    break;
                case 31:
                    updateHeader(gameId, currentId,
                            getResources().getString(R.string.dg_ga_ti),
                            true);
                    commitFragment(gameId, ft, new EndGameGoalFragment(), bundle, currentId, true);
                    break;
                case 32:
                    updateHeader(gameId, currentId,
                            getResources().getString(R.string.str_in_ti),
                            true);
                    commitFragment(gameId, ft, new EndGameInviteFragment(), bundle, currentId, true);
                    break;
                case 33:
                    updateHeader(gameId, currentId,
                            getResources().getString(R.string.e_g_r_ti),
                            true);
                    commitFragment(gameId, ft, new EndGameRateFragment(), bundle, currentId, true);
                    break;
                case 34:
                    updateHeader(gameId, currentId,
                            getResources().getString(R.string.e_g_fa_sh),
                            true);

                    bundle.putInt("curSesFavCount", sessionFavCount);

                    commitFragment(gameId, ft, new EndGameFavoriteFragment(), bundle, currentId, true);

                    // The baseline moves to the new count, so the next end screen only reacts to
                    // favorites added after this one.
                    sessionFavCount = newFavCount;
                    break;
                case 35:
                    bundle.putInt("AppID", gameId);
                    updateHeader(gameId, currentId,
                            getResources().getString(R.string.eg_20k_t),
                            true);
                    commitFragment(gameId, ft, new ResultTwentyKFragment(), bundle, currentId, true);
                    break;
            }
        } else {
            // Access denied: the wait screen gets only three arguments and no ranges.
            updateHeader(gameId, 100,
                    getResources().getString(R.string.downloading_wait_message_1),
                    true);

            bundle.putInt("resource_arg_1", gameId);
            bundle.putInt("resource_arg_2", currentId);
            bundle.putInt("resource_arg_3", arrowType);

            commitFragment(gameId, ft, new ResourceWaitFragment(), bundle, currentId, false);
        }

    }

    /**
     * Both lists are de-duplicated first. For gameType 8 they are returned as they are. Otherwise
     * a word drops out of the correct list if it appears anywhere in the wrong list. Example:
     * correct [5, 7, 7] and wrong [7] give correct [5] and wrong [7].
     */
    public final ArrayList<AnswerItem> filterAnswers(ArrayList<AnswerItem> correctWords, ArrayList<AnswerItem> wrongWords, boolean isCorrect) {
        ArrayList<AnswerItem> newList = new ArrayList<>();
        ArrayList<AnswerItem> workingCorrectWords = new ArrayList<>(removeDuplicates(correctWords));
        ArrayList<AnswerItem> workingWrongWords = new ArrayList<>(removeDuplicates(wrongWords));

        if (gameType == 8) {
            if (isCorrect) {
                return workingCorrectWords;
            } else {
                return workingWrongWords;
            }
        } else {
            if (isCorrect) {
                // a word counts as correct only if it was never answered wrong
                for (int i = 0; i < workingCorrectWords.size(); i++) {
                    boolean isFound = false;
                    for (int j = 0; j < workingWrongWords.size(); j++) {
                        if (workingCorrectWords.get(i).getWordId() == workingWrongWords.get(j).getWordId()) {
                            isFound = true;
                            break;
                        }
                    }

                    if (!isFound) {
                        newList.add(workingCorrectWords.get(i));
                    }
                }
                return newList;
            } else {
                return workingWrongWords;
            }
        }
    }

    /**
     * Keeps the first entry for each word id in its original order, comparing every entry with
     * those kept so far. Example: ids [3, 4, 3] give [3, 4].
     */
    public final ArrayList<AnswerItem> removeDuplicates(ArrayList<AnswerItem> list) {
        ArrayList<AnswerItem> newList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            if (!newList.isEmpty()) {
                boolean isFound = false;

                for (int j = 0; j < newList.size(); j++) {
                    if (list.get(i).getWordId() == newList.get(j).getWordId()) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    newList.add(list.get(i));
                }
            } else {
                newList.add(list.get(i));
            }
        }

        return newList;
    }

    /**
     * Walks allResults backward so that removing index i does not shift entries not yet visited.
     * An entry goes when any session entry matches its circle, game and word id. The session list
     * is then emptied.
     */
    public final void clearSessionResults() {
        if (sessionResults != null && !sessionResults.isEmpty() && allResults != null && !allResults.isEmpty()) {
            for (int i = allResults.size() - 1; i >= 0; --i) {
                CompletedGame allItem = allResults.get(i);
                for (CompletedGame sessionItem : sessionResults) {
                    if (allItem.getCircleId() == sessionItem.getCircleId()
                            && allItem.getGameId() == sessionItem.getGameId()
                            && allItem.getWordId() == sessionItem.getWordId()) {
                        allResults.remove(i);
                        break;
                    }
                }
            }
        }

        if (sessionResults != null && !sessionResults.isEmpty()) {
            sessionResults.clear();
        }
    }

    /**
     * gameType 9 uses every session entry; other types use only entries for the current topic and
     * subtopic ids. Results other than 0, 1 and 2 appear in neither list.
     */
    public final ArrayList<AnswerItem> buildAnswers(boolean isCorrect) {
        ArrayList<AnswerItem> itemList = new ArrayList<>();

        if (sessionResults != null && !sessionResults.isEmpty()) {
            for (CompletedGame item : sessionResults) {
                if (gameType == 9
                        || (topicId == item.getTopicId()
                        && subtopicId == item.getSubtopicId())) {
                    if (isCorrect) {
                        if (item.getResult() == 1 || item.getResult() == 2) {
                            AnswerItem answerItem = new AnswerItem(
                                    item.getWordId(),
                                    item.getText(),
                                    AppUtils.getWordText(this, item.getAppId(), categoryId, item.getWordId()),
                                    AppUtils.getWordTranslation(this, levelId, item.getAppId(), item.getWordId())
                            );
                            itemList.add(answerItem);
                        }
                    } else {
                        if (item.getResult() == 0) {
                            AnswerItem answerItem = new AnswerItem(
                                    item.getWordId(),
                                    item.getText(),
                                    AppUtils.getWordText(this, item.getAppId(), categoryId, item.getWordId()),
                                    AppUtils.getWordTranslation(this, levelId, item.getAppId(), item.getWordId())
                            );
                            itemList.add(answerItem);
                        }
                    }
                }
            }
        }

        return itemList;
    }

    /**
     * Zero for a null or empty word list.
     */
    public final int countRemainingWords() {
        int remaining = 0;
        if (words != null && !words.isEmpty()) {
            for (WordItem item : words) {
                if (!item.isAnswered()) {
                    remaining++;
                }
            }
        }
        return remaining;
    }

    /**
     * Supplies the denominator for advanceProgress and needs gameItems and words to be set.
     * Entries in category 3 add the unanswered words, or the full word count for ids 209/306/304
     * under gameType 9; other entries add their own word count. Example: 4 unanswered plus an
     * entry with 6 words gives 10.
     */
    public final int countTotalWords() {
        int wordCount = 0;
        for (GameListItem item : gameItems) {
            if (AppUtils.getGameCategory(getGameId(), item.getGameId()) == 3) {
                if (getGameType() != 9 || (item.getGameId() != 209 && item.getGameId() != 306 && item.getGameId() != 304)) {
                    for (WordItem word : words) {
                        if (!word.isAnswered()) {
                            wordCount++;
                        }
                    }
                } else {
                    wordCount += words.size();
                }
            } else {
                wordCount += item.getWords().size();
            }
        }

        return wordCount;
    }

    public final void commitFragment(int gameId, FragmentTransaction ft, Fragment fragment,
                                     Bundle bundle, int newGameId, Boolean addToBackStack) {


        // Does nothing while finishing, for a fragment already added, or for a null transaction.
        if (isFinishing() || fragment.isAdded() || ft == null)
            return;

        currentFragment = fragment;
        fragment.setArguments(bundle);

        currentGameId = newGameId;

        // For gameType 9 and 10, the circle follows the game that was just opened.
        if (gameType == 9 || gameType == 10) {
            circleGameId = newGameId;
        }

        // Replaces rather than adds, so only one game fragment is ever in the container, tagged
        // for onSaveInstanceState.
        ft.replace(R.id.mainContentFragments, currentFragment, "game_" + currentGameId).commitAllowingStateLoss();

        // Typing games keep the keyboard; all others post the event that hides it.
        if (!AppUtils.isTypingGame(newGameId)) {
            EventBus.getDefault().post(new GameEvent(3));
        }

        // The flag does not touch the fragment back stack; it only controls the header update.
        // Rounds on 216/312 show the circle id instead of the single game's id.
        if (addToBackStack) {
            int gameId2 = circleGameId == 216 || circleGameId == 312 ? circleGameId : currentGameId;
            updateGameHeader(gameId, gameId2,
                    false, false);
        }
    }

    public void showExitConfirm() {
        LockedDialog dialog = new LockedDialog(this);

        dialog.showDialog(true);

        // The first option finishes with result 888. The second leaves the activity as it is.
        dialog.setListener(new LockedDialog.LockedDialogListener() {
            @Override
            public boolean onFirstOption() {
                setResult(888);
                finish();
                return false;
            }

            @Override
            public boolean onSecondOption() {
                return false;
            }
        });
    }

    /**
     * When a dashboard tree exists, moves to the next unfinished section, clears the session,
     * refreshes scores and recomputes progress. The loader is always rebuilt because it captured
     * the old topic and subtopic ids, and then all words are reloaded.
     */
    public void restoreGame() {
        if (dashboardTopics != null) {
            seekNextUnanswered(gameId);

            if (sessionResults != null) {
                sessionResults.clear();
            }

            refreshScores();

            if (gameType == 8) {
                if (progressHelper != null) {
                    ProgressTask.ProgressCalculator calculator = progressHelper.new ProgressCalculator();
                    float[] stats = calculator.computeSyncProgress(gameId, topicId, subtopicId, gameTitle);
                    subtopicProgress = stats[1] + stats[2];
                }
            }
        }

        gameListLoader = new GameListLoader(this, gameType, levelId, categoryId, gameTitle, topicId, subtopicId, settings);
        words = gameListLoader.loadAllWords(gameId);

        startGameSetup();
    }

    /**
     * Results are cleared only when a dashboard list exists; either way the round starts again
     * from its first game (the end screen's Learn).
     */
    public void resetGame() {
        resetCount = 0;
        streakCount = 0;
        // sourceType 12 sends rounds that are neither gameType 8 nor 9 through startGameSetup's
        // start-from-first-word branch.
        sourceType = 12;

        if (dashboardTopics != null) {
            if (sessionResults != null) {
                sessionResults.clear();
            }

            if (allResults != null) {
                allResults.clear();
            }
        }

        startGameSetup();
    }

    /**
     * Restarts the timer from now with nothing accumulated.
     */
    public void resetTimer() {
        inAppDuration = 0L;
        resumeTimeMillis = AppUtils.currentTimeMillis();
    }

    /**
     * Example: resumed at 10000 ms and now 25000 ms adds 15000. Zeroing resumeTimeMillis means a
     * second call adds nothing until onResume.
     */
    public final void pauseTimer() {
        if (resumeTimeMillis > 0L) {
            inAppDuration += (AppUtils.currentTimeMillis() - resumeTimeMillis);
            resumeTimeMillis = 0L;
        }
    }

    public void openNextLevel() {

        // The app id goes into the gameId field. The local levelId, which shadows the field, holds
        // GameSessionManager's game id and selects the fragment below.
        gameId = GameSessionManager.getInstance(this).getAppId();
        int levelId = GameSessionManager.getInstance(this).getGameId();
        int stageId = GameSessionManager.getInstance(this).getStageId(gameId);

        words = gameListLoader.loadLevelWords(gameId, stageId);

        // A level without items in the course ends the test on its result.
        if (words.isEmpty()) {
            AppPreferences.setPlacementLevelReady(this, AppUtils.getCurrentCourseId(this));
            openPlacementResult();
            return;
        }

        Bundle bundle = new Bundle();

        // A level whose files are not on the device waits for them (its ranges) on the placement
        // wait screen, as the first level does; once they are in place this opens the level again.
        ArrayList ranges = AppUtils.toRanges(words);
        if (AppUtils.checkPlacementResources(this, gameId, AppUtils.getPlacementLanguageId(this), ranges) != 0) {
            updateHeader(gameId, 100, getResources().getString(R.string.downloading_wait_message_1), true);
            bundle.putInt("resource_arg_1", gameId);
            bundle.putInt("resource_arg_2", levelId);
            bundle.putInt("resource_arg_3", stageId);
            bundle.putInt("resource_arg_4", 2);
            bundle.putInt("resource_arg_5", AppUtils.getPlacementLanguageId(this));
            ResourceWaitFragment resourceWaitFragment = new ResourceWaitFragment();
            resourceWaitFragment.setRanges(ranges);
            commitFragment(0, getSupportFragmentManager().beginTransaction(), resourceWaitFragment, bundle, 0, false);
            return;
        }

        // Ids with no case in the switch commit nothing.
        bundle.putSerializable("ListWords", new WordListHolder(words));

        updateHeader(gameId, levelId,
                AppUtils.getLevelTitle(this, gameId, levelId),
                true);

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        // Every level slides in forward.
        ft.setCustomAnimations(R.animator.slide_in_from_right
                , R.animator.slide_out_to_left);

        switch (levelId) {
            case 201:
            case 301:
                commitFragment(gameId, ft, new VocabularyFragment(), bundle, levelId, true);
                break;
            case 202:
                commitFragment(gameId, ft, new ReviewGameFragment(), bundle, levelId, true);
                break;
            case 208:
            case 302:
                commitFragment(gameId, ft, new ChooseWordsFragment(), bundle, levelId, true);
                break;
            case 209:
            case 304:
                commitFragment(gameId, ft, new MatchWordFragment(), bundle, levelId, true);
                break;
            case 212:
                commitFragment(gameId, ft, new CardGameFragment(), bundle, levelId, true);
                break;
            case 213:
                commitFragment(gameId, ft, new ListenGameFragment(), bundle, levelId, true);
                break;
            case 214:
            case 303:
                commitFragment(gameId, ft, new ListenAndChooseFragment(), bundle, levelId, true);
                break;
            case 305:
                commitFragment(gameId, ft, new ReadAlongFragment(), bundle, levelId, true);
                break;
            case 306:
                commitFragment(gameId, ft, new WordListFragment(), bundle, levelId, true);
                break;
            case 307:
                commitFragment(gameId, ft, new FillInTheBlankFragment(), bundle, levelId, true);
                break;
            case 308:
                commitFragment(gameId, ft, new TranslateGameFragment(), bundle, levelId, true);
                break;
            case 309:
                commitFragment(gameId, ft, new PhraseGameFragment(), bundle, levelId, true);
                break;
            case 310:
                commitFragment(gameId, ft, new SoundGameFragment(), bundle, levelId, true);
                break;
            case 311:
                commitFragment(gameId, ft, new QuizCardFragment(), bundle, levelId, true);
                break;
        }
    }

    /**
     * Without an availability checker, every game is refused. gameType 8 and 9 check the current
     * gameId; other types need both 2 and 3 to be available.
     */
    private boolean isGameAccessible() {
        if (availabilityChecker != null) {
            switch (gameType) {
                case 8:
                case 9:
                    return availabilityChecker.isAvailable(gameId, levelId);
                default:
                    return availabilityChecker.isAvailable(2, levelId)
                            && availabilityChecker.isAvailable(3, levelId);
            }
        }

        return false;
    }

    /**
     * gameType 8 gets the full pause layout; other types get the exit layout. The left button
     * exits the game for the id given. The right button closes the dialog and, after 400 ms, asks
     * for the keyboard with a null field, which reuses the last answer field.
     */
    public void showPauseDialog(int gameTypeFromDialog) {

        pauseDialog = new MessageDialog(this);

        if (gameType == 8) {
            pauseDialog.showFull(
                    getResources().getString(R.string.dialog_pause_game_title),
                    getResources().getString(R.string.dialog_pause_game_message),
                    getResources().getString(R.string.dialog_pause_game_question),
                    getResources().getString(R.string.button_yes),
                    getResources().getString(R.string.button_no),
                    false,
                    R.drawable.ic_button_no);

        } else {
            pauseDialog.showWithImage(getResources().getString(R.string.dialog_review_exit_title),
                    getResources().getString(R.string.dialog_review_exit_message),
                    getResources().getString(R.string.button_yes),
                    getResources().getString(R.string.button_no),
                    false,
                    R.drawable.ic_button_no);
        }

        setDialogOpened(true);

        pauseDialog.setListeners(new MessageDialog.ButtonListener() {
            @Override
            public boolean onLeftClick() {

                setDialogOpened(false);

                exitGameFrom(wpActivity.this, gameId, gameTypeFromDialog);

                return false;
            }

            @Override
            public boolean onRightClick() {
                setDialogOpened(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboardFrom(wpActivity.this, null);
                    }
                }, 400L);

                return false;
            }
        });
    }

    public void setDialogOpened(boolean dialogOpened) {
        this.dialogPauseOpened = dialogOpened;
    }

    public final void hideKeyboard() {
        // Hides the keyboard only when the keyboard mode setting is 1, and only input shown
        // implicitly.
        if (settings.getKeyboardMode() == 1) {
            View activityView = findViewById(android.R.id.content);
            if (activityView != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(activityView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        }
    }

    /**
     * Index -1 in mode 111 opens the end screen with app id -1. An empty list or an index out of
     * range also opens end screen 24, with app id -1 for gameType 10. Any other index opens that
     * entry.
     */
    public final void openGameAt(int index, boolean levelStatus) {
        new StringBuilder().append(index).append(" ").append(levelStatus).append(" ").append(gameItems.size());

        if (index == -1 && mode == 111) {
            openNewFragment(
                    -1,
                    24,
                    -1,
                    1,
                    true
            );
        } else if (gameItems == null || gameItems.size() <= 0 || index < 0 || index >= gameItems.size()) {

            if (gameType == 10) {
                openNewFragment(
                        -1,
                        24,
                        -1,
                        1,
                        true
                );
            } else {

                openNewFragment(
                        gameId,
                        24,
                        -1,
                        1,
                        true
                );
            }
        } else {
            openNewFragment(
                    gameItems.get(index).getAppId(),
                    gameItems.get(index).getGameId(),
                    index,
                    1,
                    levelStatus
            );
        }
    }

    public void updateProgress(int gameId, int circleId, int size, int index, boolean status) {
        // Float division, so index 3 of size 12 gives 0.25. A size of 0 yields NaN or Infinity
        // rather than an exception.
        float progress = (float) index / size;

        new StringBuilder().append("size: ").append(size)
                .append(" index: ").append(index)
                .append(" progress: ").append(progress);

        setGameProgress(gameId, status, progress);
    }

    public void advanceProgress(int gameId, int circleId, boolean status) {
        // Counts a step before recomputing. Example: step 4 of a total of 10 gives 0.4.
        currentWpIndex++;

        updateProgress(
                gameId,
                circleId,
                countTotalWords(),
                currentWpIndex,
                status);
    }

    public final void showSoftKeyboard(SmartEditText editText) {
        new StringBuilder().append("showSoftKeyboard ").append(editText == null)
                .append(" ").append(currentGameId);
        // Only typing games receive the keyboard.
        if (!AppUtils.isTypingGame(currentGameId)) {
            return;
        }

        // A null field keeps the previously stored answer field, which is how the pause dialog
        // restores the keyboard.
        if (editText != null) {
            answerEditText = editText;
        }

        if (answerEditText != null && answerEditText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(answerEditText, InputMethodManager.SHOW_IMPLICIT);
            }

        }
    }

    public final void openPlacementResult() {
        // Topic 666 hides the header and tells the result fragment it is in splash mode.
        if (topicId == 666 && headerLayout != null) {
            headerLayout.setVisibility(View.GONE);
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("splash", topicId == 666);

        Fragment fragment = new PlacementResultFragment();
        fragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        // Committed with a plain commit and its own tag, and currentFragment is left unchanged.
        transaction.replace(R.id.mainContentFragments, fragment, "placement_result_fragment_tag").commit();
    }

    /**
     * Runs on the main thread. Type 1 routes back navigation, type 2 shows the keyboard for the
     * field carried by the event, and type 3 hides it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        if (event != null) {
            new StringBuilder().append(event.getType()).append("");
            int type = event.getType();
            if (type == 1) {
                onBackRequested(gameId, event.getGameId());
            } else if (type == 2) {
                showSoftKeyboard(event.getEditText());
            } else if (type == 3) {
                hideKeyboard();
            } else if (type == 6) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AbstractActivity activity = wpActivity.this;
                        if (activity.dialogShowing) {
                            BaseDialog dialog = activity.currentDialog;
                        }
                    }
                }, 500L);
            }
        }
    }
}
