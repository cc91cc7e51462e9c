/*
 * Keeps the learner's review selection and starts a review game with it. onCreate reads the app
 * and subtopic from the arguments and restores this course's saved rules. onViewCreated binds the
 * start and options buttons. updateSelectionState passes the count of word ids in selected
 * children to the total label, which also enables or disables the start button. startReview sends
 * rules (app 1) straight to RulesActivity; for other apps it loads the chosen words asynchronously
 * through GameListLoader and opens wpActivity from its callback. onDestroy cancels any load task
 * still set.
 */
package app.review;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import app.model.FilterItem;
import app.model.WordItem;
import app.model.WordListHolder;
import app.progress2.Step;
import app.progress3.GameListLoader;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import dialogs.LoadingDialog;
import app.model.LoadRequest;

/**
 * Base of the review screens opened from the review tab (arguments AppID and subtopicID). It shows
 * the loading and empty states, the number of items selected, and starts the review game with
 * them from the start button: words and phrases in wpActivity (type 9, review type = the
 * subtopic), the selected rules in RulesActivity.
 */
public class BaseReviewFragment extends Fragment {
    /**
     * The topics with their selectable children, each child holding its word ids; state 1 marks a
     * selected child.
     */
    public ArrayList<FilterItem> items = new ArrayList<>();
    /**
     * Cancelled with interruption in onDestroy, so a load does not keep running after the fragment
     * is gone.
     */
    public AsyncTask loadTask, loadRulesTask;
    /**
     * If there are no arguments at all, appId and subtopicId stay 0 rather than taking the
     * defaults 2 and 4, and reviewMode is never set here.
     */
    public int appId, reviewId, subtopicId, reviewMode;
    public String[] selectedRules;

