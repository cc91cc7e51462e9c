/*
 * Main hands-free settings screen for one settingIndex: five rows lead to sub-screens, and four
 * texts summarise the stored filter, pronunciation, pause and hidden values read from
 * AppPreferences. A tapped row calls showFragment, which adds the sub-screen on top in
 * CoursesContentContainer and on the back stack. It also registers a listener that refreshes the
 * texts once the back stack is empty. onResume refreshes the texts again and rebinds the back key,
 * which like the back button calls exitSettings.
 */
package app.handsfree;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import com.norvotix.turkish.R;

public class HandsFreeSettingsFragment extends Fragment {

    /**
     * Assigned in onViewCreated and read by updateDescriptions. onResume comes after onViewCreated
     * in the fragment lifecycle, so they are set by then.
     */
    public TextView description1, description2, description3, description4;
    /**
     * Passed to four sub-screens so they edit the slot summarised here. It is restored from saved
     * state after recreation.
     */
    public int settingIndex;

    public HandsFreeSettingsFragment(){
    }

    public HandsFreeSettingsFragment(int settingIndex){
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
        return inflater.inflate(R.layout.hands_free_settings, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up values a sub-screen may have changed while this fragment was paused, and
        // rebinds the back key.
        updateDescriptions();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View back = view.findViewById(R.id.handsSettingsBackButton);
        new ClickBinder(back, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                exitSettings();
                return false;
            }
        });

        LinearLayout filter = view.findViewById(R.id.hands_free_filter);
        LinearLayout pronunciation = view.findViewById(R.id.hands_free_pronunciation);
        LinearLayout pause = view.findViewById(R.id.hands_free_pause);
        LinearLayout order = view.findViewById(R.id.hands_free_pronunciation2);
        LinearLayout hidden = view.findViewById(R.id.hands_free_hidden);

        description1 = view.findViewById(R.id.descriptionTxt1);
        description1.setText(getModeText());
        description2 = view.findViewById(R.id.descriptionTxt2);
        description2.setText(getPronunciationOrderText());
        description3 = view.findViewById(R.id.descriptionTxt3);
        description4 = view.findViewById(R.id.descriptionTxt4);
        description4.setText(getHiddenText());
        description3.setText(getPauseText());

        new ClickBinder(filter, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // Each sub-screen gets this settingIndex so it edits the same slot. The hidden
                // screen is built without one.
                showFragment(new HandsFreeFilterFragment(settingIndex));
                return false;
            }
        });

        new ClickBinder(pronunciation, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                showFragment(new HandsFreePronunciationFragment(settingIndex));
                return false;
            }
        });

        new ClickBinder(pause, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                showFragment(new HandsFreePauseFragment(settingIndex));
                return false;
            }
        });

        new ClickBinder(order, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                showFragment(new HandsFreeOrderFragment(settingIndex));
                return false;
            }
        });

        new ClickBinder(hidden, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                showFragment(new HandsFreeHiddenFragment());
                return false;
            }
        });
    }

    public final void updateDescriptions(){
        description1.setText(getModeText());
        description2.setText(getPronunciationOrderText());
        description3.setText(getPauseText());
        description4.setText(getHiddenText());

        if (getView() != null){
            // Focus on the root view is needed for the key listener to receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // The back key leaves the whole settings screen, not just a
                            // sub-screen.
                            exitSettings();
                            return true;
                        }
                    }
                    return false;
                }
            } );
        }
    }

    /**
     * Does nothing when getActivity() returns null. Each call registers one more back-stack listener; a
     * listener refreshes the texts only when d0() returns 0.
     */
    public final void showFragment(Fragment fragment){
        if (getActivity() != null){
            // add keeps this fragment underneath instead of replacing it, and addToBackStack lets
            // a sub-screen leave through popBackStack.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.CoursesContentContainer, fragment, "")
                    .addToBackStack("")
                    .commit();

            // Refresh the descriptions once the sub-screen has been popped off the back stack
            getActivity().getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // The listener can fire after this fragment is detached. The null check skips
                    // the refresh then.
                    if (getActivity() != null) {
                        // Only an empty back stack triggers a refresh. While any entry remains,
                        // the texts stay as they are.
                        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            updateDescriptions();
                        }
                    }
                }
            });
        }
    }

    public final void exitSettings(){
        // Unlike the sub-screens' close, this only removes the fragment through AppUtils and does
        // not pop the back stack.
        AppUtils.removeFragment(getActivity(), this);
    }

    public final String getModeText(){
        String text = "";
        // Filter values 1 to 4 each select their own string. Any other value falls back to the
        // same text as 1.
        int mode = AppPreferences.getHandsFreeFilter(getActivity(), AppUtils.getCurrentCourseId(getActivity()), settingIndex);

        switch (mode){
            case 1:
                text = getString(R.string.h_f_s_i1_b);
                break;
            case 2:
                text = getString(R.string.h_f_s_i1_c);
                break;
            case 3:
                text = getString(R.string.h_f_s_i1_d);
                break;

            case 4:
                text = getString(R.string.h_f_s_i1_e);
                break;
            default:
                text = getString(R.string.h_f_s_i1_b);
                break;
        }

        return text;
    }

    public final String getHiddenText(){
        String text = "";
        boolean isVisible = false;

        // Reads the stored order value, not the filter: only 1 selects h_f_s_i4_a, and 2 or any
        // other value selects h_f_s_i4_b.
        if (AppPreferences.getHandsFreeOrder(getActivity(), AppUtils.getCurrentCourseId(getActivity()), settingIndex) == 1){
            isVisible = true;
        }

        if (isVisible){
            text = getString(R.string.h_f_s_i4_a);
        }else{
            text = getString(R.string.h_f_s_i4_b);
        }

        return text;
    }

    public final String getPauseText(){
        String text = "";
        float pause = AppPreferences.getHandsFreePause(getActivity(), AppUtils.getCurrentCourseId(getActivity()), settingIndex);
        // String.valueOf on the float gives text such as "1.5" or "2.0". This is the same format
        // string the pause screen's live label uses.
        text = getString(R.string.h_f_s_i3_b, String.valueOf(pause));
        return text;
    }

    public final String getPronunciationOrderText(){
        String text = "";
        // Positions 1 to 3 match the three rows of HandsFreePronunciationFragment. Any other value
        // returns the empty string. Language names are looked up again on every call.
        int position = AppPreferences.getHandsFreePronunciation(getActivity(), AppUtils.getCurrentCourseId(getActivity()), settingIndex);
        int courseId = AppUtils.getCurrentCourseId(getActivity());
        int nativeCourseId = AppUtils.getNativeLanguageId(getActivity());

        String learnLanguage = AppUtils.getLanguageName(getActivity(), courseId);
        String nativeLanguage = AppUtils.getLanguageName(getActivity(), nativeCourseId);
        String playOrder = nativeLanguage + " -> " + learnLanguage;

        switch (position){
            case 1:
                text = playOrder;
                break;

            case 2:
                text = learnLanguage + " -> " + nativeLanguage;
                break;

            case 3:
                text = learnLanguage;
                break;
            default:
                break;
        }

        return text;
    }

}
