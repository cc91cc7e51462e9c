/*
 * Shows the review list for one subtopic as groups of child entries in a RecyclerView and lets the
 * user set the state of whole groups or single children. It relies on members of
 * BaseReviewFragment: the shared items list, loadTask, reviewId and helpers for the header,
 * visibility, selection state and going back. onViewCreated reads the arguments, seeds items from
 * the passed result and starts loadLevels; onResume snapshots the scroll position and loads again.
 * Each load copies the collapsed flag and states from the current items onto the fresh result by
 * id, replaces the items, rebuilds the adapter and restores the scroll position.
 */
package app.review;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import app.adapters.ReviewLevelAdapter;
import app.model.FilterItem;
import app.model.ReviewResult;
import app.progress2.Step;
import app.progress3.SettingsStore;
import app.sync2.LoadRulesTask;
import app.util.ClickBinder;

public class LevelFragment extends BaseReviewFragment {

    /**
     * The hosting activity, taken in onViewCreated and used for the adapter, the layout manager
     * and the loader task.
     */
    private Context context;
    /**
     * Subtopic from the arguments; it picks the title and the empty message and is passed to the
     * loader.
     */
    private int subtopicId;
    /**
     * App id from the arguments, defaulting to 2; 2 selects the word titles and any other value
     * the phrase titles.
     */
    private int appId = 2;
    private RecyclerView recyclerView;
    /**
     * Layout manager state that setupRecycler restores; filled from the saved bundle or
     * snapshotted in onResume before a reload.
     */
    private Parcelable savedLayoutState;
    private View rootView;

    /**
     * Subtopics 4, 6 and 5 have their own message; any other id, including 8, keeps the initial
     * value.
     */
    private String getEmptyMessage() {
        String message = "";

        switch (subtopicId) {
            case 4:
                message = getResources().getString(R.string.review_no_content_message_learning);
                break;
            case 6:
                message = getResources().getString(R.string.review_no_content_message_learned);
                break;
            case 5:
                message = getResources().getString(R.string.review_no_content_message_mistakes);
                break;
        }

        return message;
    }

