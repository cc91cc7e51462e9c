/*
 * Lets the user choose one of two values for the hands-free hidden setting, which is stored once
 * for the whole app, not per course or settings slot. onViewCreated puts the two rows and their
 * check boxes into parallel lists and makes each row store its value. refreshCheckBoxes reads that
 * value back and checks the matching box. No state is saved across recreation, because the screen
 * has no index of its own. The back button and the Back key both leave through closeFragment.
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

import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

/**
 * Two-choice screen for all hands-free sessions (no settingIndex). Row 1 stores 1 (text h_f_h_a),
 * row 2 stores 2 (text h_f_h_b) in AppPreferences' hands-free hidden setting.
 */
public class HandsFreeHiddenFragment extends Fragment {

    /**
     * Filled in onViewCreated, where index i stores value i + 1. They must exist before
     * refreshCheckBoxes runs.
     */
    public ArrayList<LinearLayout> filterLayouts;
    public ArrayList<CheckBox> filterCheckBoxes;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hands_free_settings_order_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is needed for the key listener to receive Back. Only ACTION_UP closes, so a single
        // press closes the screen once.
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

        View back = view.findViewById(R.id.handsSettingsBackButton);
        new ClickBinder(back, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                closeFragment();
                return false;
            }
        });

        // The ids, check boxes and texts line up by index, so the arrays must keep the same length
        // and order.
        int[] layoutIds = {R.id.hands_free_pronunciation_layout_1, R.id.hands_free_pronunciation_layout_2};
        int[] checkBoxIds = {R.id.hands_free_pronunciation_checkbox_1, R.id.hands_free_pronunciation_checkbox_2};
        int[] texts = {R.string.h_f_h_a, R.string.h_f_h_b};

        filterLayouts = new ArrayList<>();
        filterCheckBoxes = new ArrayList<>();

        // Row i stores i + 1; both lists are indexed in parallel.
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
                    // For example, tapping row 2 stores 2, and the refresh then checks index 1
                    // only.
                    AppPreferences.setHandsFreeHidden(getActivity(), mode);
                    refreshCheckBoxes();
                }
            });
        }

        // Shows the stored value before any tap.
        refreshCheckBoxes();
    }

    public final void closeFragment(){
        // Without an activity, for example after detaching, nothing is removed.
        if (getActivity() != null){
            AppUtils.removeFragment(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * A stored value outside 1..2 leaves both unchecked.
     */
    public final void refreshCheckBoxes(){
        int mode = AppPreferences.getHandsFreeHidden(getActivity());
        for (int i = 0; i < filterCheckBoxes.size(); i++){
            // Stored value 1 checks index 0 and value 2 checks index 1.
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
