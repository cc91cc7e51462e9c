package com.norvotix.activities.baseGames;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.animations.EndGameCircleStar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.animation.FadeAnimator;
import app.endgame.PopupMenuFragment;
import app.endgame.ReportWpFragment;
import app.model.QuestionRecord;
import app.model.WordItem;
import app.model.WordListHolder;
import app.progress2.Settings2;
import app.progress3.AvailabilityChecker;
import app.progress3.BeeRewardDisplay;
import app.progress3.BoughtHintController;
import app.util.Analytics;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.SoundPlayer;
import base.BaseActivity;
import dialogs.BaseDialog;
import dialogs.BuyHintsController;
import store.model.HintPackage;

/**
 * Base of the game activity. onCreate reads the launch extras (gameTypeFlag, reviewAppID,
 * reviewType, TopicID, SubtopicID, the two titles, listWordsID, favoriteType), loads the course
 * settings and the levels available for the app, and shows the game screen: a header with back
 * button, title, the local flowers and bees counters and the progress bar above the game
 * fragments (mainContentFragments), and popup_menu_container over them. It keeps the header, the
 * session's local scores, the in-game menu state and plays the end-game entrance.
 */
public abstract class AbstractActivity extends BaseActivity {
    /**
     * Launch extras. gameType: 8 dashboard lesson, 9 review, 10 favourites, 11 placement. gameId
     * is the app (1 alphabet, 2 words, 3 phrases); mode the review type (111 hands-free); levelId
     * the course (learn language) and categoryId the native language.
     */
    public int gameType, gameId, mode, sourceType, topicId, subtopicId, levelId, categoryId;
    public String topicTitle, subtopicTitle;
    /**
     * The levels available for the app, as the id list GameListLoader and ProgressTask take.
     */
    public String gameTitle;
    /**
     * The stage whose stored game list (AppPreferences.getStageList) the stage games play.
     */
    public int stageId;
    public ArrayList<WordItem> words;
    public Settings2 settings;
    public AvailabilityChecker availabilityChecker;
    public BeeRewardDisplay statsHelper;
    public boolean isReview, skipReviewTitle;
    public int levelLimit, streakCount, resetCount;

    /**
     * Circle and screen now open; see wpActivity.
     */
    public int circleGameId, currentGameId;
    public boolean paused, handsFree, menuOpen;
    public SoundPlayer soundPlayer;

    /**
     * The dialog shown over the game, registered by BaseDialog while it is showing.
     */
    public boolean dialogShowing;
    public BaseDialog currentDialog;

    /**
     * Flowers and bees won since the circle started, shown in the header.
     */
    public int localFlowers, localBees;

    public View headerLayout;
    public View headerBackButton;
    public TextView headerTitle, flowersText, beesText;
    public ProgressBar headerProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_layout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            gameType = extras.getInt("gameTypeFlag");
            gameId = extras.getInt("reviewAppID");
            mode = extras.getInt("reviewType");
            sourceType = extras.getInt("favoriteType");
            topicId = extras.getInt("TopicID");
            subtopicId = extras.getInt("SubtopicID");
            topicTitle = extras.getString("TopicTitleGame");
            subtopicTitle = extras.getString("SubtopicTitleGame");

