/*
 * Lets the user set a hands-free pause value with a seek bar, read and written through
 * AppPreferences per course and settingIndex. onViewCreated turns the stored float into a bar
 * position and relabels the text as the bar moves. The value is saved only when a drag ends. The
 * back button and back key go to closeFragment, and destroying the view posts a HandsFreeEvent
 * with argument 1 on the default EventBus.
 */
package app.handsfree;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import compat.DrawableLoader;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import com.norvotix.turkish.R;

public class HandsFreePauseFragment extends Fragment {

    /**
     * Selects the settings slot. It is restored in onCreate because recreation goes through the
     * no-argument constructor.
     */
    public int settingIndex;

    public HandsFreePauseFragment(){
    }

    public HandsFreePauseFragment(int settingIndex){
        this.settingIndex = settingIndex;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            settingIndex = savedInstanceState.getInt("settingIndex", settingIndex);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("settingIndex", settingIndex);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hands_free_settings_pause_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posted every time the view is destroyed, on both closing and recreation.
        EventBus.getDefault().post(new HandsFreeEvent(1));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null){
            // The view must be focusable and focused to get key events. The back key is acted on
            // only at ACTION_UP.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            closeFragment();
                            return true;
                        }
                    }
                    return false;
                }
            } );
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View back = view.findViewById(R.id.handsSettingsBackButton);
        new ClickBinder(back, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                closeFragment();
                return false;
            }
        });

        // Seek bar progress maps to pause values in steps of 0.1 starting at 0.5
        float pause = AppPreferences.getHandsFreePause(getActivity(), AppUtils.getCurrentCourseId(getActivity()), settingIndex);
        // Rounding absorbs float error: a stored 1.5 gives (1.5 - 0.5) * 10 = 10, and a stored 0.7
        // gives about 2.0, which rounds to 2.
        int progress = Math.round((pause - 0.5f) * 10);

        TextView pauseText = view.findViewById(R.id.hands_free_settings_pause_text);
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        seekBar.setThumb(DrawableLoader.getDrawable(getActivity(), 2131232074));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverses the mapping above: progress 10 shows 10 / 10 + 0.5 = 1.5 through
                // h_f_s_i3_b, the same format the settings summary uses.
                float newValue = (float)progress / 10 + 0.5f;
                pauseText.setText(getString(R.string.h_f_s_i3_b, String.valueOf(newValue)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving only on release means a drag across many positions writes the preference
                // once.
                float newPause = (float)seekBar.getProgress() / 10 + 0.5f;
                AppPreferences.setHandsFreePause(getActivity(), AppUtils.getCurrentCourseId(getActivity()), settingIndex, newPause);
            }
        });
        // Called after the listener is attached, so the change callback can fill the label from
        // the stored value.
        seekBar.setProgress(progress);
    }

    /**
     * Unregisters the fragment through AppUtils, then pops the back stack. It does nothing once
     * getActivity() returns null.
     */
    public final void closeFragment(){
        if (getActivity() != null){
            AppUtils.removeFragment(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

}
