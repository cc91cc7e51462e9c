/*
 * Shows the rules available for review as a selectable list, which LoadRulesTask fills
 * asynchronously each time the view is created and again on every resume. When a load arrives,
 * each new item keeps its selected flag if an item with the same id was selected in the list it
 * replaces. Tapping a row flips that flag, rebuilds selectedRules, saves it with saveRules and
 * refreshes the total. The total shows the summed counts of the selected items. The back button
 * and the hardware back key both call closeFragment.
 */
package app.review;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import app.adapter.AlphabetAdapter;
import app.progress2.Step;
import app.progress3.SettingsStore;
import app.sync2.LoadRulesTask;
import app.util.ClickBinder;
import app.model.FilterItem;
import app.model.ReviewResult;
import app.perf.PerformanceTracer;

/**
 * Rule review screen. Selection lives in each FilterItem's flag and is mirrored as id strings in
 * selectedRules.
 */
public class ReviewRulesFragment extends BaseReviewFragment {

    /**
     * Holds the ids of selected items as strings, in list order. It is rebuilt by
     * collectSelectedLetters after each load and each tap, and is null until the first of these.
     */
    public String[] selectedRules;
    public Context context;
    public View rootView;
    public ArrayList<FilterItem> alphabetItems = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_rules_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The trace covers only the synchronous setup. loadRules only starts the task, so the
        // trace stops before any rules arrive.
        Trace rules = PerformanceTracer.startTrace("rulesFragment");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        rootView = view;
        // reviewMode is the second value loadRules passes to the task's execute.
        reviewMode = 1;
        TextView titleTxt = view.findViewById(R.id.titleTxt);
        titleTxt.setText(getResources().getString(R.string.review_rules_title));

