/*
 * Shows a selectable list of topic groups and their subtopics of words (appId 2) or phrases (any
 * other appId), reports how many items are selected and the estimated play time, and starts the
 * game activity with the chosen ids. When the premium check in onViewCreated passes, scheduleLoad
 * starts a LoadTask; its background step fills the progress, favourite, topic and known-id fields,
 * and its main-thread step calls rebuildList. rebuildList picks the topic list for filterMode and
 * turns it into groupItems through buildGroups. The adapter callbacks, the select-all checkbox,
 * updateCounts and getSelectedWordIds all read and change groupItems. Events of type 1 arriving
 * while the fragment is started re-read the stored filter, and the locked layout replaces the list
 * when the premium check fails.
 */
package app.handsfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.google.firebase.perf.metrics.Trace;

import app.progress2.Settings2;
import app.progress2.Step;

import app.database.LanguageDatabase;
import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;

import app.progress3.AvailabilityChecker;
import app.progress3.GameListLoader;
import app.progress3.ProgressTask;
import app.progress3.SettingsStore;

import app.sync2.FavoriteRepository;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import dialogs.LoadingDialog;

import app.perf.PerformanceTracer;

import app.model.WordItem;
import app.model.WordListHolder;

import app.model.FilterItem;

import app.model.LoadRequest;
import app.model.WordProgress;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HandsFreeFragment extends Fragment {

    /**
     * Selects the word or phrase progress table, the drawable name prefixes and the count string
     * format; it is saved in the instance state so a recreated fragment keeps it.
     */
    public int appId;
    public LinearLayout topContainer;
    public LinearLayout contentContainer;
    public LinearLayout noContentContainer;
    /**
     * recyclerView, selectAllCheckBox, selectAllLabel and countsLabel are assigned only on the
     * premium path of onViewCreated, and rebuildList and updateCounts rely on them.
     */
    public RecyclerView recyclerView;
    public CheckBox selectAllCheckBox;
    public TextView selectAllLabel;
    public TextView countsLabel;
    public LinearLayout playButton;

    public int filterMode; // 1-all / 2-not started / 3-mastered / 4 - saved
    /**
     * Set in onViewCreated; most methods dereference it, so they can run only after the view has
     * been created.
     */
    public WeakReference<Context> contextRef;
    /**
     * Cancelled and replaced by scheduleLoad, and cancelled and cleared in onDestroyView.
     */
    public LoadTask loadTask;
    /**
     * A new loader is created by each startGame call; onDestroyView cancels the latest one.
     */
    public GameListLoader wordListTask;
    /**
     * Records the trial state that buildGroups last used: when true, known words are kept in the
     * lists, and onMessageEvent compares it with the current trial state to decide whether to
     * rebuild.
     */
    public boolean showAllWords;
    /**
     * Set by the touch listener just before a user toggle, so onCheckBoxToggled can tell a user
     * change from a setChecked call made by code.
     */
    public boolean userTouchedCheckBox;
    /**
     * Reset in onViewCreated, so the level check runs at most once per created view.
     */
    public boolean levelWarningShown;

    /**
     * When false, onDestroyView leaves the bottom navigation hidden; only the unlock button clears
     * it.
     */
    public boolean restoreOnDestroy = true;
    /**
     * Scroll state of the list, taken from the saved bundle or captured in onResume, and applied
     * after rebuildList installs a new adapter.
     */
    public Parcelable recyclerState;
    /**
     * True while a filter banner sits at index 0 of topContainer; showFilterBanner removes it from
     * that index before adding a new one.
     */
    public boolean filterBannerShown;

    /**
     * Filled by the background load and read by loadTopics to split each subtopic's ids into the
     * filtered lists.
     */
    public ArrayList<Integer> notStartedIds;
    public ArrayList<Integer> masteredIds;
    public ArrayList<Integer> favouriteIds;
    /**
     * One loading dialog, created on first use and reused for every later load.
     */
    public LoadingDialog timer;

    /**
     * One topic list per filter mode, picked by getCurrentTopics: the first holds every topic, the
     * second, third and fourth hold only topics that have subtopics with not-started, mastered or
     * favourite ids.
     */
    public ArrayList<HandsFreeSettings> topicsLevel1;
    public ArrayList<HandsFreeSettings> topicsLevel2;
    public ArrayList<HandsFreeSettings> topicsLevel3;
    public ArrayList<HandsFreeSettings> topicsLevel4;

    /**
     * Read on the main thread in scheduleLoad before the task starts; loadTopics uses its channel
     * to exclude adult subtopics.
     */
    public Settings2 profileSettings;
    /**
     * Rows of the shown list: each group holds one child per subtopic, and states are 0 for none,
     * 1 for all and 2 for some selected, as onChildChanged sets them.
     */
    public ArrayList<FilterItem> groupItems;
    public ArrayList<Integer> knownWordIds;

    /**
     * A public constructor with no arguments lets the framework recreate the fragment; appId then
     * comes back from the saved bundle in onCreate.
     */
    public HandsFreeFragment() {
    }

    public HandsFreeFragment(int appId) {
        this.appId = appId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The default keeps the value given to the constructor when the bundle has no such
            // key.
            appId = savedInstanceState.getInt("appId", appId);
        }
    }

    /**
     * Defers resetFilter with post, so the banner is removed after the click handling has finished
     * rather than from inside its own listener.
     */
    private void onFilterBannerClosed(View view) {
        filterBannerShown = false;
        topContainer.post(this::resetFilter);
    }

    /**
     * The banner sits at index 0, so removing that index drops it; the "all" filter is then stored
     * for this course and appId before the list is rebuilt.
     */
    private void resetFilter() {
        topContainer.removeViewAt(0);
        filterMode = 1;
        AppPreferences.setHandsFreeFilter(contextRef.get(),
                AppUtils.getCurrentCourseId(contextRef.get()), appId, filterMode);
        rebuildList();
        // userTouchedCheckBox is cleared first, so this only updates the box and does not clear the
        // rows again.
        userTouchedCheckBox = false;
        selectAllCheckBox.setChecked(false);
        selectAllLabel.setText(contextRef.get().getString(R.string.h_f_s_a_s));
    }

    /**
     * Only the hint view is removed; the hint preference was already set when the hint was added.
     */
    private boolean onHintDismissed(View hintView, View button) {
        topContainer.removeView(hintView);
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hands_free_main_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel(true) keeps onPostExecute from running, so a finished load cannot call
        // rebuildList on views that no longer exist.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (wordListTask != null) {
            wordListTask.cancel(true);
        }

        // The host is cast to MainActivity, so this screen must be hosted by that activity.
        if (contextRef.get() != null && restoreOnDestroy) {
            ((MainActivity) contextRef.get()).showBottomNavigation();
        }
    }

    private void startLoadTask() {
        loadTask = new LoadTask(this);
        // THREAD_POOL_EXECUTOR lets the load run in parallel with other AsyncTasks instead of
        // waiting in the default serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean onKeyBack(View view, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP runs exitScreen once per press, and returning true consumes the
        // back key.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            exitScreen();
            return true;
        }

        return false;
    }

    private boolean onBackClicked(View view) {
        exitScreen();
        return false;
    }

    /**
     * Returns false so the touch still reaches the checkbox and toggles it; the flag marks the
     * change that follows as made by the user.
     */
    private boolean onCheckBoxTouched(View view, MotionEvent motionEvent) {
        userTouchedCheckBox = true;
        return false;
    }

    private void onSettingsClicked(View view) {
        new SettingsDialog(contextRef.get(), appId).show(true);
    }

    /**
     * For a user toggle, every group and child is set to 1 or 0, including children whose count is
     * 0; for a toggle made by code, only the flag is cleared.
     */
    private void onCheckBoxToggled(CompoundButton buttonView, boolean isChecked) {
        if (userTouchedCheckBox) {
            if (groupItems != null && groupItems.size() > 0) {
                for (FilterItem model : groupItems) {
                    model.setState(isChecked ? 1 : 0);
                    if (model.getChildren() != null && model.getChildren().size() > 0) {
                        for (FilterItem smallModel : model.getChildren()) {
                            smallModel.setState(isChecked ? 1 : 0);
                        }
                    }
                }

                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            updateCounts();
            // The label follows the user's choice and is set after updateCounts, which also sets
            // the label.
            selectAllLabel.setText(!isChecked ? contextRef.get().getString(R.string.h_f_s_a_s) : contextRef.get().getString(R.string.h_f_d_a_s));
        }

        userTouchedCheckBox = false;
    }

    private void onPlayClicked(View view) {
        startGame();
    }

    private void onUnlockClicked(View view) {
        exitScreen();
        // Clearing the flag keeps onDestroyView from showing the bottom navigation again.
        restoreOnDestroy = false;
        EventBus.getDefault().post(new Step(33));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(HandsFreeEvent event) {
        // Rebuilding resets every selection, so the list is rebuilt only when the stored filter or
        // the trial state differs from what was last used; the counts are refreshed in any case
        // because the estimated time depends on the stored pause preference.
        if (event != null && event.getEventType() == 1) {
            int storedMode = AppPreferences.getHandsFreeFilter(contextRef.get(),
                    AppUtils.getCurrentCourseId(contextRef.get()), appId);
            if (filterMode != storedMode || showAllWords != AppUtils.isTrialActive(getContext(), appId)) {
                filterMode = storedMode;
                rebuildList();
            }

            updateCounts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden while this screen is shown; onDestroyView shows it again unless restoreOnDestroy
        // was cleared.
        if (contextRef.get() != null) {
            ((MainActivity) contextRef.get()).hideBottomNavigation();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // The layout manager exists only after rebuildList, so on the first resume the scroll
            // state restored from the bundle is kept.
            recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        if (getView() != null) {

            // The root view must be focusable in touch mode and focused, or it receives no key
            // events and the back key listener never fires.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> onKeyBack(v, keyCode, event));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("appId", appId);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Stored under the key that onViewCreated reads back.
            outState.putParcelable("recyclerView", recyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart can run several times without a new view, and EventBus throws when the same
        // subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Measures the whole view setup and is stopped at the end of this method.
        Trace trace = PerformanceTracer.startTrace("HandsFreeMainFragment");
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            recyclerState = savedInstanceState.getParcelable("recyclerView");
        }

        // Must be set before any step below, since they all read contextRef.
        contextRef = new WeakReference<>(getContext());
        levelWarningShown = false;

        // fc decides between the interactive list and the locked layout.
        boolean fc = SettingsStore.getInstance(contextRef.get())
                .isPremium(AppUtils.getCurrentCourseId(contextRef.get()));

        filterMode = AppPreferences.getHandsFreeFilter(contextRef.get(),
                AppUtils.getCurrentCourseId(contextRef.get()), appId);

        topContainer = view.findViewById(R.id.main_hands_free_top_container);
        contentContainer = view.findViewById(R.id.content_container);
        noContentContainer = view.findViewById(R.id.no_content_container);
        playButton = view.findViewById(R.id.main_hands_free_button);

        new ClickBinder(view.findViewById(R.id.handsBackButton), true).bind(this::onBackClicked);
        RelativeLayout settingsButton = view.findViewById(R.id.settingsButton);
        if (fc) {
            settingsButton.setOnClickListener(this::onSettingsClicked);
            selectAllCheckBox = view.findViewById(R.id.handFreeCheckBox);
            selectAllLabel = view.findViewById(R.id.handFreeCheckBoxTxt);
            selectAllCheckBox.setOnTouchListener(this::onCheckBoxTouched);
            selectAllCheckBox.setOnCheckedChangeListener(this::onCheckBoxToggled);
            recyclerView = view.findViewById(R.id.main_hands_free_recycle_view);
            playButton = view.findViewById(R.id.main_hands_free_button);
            playButton.setOnClickListener(this::onPlayClicked);
            countsLabel = view.findViewById(R.id.handsFreeCountsTxt);

            // Play stays disabled until a load finishes and updateCounts finds a selection.
            setPlayEnabled(false);
            scheduleLoad();
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike GONE used for the other
            // controls.
            settingsButton.setVisibility(View.INVISIBLE);
            contentContainer.setVisibility(View.VISIBLE);
            view.findViewById(R.id.hands_free_select_all).setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);

            LayoutInflater inflater = (LayoutInflater) contextRef.get().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View supView = inflater.inflate(R.layout.hands_free_no_subscription, null);
                if (supView != null) {
                    View updateVersion = supView.findViewById(R.id.locked_layout_button);
                    updateVersion.setOnClickListener(this::onUnlockClicked);

                    topContainer.addView(supView);
                }
            }
        }

        trace.stop();
    }

    public final void scheduleLoad() {
        // Settings are read on the main thread so loadTopics can use them on the background
        // thread.
        profileSettings = AppPreferences.getSettings(contextRef.get());
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // The new task starts 300 ms later on the thread that called this method, through the
        // Handler created here.
        new Handler().postDelayed(this::startLoadTask, 300);
    }

    /**
     * Builds the ids from the selected children, shows a loading dialog, then loads the game list
     * with game type 9; the callback always dismisses the dialog and opens the game activity only
     * when a list came back and the fragment is still added.
     */
    public final void startGame() {
        String[] selectedIds = getSelectedWordIds();
        ArrayList<Integer> ids = AppUtils.buildWordList(appId, selectedIds);

        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(contextRef.get(), 500);

        // The 9 given here matches the gameTypeFlag put into the game's extras.
        wordListTask = new GameListLoader(contextRef.get(), 9,
                AppUtils.getCurrentCourseId(contextRef.get()), AppUtils.getNativeLanguageId(contextRef.get()));
        wordListTask.setResultCallback(new GameListLoader.ResultCallback() {
            @Override
            public void onResult(ArrayList<WordItem> parameter) {
                loadingDialog.dismiss();
                if (parameter != null && isAdded()) {
                    Intent i = new Intent(contextRef.get(), wpActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("reviewAppID", appId);
                    b.putInt("gameTypeFlag", 9);
                    b.putSerializable("listWordsID", new WordListHolder(parameter));
                    b.putInt("reviewType", 111);
                    i.putExtras(b);
                    // Request code 777 identifies this launch in activity results.
                    startActivityForResult(i, 777);
                }
            }
        });
        wordListTask.execute(new LoadRequest(appId, ids));
    }

    public final void exitScreen() {
        AppUtils.replaceWithFragment(getContext(), this);
    }

    /**
     * Dims the button to 0.6 alpha while disabled and resets the count label to zero items and
     * zero time in the word or phrase format.
     */
    public final void setPlayEnabled(boolean enabled) {
        if (playButton != null) {
            playButton.setEnabled(enabled);
            if (enabled) {
                playButton.setAlpha(1.0f);
            } else {
                playButton.setAlpha(0.6f);

                if (countsLabel != null) {
                    countsLabel.setText(appId == 2 ? contextRef.get().getString(R.string.h_f_w_t_b, "0", "0") :
                            contextRef.get().getString(R.string.h_f_p_t_b, "0", "0"));
                }
            }
        }
    }

    /**
     * Compares the level parameter of the native language with that of the course: for example
     * native 2 and course 3 add a warning naming the level label for 2; equal or higher native
     * levels add nothing.
     */
    public final void showLevelWarning() {
        if (!levelWarningShown) {
            int ui = this.getLevelParam(AppUtils.getNativeLanguageId(contextRef.get()));
            int learn = getLevelParam(AppUtils.getCurrentCourseId(contextRef.get()));

            if (ui < learn) {
                LayoutInflater inflater = (LayoutInflater) contextRef.get().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    View wView = inflater.inflate(R.layout.hands_free_level_warning, null);
                    if (wView != null) {
                        TextView warningTitleTxt = wView.findViewById(R.id.warningTitleTxt);
                        String levels = new AvailabilityChecker(contextRef.get()).getLevelLabel(appId, ui);
                        // No warning is added when the label is null or empty, yet the flag below
                        // is still set, so the check does not run again for this view.
                        if (levels != null && !levels.isEmpty()) {
                            String warningCustomizedTitle = contextRef.get().getString(R.string.h_f_l_w_t, levels);

                            warningTitleTxt.setText(warningCustomizedTitle);

                            topContainer.addView(wView);
                        }
                    }
                }
            }

            levelWarningShown = true;
        }
    }

    public final void showFilterBanner() {
        // The banner always sits at index 0, while the hint and the level warning are appended
        // after it, so removing index 0 removes only the banner.
        if (filterBannerShown && topContainer.getChildCount() > 0) {
            topContainer.removeViewAt(0);
            filterBannerShown = false;
        }

        // Filter 1 shows every topic and gets no banner; other modes add a banner whose close
        // button restores filter 1.
        if (filterMode != 1) {
            filterBannerShown = true;
            LayoutInflater inflater = (LayoutInflater) contextRef.get().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View supView = inflater.inflate(R.layout.hands_free_filter_applied, null);

                TextView applied = supView.findViewById(R.id.filter_applied_text);
                applied.setText(getFilterLabel());

                supView.findViewById(R.id.filter_applied_close).setOnClickListener(this::onFilterBannerClosed);

                topContainer.addView(supView, 0);
            }
        }
    }

    /**
     * Converts ids to strings for FilterItem; for example [3, 17] gives ["3", "17"], and null or
     * empty input gives an empty list.
     */
    public final ArrayList<String> toStringList(ArrayList<Integer> ids) {
        ArrayList<String> result = new ArrayList<>();
        if (ids != null && ids.size() > 0) {
            for (Integer item : ids) {
                result.add(String.valueOf(item));
            }
        }

        return result;
    }

    /**
     * Turns topics into group rows with children in state 0; topics without items are skipped.
     * Unless the trial is active or no ids are known, known ids are removed from each option:
     * values [1, 2, 3] with known [2] become [1, 3], and the child and its group each count 2.
     */
    public final ArrayList<FilterItem> buildGroups(ArrayList<HandsFreeSettings> topics) {
        boolean tr = AppUtils.isTrialActive(getContext(), appId);
        showAllWords = tr;
        ArrayList<FilterItem> result = new ArrayList<>();
        if (topics != null) {
            for (HandsFreeSettings topic : topics) {
                if (topic.getItems() != null && topic.getItems().size() > 0) {
                    int iconId = topic.getType();
                    String titleTxt = topic.getLabel();
                    int dt = AppUtils.getDrawableId(contextRef.get(), (appId == 2 ? "d_words_top_" : "d_ph_top_") + iconId);
                    int groupCount = 0;
                    ArrayList<FilterItem> group = new ArrayList<>();
                    for (HandsFreeSettings.HandsFreeOption option : topic.getItems()) {
                        // An option whose ids are all known stays as a child with count 0, which
                        // onGroupStateChanged leaves unselected.
                        if (!showAllWords && !knownWordIds.isEmpty()) {
                            ArrayList<Integer> f = new ArrayList<>();
                            for (Integer i : option.getValues()) {
                                if (!knownWordIds.contains(i)) {
                                    f.add(i);
                                    groupCount += 1;
                                }
                            }
                            // The option's values are replaced, which changes the objects passed
                            // in; rebuildList passes clones of the stored topics.
                            option.setValues(f);

                        } else {
                            groupCount += option.getValues().size();
                        }

                        int iconSub = option.getKind();
                        String sub = option.getLabel();
                        int df = AppUtils.getDrawableId(contextRef.get(), (appId == 2 ? "d_words_sub_" : "d_ph_sub_") + iconSub);
                        int count = option.getValues().size();
                        group.add(new FilterItem(iconSub, sub, df, count, 0, toStringList(option.getValues())));
                    }

                    // The group count is the sum of its children's counts after filtering, which
                    // updateCounts uses when the whole group is selected.
                    result.add(new FilterItem(iconId, titleTxt, dt, groupCount, 0, false, group));
                }
            }
        }

        return result;
    }

    /**
     * Reads the distinct ids that have progress rows for the current course, then sorts them by
     * ratio: below 1 goes to notStartedIds, exactly 1 goes to masteredIds, and any higher ratio
     * goes to neither list.
     */
    public final void loadDifficultyLists() {
        int lId = AppUtils.getCurrentCourseId(getContext());
        ArrayList<Integer> pIds = new ArrayList<>();
        Cursor cTD = UserDataDatabase.getInstance(getContext()).query("Select Distinct p_WP_ID from " + (appId == 2 ? "progressWords" : "progressPhrases") + " where languageID = " + lId);
        if (cTD != null) {
            if (cTD.getCount() > 0) {
                cTD.moveToFirst();
                while (!cTD.isAfterLast()) {
                    pIds.add(cTD.getInt(0));
                    cTD.moveToNext();
                }
            }

            cTD.close();
        }

        // With no progress rows the two lists are not reassigned, so they keep their earlier
        // values, which are null before the first load.
        if (!pIds.isEmpty()) {
            notStartedIds = new ArrayList<>();
            masteredIds = new ArrayList<>();
            ProgressTask pT = new ProgressTask(getContext(), lId);
            for (Integer id : pIds) {
                WordProgress progress = pT.computeStats(id, appId);
                if (progress.getRatio() < 1) {
                    notStartedIds.add(id);
                } else if (progress.getRatio() == 1) {
                    masteredIds.add(id);
                }
            }
        }
    }

    public final void loadSavedIds() {
        FavoriteRepository repo = new FavoriteRepository(contextRef.get());
        // The favourite ids for appId, used by loadTopics to build the favourites filter.
        favouriteIds = repo.getFavouriteIds(appId);
    }

    /**
     * Unlike loadDifficultyLists, a fresh list is assigned each time, so it is empty rather than
     * null when no row has isKnow = 1.
     */
    public final void loadKnownIds() {
        int lId = AppUtils.getCurrentCourseId(getContext());
        knownWordIds = new ArrayList<>();
        Cursor cTD = UserDataDatabase.getInstance(getContext()).query("Select Distinct p_WP_ID from " + (appId == 2 ? "progressWords" : "progressPhrases") + " where languageID = " + lId + " and isKnow = 1");
        if (cTD != null) {
            if (cTD.getCount() > 0) {
                cTD.moveToFirst();
                while (!cTD.isAfterLast()) {
                    knownWordIds.add(cTD.getInt(0));
                    cTD.moveToNext();
                }
            }

            cTD.close();
        }
    }

    /**
     * Reads topics with their native-language names, attaches the translation databases of the
     * native and course languages, and for each topic builds four HandsFreeSettings that feed
     * topicsLevel1 to topicsLevel4.
     */
    public final void loadTopics() {
        if (contextRef.get() != null) {
            ProgressDatabaseHelper progressDatabaseHelper = AppUtils.getProgressDatabase(contextRef.get(), appId);
            if (progressDatabaseHelper != null) {
                String query = "Select top.TopicID, tr.LanguageTranslation from (Select TopicID, OrderID from Topics" +
                        " where TopicID in (Select TopicID from Topics order by OrderID) ) as top" + " Join TopicTranslations" +
                        " as tr on tr.LanguageID" +
                        " = " + AppUtils.getNativeLanguageId(contextRef.get()) +
                        " and top.TopicID = tr.TopicID";
                Cursor cTopic = progressDatabaseHelper.query(query);

                if (cTopic != null) {
                    if (cTopic.getCount() > 0) {
                        int toLanguage = AppUtils.getNativeLanguageId(contextRef.get());
                        int fromLanguage = AppUtils.getCurrentCourseId(contextRef.get());

                        // Channel 1 adds a condition to the Subtopics join that drops adult
                        // subtopics; other channels add only a space.
                        String adult = profileSettings.getChannel() == 1 ? "and c.Adult != 1" : " ";

                        String DbTableWP = appId == 2 ? "Words_" : "Phrases_";
                        String DbColumnWP = appId == 2 ? "WordID" : "PhraseID";
                        String specificWPTrans = appId == 2 ? ".WordTranslations" : ".PhraseTranslations";

                        String dbTransFrom = DbTableWP + fromLanguage;
                        String dbTransTo = DbTableWP + toLanguage;

                        // This string is inserted into every LevelID in (...) clause of the
                        // queries below.
                        String levelsIds = new AvailabilityChecker(contextRef.get()).getLevelIds(appId);

                        // The subtopic query refers to tables in both databases, so both must be
                        // attached before it runs.
                        progressDatabaseHelper.attachDatabase(contextRef.get(), dbTransTo);
                        progressDatabaseHelper.attachDatabase(contextRef.get(), dbTransFrom);

                        topicsLevel1 = new ArrayList<>();
                        topicsLevel3 = new ArrayList<>();
                        topicsLevel2 = new ArrayList<>();
                        topicsLevel4 = new ArrayList<>();

                        cTopic.moveToFirst();
                        while (!cTopic.isAfterLast()) {
                            int topicId = cTopic.getInt(0);
                            String topicName = cTopic.getString(1);

                            // h1 receives every subtopic, h2 the not-started ids, h3 the mastered
                            // ids and h4 the favourites, each only when it has at least one entry.
                            HandsFreeSettings h1 = new HandsFreeSettings(topicId, topicName);
                            HandsFreeSettings h2 = new HandsFreeSettings(topicId, topicName);
                            HandsFreeSettings h3 = new HandsFreeSettings(topicId, topicName);
                            HandsFreeSettings h4 = new HandsFreeSettings(topicId, topicName);

                            // The inner scalar subquery looks for an id among the topic's
                            // presentations in the allowed levels that exists in both translation
                            // tables; when none is found it yields NULL and the != 0 comparison
                            // drops the rows. Results are ordered by the subtopic order.
                            Cursor cSubTopic = progressDatabaseHelper.query("Select sub.SubtopicID, tr.LanguageTranslation from " +
                                    "(Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in (" + levelsIds + ") and " +
                                    "(Select " + DbColumnWP + " from Presentations where PresentationID in (Select PresentationID" +
                                    " from GroupRelations where GroupID in (Select GroupID from Groups where " +
                                    "LevelID in (" + levelsIds + ") and TopicID = " + topicId + ")" + ") and " + DbColumnWP + " in " + "(Select " +
                                    DbColumnWP + " from " + dbTransTo + specificWPTrans + ") and " + DbColumnWP + " in " + "(Select " + DbColumnWP + " from " + dbTransFrom + specificWPTrans + "))" +
                                    " != 0 group by SubtopicID) as sub Join SubtopicTranslations as tr on LanguageID" +
                                    " = " + toLanguage + " and sub.SubtopicID = tr.SubtopicID Join Subtopics as c on c." +
                                    "SubtopicID = sub.SubtopicID " + adult + " order by c.OrderID");

                            if (cSubTopic != null) {
                                if (cSubTopic.getCount() > 0) {
                                    ArrayList<HandsFreeSettings.HandsFreeOption> items = new ArrayList<>();
                                    ArrayList<HandsFreeSettings.HandsFreeOption> itemsMastered = new ArrayList<>();
                                    ArrayList<HandsFreeSettings.HandsFreeOption> itemsNotStarted = new ArrayList<>();
                                    ArrayList<HandsFreeSettings.HandsFreeOption> itemsFavourite = new ArrayList<>();
                                    cSubTopic.moveToFirst();
                                    while (!cSubTopic.isAfterLast()) {
                                        int subTopicId = cSubTopic.getInt(0);
                                        String subTopicName = cSubTopic.getString(1);

                                        ArrayList<Integer> groupWords = new ArrayList<>();
                                        ArrayList<Integer> mastered = new ArrayList<>();
                                        ArrayList<Integer> notStarted = new ArrayList<>();
                                        ArrayList<Integer> favourites = new ArrayList<>();

                                        // Every id in the subtopic's groups for the allowed
                                        // levels, one row per presentation.
                                        Cursor cWordIds = progressDatabaseHelper.query("Select " + DbColumnWP + " from Presentations where PresentationID in (Select PresentationID from " +
                                                "GroupRelations where GroupID in (Select GroupID from Groups where LevelID in ( " + levelsIds +
                                                " ) and SubtopicID = " + subTopicId + "))");

                                        if (cWordIds != null) {
                                            if (cWordIds.getCount() > 0) {
                                                cWordIds.moveToFirst();
                                                while (!cWordIds.isAfterLast()) {
                                                    int val = cWordIds.getInt(0);
                                                    groupWords.add(val); //all

                                                    // contains on an ArrayList scans the whole list, so
                                                    // this loop's cost grows with the sizes of the three
                                                    // id lists.
                                                    if (masteredIds != null && masteredIds.contains(val)) {
                                                        mastered.add(val); //mastered
                                                    }

                                                    if (notStartedIds != null && notStartedIds.contains(val)) {
                                                        notStarted.add(val); //not started+in progress
                                                    }

                                                    if (favouriteIds != null && favouriteIds.contains(val)) {
                                                        favourites.add(val); //fav
                                                    }

                                                    cWordIds.moveToNext();
                                                }
                                            }

                                            cWordIds.close();
                                        }


                                        items.add(new HandsFreeSettings.HandsFreeOption(subTopicId, subTopicName, groupWords));
                                        if (mastered.size() > 0) {
                                            itemsMastered.add(new HandsFreeSettings.HandsFreeOption(subTopicId, subTopicName, mastered));
                                        }

                                        if (notStarted.size() > 0) {
                                            itemsNotStarted.add(new HandsFreeSettings.HandsFreeOption(subTopicId, subTopicName, notStarted));
                                        }

                                        if (favourites.size() > 0) {
                                            itemsFavourite.add(new HandsFreeSettings.HandsFreeOption(subTopicId, subTopicName, favourites));
                                        }

                                        cSubTopic.moveToNext();
                                    }

                                    h1.setItems(items);

                                    if (itemsMastered.size() > 0) {
                                        h3.setItems(itemsMastered);
                                    }

                                    if (itemsNotStarted.size() > 0) {
                                        h2.setItems(itemsNotStarted);
                                    }

                                    if (itemsFavourite.size() > 0) {
                                        h4.setItems(itemsFavourite);
                                    }
                                }

                                cSubTopic.close();
                            }

                            // h1 is added even without items; buildGroups later skips it.
                            topicsLevel1.add(h1);
                            if (h3.getItems() != null && h3.getItems().size() > 0) {
                                topicsLevel3.add(h3);
                            }

                            if (h2.getItems() != null && h2.getItems().size() > 0) {
                                topicsLevel2.add(h2);
                            }

                            if (h4.getItems() != null && h4.getItems().size() > 0) {
                                topicsLevel4.add(h4);
                            }

                            cTopic.moveToNext();
                        }
                    }

                    cTopic.close();
                }
            }
        }
    }

    /**
     * Any unexpected mode falls back to all topics; the result is null before the first load has
     * finished.
     */
    public final ArrayList<HandsFreeSettings> getCurrentTopics() {
        switch (filterMode) {
            case 1:
            default:
                return topicsLevel1;
            case 2:
                return topicsLevel2;
            case 3:
                return topicsLevel3;
            case 4:
                return topicsLevel4;
        }
    }

    /**
     * Returns ParamID2 of descriptor 1 for this appId and language, or 0 when the database or the
     * row is missing.
     */
    public final int getLevelParam(int languageId) {
        int level = 0;

        LanguageDatabase languageDatabase = LanguageDatabase.getInstance(contextRef.get());
        if (languageDatabase != null) {
            Cursor curLevel = languageDatabase.rawQuery("Select ParamID2 from LanguageDescriptors where AppID = " + appId + " and DescriptorID = 1 and LanguageID = " + languageId);
            if (curLevel != null) {
                if (curLevel.getCount() > 0) {
                    curLevel.moveToFirst();
                    level = curLevel.getInt(0);
                }

                curLevel.close();
            }
        }

        return level;
    }

    public final void rebuildList() {
        // A new layout manager starts at the top, which is why recyclerState is applied after the
        // adapter is set.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(contextRef.get()));

        if (groupItems != null && groupItems.size() > 0) {
            groupItems.clear();
        }

        ArrayList<HandsFreeSettings> topicsDataSet = new ArrayList<>();
        ArrayList<HandsFreeSettings> temp = getCurrentTopics();
        if (temp != null) {
            for (HandsFreeSettings model : temp) {
                topicsDataSet.add(model.clone());
            }
        }

        // Every rebuild creates new rows in state 0, so earlier selections are lost.
        groupItems = buildGroups(topicsDataSet);

        // Runs before the empty check, so the banner shows even when the filter leaves nothing to
        // list.
        showFilterBanner();
        if (groupItems.size() > 0) {
            showLevelWarning();

            if (!AppPreferences.isHandsFreeViewed(contextRef.get()) && topContainer != null) {
                LayoutInflater inflater = (LayoutInflater) contextRef.get().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    View hintView = inflater.inflate(R.layout.hands_free_hint, null);
                    if (hintView != null) {
                        // The preference is set as soon as the hint is inflated, so the hint
                        // appears once even if the user never taps the button.
                        AppPreferences.setHandsFreeViewed(contextRef.get(), true);
                        LinearLayout gotItBtn = hintView.findViewById(R.id.gotItBtn);
                        if (gotItBtn != null) {
                            new ClickBinder(gotItBtn, true).bind(vk -> onHintDismissed(hintView, vk));
                        }
                        topContainer.addView(hintView);
                    }
                }
            }

            contentContainer.setVisibility(View.VISIBLE);
            noContentContainer.setVisibility(View.GONE);

            HandsFreeAdapter adapter = new HandsFreeAdapter(contextRef.get(), appId, groupItems);
            recyclerView.setAdapter(adapter);

            adapter.setListener(new HandsFreeAdapter.ItemListener() {
                @Override
                public boolean onGroupStateChanged(int pos, int state) {
                    groupItems.get(pos).setState(state);
                    for (int i = 0; i < groupItems.get(pos).getChildren().size(); i++) {
                        if (groupItems.get(pos).getChildren().get(i).getCount() > 0) {
                            groupItems.get(pos).getChildren().get(i).setState(state);
                        }
                    }

                    updateCounts();

                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyItemChanged(pos);
                    }

                    return false;
                }

                @Override
                public boolean onGroupChecked(int pos, boolean checked) {
                    // Only the flag is stored; counts and selections are not changed.
                    groupItems.get(pos).setChecked(checked);

                    return false;
                }

                @Override
                public boolean onChildChanged(int parentPos, int childPos, int value) {
                    // Recomputes the parent from its children: for example children [1, 0, 1] stop
                    // the loop at the second child with checkAll false and checkAny true.
                    groupItems.get(parentPos).getChildren().get(childPos).setState(value);

                    boolean checkAll = true;
                    boolean checkAny = false;
                    for (int i = 0; i < groupItems.get(parentPos).getChildren().size(); i++) {
                        if (groupItems.get(parentPos).getChildren().get(i).getState() == 0) {
                            checkAll = false;
                        } else {
                            checkAny = true;
                        }

                        if (!checkAll && checkAny) {
                            break;
                        }
                    }


                    // From state 1 or 2, no selected child gives 0, all give 1 and some give 2;
                    // from state 0, all give 1, some give 2 and none leave 0.
                    if (groupItems.get(parentPos).getState() == 1 || groupItems.get(parentPos).getState() == 2) {
                        if (!checkAll && !checkAny) {
                            groupItems.get(parentPos).setState(0);
                        } else if (checkAll) {
                            groupItems.get(parentPos).setState(1);
                        } else {

                            if (groupItems.get(parentPos).getState() != 2) {
                                groupItems.get(parentPos).setState(2);
                            }
                        }
                    } else if (groupItems.get(parentPos).getState() == 2 || groupItems.get(parentPos).getState() == 0) {
                        if (checkAll) {
                            groupItems.get(parentPos).setState(1);
                        } else if (checkAny) {
                            groupItems.get(parentPos).setState(2);
                        }
                    }

                    updateCounts();

                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyItemChanged(parentPos);
                    }

                    return false;
                }
            });

            if (recyclerState != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
            }

        } else {
            contentContainer.setVisibility(View.GONE);
            noContentContainer.setVisibility(View.VISIBLE);
        }
    }

    public final void updateCounts() {
        // A group in state 1 adds its whole count; any other group adds the counts of its children
        // that are not in state 0 and clears the all-selected flag.
        int rowsCount = 0;
        boolean areAllVerticesChecked = true;
        if (groupItems != null && !groupItems.isEmpty()) {
            for (FilterItem model : groupItems) {
                if (model.getState() == 1) {
                    rowsCount += model.getCount();
                } else {
                    if (model.getChildren() != null && !model.getChildren().isEmpty()) {
                        for (FilterItem smallModel : model.getChildren()) {
                            if (smallModel.getState() != 0) {
                                rowsCount += smallModel.getCount();
                            }
                        }
                    }

                    areAllVerticesChecked = false;
                }
            }
        }


        if (rowsCount > 0) {
            setPlayEnabled(true);
            String s = String.valueOf(rowsCount);

            float pauseMultiplier = appId == 2 ? 1 : 2;
            // Seconds are items times (1 for words or 2 for phrases, plus the stored pause) times
            // 2: 10 words with a pause of 1.5 give 50, shown as 00:50, and 10 phrases with a pause
            // of 1 give 60, shown as 01:00.
            int timeInSeconds = Math.round(rowsCount * (pauseMultiplier + AppPreferences.getHandsFreePause(getContext(), AppUtils.getCurrentCourseId(getContext()), appId)) * 2);

            String secondS = DateUtils.formatElapsedTime(timeInSeconds);

            countsLabel.setText(appId == 2 ?
                    contextRef.get().getString(R.string.h_f_w_t_b, s, secondS) : contextRef.get().getString(R.string.h_f_p_t_b, s, secondS));
        } else {
            setPlayEnabled(false);
        }

        // Checked only when something is selected and every group is in state 1.
        // userTouchedCheckBox is cleared first, so no rows are changed.
        userTouchedCheckBox = false;
        if (rowsCount > 0 && areAllVerticesChecked) {
            selectAllCheckBox.setChecked(true);
            selectAllLabel.setText(contextRef.get().getString(R.string.h_f_d_a_s));
        } else {
            selectAllCheckBox.setChecked(false);
            selectAllLabel.setText(contextRef.get().getString(R.string.h_f_s_a_s));
        }
    }

    /**
     * Collects the word ids of every child not in state 0 without removing duplicates, so an id
     * found in two selected subtopics appears twice.
     */
    public final String[] getSelectedWordIds() {
        ArrayList<String> array = new ArrayList<>();
        if (groupItems != null && !groupItems.isEmpty()) {
            for (FilterItem model : groupItems) {
                if (model.getChildren() != null && !model.getChildren().isEmpty()) {
                    for (FilterItem smallModel : model.getChildren()) {
                        if (smallModel.getState() != 0) { //not unselected
                            array.addAll(smallModel.getWordIds());
                        }
                    }
                }
            }
        }

        return array.toArray(new String[0]);
    }

    /**
     * Filter 1 and unknown modes give an empty string; showFilterBanner asks for a label only when
     * the mode is not 1.
     */
    public final String getFilterLabel() {
        switch (filterMode) {
            case 2:
                return contextRef.get().getString(R.string.h_f_s_i1_c);
            case 3:
                return contextRef.get().getString(R.string.h_f_s_i1_d);
            case 4:
                return contextRef.get().getString(R.string.h_f_s_i1_e);
            default:
                return "";
        }
    }

    /**
     * Shows the shared dialog only while the context is still reachable.
     */
    public final void startTimer() {
        if (contextRef.get() != null) {
            if (timer == null) {
                timer = new LoadingDialog();
            }

            timer.show(contextRef.get());
        }
    }

    public final void stopTimer() {
        if (timer != null && contextRef.get() != null) {
            timer.dismiss();
        }

    }

    /**
     * Static, so it holds no hidden reference to the fragment; the weak reference lets a removed
     * fragment be collected while the task is pending.
     */
    public static class LoadTask extends AsyncTask<Void, Void, Void> {

        public final WeakReference<HandsFreeFragment> fragmentRef;

        public LoadTask(HandsFreeFragment context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        public Void doInBackground(Void... voids) {
            // The four loads run on a worker thread and write fragment fields that onPostExecute
            // then reads on the main thread; loadTopics uses the progress and favourite ids loaded
            // before it.
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving()) {
                fragmentRef.get().loadDifficultyLists();
                fragmentRef.get().loadSavedIds();
                fragmentRef.get().loadTopics();
                fragmentRef.get().loadKnownIds();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread: it closes the dialog that onPreExecute opened and builds
            // the list from the loaded fields.
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving()) {
                fragmentRef.get().stopTimer();
                fragmentRef.get().rebuildList();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the background step, so the dialog is visible while
            // the loads run.
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving()) {
                fragmentRef.get().startTimer();
            }
        }
    }
}