    /**
     * Returns the state of the first child with the given id inside a group with the given id,
     * checking every such group; it is 0 when items is null or nothing matches, so entries absent
     * from the old list load at state 0.
     */
    private int getWordScore(int topicId, int rulesExampleId) {

        if (items == null)
            return 0;

        for (int i = 0; i < items.size(); i++) {

            if (items.get(i).getId() == topicId) {
                for (int k = 0; k < items.get(i).getChildren().size(); k++) {
                    if (items.get(i).getChildren().get(k).getId() == rulesExampleId) {

                        return items.get(i).getChildren().get(k).getState();
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Subtopic 8 always uses the articles title whatever the app id; ids other than 4, 5, 6 and 8
     * keep the initial value.
     */
    private String getTitle() {
        String title = "";

        switch (subtopicId) {
            case 4:
                title = getResources().getString(appId == 2 ? R.string.review_words_learning_title : R.string.review_phr_learning_title);
                break;
            case 6:
                title = getResources().getString(appId == 2 ? R.string.review_words_learned_title : R.string.review_phr_learned_title);
                break;
            case 5:
                title = getResources().getString(appId == 2 ? R.string.review_words_mistake_title : R.string.review_phr_mistake_title);
                break;
            case 8:
                title = getResources().getString(R.string.review_words_articles_title);
                break;
        }

        return title;
    }

    /**
     * Returns {collapsed ? 1 : 0, state} of the first group with this id, or {0, 0} when items is
     * null or has no such group, so a newly loaded group starts expanded at state 0.
     */
    private int[] getTopicState(int subtopicId) {

        int[] result = new int[2];

        if (items == null)
            return result;

        for (int i = 0; i < items.size(); i++) {

            if (items.get(i).getId() == subtopicId) {

                result[0] = items.get(i).isCollapsed() ? 1 : 0;
                result[1] = items.get(i).getState();

                break;
            }
        }

        return result;
    }

    /**
     * A new adapter is built on the current items each time, since loadLevels calls this after
     * every load.
     */
    private void setupRecycler() {
        recyclerView = rootView.findViewById(R.id.level_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);

        ReviewLevelAdapter adapter = new ReviewLevelAdapter(context, appId, items);

        recyclerView.setAdapter(adapter);

        adapter.setListener(new ReviewLevelAdapter.OnItemActionListener() {
            @Override
            public boolean onGroupStateChanged(int groupIndex, int toSet) {
                //mark all

                new StringBuilder().append(groupIndex).append(" ").append(toSet);

                // Setting a group's state applies it to each child with a count above zero;
                // children with a count of 0 keep their own state.
                items.get(groupIndex).setState(toSet);

                for (int k = 0; k < items.get(groupIndex).getChildren().size(); k++) {
                    if (items.get(groupIndex).getChildren().get(k).getCount() > 0) {
                        items.get(groupIndex).getChildren().get(k).setState(toSet);
                    }
                }

                updateSelectionState();

                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyItemChanged(groupIndex);
                }

                return false;
            }

            @Override
            public boolean onChildStateChanged(int groupIndex, int childIndex, int toSet) {

                new StringBuilder().append(groupIndex).append(" ").append(childIndex).append(" ").append(toSet);

                items.get(groupIndex).getChildren().get(childIndex).setState(toSet);

                // allLearning stays true only if no child has state 0, and learningNow turns true
                // once any child is nonzero; the loop stops as soon as both show a mixed group.
                boolean allLearning = true;
                boolean learningNow = false;

                for (int k = 0; k < items.get(groupIndex).getChildren().size(); k++) {
                    if (items.get(groupIndex).getChildren().get(k).getState() == 0) {
                        allLearning = false;
                    } else {
                        learningNow = true;
                    }
                    if (!allLearning && learningNow) {
                        break;
                    }
                }

                // A group at state 1 or 2 becomes 2 when its children are mixed, 0 when all are 0
                // and 1 when all are nonzero. Example: children 1, 0, 2 under a group at 1 give 2;
                // setting the 1 and the 2 to 0 then gives 0. A group with no children counts as
                // all nonzero and becomes 1.
                if (items.get(groupIndex).getState() == 1 || items.get(groupIndex).getState() == 2) {
                    if (!allLearning && learningNow) {
                        items.get(groupIndex).setState(2);
                    } else {
                        if ((!allLearning && !learningNow)) {
                            items.get(groupIndex).setState(0);
                        } else if (allLearning) {
                            //learned
                            items.get(groupIndex).setState(1);
                        } else {
                            if (items.get(groupIndex).getState() == 2) {

                            } else {
                                items.get(groupIndex).setState(2);
                            }
                        }
                    }
                } else if (items.get(groupIndex).getState() == 2 || items.get(groupIndex).getState() == 0) {

                    // Only a group at 0 reaches this branch: it becomes 1 when all children are
                    // nonzero, 2 when some are, and stays 0 when all are 0.
                    if (allLearning) {
                        items.get(groupIndex).setState(1);
                    } else if (learningNow) {
                        items.get(groupIndex).setState(2);
                    }
                }

                updateSelectionState();

                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyItemChanged(groupIndex);
                }

                return false;
            }

            // Stores the collapsed flag on the item at this index so that getTopicState can carry
            // it into the next load.
            @Override
            public boolean onTopicClick(int globalTopicID, boolean collapse) {
                //click to group

                items.get(globalTopicID).setCollapsed(collapse);

                new StringBuilder().append("onTopicClick: ").append(globalTopicID).append(" ").append(collapse);

                return false;
            }
        });

        // Restoring after the adapter is set lets the layout manager return to the scroll position
        // saved before a reload or a recreation.
        if (savedLayoutState != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
        }
    }

    private void loadLevels() {

        // Any earlier load is cancelled with interruption allowed, so the load begun in
        // onViewCreated is cancelled by the one onResume starts if it is still running.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // The task gets the app settings for reviewId from SettingsStore and, at execute, the
        // review id, app id and subtopic id in that order.
        loadTask = new LoadRulesTask(context, SettingsStore.getInstance(context).getAppSettings(reviewId));
        ((LoadRulesTask) loadTask).setCallback(new LoadRulesTask.LoadRulesCallback() {
            @Override
            public void onLoaded(ReviewResult wpResult) {

                if (wpResult != null && wpResult.getItems() != null && !wpResult.getItems().isEmpty()) {

                    // The new list is built completely before items is cleared, because
                    // getTopicState and getWordScore read the old items to carry collapse and
                    // states over by id.
                    ArrayList<FilterItem> result = new ArrayList<>();

                    for (int i = 0; i < wpResult.getItems().size(); i++) {

                        FilterItem item = wpResult.getItems().get(i);

                        int[] topicState = getTopicState(item.getId());

                        result.add(item);
                        result.get(result.size() - 1).setCollapsed(topicState[0] == 1);
                        result.get(result.size() - 1).setState(topicState[1]);

                        for (int j = 0; j < result.get(result.size() - 1).getChildren().size(); j++) {
                            int id = result.get(result.size() - 1).getChildren().get(j).getId();
                            result.get(result.size() - 1).getChildren().get(j).setState(getWordScore(item.getId(), id));
                        }
                    }

                    // The contents are replaced instead of assigning a new list, so every
                    // reference to this list object sees the loaded entries.
                    items.clear();
                    items.addAll(result);

                    setContentVisibility(rootView, View.INVISIBLE, items.isEmpty() ? View.VISIBLE : View.INVISIBLE);

                    updateHeader(context, appId, subtopicId);
                } else {
                    // With no loaded entries, items is emptied and the second visibility value
                    // passed is VISIBLE.
                    items.clear();
                    setContentVisibility(rootView, View.INVISIBLE, View.VISIBLE);
                }

                // Both branches rebuild the recycler and refresh the selection state, so an empty
                // result also clears the list on screen.
                setupRecycler();
                updateSelectionState();
            }
        });

        loadTask.execute(new Integer[]{reviewId, appId, subtopicId});
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_level_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posts Step(6) on the default EventBus each time the screen resumes.
        EventBus.getDefault().post(new Step(6));

        // The scroll position is captured before loadLevels rebuilds the adapter, so setupRecycler
        // can restore it afterwards.
        if (recyclerView != null && recyclerView.getLayoutManager() != null)
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();

        loadLevels();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            View.OnKeyListener f_keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Handles the back key on release only, calling goBack; any other key returns
                    // false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                goBack();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            getView().setOnKeyListener(f_keyListener);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "recyclerView", the key that onViewCreated reads back.
        if (recyclerView != null && recyclerView.getLayoutManager() != null)
            outState.putParcelable("recyclerView", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A Firebase Performance trace named "levelFragment" times the setup until trace.stop() at
        // the end of this method.
        Trace trace = com.google.firebase.perf.FirebasePerformance.startTrace("levelFragment");

        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        rootView = view;

        // Without arguments appId stays 2 and subtopicId 0; with them the defaults are 2 and 4. A
        // passed result seeds items so the first load can carry its states over.
        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            subtopicId = getArguments().getInt("subtopicID", 4);

            ReviewResult result = (ReviewResult) getArguments().getSerializable("resultWP");

            if (result != null && result.getItems() != null) {
                items = result.getItems();
            }
        }

        if (savedInstanceState != null) {
            savedLayoutState = savedInstanceState.getParcelable("recyclerView");
        }

        TextView titleTxt = view.findViewById(R.id.titleTxt);
        titleTxt.setText(getTitle());

        RelativeLayout backButton = view.findViewById(R.id.backBtn);
        ClickBinder clickBinder = new ClickBinder(backButton, true);
        clickBinder.bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                goBack();
                return false;
            }
        });

        TextViewCustom noContentView = rootView.findViewById(R.id.noContentMessage);
        if (noContentView != null) {
            noContentView.setText(getEmptyMessage());
        }

        // Visibility is set before the first load and set again by the load callback when it
        // finishes.
        setContentVisibility(rootView, View.VISIBLE, View.INVISIBLE);

        loadLevels();
        updateSelectionState();

        trace.stop();
    }
}
