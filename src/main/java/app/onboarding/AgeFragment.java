/*
 * Collects the user's age during onboarding and then moves to the next step. onViewCreated keeps
 * the inflated view in rootView, sets up the toolbar and logs the screen. onResume then calls
 * setupAgeInput, which finds the age field and next button inside rootView, so onViewCreated must
 * have run first. The keyboard's done action and the next button both call saveAge. saveAge parses
 * the text, stores the age, derives and uploads a channel from it, and then either adds the
 * placement fragment or hands control back to SplashActivity.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.activities.SplashActivity;
import com.norvotix.turkish.R;

import app.progress2.Settings2;
import app.sync.SyncManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.placement.fragment.PlacementFirstFragment;

public class AgeFragment extends BaseBackFragment {

    /**
     * Assigned in onViewCreated and read by setupAgeInput on every resume; it is null until the
     * view has been created.
     */
    public View rootView;

    /**
     * Kept so each onResume can remove the previous watcher before adding a new one; otherwise
     * every resume would stack another watcher on the same field.
     */
    private TextWatcher ageWatcher;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_ages_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupAgeInput();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rootView = view;
        setupToolbar(view, R.string.ages_page_title);

        // showProgressDialog here only logs the screen name through the base class's Analytics
        // instance; no dialog appears.
        showProgressDialog("Enter Age - Get Started");
    }

    /**
     * Returns -1 for empty text, for more than three characters (checked before parsing, e.g.
     * "1234"), and for text that fails to parse (e.g. "1a"). "25" yields 25; "-5" parses to -5,
     * which saveAge's check above zero then rejects.
     */
    public final int parseAge(String userAgeString) {
        if (userAgeString.isEmpty() || userAgeString.length() > 3)
            return -1;

        int userAge = -1;
        try {
            userAge = Integer.parseInt(userAgeString);
        } catch (Exception ignore) {
        }

        return userAge;
    }

    public final void saveAge(EditText ageEditText) {
        if (getActivity() != null) {
            // Login state is cleared before parsing, so it is cleared even when the age is then
            // rejected and nothing else happens.
            AppUtils.clearLoginState(getActivity());
            int userAge = parseAge(String.valueOf(ageEditText.getText()));

            // Only a positive age is stored and acted on; a rejected age leaves the screen as it
            // is, with no message.
            if (userAge > 0) {
                AppPreferences.setUserAge(getContext(), userAge);
                Settings2 settings2 = AppPreferences.getSettings(getActivity());
                // Channel 1 for ages up to 13, otherwise 0: age 13 gives 1 and age 14 gives 0.
                settings2.setChannel(getContext(), userAge <= 13 ? 1 : 0);
                // The uploaded value is read back from settings2 under the key "ch", after
                // setChannel has stored it.
                new SyncManager().uploadSimpleSetting(getContext(), "ch", settings2.getChannel());
                navigateAfterAge();
            }
        }
    }

    /**
     * Reached from the back key in the age field, with this fragment passed along to openNextStep.
     */
    public final void goToNextScreen() {
        AppUtils.openNextStep(getActivity(), this, true);
    }

    public final void setupAgeInput() {
        EditText ageEditText = rootView.findViewById(R.id.age_edit_text);
        TextView nextButton = rootView.findViewById(R.id.nextButton);

        // Dims the button only at setup when the field is empty; from then on the watcher keeps
        // the alpha in step with the text.
        if (ageEditText.getText().toString().isEmpty()) {
            nextButton.setAlpha(0.7f);
        }

        ageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveAge(ageEditText);
                }
                // Returning false leaves the editor action unconsumed, so the system's default
                // done handling still runs after the age is saved.
                return false;
            }
        });

        ageEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A released back key in the age field moves on to the next step, and the event is
                // consumed.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    goToNextScreen();
                    return true;
                }
                return false;
            }
        });

        if (ageWatcher != null) {
            ageEditText.removeTextChangedListener(ageWatcher);
        }
        ageWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Reads the field itself rather than s; both hold the same text here. An empty
                // field fades the button to 0.7 over 300 ms, and any text fades it back to 1.
                if (ageEditText.getText().toString().isEmpty()) {
                    nextButton.animate().alpha(0.7f).setDuration(300).start();
                } else {
                    nextButton.animate().alpha(1f).setDuration(300).start();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ageEditText.addTextChangedListener(ageWatcher);

        // setupAgeInput runs on every resume, so focus and the keyboard are requested again each
        // time the screen returns.
        showKeyboard(ageEditText);

        // The dimmed alpha does not disable the button; taps on an empty field reach saveAge,
        // which ignores them because the parse gives -1.
        new ClickBinder(nextButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                saveAge(ageEditText);
                return false;
            }
        });
    }

    public void navigateAfterAge() {
        if (getActivity() != null) {
            // Placement is shown only when the current course id differs from the default language
            // and shouldShowPlacement also agrees; if either check fails, SplashActivity proceeds
            // instead.
            boolean showPlacement = AppUtils.getCurrentCourseId(getActivity()) != AppUtils.getDefaultLanguage(getActivity()) && AppUtils.shouldShowPlacement(getActivity());
            if (showPlacement) {
                // The placement fragment is added over SplashActivityContainer under the tag
                // "placement_main_fragment_tag"; this fragment is not removed.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.SplashActivityContainer, new PlacementFirstFragment(), "placement_main_fragment_tag")
                        .commit();
            } else {
                ((SplashActivity) getActivity()).proceedAfterResult();
            }
        }
    }

    /**
     * Does nothing when the fragment is detached or the field is null. SHOW_IMPLICIT asks for the
     * keyboard without forcing it.
     */
    public final void showKeyboard(EditText ageEditText) {
        if (getContext() == null || ageEditText == null)
            return;

        // Try and request focus
        if (ageEditText.requestFocus()) {
            InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != keyboard) {
                keyboard.showSoftInput(ageEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }
}
