/*
 * Shows the child items of every loaded topic as a list of check boxes and keeps the checked ones
 * stored. onViewCreated sets the texts and back button, then starts a LoadRulesTask whose callback
 * flattens the topics of the result into letters and hands them to showLetters. Each box writes
 * its state back into its FilterItem and calls saveSelection, which rebuilds the selected ids and
 * word total from the whole list. The back button and the hardware back key both lead to goBack.
 */
package app.review;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.model.FilterItem;
import app.model.ReviewResult;
import app.sync2.LoadRulesTask;
import app.util.ClickBinder;

/**
 * The alphabet review (app 1): the letters of each alphabet topic with a check box. The chosen
 * letters are kept (saveRules) and the start button plays them in the lesson.
 */
public class ReviewAlphabetFragment extends BaseReviewFragment {
    /**
     * Children of every topic in the loaded result, in topic order; refilled on each load and read
     * by showLetters and saveSelection.
     */
    public ArrayList<FilterItem> letters = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_simple_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.titleTxt)).setText(getResources().getString(R.string.review_subtopic_abc));
        ((TextView) view.findViewById(R.id.noContentMessage)).setText(getResources().getString(R.string.review_no_content_message_learned));
        new ClickBinder(view.findViewById(R.id.backBtn), true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                goBack();
                return false;
            }
        });

        // Before the task answers, the first state argument is VISIBLE; the callback switches it
        // to INVISIBLE.
        setContentVisibility(view, View.VISIBLE, View.INVISIBLE);

        // The task is put into the shared loadRulesTask field before it starts, and it is given
        // the current selectedRules.
        LoadRulesTask task = new LoadRulesTask(view.getContext(), selectedRules);
        loadRulesTask = task;
        task.setCallback(new LoadRulesTask.LoadRulesCallback() {
            @Override
            public void onLoaded(ReviewResult result) {
                // The result can arrive after the fragment is detached; getContext() in
                // saveSelection would then be null.
                if (!isAdded())
                    return;
                // Cleared first so a repeated load does not duplicate letters; a null result, null
                // items or topics without children leave the list empty.
                letters.clear();
                if (result != null && result.getItems() != null) {
                    for (FilterItem topic : result.getItems()) {
                        if (topic.getChildren() != null) {
                            letters.addAll(topic.getChildren());
                        }
                    }
                }
                // The second state is VISIBLE only for an empty list, e.g. topics with 3 and 0
                // children give 3 letters, so INVISIBLE.
                setContentVisibility(view, View.INVISIBLE, letters.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                showLetters(view);
            }
        });
        task.execute(appId, reviewMode, subtopicId);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        goBack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Old boxes are removed so a rebuild replaces the list instead of appending; each box starts
     * from isSelected and its listener is set after setChecked, so building alone saves nothing
     * per box.
     */
    public final void showLetters(View view) {
        LinearLayout list = view.findViewById(R.id.reviewItemsList);
        list.removeAllViews();
        for (final FilterItem letter : letters) {
            CheckBox box = new CheckBox(view.getContext());
            box.setText(letter.getTitle());
            box.setChecked(letter.isSelected());
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    letter.setSelected(isChecked);
                    saveSelection();
                }
            });
            list.addView(box);
        }
        // One save after building, so the stored ids and total label match the loaded selection
        // even before any tap; with no letters an empty array and total 0 are stored.
        saveSelection();
    }

    /**
     * Stores the chosen letter ids and shows how many words they hold.
     */
    public final void saveSelection() {
        ArrayList<String> ids = new ArrayList<>();
        int total = 0;
        for (FilterItem letter : letters) {
            if (letter.isSelected()) {
                // Example: A selected with count 5, B not selected with 7, C selected with 2 gives
                // the ids of A and C and a total of 7.
                ids.add(String.valueOf(letter.getId()));
                total += letter.getCount();
            }
        }
        // Every change stores the whole current set of ids, not just the one letter that changed.
        saveRules(getContext(), ids.toArray(new String[0]));
        updateTotalLabel(total, R.string.review_alphabet_rules_item);
    }
}