    /**
     * Name of the preferences file; the key inside it is "rules_" plus the course id, so each
     * course keeps its own rule list.
     */
    public static final String RULES_PREFS = "review_rules";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            reviewId = appId;
            subtopicId = getArguments().getInt("subtopicID", 4);
        }

        if (getContext() != null) {
            String saved = getContext().getSharedPreferences(RULES_PREFS, Context.MODE_PRIVATE)
                    .getString("rules_" + AppUtils.getCurrentCourseId(getContext()), "");
            // An empty string is mapped to an empty array because "".split(",") would give one
            // empty element, which startReview would count as a chosen rule. For example, "12,15"
            // gives ["12", "15"].
            selectedRules = saved.isEmpty() ? new String[0] : saved.split(",");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View startButton = view.findViewById(R.id.startReviewBtn);
        // Layouts without one of these buttons simply skip its binding.
        if (startButton != null) {
            new ClickBinder(startButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    startReview();
                    return false;
                }
            });
        }
        View optionsButton = view.findViewById(R.id.reviewOptionsBtn);
        if (optionsButton != null) {
            new ClickBinder(optionsButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    openOptions();
                    return false;
                }
            });
        }
    }

    /**
     * The review's options sheet (items per review, info) over this page, for its app and
     * subtopic.
     */
    public void openOptions() {
        if (getActivity() == null)
            return;
        OptionsReviewFragment options = new OptionsReviewFragment();
        Bundle args = new Bundle();
        args.putInt("AppID", appId);
        args.putInt("subtopicID", subtopicId);
        options.setArguments(args);
        // The sheet is added, not replaced, so this page stays in place beneath it; the tag
        // "OptionsReview" lets it be looked up later.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                .add(R.id.popup_menu_container, options, "OptionsReview").commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (loadRulesTask != null) {
            loadRulesTask.cancel(true);
        }
    }

    /**
     * loading is the visibility of the loading indicator, empty that of the no-content message.
     */
    public void setContentVisibility(View root, int loading, int empty) {
        if (root == null)
            return;
        View loadingView = root.findViewById(R.id.loadingView);
        if (loadingView != null) {
            loadingView.setVisibility(loading);
        }
        View emptyView = root.findViewById(R.id.noContentMessage);
        if (emptyView != null) {
            emptyView.setVisibility(empty);
        }
    }

    /**
     * Shows how many words (app 2) or phrases are selected.
     */
    public void updateHeader(Context context, int appId, int subtopicId) {
        // The label string gets the total as its argument, for example "5" when five ids are
        // selected.
        updateTotalLabel(countSelected(), appId == 2 ? R.string.rev_it_w : R.string.rev_it_p);
    }

    public void updateSelectionState() {
        updateHeader(getContext(), appId, subtopicId);
    }

    /**
     * Writes the total with its label; the start button works only with something selected.
     */
    public void updateTotalLabel(int total, int labelRes) {
        View root = getView();
        // getResources throws on a fragment that is not attached, so updates arriving after
        // detachment are dropped.
        if (root == null || !isAdded())
            return;
        TextView totalText = root.findViewById(R.id.totalTxt);
        if (totalText != null) {
            totalText.setText(getResources().getString(labelRes, String.valueOf(total)));
        }
        View startButton = root.findViewById(R.id.startReviewBtn);
        if (startButton != null) {
            startButton.setEnabled(total > 0);
            // The dimmed alpha shows the disabled state alongside setEnabled.
            startButton.setAlpha(total > 0 ? 1f : 0.5f);
        }
    }

    public final int countSelected() {
        // Counts word ids, not children: two selected children with 3 and 2 ids give 5, and an id
        // held by both children is counted twice.
        return collectSelectedWordIds().length;
    }

    public final String[] collectSelectedWordIds() {
        ArrayList<String> ids = new ArrayList<>();
        if (items != null) {
            for (FilterItem topic : items) {
                if (topic.getChildren() == null)
                    continue;
                for (FilterItem child : topic.getChildren()) {
                    // Only children in state 1 contribute; a child with null word ids is skipped
                    // instead of failing.
                    if (child.getState() == 1 && child.getWordIds() != null) {
                        ids.addAll(child.getWordIds());
                    }
                }
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Keeps the rules chosen for review (app 1), also for the next visit.
     */
    public void saveRules(Context context, String[] rules) {
        selectedRules = rules;
        if (context != null) {
            // A null list is stored as "", which onCreate reads back as an empty array; apply
            // writes in the background.
            context.getSharedPreferences(RULES_PREFS, Context.MODE_PRIVATE).edit()
                    .putString("rules_" + AppUtils.getCurrentCourseId(context), rules == null ? "" : String.join(",", rules))
                    .apply();
        }
    }

    public void startReview() {
        final Context context = getContext();
        if (context == null)
            return;

        if (appId == 1) {
            // Without at least one rule the start tap does nothing.
            if (selectedRules == null || selectedRules.length == 0)
                return;
            Intent intent = new Intent(context, RulesActivity.class);
            intent.putExtra("gameTypeFlag", 9);
            intent.putExtra("reviewAppID", 1);
            intent.putExtra("reviewType", reviewMode);
            intent.putExtra("rulesList", selectedRules);
            startActivityForResult(intent, 777);
            return;
        }

        // For apps other than 1, the selected ids go through AppUtils.buildWordList; a null or
        // empty result means nothing is started.
        ArrayList<Integer> ids = AppUtils.buildWordList(appId, collectSelectedWordIds());
        if (ids == null || ids.isEmpty())
            return;

        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(context, 500L);

        // Type 9 and the course, native language and settings select what the loader returns; the
        // same 9 is sent to wpActivity as gameTypeFlag.
        GameListLoader loader = new GameListLoader(context, 9, AppUtils.getCurrentCourseId(context), AppUtils.getNativeLanguageId(context), AppPreferences.getSettings(context));
        loader.setResultCallback(new GameListLoader.ResultCallback() {
            @Override
            public void onResult(ArrayList<WordItem> words) {
                // The dialog is dismissed before any check, so it closes even when the result is
                // empty or the page has gone.
                loadingDialog.dismiss();
                // The page may have been detached while loading; starting an activity from a
                // detached fragment would throw.
                if (words == null || words.isEmpty() || !isAdded())
                    return;

                Intent intent = new Intent(context, wpActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("reviewAppID", appId);
                bundle.putInt("gameTypeFlag", 9);
                // The word path sends the subtopic as reviewType, while the rules path sends
                // reviewMode.
                bundle.putInt("reviewType", subtopicId);
                bundle.putSerializable("listWordsID", new WordListHolder(words));
                intent.putExtras(bundle);
                // Both paths use request code 777.
                startActivityForResult(intent, 777);
            }
        });
        loader.execute(new LoadRequest(appId, ids));
    }

    /**
     * Leaves the review screen; Step 7 brings the bottom navigation back.
     */
    public void goBack() {
        // Posted before removal so the bottom navigation returns even if there is no activity to
        // remove the page from.
        EventBus.getDefault().post(new Step(7));
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
        }
    }

    public void closeFragment() {
        // Delegates to goBack, so both ways of leaving behave alike.
        goBack();
    }
}
