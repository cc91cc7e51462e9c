/*
 * Plays lesson audio by id and reports preparation, completion and errors to one PlayerCallback.
 * playSoundEffect resolves a URI through ResourceUtils and releases the previous playback. On API
 * 23 and later it plays the clip through a MediaPlayer set to the requested speed, optionally
 * after a delay. Below API 23 it uses a fresh ExoPlayer started from a posted Runnable. It returns
 * the clip length read from a separate short-lived MediaPlayer. Short correct and wrong sounds run
 * on their own feedbackPlayer, and release() frees the main players and cancels any pending
 * delayed start.
 */
package app.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

public class SoundPlayer {
    public Context context;
    public ExoPlayer exoPlayer;
    /**
     * speedPlayer carries API 23+ playback; feedbackPlayer only plays feedback sounds and is left
     * alone by release().
     */
    public MediaPlayer speedPlayer, feedbackPlayer;
    public Handler handler;
    /**
     * Holds the delayed start so release() can remove it before it fires.
     */
    public Runnable pendingRunnable;
    /**
     * Last length in milliseconds computed by playSoundEffect; reset to 0 at the start of every
     * call.
     */
    public long duration = 0;

    /**
     * Null until setListeners or getOrCreateListeners runs; every callback site checks both the
     * holder and the individual listener.
     */
    public PlayerCallbackHolder listeners;


    public SoundPlayer(Context context) {
        this.context = context;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Opens a temporary MediaPlayer only to read its length in milliseconds, then releases it;
     * returns 0 when MediaPlayer.create gives null for an unplayable URI.
     */
    public long getResourceDuration(int id, int langId) {
        int duration = 0;


        Uri uri = ResourceUtils.getResourceUri(this.context, langId, id);
        MediaPlayer mp = MediaPlayer.create(context, uri);

        if (mp != null) {
            duration = mp.getDuration();
        }

        if (mp != null) {
            mp.release();
        }

        return duration;
    }

    /**
     * Same measurement as getResourceDuration, but on the playback URI for the given mode, which
     * is the URI playSoundEffect plays.
     */
    public long getSoundDuration(int id, int mode, int langId) {
        int duration = 0;

        Uri uri = ResourceUtils.getPlaybackUri(this.context, langId, mode, null, id);
        MediaPlayer mp = MediaPlayer.create(context, uri);

        if (mp != null) {
            duration = mp.getDuration();
        }

        if (mp != null) {
            mp.release();
        }

        return duration;
    }

    public final PlayerCallbackHolder getOrCreateListeners() {
        if (listeners != null) {
            return listeners;
        } else {
            listeners = new PlayerCallbackHolder();
            return listeners;
        }
    }

    public long playSound(int mode, int id, float speed) {
        // Uses the current course, no constant name and no delay.
        return playSoundEffect(AppUtils.getCurrentCourseId(context), mode, null, id, speed, 0);
    }

    /**
     * An id of 0 reports an error and returns 0; a null URI returns 0 with no callback. Otherwise
     * the result is the clip length, which does not include the delay.
     */
    public long playSoundEffect(int langId, int mode, String constantName, int id, float speed, long delay) {
        duration = 0;

        if (id != 0) {
            // Frees any earlier clip and cancels its pending start, so only one main clip plays at
            // a time.
            release();

            // The PlaybackEvent is posted only for immediate playback outside mode 1.
            if (delay == 0 && mode != 1) {
                EventBus.getDefault().post(new PlaybackEvent(1));
            }

            final Uri uri = ResourceUtils.getPlaybackUri(this.context, langId, mode, constantName, id);

            if (uri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (delay > 0) {
                        // The no-argument Handler binds to the calling thread's Looper, so this
                        // must run on a Looper thread such as the main thread.
                        handler = new Handler();

                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                startSpeedPlayback(id, uri, speed);
                            }
                        };

                        handler.postDelayed(pendingRunnable, delay);
                    } else {
                        startSpeedPlayback(id, uri, speed);
                    }

                    // The result is floored at one second: a 600 ms clip returns 1000, a 2500 ms
                    // clip returns 2500, and a failed measurement of 0 also returns 1000.
                    duration = Math.max(1000, getSoundDuration(id, mode, langId));

                } else {
                    try {
                        release();

                        // release() has just cleared exoPlayer, so every call builds a new player
                        // and attaches a new listener bound to this id.
                        if (exoPlayer == null) {
                            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
                            exoPlayer = new ExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
                            // Speed scales the tempo while pitch stays at 1.0.
                            exoPlayer.setPlaybackParameters(new PlaybackParameters(speed, 1.0f));

                            exoPlayer.addListener(new Player.Listener() {
                                @Override
                                public void onPlayerError(PlaybackException error) {
                                    if (listeners != null && listeners.errorListener != null) {
                                        listeners.errorListener.onError(id);
                                    }
                                }

                                @Override
                                public void onTracksChanged(Tracks tracks) {

                                }

                                @Override
                                public void onPlaybackParametersChanged(PlaybackParameters parameters) {

                                }

                                @Override
                                public void onLoadingChanged(boolean b) {

                                }

                                @Override
                                public void onRepeatModeChanged(int i) {

                                }

                                @Override
                                public void onPlayerStateChanged(boolean b, int state) {
                                    // State 4 is Player.STATE_ENDED, so completion is reported
                                    // once the clip has played through.
                                    if (state == 4 && listeners != null && listeners.completionListener != null) {
                                        listeners.completionListener.onComplete(id);
                                    }
                                }

                                @Override
                                public void onTimelineChanged(Timeline timeline, int reason) {

                                }

                                @Override
                                public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

                                }
                            });

                        }

                        // This is the MediaSource representing the media to be played.
                        DataSpec dataSpec = new DataSpec(uri);
                        FileDataSource dataSource = new FileDataSource();
                        // The file source is opened so that getUri yields the opened URI for the
                        // MediaItem; a URI FileDataSource cannot open throws here and lands in the
                        // catch below.
                        dataSource.open(dataSpec);
                        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
                            @Override
                            public DataSource createDataSource() {
                                // The factory hands out this one instance for every request rather
                                // than a new source.
                                return dataSource;
                            }
                        };

                        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(dataSource.getUri()));
                        dataSource.close();
                        // Prepare the player with the source.
                        exoPlayer.prepare(mediaSource);

