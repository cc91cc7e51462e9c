/*
 * Reports whether the music stream volume is 0 each time the observed content changes, reading the
 * volume fresh on every callback. The observer must be registered with a content resolver before
 * it hears anything.
 */
package app.util;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches the system settings and reports, on every change, whether the media volume is 0.
 */
public class SettingsObserver extends ContentObserver {

    public interface SettingsChangeListener {
        void onChanged(boolean isZero);
    }

    private final AudioManager audioManager;
    private final SettingsChangeListener listener;

    public SettingsObserver(Context context, Handler handler, SettingsChangeListener listener) {
        super(handler);
        // A null from getSystemService leaves audioManager null, and onChange then reports
        // nothing.
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (audioManager != null && listener != null) {
            // STREAM_MUSIC is the media stream. An unchanged volume is reported again on each
            // change.
            listener.onChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
        }
    }
}
