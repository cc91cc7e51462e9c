/*
 * Runs one MediaPlayer behind a MediaSessionCompat. The session callback turns play-from-URI,
 * play-from-media-id, play, pause and stop commands into calls on the player. Each change is
 * published back as a PlaybackStateCompat through setState. Only one player exists at a time,
 * because play releases the previous one first, and stop and onDestroy release it too.
 */
package com.norvotix.utils;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays lesson audio through a media session, so hands-free lessons keep playing and can be
 * paused from the controller (the activity binds it through a MediaBrowserCompat). A sound is
 * played from its URI, or from a media id that is a URI.
 */
public class MediaPlayerService extends MediaBrowserServiceCompat {
    private MediaSessionCompat session;
    /**
     * Null until a sound is loaded, after stop, and when loading fails; onPlay and onPause do
     * nothing while it is null.
     */
    private MediaPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "MediaPlayerService");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromUri(Uri uri, Bundle extras) {
                play(uri);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // The media id is taken as the URI itself, so both play commands end in the same
                // path.
                play(Uri.parse(mediaId));
            }

            @Override
            public void onPlay() {
                if (player != null) {
                    player.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                }
            }

            @Override
            public void onPause() {
                if (player != null && player.isPlaying()) {
                    player.pause();
                    setState(PlaybackStateCompat.STATE_PAUSED);
                }
            }

            @Override
            public void onStop() {
                // Release comes first, so the STOPPED state reports position 0: setState reads the
                // position only from a live player.
                release();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        });
        setState(PlaybackStateCompat.STATE_NONE);
        session.setActive(true);
        // Hands the session token to the browser service, so connected MediaBrowserCompat clients
        // can build controllers for this session.
        setSessionToken(session.getSessionToken());
    }

    private void play(Uri uri) {
        release();
        // MediaPlayer.create prepares the source synchronously and returns null when it cannot.
        // The attributes mark the stream as spoken media, and 0 is AudioManager's value for
        // generating a new audio session.
        player = MediaPlayer.create(this, uri, null,
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(), 0);
        if (player == null) {
            setState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        // On completion the player is kept, so a later onPlay starts the sound again from the
        // beginning.
        player.setOnCompletionListener(mp -> setState(PlaybackStateCompat.STATE_STOPPED));
        player.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    private void setState(int state) {
        // Every state advertises the same five actions; the position comes from the player when
        // there is one, else 0, at speed 1.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PLAY_FROM_URI | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(state, player != null ? player.getCurrentPosition() : 0, 1.0f)
                .build());
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        session.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root, and there is nothing to browse under it, since
        // onLoadChildren always answers an empty list.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }
}