        RelativeLayout backBtn = view.findViewById(R.id.backBtn);
        new ClickBinder(backBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                closeFragment();
                return false;
            }
        });

        // Hide container initially
        LinearLayout containerRulesList = view.findViewById(R.id.containerRulesList);
        // The list container becomes visible only when checkLetterSelected runs, which happens for
        // each item of a non-empty load result.
        containerRulesList.setVisibility(View.INVISIBLE);

        TextViewCustom noContentMessage = rootView.findViewById(R.id.noContentMessage);
        if (noContentMessage != null) {
            noContentMessage.setText(context.getResources().getString(R.string.review_no_content_message_rules));
        }
        setContentVisibility(rootView, 0, 4);

        // Load rules
        loadRules();

        // Update total label
        showRulesTotal();
        rules.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Step(6) is posted to EventBus on every resume, not only the first one.
        EventBus.getDefault().post(new Step(6));

        // onViewCreated has already started a load, so on the first resume that task is cancelled
        // and a new one is started.
        loadRules();
        if (getView() != null) {
            // The key listener only receives events while the root view has focus, so the view is
            // made focusable in touch mode and asks for focus. Back is handled on key release and
            // consumed by returning true.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            closeFragment();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Load rules and map selected IDs
     */
    private void loadRules() {
        // Only one load runs at a time. Any earlier task is cancelled with cancel(true) before a
        // new one replaces it.
        if (loadRulesTask != null) {
            loadRulesTask.cancel(true);
        }

        LoadRulesTask rulesTask = new LoadRulesTask(context, SettingsStore.getInstance(context).getAppSettings(appId));
        loadRulesTask = rulesTask;
        rulesTask.setCallback(new LoadRulesTask.LoadRulesCallback() {
            @Override
            public void onLoaded(ReviewResult result) {
                // Check if we have items in the result
                if (result == null || result.getItems() == null || result.getItems().isEmpty()) {
                    // A null or empty result clears the list, so the total becomes 0.
                    // initAlphabetList does nothing for an empty list, so no new adapter is built.
                    alphabetItems.clear();
                    setContentVisibility(rootView, 4, 0);

                    initAlphabetList();
                    showRulesTotal();
                    return;
                }

                ArrayList<FilterItem> tempItems = new ArrayList<>(result.getItems());

                // Mark items as selected if they match previously selected IDs
                for (int i = 0; i < tempItems.size(); i++) {
                    // alphabetItems still holds the previous load's items at this point, so the
                    // match keeps selections across reloads by id. On the first load that list is
                    // empty, so every item starts unselected.
                    tempItems.get(i).setSelected(checkLetterSelected(tempItems.get(i).getId()));
                }

                // Replace entire alphabetItems with the new list
                alphabetItems.clear();
                // The same ArrayList object is refilled rather than replaced, and initAlphabetList
                // then builds a fresh adapter over it.
                alphabetItems.addAll(tempItems);

                // Set visibility
                setContentVisibility(rootView, 4, 4);

                // Collect selected rules
                selectedRules = collectSelectedLetters();

                initAlphabetList();
                showRulesTotal();
            }
        });

        // The task receives appId, reviewMode and 2, in that order.
        loadRulesTask.execute(new Integer[]{appId, reviewMode, 2});
    }

    /**
     * Initialize alphabet list RecyclerView
     */
    private void initAlphabetList() {
        if (!alphabetItems.isEmpty()) {
            // A new layout manager and adapter are attached on every call, which means after each
            // non-empty load.
            RecyclerView rv = rootView.findViewById(R.id.alphabetReviewRecycler);
            rv.setLayoutManager(new LinearLayoutManager(context));

            AlphabetAdapter adapter = new AlphabetAdapter(context, alphabetItems);
            rv.setAdapter(adapter);

            adapter.setItemClickAction(new AlphabetAdapter.ItemClickAction() {
                @Override
                public boolean onItemClick(int position) {
                    if (alphabetItems != null) {
                        for (int i = 0; i < alphabetItems.size(); i++) {
                            if (i == position) {
                                alphabetItems.get(i).setSelected(!alphabetItems.get(i).isSelected());
                                break;
                            }
                        }

                        // Save selected rules and update total
                        selectedRules = collectSelectedLetters();
                        saveRules(context, selectedRules);
                        showRulesTotal();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Collect currently selected letters
     */
    private String[] collectSelectedLetters() {
        // For example, items with ids 3, 7 and 9 where 7 and 9 are selected give {"7", "9"}. If
        // nothing is selected, the result is an empty array, not null.
        ArrayList<String> selected = new ArrayList<>();
        for (int i = 0; i < alphabetItems.size(); i++) {
            if (alphabetItems.get(i).isSelected()) {
                selected.add(String.valueOf(alphabetItems.get(i).getId()));
                new StringBuilder().append(alphabetItems.get(i).getId()).append(" ");
            }
        }
        return selected.toArray(new String[0]);
    }

    /**
     * Show total rules / selected items
     */
    private void showRulesTotal() {
        // Sums getCount of the selected items, not how many are selected. For example, selected
        // items with counts 5 and 12 show 17. An empty list shows 0.
        int total = 0;
        if (alphabetItems != null && !alphabetItems.isEmpty()) {
            for (FilterItem item : alphabetItems) {
                if (item.isSelected()) {
                    total += item.getCount();
                }
            }
        }
        updateTotalLabel(total, R.string.review_alphabet_rules_item);
    }

    /**
     * Check if a letter is selected
     */
    private boolean checkLetterSelected(int letterId) {
        // Besides the lookup, each call saves the current selectedRules and makes the list
        // container visible. A load result of n items therefore saves n times.
        saveRules(context, selectedRules);

        LinearLayout containerRulesList = rootView.findViewById(R.id.containerRulesList);
        containerRulesList.setVisibility(View.VISIBLE);

        // Returns the flag of the first item with this id in the current list. If the id is not
        // there, the result is false.
        for (int i = 0; i < alphabetItems.size(); i++) {
            if (alphabetItems.get(i).getId() == letterId) {
                return alphabetItems.get(i).isSelected();
            }
        }
        return false;
    }
}