                        // On this branch the start is always posted, even with a delay of 0, so
                        // play and onPrepared2 happen on a later pass of the message loop.
                        handler = new Handler();

                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (exoPlayer != null) {
                                    exoPlayer.setPlayWhenReady(true);
                                }

                                if (listeners != null && listeners.preparedListener != null) {
                                    listeners.preparedListener.onPrepared2(id);
                                }
                            }
                        };

                        handler.postDelayed(pendingRunnable, delay);

                        // Read from a separate MediaPlayer, without the 1000 ms floor used on API 23
                        // and later.
                        duration = getSoundDuration(id, mode, langId);

                    } catch (Exception e) {
                        // Any setup failure reports onError and leaves the returned duration at 0,
                        // because it is assigned only after setup.
                        if (listeners != null && listeners.errorListener != null) {
                            listeners.errorListener.onError(id);
                        }
                    }
                }
            }

        } else {
            if (listeners != null && listeners.errorListener != null) {
                listeners.errorListener.onError(id);
            }
        }

        return duration;

    }

    /**
     * Type 0 plays the raw resource wrong and 1 plays correct; any other type returns false
     * without sound. The previous feedback player is released first, and any exception, such as
     * create returning null, yields false.
     */
    public boolean playFeedback(int type) {
        boolean played = false;

        try {
            Uri uri = null;


            if (type == 0) {
                uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/wrong");
            } else if (type == 1) {
                uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/correct");
            }


            if (uri != null) {
                if (feedbackPlayer != null) {
                    feedbackPlayer.release();
                }

                feedbackPlayer = MediaPlayer.create(this.context, uri);
                feedbackPlayer.start();

                played = true;
            }

        } catch (Exception e) {
        }

        return played;
    }

    /**
     * Does nothing below API 23. It overwrites speedPlayer without releasing it; playSoundEffect
     * calls release() first.
     */
    public final void startSpeedPlayback(final int id, Uri uri, float speed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                speedPlayer = new MediaPlayer();
                speedPlayer.setDataSource(context, uri);

                final PlaybackParams pb = new PlaybackParams();
                pb.setSpeed(speed);
                speedPlayer.setPlaybackParams(pb);

                if (speedPlayer != null) {
                    // prepare() blocks until the source is ready, and an unreadable source throws
                    // IOException into the catch below.
                    speedPlayer.prepare();

                    speedPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            player.start();

                            if (listeners != null && listeners.preparedListener != null) {
                                listeners.preparedListener.onPrepared2(id);
                            }
                        }
                    });

                    speedPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The finished player frees itself before the completion callback
                            // runs.
                            mp.release();

                            if (listeners != null && listeners.completionListener != null) {
                                listeners.completionListener.onComplete(id);
                            }
                        }
                    });

                    speedPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.e("+++", "onError " + what + " " + extra);

                            // The field is cleared without releasing. Returning false makes
                            // MediaPlayer call the completion listener as well, so the callback
                            // gets onError and then onComplete for the same id.
                            speedPlayer = null;

                            if (listeners != null && listeners.errorListener != null) {
                                listeners.errorListener.onError(id);
                            }

                            return false;
                        }
                    });

                }

            } catch (IOException | IllegalStateException | NullPointerException | SecurityException e) {
                if (listeners != null && listeners.errorListener != null) {
                    listeners.errorListener.onError(id);
                }
            }

        }
    }

    /**
     * One object takes all three roles, replacing any earlier ones.
     */
    public void setListeners(PlayerCallback callback) {
        getOrCreateListeners().preparedListener = callback;
        getOrCreateListeners().completionListener = callback;
        getOrCreateListeners().errorListener = callback;
    }

    /**
     * The handler and runnable are cleared only when both are set.
     */
    public void release() {
        if (speedPlayer != null) {
            speedPlayer.release();
            speedPlayer = null;
        }

        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }

        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
    }

    public static class PlayerCallbackHolder {
        public PlayerCallback preparedListener, completionListener, errorListener;
    }

    /**
     * SoundPlayer ignores the boolean results.
     */
    public interface PlayerCallback {
        boolean onError(int id);

        boolean onPrepared2(int id);

        boolean onComplete(int id);
    }

}
