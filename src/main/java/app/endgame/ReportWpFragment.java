/*
 * Lists the parts of a rule or a word record that the user can report and opens a detail screen
 * for the chosen part. onViewCreated reads AppID, rulesData and wpDescription from the arguments,
 * and when arguments exist setupAdapter fills the RecyclerView with buildReportItems. A click
 * checks connectivity and then adds RapportItemFragment over popup_menu_container with the same
 * arguments plus the chosen ReportItem. The back key and the back button both call goBack, which
 * posts ItemEvent(1, false) and Step(7) before the removal call.
 */
package app.endgame;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import adapters.ReportAdapter;
import dialogs.InfoDialog;
import app.progress2.Step;
import grammar.RulesData;
import items.ReportItem;
import app.events.ItemEvent;
import app.model.QuestionRecord;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.util.ResourceUtils;

public class ReportWpFragment extends Fragment {

    /**
     * Assigned from getActivity in onViewCreated; showRapportItem expects it to be an
     * AbstractActivity or a MainActivity so it can get a fragment manager.
     */
    public Context context;
    public QuestionRecord wpDescription;
    /**
     * Selects the list that buildReportItems builds: 1 uses rules, and 2 or any other value uses
     * wpDescription. It is 0 when the argument is missing.
     */
    public int appId;
    public RulesData rules;
    public RecyclerView recyclerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_wp_fragment_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // Focus on the root view is what lets the key listener below see the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener((v, keyCode, event) -> {
                // Handles only the key-up of back and consumes it, so the press triggers goBack
                // once.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    goBack();
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        // Looked up before setupAdapter runs, because setupAdapter does nothing when the view is
        // null.
        recyclerView = view.findViewById(R.id.rapportRecyclerView);

        if (getArguments() != null) {
            Bundle args = getArguments();
            appId = args.getInt("AppID");
            // Each value is read only when its key is present, so a missing key leaves the field
            // null, and buildReportItems must not reach a branch that uses it.
            rules = args.containsKey("rulesData") ? (RulesData) args.getSerializable("rulesData") : null;
            wpDescription = args.containsKey("wpDescription") ? (QuestionRecord) args.getSerializable("wpDescription") : null;

            // Without arguments no adapter is set and the list stays empty.
            setupAdapter();
        }

        TextView title = view.findViewById(R.id.title_txt);
        title.setText(getResources().getString(R.string.report_title_text));