            WordListHolder holder = (WordListHolder) extras.getSerializable("listWordsID");
            if (holder != null) {
                words = holder.getList();
            }
        }

        // Favourite games come without an app id; it is the app of their words.
        if (gameId == 0 && words != null && !words.isEmpty()) {
            gameId = words.get(0).getAppId();
        }

        isReview = gameType == 9;
        levelId = AppUtils.getCurrentCourseId(this);
        categoryId = AppUtils.getNativeLanguageId(this);
        settings = AppPreferences.getSettings(this);
        availabilityChecker = new AvailabilityChecker(this);
        gameTitle = availabilityChecker.getLevelIds(gameId);
        statsHelper = new BeeRewardDisplay();
        streakCount = AppPreferences.getBestStreakCurrent(this);

        headerLayout = findViewById(R.id.gameHeader);
        headerBackButton = findViewById(R.id.headerBackBtn);
        headerTitle = findViewById(R.id.headerTitle);
        flowersText = findViewById(R.id.headerFlowersTxt);
        beesText = findViewById(R.id.headerBeesTxt);
        headerProgress = findViewById(R.id.headerProgress);

        // A screen shown over the game (the in-game menu, a report over it) takes the focus back
        // when the one over it closes, so Back reaches it and not the game beneath.
        ((ViewGroup) findViewById(R.id.popup_menu_container)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                ViewGroup container = (ViewGroup) parent;
                if (container.getChildCount() > 0) {
                    container.getChildAt(container.getChildCount() - 1).requestFocus();
                }
            }
        });

        headerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The game's back handling (wpActivity): leave or step back from the screen backFragmentId.
     */
    public abstract void onBackRequested(int gameId, int backFragmentId);

    /**
     * While the in-game menu is open it handles back itself.
     */
    @Override
    public void onBackPressed() {
        if (!menuOpen) {
            onBackRequested(gameId, currentGameId);
        }
    }

    public void setMenuOpen(boolean menuOpen) {
        this.menuOpen = menuOpen;
    }

    public void setHandsFree(boolean handsFree) {
        this.handsFree = handsFree;
    }

    public String getSubtopicTitle() {
        return subtopicTitle;
    }

    /**
     * Media volume as a fraction of its maximum; 0 when muted.
     */
    public float getVolumeLevel() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return 1f;
        return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Pauses lesson audio played through the media session (hands-free and placement).
     */
    public void pauseAudio() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }

    /**
     * Plays the sound audioId of the app's word or phrase (appId 2 or 3) in the current course
     * after delay ms, at the course's slow speed ratio when slow. Returns its length in ms.
     */
    public long playSound(int appId, int audioId, boolean slow, long delay) {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer(this);
        }
        return soundPlayer.playSoundEffect(AppUtils.getCurrentCourseId(this), appId, null, audioId, slow ? settings.getSpeedRatio() : 1f, delay);
    }

    @Override
    public void onDestroy() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * The games hide the status bar (top) and the navigation bar (bottom) while they run.
     */
    public void setTopBarEnabled(boolean enabled) {
        if (enabled) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void setBottomBarEnabled(boolean enabled) {
        View decor = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(enabled ? decor.getSystemUiVisibility() & ~flags : decor.getSystemUiVisibility() | flags);
    }

    /**
     * Shows the title of screen id. The progress bar and counters are shown only inside a game,
     * not on the chooser (23), the end screens (24 to 35) or the wait screen (100).
     */
    public void updateHeader(int appId, int id, String title, boolean animate) {
        headerTitle.setText(title);
        if (animate) {
            new FadeAnimator().fadeIn(headerTitle, 250L, 0L);
        }

        boolean inGame = id != 23 && !(id >= 24 && id <= 35) && id != 100;
        headerProgress.setVisibility(inGame ? View.VISIBLE : View.INVISIBLE);
        flowersText.setVisibility(inGame ? View.VISIBLE : View.INVISIBLE);
        beesText.setVisibility(inGame ? View.VISIBLE : View.INVISIBLE);
        if (!inGame) {
            headerProgress.setProgress(0);
        }
    }

    /**
     * Shows the local counters; animate pulses them after an answer, resetProgress empties the
     * progress bar for a new game.
     */
    public void updateGameHeader(int appId, int gameId, boolean animate, boolean resetProgress) {
        flowersText.setText(String.valueOf(localFlowers));
        beesText.setText(String.valueOf(localBees));
        if (animate) {
            pulse(flowersText);
            pulse(beesText);
        }
        if (resetProgress) {
            headerProgress.setProgress(0);
        }
    }

    /**
     * progress runs from 0 to 1; animate slides the bar to it.
     */
    public void setGameProgress(int gameId, boolean animate, float progress) {
        int value = Math.round(Math.max(0f, Math.min(1f, progress)) * headerProgress.getMax());
        if (animate) {
            ObjectAnimator.ofInt(headerProgress, "progress", value).setDuration(300L).start();
        } else {
            headerProgress.setProgress(value);
        }
    }

    public void updateProgress2(int flowers) {
        localFlowers += flowers;
    }

    public void updateProgress3(int bees) {
        localBees += bees;
    }

    public void applyWrongScore(int bees) {
        localBees += bees;
    }

    public int getLocalFlowers() {
        return localFlowers;
    }

    public int getLocalBees() {
        return localBees;
    }

    /**
     * Starts the counters of a new circle from 0.
     */
    public void refreshScores() {
        localFlowers = 0;
        localBees = 0;
        updateGameHeader(gameId, currentGameId, false, false);
    }

    /**
     * Answer feedback in the header: 1 (correct) pulses the flowers counter, 0 the bees counter.
     */
    public void setAnswerState(int state) {
        pulse(state == 0 ? beesText : flowersText);
    }

    public void onAnswerResult(int result) {
        setAnswerState(result);
    }

    public void setMatchState(int state) {
        if (state == 1) {
            setAnswerState(1);
        }
    }

    public final void pulse(View view) {
        view.animate().scaleX(1.3f).scaleY(1.3f).setDuration(150L).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleX(1f).scaleY(1f).setDuration(150L).start();
            }
        }).start();
    }

    /**
     * The chooser has no game left: the games are marked closed and the activity finishes.
     */
    public void finishGames() {
        AppPreferences.markGamesClosed(this);
        finish();
    }

    /**
     * A word card has started listening: what is open over the game (the in-game menu, a dialog)
     * is dismissed, so the card shows what it hears; the game goes on.
     */
    public void handleDismiss() {
        Fragment menu = getSupportFragmentManager().findFragmentByTag("menuingame");
        if (menu instanceof PopupMenuFragment) {
            ((PopupMenuFragment) menu).dismissMenu();
        }
        if (dialogShowing && currentDialog != null) {
            currentDialog.dismiss();
        }
    }

    /**
     * Newly unlocked levels are being saved (end screen 27): the session ends and the dashboard,
     * told by Step 3, shows them.
     */
    public void onUnlockStarted() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A hint was spent in game gameId of app gameKind; it is logged for the statistics.
     */
    public void onHintUsed(int gameKind, int gameId, boolean used, boolean second) {
        new Analytics().trackEvent(this, "hint_used_" + gameKind + "_" + gameId);
        // The hints left after this one.
        if (used) {
            android.widget.Toast.makeText(this, getString(R.string.game_hints_left,
                    String.valueOf(new app.progress3.FlowerWallet().getHints(this)[second ? 1 : 0])), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Out of hints: the hint packages are read from the store and offered (guests are first asked
     * to register, see BuyHintsController); without the store a message says it is unavailable.
     * Buy starts the store's purchase of the chosen pack, and a completed purchase adds the pack's
     * hints as the store's Hints tab does.
     */
    public void showNoHintsDialog(int gameKind) {
        final BillingManager billingManager = BillingManager.getInstance(this);
        billingManager.setSkuCallback(new BillingManager.SkuCallback() {
            @Override
            public void onSuccess(List<SkuDetails> skuDetailsList) {
                if (isFinishing())
                    return;
                final BuyHintsController controller = new BuyHintsController(AbstractActivity.this,
                        new ArrayList<>(skuDetailsList), AppUtils.isSignedIn(AbstractActivity.this));
                controller.setListener(new BuyHintsController.PurchaseListener() {
                    @Override
                    public boolean onBuy(SkuDetails priceInfo) {
                        billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                            @Override
                            public void onPurchased(Purchase purchase) {
                                for (HintPackage pack : controller.items) {
                                    if (pack.getDetails().getSku().equals(purchase.getSkus().get(0))) {
                                        new BoughtHintController().saveBoughtHints(AbstractActivity.this, pack.getEasyCount(), pack.getHintCount());
                                        new dialogs.InfoDialog().showInfo(AbstractActivity.this, getString(R.string.store_hints_by_dialog_success_title),
                                                getString(R.string.store_hints_by_dialog_success_message_buy,
                                                        String.valueOf(pack.getEasyCount()), String.valueOf(pack.getHintCount())));
                                    }
                                }
                            }

                            @Override
                            public void onError(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == 0) {
                                    new dialogs.InfoDialog().showInfo(AbstractActivity.this, getString(R.string.v_p_t), getString(R.string.v_p_m));
                                }
                            }
                        });
                        billingManager.purchase(AbstractActivity.this, priceInfo);
                        return false;
                    }

                    @Override
                    public boolean onClose() {
                        return false;
                    }
                });
                controller.showDialogForState(1);
            }

            @Override
            public void onError(String msg) {
                // Without the store the user is told so, rather than left without an answer.
                if (!isFinishing()) {
                    new dialogs.InfoDialog().showInfo(AbstractActivity.this, getString(R.string.game_no_hints_title),
                            getString(R.string.game_no_hints_store_unavailable));
                }
            }
        });
        billingManager.queryInAppProducts(Arrays.asList("com.fel.all.gamepackage1", "com.fel.all.gamepackage2",
                "com.fel.all.gamepackage3", "com.fel.all.gamepackage4", "com.fel.all.gamepackage"));
    }

    public boolean canGoBack() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    public void goBack() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Opens the details (report) screen of a word or phrase over the game.
     */
    public void openDetails(int appId, QuestionRecord description) {
        Bundle bundle = new Bundle();
        bundle.putInt("AppID", appId);
        bundle.putSerializable("wpDescription", description);

        Fragment fragment = new ReportWpFragment();
        fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left);
        ft.add(R.id.popup_menu_container, fragment, "reportWpFragment").commit();
    }

    /**
     * The end screen's entrance. When animated, the bee animation first plays over the whole
     * screen; once it ends the small bee takes over at the same frame and the results fade in (a
     * tap on the screen skips ahead, see EndGameFragment). The circle star fills up to progress
     * meanwhile. Without animation everything is shown at once.
     */
    public void playEndGameAnimation(final RelativeLayout parentContainer, final LottieAnimationView beeEmo, float progress,
                                     boolean animate, EndGameCircleStar circleStar, final RelativeLayout bottomViews,
                                     final LinearLayout resultContainer, final LinearLayout buttonsContainer) {
        circleStar.setProgress(progress);
        circleStar.setVisibility(View.VISIBLE);
        circleStar.setAnimated(animate);

        LottieComposition composition = beeEmo.getComposition();
        if (!animate || composition == null) {
            beeEmo.setVisibility(View.VISIBLE);
            bottomViews.setVisibility(View.VISIBLE);
            resultContainer.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);
            return;
        }

        beeEmo.setVisibility(View.INVISIBLE);

        final LottieAnimationView fullScreen = new LottieAnimationView(this);
        fullScreen.setId(R.id.fullScreenAnimationView);
        fullScreen.setComposition(composition);
        parentContainer.addView(fullScreen, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        fullScreen.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A skip has already removed the view and shown the results.
                if (fullScreen.getParent() == null)
                    return;

                parentContainer.removeView(fullScreen);
                beeEmo.setVisibility(View.VISIBLE);
                beeEmo.setProgress(1f);

                new FadeAnimator().fadeIn(bottomViews, 350L, 0L);
                new FadeAnimator().fadeIn(resultContainer, 350L, 0L);
                new FadeAnimator().fadeIn(buttonsContainer, 350L, 0L);
            }
        });
        fullScreen.playAnimation();
    }
}
