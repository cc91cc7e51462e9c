/*
 * Shows two seek bars that set the playback speed of words and of phrases. The word speed is kept
 * in the settings' min speed and the phrase speed in its max speed. bindSpeed maps each stored
 * speed to a bar step and shows it, and each change made by the user is written through Settings2
 * immediately. close removes the screen and then calls the optional OnFeedbackClosedListener,
 * whether the back button or the Back key started it.
 */
package app.menu;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import java.util.Locale;

import app.progress2.Settings2;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * The play speed panel of the course settings (item 31): the playback speed of words and of
 * phrases, 0.5 to 1.5 in steps of 0.1, stored at once. Back closes it and tells the settings
 * list, which rebuilds itself.
 */
public class FeedbackPanelFragment extends Fragment {
    /**
     * Optional; when it is null, close only removes the screen.
     */
    public OnFeedbackClosedListener listener;
    /**
     * Loaded in onViewCreated and used by both bar listeners to store changes.
     */
    public Settings2 settings;

    public interface OnFeedbackClosedListener {
        void onClosed();
    }

    public void setOnClosedListener(OnFeedbackClosedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feedback_panel_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settings = AppPreferences.getSettings(view.getContext());

        // The words flag selects which setter the bar writes to: true means setMinSpeed, false
        // means setMaxSpeed.
        bindSpeed(view, R.id.speedSeekBar1, R.id.speedValueTxt1, settings.getMinSpeed(), true);
        bindSpeed(view, R.id.speedSeekBar2, R.id.speedValueTxt2, settings.getMaxSpeed(), false);

        view.findViewById(R.id.speedPanelBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is needed for Back to reach the key listener; acting only on ACTION_UP closes the
        // screen once per press.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        close();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Step n of the bar is the speed 0.5 + n / 10.
     */
    public final void bindSpeed(View view, int barId, int valueId, float speed, final boolean words) {
        SeekBar bar = view.findViewById(barId);
        final TextView value = view.findViewById(valueId);
        // The speed is rounded to the nearest tenth above 0.5 and clamped to steps 0 to 10. For
        // example, 1.23 gives round(7.3) = 7 and shows 1.2, while 2.0 gives 15, which is clamped
        // to 10 and shows 1.5.
        int step = Math.max(0, Math.min(10, Math.round((speed - 0.5f) * 10)));
        bar.setProgress(step);
        value.setText(String.format(Locale.US, "%.1f", 0.5f + step / 10f));

        // The listener is attached after the initial setProgress, so placing the bar does not run
        // it.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 3 gives 0.5 + 0.3 = 0.8.
                float newSpeed = 0.5f + progress / 10f;
                value.setText(String.format(Locale.US, "%.1f", newSpeed));
                // Only drags by the user are stored, and nothing is written once the fragment has
                // lost its context.
                if (fromUser && getContext() != null) {
                    if (words) {
                        settings.setMinSpeed(getContext(), newSpeed);
                    } else {
                        settings.setMaxSpeed(getContext(), newSpeed);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public final void close() {
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
        }
        // Runs even when there is no activity to remove the screen from.
        if (listener != null) {
            listener.onClosed();
        }
    }
}
