package app.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import gb.c0_2;
import gb.d0_2;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * Plays lesson audio at a chosen speed. On API 23 (M) and later it uses a MediaPlayer with
 * PlaybackParams, and below that it uses exoPlayer. Feedback clips use their own MediaPlayer,
 * which release() never touches, so they can overlap a lesson sound.
 */
public class SoundPlayer {
    public Context context;
    public c0_2 exoPlayer;
    public MediaPlayer speedPlayer, feedbackPlayer;
    public Handler handler;
    public Runnable pendingRunnable;
    /**
     * Milliseconds of the last sound started. Every playSoundEffect call resets it to 0, so it
     * stays 0 when id is 0 or no URI resolves.
     */
    public long duration = 0;

    public PlayerCallbackHolder listeners;


    public SoundPlayer(Context context) {
        this.context = context;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Builds a throwaway MediaPlayer only to read the length and releases it at once. Returns 0
     * when MediaPlayer.create fails and gives null.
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
     * Same as getResourceDuration, but resolves the URI through the playback mode.
     */
    public long getSoundDuration(int id, int mode, int langId) {
        int duration = 0;

        Uri uri = ResourceUtils.getModeResourceUri(this.context, mode, id, langId);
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
     * Created lazily, so all three listener slots share one holder.
     */
    public final PlayerCallbackHolder getOrCreateListeners() {
        if (listeners != null) {
            return listeners;
        } else {
            listeners = new PlayerCallbackHolder();
            return listeners;
        }
    }

    /**
     * Plays immediately, in the current language, with no constant name.
     */
    public long playSound(int mode, int id, float speed) {
        return playSoundEffect(CommonUtils.getLanguageId(context), mode, null, id, speed, 0);
    }

    /**
     * Stops whatever is playing first, so only one lesson sound plays at a time. Returns the
     * duration in milliseconds.
     */
    public long playSoundEffect(int langId, int mode, String constantName, int id, float speed, long delay) {
        duration = 0;

        // An id of 0 means nothing to play and is reported through onError(0).
        if (id != 0) {
            release();

            if (delay == 0 && mode != 1) {
                // Type 1 is posted only for an undelayed start outside mode 1; delayed starts post
                // nothing.
                EventBus.getDefault().l(new PlaybackEvent(1));
            }

            final Uri uri = ResourceUtils.getPlaybackUri(this.context, langId, mode, constantName, id);

            // A null URI ends quietly: duration stays 0 and no error callback fires.
            if (uri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (delay > 0) {
                        // The handler and runnable are kept in fields so release() can cancel the
                        // start before it fires.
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

                    // The length comes from a separate MediaPlayer with a 1000 ms floor. A 400 ms
                    // clip reports 1000, and an unreadable one (0) also reports 1000.
                    duration = Math.max(1000, getSoundDuration(id, mode, langId));

                } else {
                    try {
                        release();

                        // release() has just cleared exoPlayer, so a new player and listener are
                        // built on every call, each capturing this call's id.
                        if (exoPlayer == null) {
                            kc.b_2 trackSelector = new kc.b_2();
                            exoPlayer = gb.h_2.a(context, trackSelector);
                            exoPlayer.b(new gb.u_2(speed, 1.0f));

                            exoPlayer.j(new gb.v_2.a_2() {
                                @Override
                                public void q(gb.f_2 error) {
                                    if (listeners != null && listeners.errorListener != null) {
                                        listeners.errorListener.onError(id);
                                    }
                                }

                                @Override
                                public void C(zb.p trackGroups, kc.f_2 trackSelections) {

                                }

                                @Override
                                public void a(gb.u_2 parameters) {

                                }

                                @Override
                                public void d(boolean b) {

                                }

                                @Override
                                public void e(int i) {

                                }

                                @Override
                                public void r(boolean b, int state) {
                                    if (state == 4 && listeners != null && listeners.completionListener != null) {
                                        listeners.completionListener.onComplete(id);
                                    }
                                }

                                @Override
                                public void f(d0_2 timeline, Object manifest, int reason) {

                                }

                                @Override
                                public void i() {

                                }
                            });

                        }

                        // This is the MediaSource representing the media to be played.
                        lc.d_2 dataSpec = new lc.d_2(uri);
                        lc.f_2 dataSource = new lc.f_2();
                        dataSource.a(dataSpec);
                        // The factory hands out this one dataSource instance rather than a new one
                        // per request.
                        lc.c_2.a_2 dataSourceFactory = new lc.c_2.a_2() {
                            @Override
                            public lc.c_2 a() {
                                return dataSource;
                            }
                        };

                        lb.c_2 extractorsFactory = new lb.c_2();
                        zb.f_2 mediaSource = new zb.f_2(dataSource.b(), dataSourceFactory, extractorsFactory, null, null);
                        // Prepare the player with the source.
                        exoPlayer.D(mediaSource);

                        handler = new Handler();

                        // The start is posted even when delay is 0, so it runs on a later pass of
                        // the looper and release() can still cancel it.
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (exoPlayer != null) {
                                    exoPlayer.f(true);
                                }

                                if (listeners != null && listeners.preparedListener != null) {
                                    listeners.preparedListener.onPrepared2(id);
                                }
                            }
                        };

                        handler.postDelayed(pendingRunnable, delay);

                        // Taken from the player itself, without the 1000 ms floor used on API 23
                        // and later.
                        duration = exoPlayer.l();

                    } catch (Exception e) {
                        // Any exception is reported as an error for this id; duration keeps
                        // whatever was set before the exception.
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
     * Type 0 plays "wrong" and type 1 plays "correct"; any other value plays nothing and returns
     * false. The previous clip is released first. If create returns null, start() throws, the
     * exception is swallowed and false is returned.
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
     * Does nothing below API 23. It does not release an earlier speedPlayer; playSoundEffect calls
     * release() before scheduling this.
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

                            // Returning false makes MediaPlayer also call the completion listener,
                            // so one id can receive both onError and onComplete.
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
     * One callback object receives all three events.
     */
    public void setListeners(PlayerCallback callback) {
        getOrCreateListeners().preparedListener = callback;
        getOrCreateListeners().completionListener = callback;
        getOrCreateListeners().errorListener = callback;
    }

    /**
     * Each step checks for null first, so repeated calls do nothing. The handler and runnable are
     * cleared only when both are set.
     */
    public void release() {
        if (speedPlayer != null) {
            speedPlayer.release();
            speedPlayer = null;
        }

        if (exoPlayer != null) {
            exoPlayer.a();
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
     * The boolean results are ignored by this class.
     */
    public interface PlayerCallback {
        boolean onError(int id);

        boolean onPrepared2(int id);

        boolean onComplete(int id);
    }

}
