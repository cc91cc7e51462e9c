package app.handsfree;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.turkish.R;

/**
 * Opens the hands-free settings of an app (2 words, 3 phrases) over the hands-free screen; the
 * app id is the settings slot (settingIndex) all its sub-screens read and write.
 */
public class SettingsDialog {
    public Context context;
    public int appId;

    public SettingsDialog(Context context, int appId) {
        this.context = context;
        this.appId = appId;
    }

    public void show(boolean animated) {
        if (!(context instanceof FragmentActivity) || ((FragmentActivity) context).isFinishing())
            return;

        FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
        }
        transaction.add(R.id.CoursesContentContainer, new HandsFreeSettingsFragment(appId), "hands_free_settings_fragment").commit();
    }
}
