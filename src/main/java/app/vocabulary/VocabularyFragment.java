package app.vocabulary;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.base.BaseQuizFragment;
import app.events.ItemEvent;
import app.model.WordItem;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.util.DeviceChecker;
import app.util.ResourceUtils;

/**
 * Vocabulary circle (201 words, 301 phrases): the lesson's words one page each
 * (VocabularyItemFragment). A page counts its word as seen when it is shown; continuing past the
 * last page ends the game. Hands-free (mode 111) each page plays its word through the media session,
 * with its translation spoken before or after it as the pronunciation setting asks, and moves on by
 * itself once these have played and the pause has passed. Where the card has no
 * sound buttons of its own (all but phones in landscape), this screen's sound, slow sound and mic serve
 * the card shown; the card's own post ItemEvent 2 (slow or not) for its sound, and the mic asks the card
 * to listen (ItemEvent 4). While a card has a panel open (ItemEvent 1 true: menu, phonemes, speech) the
 * buttons rest, until it closes or another card is shown.
 */
public class VocabularyFragment extends BaseQuizFragment {

    public ViewPager pager;
    /**
     * Word ids already counted, so going back to a page does not count it again.
     */
    public ArrayList<Integer> countedIds = new ArrayList<>();
    public boolean mediaSession = false;
    public MediaControllerCompat.Callback mediaCallback;
    public static final long MAX_SOUND_MILLIS = 10000L;
    public final Handler handsFreeHandler = new Handler(Looper.getMainLooper());
    public final Runnable nextWordTask = () -> {
        if (pager != null) nextPage();
    };
    public static final int PART_TRANSLATION = 1, PART_SOUND = 2;
    /**
     * The parts of the current word's turn still to play, PART_TRANSLATION or PART_SOUND.
     */
    public ArrayList<Integer> turnParts;
    public final Runnable partDoneTask = this::onPartDone;
    public TextToSpeech nativeVoice;
    public boolean nativeVoiceReady;

    /**
     * Called before the fragment is committed, when the activity binds the media service.
     */
    public void enableMediaSession() {
        mediaSession = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vocabulary, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            mediaSession = savedInstanceState.getBoolean("mediaSession");
            if (savedInstanceState.getIntegerArrayList("countedIds") != null) {
                countedIds = savedInstanceState.getIntegerArrayList("countedIds");
            }
        }

