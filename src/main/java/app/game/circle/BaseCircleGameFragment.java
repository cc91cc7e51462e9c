/*
 * Base fragment for the games in a circle flow, driven by a hosting wpActivity that it reaches
 * through a weak reference. onViewCreated reads ids, mode, settings and session results from the
 * host and restores the per-game fields that onSaveInstanceState writes. For most game ids, when
 * the host's volume level is 0, it also wires a no-sound banner to a system-settings observer and
 * an exit listener. endGame advances progress at most once per pending completion and posts a
 * delayed onLevelCompleted to the host. Unless hands-free is on, onPause cancels that post,
 * onResume re-posts it with no delay while shouldOpenNextGame is still set, and onDestroyView
 * cancels it and unregisters the observer. EventBus registration runs from onStart to onStop, so
 * playback events reach onMessageEvent only while the fragment is started.
 */
package app.game.circle;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import compat.DrawableLoader;
import app.menu.BaseFragment;
import media.MediaAssets;
import app.progress2.Settings2;
import app.progress3.FlowerWallet;
import app.model.CompletedGame;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.PlaybackEvent;
import app.util.SettingsObserver;
import app.util.SoundPlayer;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseCircleGameFragment extends BaseFragment {

    /**
     * Set only in onViewCreated when arguments and an activity are present; the methods here call
     * activityRef.get() directly, so they rely on onViewCreated having taken that branch first.
     */
    public WeakReference<wpActivity> activityRef;
    /**
     * Loaded from AppPreferences in onViewCreated only if nothing has set it before; hintCount is
     * read from it.
     */
    public Settings2 gameSettings;

    /**
     * The host's ids (set in onViewCreated): gameId the screen, gameKind the app (2 words,
     * 3 phrases), and the topic and subtopic played.
     */
    public int gameId, gameKind, topicId, subtopicId;
    /**
     * The index of the game in the circle while it is shown, -1 once it has gone.
     */
    public int activeIndex = -1;
    public ExitListener exitListener;
    public int stage;
    public boolean shuffleEnabled;
    public int lessonId;
    public int hintCount = 0;
    public int orientation = -1;
    /**
     * Restored from saved state, or taken from the "indexGame" argument on a fresh start;
     * endGame's callback passes it to the host's onLevelCompleted.
     */
    public int indexGame = 0;
    public int circleGameId;
    public String subtopicTitle;
    public String packageName;
    /**
     * True from the moment endGame runs until its posted runnable fires; it is saved with the
     * instance state, so after a pause or recreation onResume calls endGame(0) again.
     */
    public Boolean shouldOpenNextGame = false;
    /**
     * When true, onPause neither pauses host audio nor cancels a pending completion; it is also
     * pushed to the host through setHandsFree.
     */
    public boolean handsFree = false;
    public boolean tutorialOffset;
    public int wrongIndex = 0;
    public ArrayList<CompletedGame> completedGames;
    /**
     * Starts at 8 and is overwritten by the host's getGameType in onViewCreated; mode 11 skips the
     * progress advance in endGame.
     */
    public int gameMode = 8;
    /**
     * Created lazily by endGame and kept with delayedRunnable, so removeCallbacks can cancel the
     * one pending completion; both are nulled in onDestroyView.
     */
    public Handler delayHandler;
    public Runnable delayedRunnable;
    /**
     * Starts from AppPreferences.isSoundWarningEnabled; while true, the settings observer shows or
     * hides the banner. Closing the banner or the exit listener sets it false.
     */
    public boolean soundMuted;
    /**
     * Looked up only in the low-volume branch of onViewCreated; in every other case it stays null
     * and the visibility calls that check it are skipped.
     */
    public View noSoundContainer;
    public SettingsObserver observer;

    public void endGame(long delayTime) {
        new StringBuilder().append("endGame: ").append(delayTime).append(" ").append(indexGame);

        new StringBuilder().append("4. onEndGame ").append(delayTime);

        // Progress is advanced only when no completion is already pending, the mode is not 11 and
        // getGameState reports 1, so repeated endGame calls before the post fires advance it once.
        if (!shouldOpenNextGame) {
            if (gameMode != 11) {
                if (AppUtils.getGameState(gameKind, gameId) == 1) {
                    activityRef.get().advanceProgress(gameKind, gameId, true);
                }
            }
        }

        // Set before posting so that, if onPause cancels the post, onResume sees the flag and
        // reschedules the completion.
        shouldOpenNextGame = true;

        if (delayHandler == null) {
            delayHandler = new Handler();
        }

        // The runnable is built once and reused, so it keeps the delayTime of the call that
        // created it: endGame(1500) followed by endGame(0) from onResume still reports delayTime
        // != 0 as true. After onDestroyView nulls it, the next call captures its own value.
        if (delayedRunnable == null) {
            delayedRunnable = new Runnable() {
                @Override
                public void run() {
                    activityRef.get().onLevelCompleted(gameId, indexGame, null, null, delayTime != 0);
                    shouldOpenNextGame = false;
                }
            };
        }

        // Removing first means the latest call replaces any pending completion, so only one fires;
        // fast mode cuts the delay to 200 ms whatever delayTime is.
        delayHandler.removeCallbacks(delayedRunnable);
        delayHandler.postDelayed(delayedRunnable, AppUtils.isFastMode() ? 200 : delayTime);
    }

    /**
     * Spends from hint slot 0 of the FlowerWallet via update(-1, 0) and returns true; the host's
     * onHintUsed runs in finally, so it is called even if update throws. With no hint left, the
     * host shows its no-hints dialog and the method returns false. The gameId parameter, not the
     * field, is passed to the host.
     */
    public boolean consumeFirstHint(int gameId) {
        FlowerWallet flowerWallet = new FlowerWallet();

        if (flowerWallet.getHints(getActivity())[0] > 0) {
            try {
                new FlowerWallet().update(getActivity(), -1, 0);
            } finally {
                activityRef.get().onHintUsed(gameKind, gameId, true, false);
            }

            return true;
        } else {
            activityRef.get().showNoHintsDialog(gameKind);
        }

        return false;
    }

    /**
     * Same flow as consumeFirstHint, but it checks slot 1 and spends it with update(0, -1).
     */
    public boolean consumeSecondHint(int gameId) {
        FlowerWallet flowerWallet = new FlowerWallet();

        if (flowerWallet.getHints(getActivity())[1] > 0) {
            try {
                new FlowerWallet().update(getActivity(), 0, -1);
            } finally {
                activityRef.get().onHintUsed(gameKind, gameId, true, false);
            }

            return true;
        } else {
            activityRef.get().showNoHintsDialog(gameKind);
        }

        return false;
    }

    /**
     * Non-zero only when R.integer.tablete is 1 and a window exists. It takes the top of the
     * window's visible frame; when that is 0 or less, it falls back to the system dimen
     * status_bar_height, and stays 0 if that resource is missing.
     */
    public int getStatusBarHeight() {
        int result = 0;

        if (getResources().getInteger(R.integer.tablete) == 1) {
            if (getActivity() != null && getActivity().getWindow() != null) {
                Rect rectangle = new Rect();
                Window window = getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                result = rectangle.top;

                if (result <= 0) {
                    result = 0;

                    int resourceID = getResources().getIdentifier("status_bar_height", "dimen", "android");

                    if (resourceID > 0) {
                        result = getResources().getDimensionPixelSize(resourceID);
                    }
                }
            }
        }

        return result;
    }

    /**
     * If loading runs out of memory, it returns the drawable named item_transparency instead, so
     * the caller still gets something to draw.
     */
    public Drawable getCircleDrawable(int i) {
        try {
            int drawableId = getCircleImageId(i);

            return DrawableLoader.getDrawable(getActivity(), drawableId);
        } catch (OutOfMemoryError e) {
            return DrawableLoader.getDrawable(getActivity(), getResources().getIdentifier("item_transparency", "drawable", getActivity().getPackageName()));
        }
    }

    /**
     * Builds the resource name from the index: kind 2 uses circle_words_<i> and every other kind
     * uses circle_phr_<i>. For example, kind 2 with i = 3 looks up circle_words_3. It returns 0
     * when detached.
     */
    public int getCircleImageId(int i) {
        if (getActivity() != null) {
            return (gameKind == 2 ? AppUtils.getDrawableId(getActivity(), "circle_words_" + i) : AppUtils.getDrawableId(getActivity(), "circle_phr_" + i));
        } else {
            return 0;
        }
    }

    /**
     * Shifts the child's window position up and left by how much smaller the parent is than the
     * display. With a 1080x1920 display, a 1080x1800 parent and the child at (100, 500), the
     * result is (100, 380). It stays {0, 0} when either view is null or there is no activity.
     */
    public int[] computeOffset(View parent, View child) {
        int[] finalLoc = new int[2];

        if (parent != null && child != null) {
            DisplayMetrics metrics = new DisplayMetrics();

            if (getActivity() != null) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                int hDiff = screenWidth - parent.getWidth();
                int vDiff = screenHeight - parent.getHeight();

                int[] finalLoc2 = new int[2];
                child.getLocationInWindow(finalLoc2);

                finalLoc2[0] = finalLoc2[0] - hDiff;
                finalLoc2[1] = finalLoc2[1] - vDiff;

                finalLoc = finalLoc2;
            }
        }

        return finalLoc;
    }

    /**
     * Returns the first of two fixed resource ids when lightSource is 0 and the second for any
     * other value.
     */
    public int getSoundIconId(int lightSource) {
        return lightSource == 0 ? 2131231682 : 2131232289;
    }

    /**
     * In host game type 9 it ignores subtopic and picks a fixed image by host mode (3, 7 or any
     * other) and by whether gameKind is 2. Otherwise it looks up d_words_sub_<n> for kind 2 or
     * d_ph_sub_<n> for kind 3, and returns -1 for any other kind. It returns 0 when detached.
     */
    public int getSubtopicImageId(int subtopic) {

        if (getActivity() != null) {
            int img;

            if(activityRef.get().getGameType() == 9){
                if(activityRef.get().getMode() == 3) {
                    img= this.gameKind == 2 ? 2131232377 : 2131232083;
                } else if(activityRef.get().getMode() == 7){
                    img=this.gameKind == 2 ? 2131232381 : 2131232087;
                } else img=this.gameKind == 2 ? 2131232380 : 2131232086;

                return img;
            }else if (gameKind == 2) {
                img = AppUtils.getDrawableId(getActivity(), "d_words_sub_" + subtopic);
            } else if (gameKind == 3) {
                img = AppUtils.getDrawableId(getActivity(), "d_ph_sub_" + subtopic);
            } else {
                img = -1;
            }

            return img;
        } else {
            return 0;
        }
    }

    public void returnToMenu() {
        activityRef.get().exitGame(gameKind, gameId);
    }

    /**
     * Back from the game screen: the host decides whether to ask first, exit or go back.
     */
    public void handleBack() {
        activityRef.get().onBackRequested(gameId, activityRef.get().getCurrentGameId());
    }

    /**
     * Answer feedback: 0 plays the "wrong" sound and 1 the "correct" one; other values (2, a
     * hinted answer) play nothing. Uses the host's sound player.
     */
    public void playSound(int result) {
        // The player lives on the host and is created on first use, so every fragment of the same
        // host shares one instance.
        if (activityRef.get().soundPlayer == null) {
            activityRef.get().soundPlayer = new SoundPlayer(getActivity());
        }
        activityRef.get().soundPlayer.playFeedback(result);
    }

    /**
     * Points at the expected answer with a short pulse of view, repeated a few times when repeat.
     */
    public void highlightView(View view, boolean repeat) {
        if (view != null) {
            ScaleAnimation pulse = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(250);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(repeat ? 5 : 1);
            view.startAnimation(pulse);
        }
    }

    public void setLayoutBackground(LinearLayout closeBtn, int id) {
        if (getActivity() != null && closeBtn != null) {
            closeBtn.setBackground(DrawableLoader.getDrawable(getActivity(), id));
        }
    }

    public void enableHandsFree() {
        handsFree = true;
    }

    public void setExitListener(ExitListener exitListener) {
        this.exitListener = exitListener;
    }

    /**
     * -1 marks the game as left, which tells the exit listener.
     */
    public void setActiveIndex(int index) {
        activeIndex = index;
        if (index == -1 && exitListener != null) {
            exitListener.onExit();
        }
    }

    /**
     * Teardown order: cancel the pending completion, hide the banner, unregister the observer,
     * then setActiveIndex(-1), which fires the exit listener that clears soundMuted.
     */
    @Override
    public void onDestroyView() {
        if (delayedRunnable != null && delayHandler != null) {
            delayHandler.removeCallbacks(delayedRunnable);
        }

        if (noSoundContainer != null) {
            noSoundContainer.setVisibility(View.GONE);
        }

        if (getActivity() != null && observer != null) {
            getActivity().getContentResolver().unregisterContentObserver(observer);
        }

        // Nulling both means a later endGame builds a fresh handler and a runnable that captures
        // its own delayTime.
        delayedRunnable = null;
        delayHandler = null;

        setActiveIndex(-1);

        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlaybackEvent event) {
        // Only type 1 events are handled; the banner is shown when the music stream is at or below
        // 10% of its maximum, and this path never hides it. For example, 1 of 15 (0.067) shows it
        // and 2 of 15 (0.133) does not. Unlike onViewCreated, this path does not check soundMuted.
        if (event != null && event.getType() == 1) {
            if (getActivity() != null) {
                AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                int volumeState = 1;

                if (audioManager != null && !(((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) > 0.1F)) {
                    volumeState = 0;
                }

                if (noSoundContainer != null && volumeState == 0) {
                    noSoundContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // The pending completion is cancelled but shouldOpenNextGame stays true, which is what
        // lets onResume reschedule it.
        if (false == handsFree) {
            if (activityRef != null) {
                activityRef.get().pauseAudio();
            }

            if (delayHandler != null && delayedRunnable != null) {
                delayHandler.removeCallbacks(delayedRunnable);
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // The completion resumes with no delay, or 200 ms in fast mode, and endGame's guard skips
        // advancing progress a second time.
        if (shouldOpenNextGame) {
            endGame(0L);
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys must match the ones read back in onViewCreated; "HandsFree" is capitalised in
        // both places.
        outState.putInt("indexGame", indexGame);
        outState.putBoolean("shouldOpenNextGame", shouldOpenNextGame);
        outState.putInt("wrongIndex", wrongIndex);
        outState.putBoolean("tutorialOffset", tutorialOffset);
        outState.putBoolean("HandsFree", handsFree);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The check avoids a second registration, which EventBus would reject if onStart ran again
        // while the fragment was already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering in onStop pairs with the registration in onStart, so no events are
        // delivered while the fragment is stopped.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new MediaAssets();
        packageName = getActivity().getPackageName();
        soundMuted = AppPreferences.isSoundWarningEnabled(getActivity());

        if (getArguments() != null && getActivity() != null) {
            // The host must be a wpActivity; any other activity fails this cast.
            activityRef = new WeakReference<>((wpActivity) getActivity());
            // The host gets the current handsFree value now, and gets it again below once saved
            // state has been restored.
            activityRef.get().setHandsFree(handsFree);

            // gameId and gameKind are both read from the host's getGameId, so in the shown code
            // they always hold the same value.
            gameId = activityRef.get().getGameId();
            // The CircleGameID argument wins; the host's circle game id is only the default.
            circleGameId = getArguments().getInt("CircleGameID", activityRef.get().getCircleGameId());
            lessonId = activityRef.get().getLevelId();
            stage = activityRef.get().getCategoryId();
            // The level ids the progress queries take (the chooser and end screen pass it as levelIds).
            subtopicTitle = activityRef.get().getGameTitle();
            shuffleEnabled = activityRef.get().isReview();
            gameKind = activityRef.get().getGameId();
            topicId = activityRef.get().getTopicId();
            subtopicId = activityRef.get().getSubtopicId();

            gameMode = activityRef.get().getGameType();
            completedGames = activityRef.get().getSessionResults();

            getStatusBarHeight();
            orientation = getResources().getConfiguration().orientation;
            getResources().getInteger(R.integer.tablete);

            if (gameSettings == null) {
                gameSettings = AppPreferences.getSettings(getActivity());
            }

            hintCount = gameSettings.getHintCount();

            // Saved state takes precedence; on a fresh start only indexGame is taken from the
            // arguments.
            if (savedInstanceState != null) {
                indexGame = savedInstanceState.getInt("indexGame");
                shouldOpenNextGame = savedInstanceState.getBoolean("shouldOpenNextGame");
                wrongIndex = savedInstanceState.getInt("wrongIndex");
                tutorialOffset = savedInstanceState.getBoolean("tutorialOffset");
                handsFree = savedInstanceState.getBoolean("HandsFree");

                activityRef.get().setHandsFree(handsFree);
            } else {
                Bundle args = getArguments();

                if (args != null) {
                    if (args.containsKey("indexGame")) {
                        indexGame = args.getInt("indexGame");
                    }

                    if (args.containsKey("nextGameID")) {
                        args.getInt("nextGameID");
                    }
                }
            }
        }

        if (getActivity() != null && getActivity().getWindow() != null) {
            // The banner is set up only for game ids outside the six listed here and only when the
            // host reports a volume level of exactly 0; in all other cases only the session flag
            // below may change.
            if (!(gameId == 23 || gameId == 24 || gameId == 27 || gameId == 209 || gameId == 306 || gameId == 304)
                    && activityRef.get().getVolumeLevel() == 0.0F) {
                // The banner and its close button are found in the activity's decor view, so they
                // belong to the host layout rather than to this fragment's view.
                noSoundContainer = getActivity().getWindow().getDecorView().findViewById(R.id.no_sound_container);

                ImageView noSoundClose = getActivity().getWindow().getDecorView().findViewById(R.id.noSoundClose);
                AppUtils.tintIcon(getActivity(), noSoundClose, 2);

                noSoundClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing soundMuted stops the settings observer from showing the banner
                        // again; onMessageEvent does not check the flag and can still show it.
                        soundMuted = false;
                        noSoundContainer.setVisibility(View.GONE);
                    }
                });

                AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                int volumeState = 1;

                if (audioManager != null && !(((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) > 0.1F)) {
                    volumeState = 0;
                }

                // Shown on entry only when the stream is at or below 10% of its maximum and the
                // sound warning preference is on.
                if (noSoundContainer != null && volumeState == 0 && soundMuted) {
                    noSoundContainer.setVisibility(View.VISIBLE);
                }

                // It reacts to system settings changes; only while soundMuted is true does it show
                // the banner when isZero is reported and hide it otherwise.
                observer = new SettingsObserver(getActivity(), new Handler(), new SettingsObserver.SettingsChangeListener() {
                    @Override
                    public void onChanged(boolean isZero) {
                        if (soundMuted) {
                            if (isZero) {
                                noSoundContainer.setVisibility(View.VISIBLE);
                            } else {
                                noSoundContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                // This replaces any exit listener set earlier; setActiveIndex(-1), called from
                // onDestroyView, triggers it to hide the banner.
                setExitListener(new ExitListener() {
                    @Override
                    public void onExit() {
                        soundMuted = false;
                        noSoundContainer.setVisibility(View.GONE);
                    }
                });

                // It watches all of Settings.System, including descendant URIs, until
                // onDestroyView unregisters it.
                getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
            } else {
                if (soundMuted) {
                    // When no banner is set up but the warning preference is on, the per-session
                    // no-sound flag is switched off.
                    AppPreferences.setShowNoSoundPerSession(getActivity(), false);
                }
            }
        }
    }
}
