package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import app.progress2.Settings2;
import app.progress2.Step;
import app.util.AppPreferences;

/**
 * Base of the menu screens (and the game and animated screens). It loads the course settings when
 * attached, keeps the view (rootView) and the id of the menu screen shown (fragmentId, set by
 * setCurrentMenu from onResume and sent with the screen's ActionEvents) and closes the screen on
 * closeMenu. state is 1 while the view exists.
 */
public class BaseFragment extends Fragment {
    public View rootView;
    public Settings2 settings;
    public int fragmentId = -1;
    public int state = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        settings = AppPreferences.getSettings(context);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public void updateState(int state) {
        this.state = state;
    }

    /**
     * Marks menuId as the menu screen now shown.
     */
    public void setCurrentMenu(int menuId) {
        fragmentId = menuId;
    }

    /**
     * Closes the menu screen menuId (this one), uncovering the screen beneath it. The bottom bar the
     * menu screen hid comes back (Step 7) unless another screen that hid it (one in
     * CoursesContentContainer, such as Settings under Course settings) stays open; the top one of
     * those takes the focus back, so Back reaches it and not the activity.
     */
    public void closeMenu(int menuId) {
        if (fragmentId == menuId && isAdded()) {
            Fragment below = null;
            for (Fragment f : getParentFragmentManager().getFragments()) {
                if (f != this && f.getId() == R.id.CoursesContentContainer && !f.isRemoving()) below = f;
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (below == null) EventBus.getDefault().post(new Step(7));
            else if (below.getView() != null) below.getView().requestFocus();
        }
    }
}