        View btnBack = view.findViewById(R.id.back_btn);
        new ClickBinder(btnBack, true).bind(v -> {
            goBack();
            return false;
        });
    }

    /**
     * The second argument of each row is the id of the rule, phoneme or word the row belongs to.
     * The rule branch adds a fixed set of rows, while the record branch adds optional rows only
     * when their data is present and always ends with the row coded 9.
     */
    public final ArrayList<ReportItem> buildReportItems() {
        ArrayList<ReportItem> items = new ArrayList<>();

        // Requires rules to be non-null because every row here reads from it. The translation row
        // is added only for non-empty text, which gives ten or eleven rows.
        if (appId == 1) {
            items.add(new ReportItem(0, rules.getRuleId(), AppUtils.getPhonemeTitle(context, rules.getPhonemeId())));
            items.add(new ReportItem(10, rules.getRuleId(), getResources().getString(R.string.report_rule_phoneme_text), ("/" + rules.getPhonemeSymbol() + "/")));
            items.add(new ReportItem(11, rules.getPhonemeId(), getResources().getString(R.string.report_rule_phoneme_audio_text), rules.getPhonemeId()));
            items.add(new ReportItem(12, rules.getRuleId(), getResources().getString(R.string.report_rule_short_rule_text), rules.getShortRule().getText()));
            items.add(new ReportItem(13, rules.getRuleId(), getResources().getString(R.string.report_rule_long_rule_text), rules.getLongRule()));
            items.add(new ReportItem(102, rules.getWordId(), getResources().getString(R.string.report_rule_word_text), rules.getWord()));
            items.add(new ReportItem(14, rules.getWordId(), getResources().getString(R.string.report_rule_word_audio_text), rules.getWordId()));
            items.add(new ReportItem(2, rules.getWordId(), getResources().getString(R.string.report_rule_phoneme_of_word_title), rules.getWordPhonetic()));

            if (rules.getWordTranslation() != null && !rules.getWordTranslation().isEmpty()) {
                items.add(new ReportItem(101, rules.getWordId(), getResources().getString(R.string.report_rule_translation_of_word_title), rules.getWordTranslation()));
            }
            items.add(new ReportItem(15, rules.getRuleId(), getResources().getString(R.string.report_rule_incorrect_title)));
            items.add(new ReportItem(9, rules.getPhonemeId(), getResources().getString(R.string.report_wp_else_wrong_text)));

        } else {
            // For appId 2 the header uses the transcription and word of sentence looked up by
            // record id, and it is added if either is non-null; other appIds add the header only
            // when the transcription is non-null.
            if (appId == 2) {
                String transcription = AppUtils.getWordTranscription(context, wpDescription.getId());
                String wordOfSentence = AppUtils.getWordOfSentence(context, wpDescription.getId());

                if (transcription != null || wordOfSentence != null) {
                    items.add(new ReportItem(0, wpDescription.getId(), transcription, wordOfSentence));
                }

            } else {
                String transcription = AppUtils.getTranscription(context, wpDescription.getId());
                String transliteration = AppUtils.getTransliteration(context, wpDescription.getId());

                String basicWord = transcription + " " + transliteration;
                if (transcription != null) {
                    items.add(new ReportItem(0, wpDescription.getId(), transcription, transliteration));
                }
            }
            // From here on wpDescription must be non-null. The native-language row is always
            // added, and the rows after it only when their value is present.
            items.add(new ReportItem(101, wpDescription.getId(), getResources().getString(R.string.report_wp_native_language_text), AppUtils.getNativeText(wpDescription)));

            if (wpDescription.getCourseWord() != null && !wpDescription.getCourseWord().isEmpty()) {
                items.add(new ReportItem(102, wpDescription.getId(), getResources().getString(R.string.report_wp_course_language_text), AppUtils.getCourseText(wpDescription)));
            }
            if (wpDescription.getTranscription() != null) {
                items.add(new ReportItem(2, wpDescription.getId(), getResources().getString(R.string.report_wp_transcription_text), wpDescription.getTranscription()));
            }
            if (wpDescription.getTransliteration() != null && !wpDescription.getTransliteration().isEmpty()) {
                items.add(new ReportItem(3, wpDescription.getId(), getResources().getString(R.string.report_wp_transliteration_text), wpDescription.getTransliteration()));
            }
            // Part of speech, gender and number rows exist only for appId 2, and each is skipped
            // when its id is 0.
            if (appId == 2) {

                if (wpDescription.getPartOfSpeechId() != 0) {
                    items.add(new ReportItem(4, wpDescription.getId(), getResources().getString(R.string.report_wp_part_of_speech_text), wpDescription.getPartOfSpeechText()));
                }
                if (wpDescription.getGenderId() != 0) {
                    items.add(new ReportItem(5, wpDescription.getId(), getResources().getString(R.string.report_wp_gender_text), wpDescription.getGender()));
                }
                if (wpDescription.getNumberId() != 0) {
                    items.add(new ReportItem(6, wpDescription.getId(), getResources().getString(R.string.report_wp_number_text), wpDescription.getNumber()));
                }
            }

            // The audio row and the image row both depend on the media path resolved from the
            // image name, so a record without a resolvable path gets neither.
            String path = ResourceUtils.getMediaPath(context, appId, wpDescription.getImage());
            if (path != null) {
                items.add(new ReportItem(7, wpDescription.getId(), getResources().getString(R.string.report_wp_audio_text), wpDescription.getAudio()));
                items.add(new ReportItem(8, wpDescription.getId(), getResources().getString(R.string.report_wp_image_text), wpDescription.getImage()));
            }
            items.add(new ReportItem(9, wpDescription.getId(), getResources().getString(R.string.report_wp_else_wrong_text)));
        }
        return items;
    }

    /**
     * Builds the rows once, and each click hands the clicked ReportItem to showRapportItem.
     */
    public final void setupAdapter() {
        if (recyclerView != null) {
            ReportAdapter adapter = new ReportAdapter(context, appId, buildReportItems());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener((position, data) -> {
                new StringBuilder().append("clicked position: ").append(position).append(" id: ").append(data.getId());
                showRapportItem(data);
            });
        }
    }

    public final void showRapportItem(ReportItem data) {
        // A connection type of 0 stops here with an info dialog, so the detail screen opens only
        // when AppUtils reports a connection.
        if (AppUtils.getConnectionType(context) == 0) {
            new InfoDialog().showInfo(context, getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));

            return;
        }
        try {
            Bundle bundle = new Bundle();

            // The same keys that onViewCreated reads are passed on, so RapportItemFragment gets
            // the rule or record plus the chosen row under reportData.
            bundle.putInt("AppID", appId);
            bundle.putSerializable("rulesData", rules);
            bundle.putSerializable("wpDescription", wpDescription);
            bundle.putSerializable("reportData", data);

            Fragment fragment = new RapportItemFragment();
            fragment.setArguments(bundle);

            // Any context that is not an AbstractActivity is cast to MainActivity; a failing cast
            // or commit ends in the catch below, which only prints the stack trace.
            FragmentManager fm = (context instanceof AbstractActivity)
                    ? ((AbstractActivity) context).getSupportFragmentManager()
                    : ((MainActivity) context).getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left);
            // add rather than replace keeps this fragment in the container beneath the new one,
            // under the tag rapportItemFragment.
            ft.add(R.id.popup_menu_container, fragment, "rapportItemFragment");
            ft.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void goBack() {
        // Both events are posted before the removal call.
        EventBus.getDefault().post(new ItemEvent(1, false));
        EventBus.getDefault().post(new Step(7));
        AppUtils.removeFragment(getActivity(), this);
    }
}