        pager = view.findViewById(R.id.vocabularyPager);
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putSerializable("WPDescription", allWords.get(position));
                args.putInt("index", position);
                args.putInt("GameType", gameMode);
                args.putBoolean("HandsFree", handsFree || mediaSession);
                VocabularyItemFragment page = new VocabularyItemFragment();
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return allWords.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                countWord(position);
                playHandsFree(position);
                onItemEvent(new ItemEvent(1, false));
            }
        });
        View soundRow = view.findViewById(R.id.vocabulary_sound_row);
        boolean cardButtons = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && getResources().getInteger(R.integer.tablete) == 0;
        soundRow.setVisibility(cardButtons || handsFree || mediaSession ? View.GONE : View.VISIBLE);
        new ClickBinder(view.findViewById(R.id.vocabulary_sound_btn), true).bind(v -> {
            EventBus.getDefault().post(new ItemEvent(2, false));
            return false;
        });
        new ClickBinder(view.findViewById(R.id.vocabulary_slow_btn), true).bind(v -> {
            EventBus.getDefault().post(new ItemEvent(2, true));
            return false;
        });
        if (new DeviceChecker().forLanguage(AppUtils.getCurrentCourseId(getContext())).isSpeechSupported()) {
            new ClickBinder(view.findViewById(R.id.vocabulary_mic_btn), true).bind(v -> {
                EventBus.getDefault().post(new ItemEvent(4, allWords.get(pager.getCurrentItem()).getWordId()));
                return false;
            });
        } else {
            view.findViewById(R.id.vocabulary_mic_btn).setVisibility(View.INVISIBLE);
        }
        countWord(pager.getCurrentItem());
        // The first word waits a moment for the activity's media session to connect.
        handsFreeHandler.postDelayed(() -> playHandsFree(pager != null ? pager.getCurrentItem() : -1), 500);

        new ClickBinder(view.findViewById(R.id.nextBtn), true).bind(v -> {
            nextPage();
            return false;
        });
    }

    /**
     * The word of the page is recorded as a counted answer (index -2), once per word.
     */
    public void countWord(int position) {
        if (position < 0 || position >= allWords.size()) return;
        int wordId = allWords.get(position).getWordId();
        if (countedIds.contains(wordId)) return;
        countedIds.add(wordId);
        activityRef.get().onAnswerSubmitted(gameId, -2, circleGameId, activityRef.get().getCurrentGameId(), wordId, getTranslation(wordId), 1);
        activityRef.get().setGameProgress(activityRef.get().getCurrentGameId(), true, (float) countedIds.size() / allWords.size());
    }

    /**
     * 2: the shown card's sound, slow when flagged; 1: a panel of the card opened (true) or closed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemEvent(ItemEvent event) {
        if (event.getType() == 2 && pager != null && !allWords.isEmpty()) {
            activityRef.get().playSound(gameId, allWords.get(pager.getCurrentItem()).audioId, event.flag, 0L);
        } else if (event.getType() == 1 && getView() != null) {
            for (int id : new int[]{R.id.vocabulary_sound_btn, R.id.vocabulary_slow_btn, R.id.vocabulary_mic_btn}) {
                getView().findViewById(id).setAlpha(event.flag ? 0.6f : 1f);
                getView().findViewById(id).setEnabled(!event.flag);
            }
        }
    }

    public void nextPage() {
        if (pager.getCurrentItem() + 1 < allWords.size()) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        } else if (!shouldOpenNextGame) {
            // A second tap while the move is pending would open the next game twice.
            endGame(500L);
        }
    }

    /**
     * Leaving hands-free vocabulary stops the lesson audio and closes the game.
     */
    public void onExitRequested() {
        if (getActivity() == null) return;
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            controller.getTransportControls().stop();
        }
        getActivity().finish();
    }

    /**
     * Hands-free: each word's turn has the parts the pronunciation setting of the course and app
     * gives (1: the user's language, then the course's; 2: the course's, then the user's; 3: the
     * course's alone). The course's part is the word's sound, played through the media session;
     * the user's is its translation, spoken by the device's text-to-speech once that is ready
     * (else the part is left out). When the last part has played the next word follows after the
     * pause set for the course and app.
     */
    public void playHandsFree(int position) {
        if (!(handsFree || mediaSession) || getActivity() == null || position < 0 || position >= allWords.size()) return;
        handsFreeHandler.removeCallbacks(nextWordTask);
        handsFreeHandler.removeCallbacks(partDoneTask);
        turnParts = new ArrayList<>();
        int order = AppPreferences.getHandsFreePronunciation(getActivity(), AppUtils.getCurrentCourseId(getActivity()), gameId);
        if (order == 1) turnParts.add(PART_TRANSLATION);
        turnParts.add(PART_SOUND);
        if (order == 2) turnParts.add(PART_TRANSLATION);
        if (order != 3 && nativeVoice == null) {
            nativeVoice = new TextToSpeech(getActivity().getApplicationContext(), status -> {
                if (status == TextToSpeech.SUCCESS && nativeVoice != null && getContext() != null) {
                    nativeVoice.setLanguage(AppUtils.getLocale(getContext()));
                    nativeVoiceReady = true;
                }
            });
            nativeVoice.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    handsFreeHandler.post(partDoneTask);
                }

                @Override
                public void onError(String utteranceId) {
                    handsFreeHandler.post(partDoneTask);
                }
            });
        }
        playPart(position);
    }

    /**
     * Plays the first part left of the word's turn; with none left, the next word follows the pause.
     */
    public void playPart(int position) {
        if (getActivity() == null || turnParts == null) return;
        if (turnParts.isEmpty()) {
            scheduleNextWord(0);
            return;
        }
        WordItem word = allWords.get(position);
        if (turnParts.get(0) == PART_TRANSLATION) {
            if (nativeVoiceReady && nativeVoice.speak(getTranslation(word.getWordId()), TextToSpeech.QUEUE_FLUSH, null, "hands_free_" + position) == TextToSpeech.SUCCESS) {
                handsFreeHandler.postDelayed(partDoneTask, MAX_SOUND_MILLIS);
            } else {
                onPartDone();
            }
            return;
        }
        Uri sound = ResourceUtils.getPlaybackUri(getActivity(), AppUtils.getCurrentCourseId(getActivity()), word.getAppType(), null, word.audioId);
        MediaControllerCompat controller = registerMediaCallback();
        if (controller != null && sound != null) {
            controller.getTransportControls().playFromUri(sound, null);
            // A sound whose end is never reported does not hold the session up for long.
            handsFreeHandler.postDelayed(partDoneTask, MAX_SOUND_MILLIS);
        } else {
            onPartDone();
        }
    }

    /**
     * The part playing has ended: the turn goes on with its next part.
     */
    public void onPartDone() {
        handsFreeHandler.removeCallbacks(partDoneTask);
        if (turnParts == null || turnParts.isEmpty() || pager == null) return;
        turnParts.remove(0);
        playPart(pager.getCurrentItem());
    }

    public void scheduleNextWord(long soundMillis) {
        if (getActivity() == null) return;
        handsFreeHandler.removeCallbacks(nextWordTask);
        float pause = AppPreferences.getHandsFreePause(getActivity(), AppUtils.getCurrentCourseId(getActivity()), gameId);
        handsFreeHandler.postDelayed(nextWordTask, soundMillis + (long) (pause * 1000));
    }

    /**
     * The activity's media controller, once connected, with this screen's callback on it.
     */
    public MediaControllerCompat registerMediaCallback() {
        MediaControllerCompat controller = getActivity() != null ? MediaControllerCompat.getMediaController(getActivity()) : null;
        if (controller != null && mediaCallback == null) {
            mediaCallback = new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    // A sound that played to its end (or could not play) ends the sound's part of the turn.
                    if (state != null && (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_ERROR) && pager != null
                            && turnParts != null && !turnParts.isEmpty() && turnParts.get(0) == PART_SOUND) {
                        onPartDone();
                    }
                }
            };
            controller.registerCallback(mediaCallback);
        }
        return controller;
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((mediaSession || handsFree) && mediaCallback == null) {
            registerMediaCallback();
        }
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

    @Override
    public void onDestroyView() {
        handsFreeHandler.removeCallbacksAndMessages(null);
        handsFreeHandler.removeCallbacks(nextWordTask);
        handsFreeHandler.removeCallbacks(partDoneTask);
        turnParts = null;
        if (nativeVoice != null) {
            nativeVoice.shutdown();
            nativeVoice = null;
            nativeVoiceReady = false;
        }
        if (mediaCallback != null && getActivity() != null && MediaControllerCompat.getMediaController(getActivity()) != null) {
            MediaControllerCompat.getMediaController(getActivity()).unregisterCallback(mediaCallback);
        }
        mediaCallback = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mediaSession", mediaSession);
        outState.putIntegerArrayList("countedIds", countedIds);
    }
}
