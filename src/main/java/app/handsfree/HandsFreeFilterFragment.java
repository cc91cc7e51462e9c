/*
 * Lets the user pick one of four filter modes for the hands-free settings slot settingIndex of the
 * current course, and stores each pick in AppPreferences as soon as it is made. onViewCreated
 * gathers the four rows and their check boxes into two parallel lists and makes each row write its
 * mode. refreshCheckBoxes then reads the stored mode back and checks one box. settingIndex is
 * carried across recreation in the saved-instance bundle. The back button and the Back key both
 * leave through closeFragment.
 */
package app.handsfree;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

/**
 * Four-choice screen. Rows 1 to 4 store filter mode 1 to 4, the same codes that
 * HandsFreeSettingsFragment.getModeText turns into text.
 */
public class HandsFreeFilterFragment extends Fragment {

    /**
     * The settings slot that the filter is read and written under. It is 0 when the no-argument
     * constructor runs, until onCreate restores the saved value.
     */
    public int settingIndex;

    /**
     * Filled in onViewCreated: index i holds row i, which stores mode i + 1. They are null before
     * the view exists, so refreshCheckBoxes can only run after onViewCreated.
     */
    public ArrayList<LinearLayout> filterLayouts;
    public ArrayList<CheckBox> filterCheckBoxes;

    /**
     * The framework uses this constructor when it recreates the fragment; settingIndex then comes
     * back through onCreate.
     */
    public HandsFreeFilterFragment(){
    }

    public HandsFreeFilterFragment(int settingIndex){
        this.settingIndex = settingIndex;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has a bundle; if the key is missing, the default argument
        // keeps the value the constructor set.
        if (savedInstanceState != null) {
            settingIndex = savedInstanceState.getInt("settingIndex", settingIndex);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate, so the slot survives recreation.
        outState.putInt("settingIndex", settingIndex);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hands_free_settings_filter_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // As on the pause page: the hands-free list rebuilds when the stored filter has changed.
        EventBus.getDefault().post(new HandsFreeEvent(1));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view must be focusable and focused, or its key listener never receives Back. Acting
        // only on ACTION_UP closes the screen once per press, not on both the down and the up
        // event.
        if (getView() != null){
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

        // The course is read once per view. Row taps write under this id, while refreshCheckBoxes
        // reads the current course again on every call.
        final int courseId = AppUtils.getCurrentCourseId(getActivity());

        View back = view.findViewById(R.id.handsSettingsBackButton);
        new ClickBinder(back, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                closeFragment();
                return false;
            }
        });

        // These three arrays must have the same length and order, because index i of each
        // describes the same row.
        int[] layoutIds = {R.id.hands_free_filter_layout_1, R.id.hands_free_filter_layout_2, R.id.hands_free_filter_layout_3, R.id.hands_free_filter_layout_4};
        int[] checkBoxIds = {R.id.hands_free_filter_checkbox_1, R.id.hands_free_filter_checkbox_2, R.id.hands_free_filter_checkbox_3, R.id.hands_free_filter_checkbox_4};
        int[] texts = {R.string.h_f_s_i1_b, R.string.h_f_s_i1_c, R.string.h_f_s_i1_d, R.string.h_f_s_i1_e};

        filterLayouts = new ArrayList<>();
        filterCheckBoxes = new ArrayList<>();

        // Row i stores mode i + 1; both lists are indexed in parallel.
        for (int i = 0; i < layoutIds.length; i++){
            final int mode = i + 1;
            LinearLayout layout = view.findViewById(layoutIds[i]);
            CheckBox checkBox = view.findViewById(checkBoxIds[i]);
            checkBox.setText(texts[i]);
            filterLayouts.add(layout);
            filterCheckBoxes.add(checkBox);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For example, tapping the third row stores 3, and refreshCheckBoxes then
                    // checks box index 2 and clears the others.
                    AppPreferences.setHandsFreeFilter(getActivity(), courseId, settingIndex, mode);
                    refreshCheckBoxes();
                }
            });
        }

        // Shows the stored choice before any tap.
        refreshCheckBoxes();
    }

    public final void closeFragment(){
        // A detached fragment has no activity, so the call does nothing.
        if (getActivity() != null){
            AppUtils.removeFragment(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * A stored mode outside 1..4 reads as 1, as in getModeText.
     */
    public final void refreshCheckBoxes(){
        int mode = AppPreferences.getHandsFreeFilter(getActivity(), AppUtils.getCurrentCourseId(getActivity()), settingIndex);
        if (mode < 1 || mode > 4) {
            mode = 1;
        }
        for (int i = 0; i < filterCheckBoxes.size(); i++){
            // Exactly one box ends up checked: for mode 2, only index 1 is set.
            filterCheckBoxes.get(i).setChecked(i == (mode - 1));
            final int itemPosition = i;
            // A tap on the check box acts like a tap on its row
            filterCheckBoxes.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filterLayouts.get(itemPosition).callOnClick();
                }
            });
        }
    }
}
