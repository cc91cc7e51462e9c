/*
 * Shows a screen with two rows for picking a hands-free order value of 1 or 2, stored per course
 * and per settingIndex through AppPreferences. Each row has a check box. onViewCreated collects
 * the rows and the boxes in matching index order. It gives every row one click listener that saves
 * that row's value, then calls refreshCheckBoxes, which reads the stored value back and checks
 * just the box at index value minus one. The back button and the hardware back key both lead to
 * closeFragment.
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

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import com.norvotix.turkish.R;

import java.util.ArrayList;

public class HandsFreeOrderFragment extends Fragment {

    /**
     * Selects which settings slot is read and written. It is set by the one-argument constructor
     * and kept across recreation through the saved-state bundle.
     */
    public int settingIndex;

    /**
     * A row and a check box at the same index belong together, and refreshCheckBoxes relies on
     * that pairing. Both lists are filled in onViewCreated, so they are null until the view
     * exists.
     */
    public ArrayList<LinearLayout> orderLayouts;
    public ArrayList<CheckBox> orderCheckBoxes;

    /**
     * The framework recreates fragments through this no-argument constructor, which leaves
     * settingIndex at 0 until onCreate restores it from the saved state.
     */
    public HandsFreeOrderFragment(){
    }

    public HandsFreeOrderFragment(int settingIndex){
        this.settingIndex = settingIndex;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on first creation, when settingIndex already holds the
        // constructor value. The current value is also the fallback if the key is absent.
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
        return inflater.inflate(R.layout.hands_free_settings_order_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null){
            // The root view must be focusable and focused to receive key events. Returning true on
            // the back key's ACTION_UP consumes the release after closing.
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

        // Read once for the click listener, which stores under this id. refreshCheckBoxes looks
        // the id up again on each call.
        final int courseId = AppUtils.getCurrentCourseId(getActivity());

        View back = view.findViewById(R.id.handsSettingsBackButton);
        new ClickBinder(back, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                closeFragment();
                return false;
            }
        });

        orderLayouts = new ArrayList<>();
        orderCheckBoxes = new ArrayList<>();

        orderLayouts.add((LinearLayout)view.findViewById(R.id.hands_free_pronunciation_layout_1));
        orderCheckBoxes.add((CheckBox)view.findViewById(R.id.hands_free_pronunciation_checkbox_1));

        orderLayouts.add((LinearLayout)view.findViewById(R.id.hands_free_pronunciation_layout_2));
        orderCheckBoxes.add((CheckBox)view.findViewById(R.id.hands_free_pronunciation_checkbox_2));

        View.OnClickListener orderClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row id decides the stored value: row 1 saves 1 and row 2 saves 2. Any other
                // view saves nothing but still refreshes.
                switch (view.getId()){
                    case R.id.hands_free_pronunciation_layout_1:
                        AppPreferences.setHandsFreeOrder(getActivity(), courseId, settingIndex, 1);
                        break;
                    case R.id.hands_free_pronunciation_layout_2:
                        AppPreferences.setHandsFreeOrder(getActivity(), courseId, settingIndex, 2);
                        break;
                    default:
                        break;
                }
                refreshCheckBoxes();
            }
        };

        for (int i = 0; i < orderLayouts.size(); i++){
            orderLayouts.get(i).setOnClickListener(orderClick);
        }

        // Sets the initial check marks and binds the check-box listeners for the first time.
        refreshCheckBoxes();
    }

    /**
     * Unregisters this fragment before popBackStack() is called on the fragment manager. When getActivity() returns
     * null, nothing happens.
     */
    public final void closeFragment(){
        if (getActivity() != null){
            AppUtils.removeFragment(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    public final void refreshCheckBoxes(){
        // A stored value n checks only the box at index n-1, so a stored 2 checks the second box.
        // A value outside 1..2 leaves every box unchecked.
        int order = AppPreferences.getHandsFreeOrder(getActivity(), AppUtils.getCurrentCourseId(getActivity()), settingIndex);
        for (int i = 0; i < orderCheckBoxes.size(); i++){
            orderCheckBoxes.get(i).setChecked(i == (order - 1));
            final int itemPosition = i;
            // A tap on the check box acts like a tap on its row
            orderCheckBoxes.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The check box has already toggled itself before this runs, so tapping the
                    // checked box would clear it. The row click saves the value and refreshes,
                    // which sets the mark back.
                    orderLayouts.get(itemPosition).callOnClick();
                }
            });
        }
    }

}
