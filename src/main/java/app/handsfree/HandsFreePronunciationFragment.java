/*
 * Shows three rows for choosing a hands-free pronunciation value from 1 to 3, stored per course
 * and per settingIndex through AppPreferences. onViewCreated labels the rows with language pairs
 * built from the learned course's language name and the native language name. It then gives all
 * rows one click listener that stores the tapped row's number. refreshCheckBoxes reads that number
 * back and checks the matching box. The back button and back key both call closeFragment.
 */
package app.handsfree;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import com.norvotix.turkish.R;

import java.util.ArrayList;

public class HandsFreePronunciationFragment extends Fragment {

    /**
     * Selects the settings slot. It is restored in onCreate after recreation through the
     * no-argument constructor, which leaves it at 0.
     */
    public int settingIndex;

    /**
     * A row and a box at the same index form a pair. Both lists are filled in onViewCreated and
     * are null before that.
     */
    public ArrayList<LinearLayout> orderLayouts;
    public ArrayList<CheckBox> orderCheckBoxes;

    public HandsFreePronunciationFragment(){
    }

    public HandsFreePronunciationFragment(int settingIndex){
        this.settingIndex = settingIndex;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only a recreated fragment has saved state. The constructor value is kept as the
            // fallback.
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
        return inflater.inflate(R.layout.hands_free_settings_pronunciation_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null){
            // Focus is needed for the key listener to receive the back key. The key is handled on
            // release and then consumed.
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

        final int courseId = AppUtils.getCurrentCourseId(getActivity());
        // courseId is the course being learned and nativeCourseId the native language. Both go
        // through getLanguageName to build the row labels.
        int nativeCourseId = AppUtils.getNativeLanguageId(getActivity());

        String learnLanguage = AppUtils.getLanguageName(getActivity(), courseId);
        String nativeLanguage = AppUtils.getLanguageName(getActivity(), nativeCourseId);
        String playOrder = nativeLanguage + " -> " + learnLanguage;

        TextView playorder1 = view.findViewById(R.id.hands_free_pronunciation_1);
        TextView playorder2 = view.findViewById(R.id.hands_free_pronunciation_2);
        TextView playorder3 = view.findViewById(R.id.hands_free_pronunciation_3);

        // These labels match getPronunciationOrderText in HandsFreeSettingsFragment. With native
        // name N and course name L, row 1 reads "N -> L", row 2 "L -> N", and row 3 just "L".
        playorder1.setText(playOrder);
        playorder2.setText(learnLanguage + " -> " + nativeLanguage);
        playorder3.setText(learnLanguage);

        orderLayouts = new ArrayList<>();
        orderCheckBoxes = new ArrayList<>();

        orderLayouts.add((LinearLayout)view.findViewById(R.id.hands_free_pronunciation_layout_1));
        orderCheckBoxes.add((CheckBox)view.findViewById(R.id.hands_free_pronunciation_checkbox_1));

        orderLayouts.add((LinearLayout)view.findViewById(R.id.hands_free_pronunciation_layout_2));
        orderCheckBoxes.add((CheckBox)view.findViewById(R.id.hands_free_pronunciation_checkbox_2));

        orderLayouts.add((LinearLayout)view.findViewById(R.id.hands_free_pronunciation_layout_3));
        orderCheckBoxes.add((CheckBox)view.findViewById(R.id.hands_free_pronunciation_checkbox_3));


        View.OnClickListener orderClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row 1, 2 or 3 stores the same number. Any other view stores nothing but still
                // refreshes the marks.
                switch (view.getId()){
                    case R.id.hands_free_pronunciation_layout_1:
                        AppPreferences.setHandsFreePronunciation(getActivity(), courseId, settingIndex, 1);
                        break;
                    case R.id.hands_free_pronunciation_layout_2:
                        AppPreferences.setHandsFreePronunciation(getActivity(), courseId, settingIndex, 2);
                        break;
                    case R.id.hands_free_pronunciation_layout_3:
                        AppPreferences.setHandsFreePronunciation(getActivity(), courseId, settingIndex, 3);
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

        // Sets the first check marks from the stored value and binds the check-box listeners.
        refreshCheckBoxes();
    }

    /**
     * Unregisters this fragment, then calls popBackStack() on the fragment manager. When getActivity() returns null,
     * nothing happens.
     */
    public final void closeFragment(){
        if (getActivity() != null){
            AppUtils.removeFragment(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    public final void refreshCheckBoxes(){
        // A stored value n checks the box at index n-1, so 3 checks the third box. Values outside
        // 1..3 leave all three unchecked.
        int order = AppPreferences.getHandsFreePronunciation(getActivity(), AppUtils.getCurrentCourseId(getActivity()), settingIndex);
        for (int i = 0; i < orderCheckBoxes.size(); i++){
            orderCheckBoxes.get(i).setChecked(i == (order - 1));
            final int itemPosition = i;
            // A tap on the check box acts like a tap on its row
            orderCheckBoxes.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The box toggles itself first, so tapping the checked box would clear it.
                    // This row click stores the same number again and refreshes, which restores
                    // the mark.
                    orderLayouts.get(itemPosition).callOnClick();
                }
            });
        }
    }

}
