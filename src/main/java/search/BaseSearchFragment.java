/*
 * Wires a search field owned by the fragment tagged "fav_search_frag" to subclass callbacks,
 * tracks filter selections and sort order received over EventBus, and loads progress statuses and
 * known ids for the current course in background tasks. Exercise events add, remove or reset
 * per-type filter id lists and set the favorite flag, while MessageEvent events change sortType or
 * close filter fragments; most of these end in the subclass's refreshResults. Events arrive only
 * between onStart and onStop, and the search field is set up again on each onResume. StatusTask
 * and KnownIdsTask replace statusMap and knownIds on the fragment from a worker thread through a
 * weak reference.
 */
package search;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.turkish.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import app.database.UserDataDatabase;
import app.progress3.ProgressTask;
import app.progress3.SettingsStore;
import app.signin.BaseSignInActivity;
import app.util.AppUtils;

import data.Category;
import data.Exercise;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.events.MessageEvent;
import app.model.WordProgress;

public abstract class BaseSearchFragment extends Fragment {

    /**
     * Compared with the target type of each filter event, with 2 and 3 to pick which sort action
     * applies, and used as the suffix of the filter fragment tag removed in onDestroyView.
     */
    public int fragmentType;

    public ArrayList<Integer> selectedIds;
    public EditText searchEdit;
    public int filterMode = 0;
    /**
     * Maps a word or phrase id to a status code from 0 to 6 built by StatusTask; null until a task
     * finds at least one id, and set back to null when a new task starts.
     */
    public Hashtable<Integer, Integer> statusMap;
    /**
     * Filter type to selected ids; a list whose first id is -1 is present but not counted as
     * active. Created on the first add and set to null in onDestroy.
     */
    public Hashtable<Integer, ArrayList<Integer>> selectedFilters;

    /**
     * Ids marked as known for the current course; null rather than empty when the query returns no
     * rows.
     */
    public Set<Integer> knownIds;

    public StatusTask statusTask;
    public KnownIdsTask knownTask;

    public TextWatcher searchWatcher;

    public LinearLayout messageLayout;
    public TextView statusText;
    public CheckBox hideCheckBox;

    /**
     * Cleared by each filter add, remove and reset handled in this class.
     */
    public boolean updatePending = false;
    public int sortType = 0;

    public boolean searchEnabled;
    public boolean favoriteFilter = false;
    public boolean initialized;
    public int selectedCount = 0;

    /**
     * Filter type is appended to build the tag, e.g. type 2 gives "filter_fragment_2"; show and
     * remove build it the same way so they find the same fragment.
     */
    static final String FRAG_FILTER = "filter_fragment_";

    public abstract void updateFilterCount();

    public abstract void onCategoryEvent(Category event);

    public abstract void refreshResults();

    public abstract void onSearchTextChanged(String text);

    /**
     * Only when keyboard auto-open is set for the current course or search is enabled does the
     * field become focusable, get a fresh text watcher and DONE handler, and get a hint naming the
     * languages; otherwise only the hint is cleared.
     */
    public final void setupSearchInput() {

        if (getActivity() != null) {

            searchEdit = findFavSearchEdit();

            boolean autoOpenKeyboard = SettingsStore.getInstance(getContext()).isAutoOpenKeyboard(AppUtils.getCurrentCourseId(getContext()));

            if (searchEdit != null) {

                if (autoOpenKeyboard || searchEnabled) {

                    searchEdit.setFocusable(true);
                    searchEdit.setFocusableInTouchMode(true);

                    // Dropping the previous watcher keeps repeated onResume calls from stacking
                    // listeners, which would call onSearchTextChanged several times per edit.
                    if (searchWatcher != null) {
                        searchEdit.removeTextChangedListener(searchWatcher);
                    }
                    searchWatcher = new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // empty
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // search text
                            String text = searchEditOf(BaseSearchFragment.this).getText().toString();
                            // before 0 with count above 1 means several characters were inserted
                            // without replacing any, as a paste, so they are trimmed; a single
                            // typed character, including a space, is passed on untrimmed.
                            if (before == 0 && count > 1)
                                text = text.trim();

                            onSearchTextChanged(text);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // empty
                        }
                    };

                    searchEdit.addTextChangedListener(searchWatcher);

                    searchEdit.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(v, actionId, event));

                    int hintLang1 = AppUtils.getCurrentCourseId(getActivity());
                    int hintLang2 = AppUtils.getNativeLanguageId(getActivity());
                    String lang1Text = AppUtils.getLanguageName(getActivity(), hintLang1);

                    // With course and native language differing the hint names both languages,
                    // otherwise it names the course language once.
                    if (hintLang1 != hintLang2) {
                        String lang2Text = AppUtils.getLanguageName(getActivity(), hintLang2);
                        searchEdit.setHint(getResources().getString(R.string.search_edit_text_hint, lang1Text, lang2Text));
                    } else {
                        searchEdit.setHint(getResources().getString(R.string.search_edit_text_hint_2, lang1Text));
                    }

                } else {
                    searchEdit.setHint("");
                }
            }
        }
    }

    public static EditText searchEditOf(BaseSearchFragment f) {
        return f.searchEdit;
    }

    /**
     * Returning true consumes the DONE action so the keyboard does no default handling; any other
     * action, or no attached activity, returns false.
     */
    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (getActivity() != null) {
                // hide keyboard
                hideKeyboard();
                // The submit is forwarded only to a BaseSignInActivity, but DONE is consumed
                // whenever getActivity() is non-null.
                if (getActivity() instanceof BaseSignInActivity)
                    ((BaseSignInActivity) getActivity()).logSearch(searchEdit.getText().toString());
                return true;
            }
        }
        return false;
    }

    /*
    * Filter
    * */

    public void showFilterFragment(int filterType) {
        // An existing filter fragment for this type is shown again with its spinner moved to the
        // current sort; otherwise a new one is built from filterMode and searchEnabled.
        // commitAllowingStateLoss lets the transaction run after state is saved, at the cost of
        // the change being lost on restore.
        if (getActivity() != null) {
            String filterTag = FRAG_FILTER + filterType;
            FragmentManager manager = getActivity().getSupportFragmentManager();
            SearchFilterFragment fragment = (SearchFilterFragment) manager.findFragmentByTag(filterTag);
            FragmentTransaction trans = manager.beginTransaction();
            trans.setCustomAnimations(R.anim.slide_up_fragment, R.anim.slide_down_fragment);
            if (fragment != null) {
                fragment.selectSpinnerPositionDelayed(sortType);
                trans.show(fragment).commitAllowingStateLoss();
            } else {
                fragment = SearchFilterFragment.newInstance(filterType, filterMode, searchEnabled);
                fragment.applySpinnerSelection(sortType);
                trans.add(R.id.search_filter_container, fragment, filterTag).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Does nothing when no activity is attached or no fragment has the tag for this type.
     */
    public final void removeFilterFragment(int filterType) {
        if (getActivity() != null) {
            String filterTag = FRAG_FILTER + filterType;
            FragmentManager manager = getActivity().getSupportFragmentManager();
            SearchFilterFragment fragment = (SearchFilterFragment) manager.findFragmentByTag(filterTag);
            if (fragment != null)
                manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Events for another fragment type are ignored; the list for a filter type replaces any
     * earlier list, then results are refreshed.
     */
    public final void onFilterAdded(int forType, int filterType, ArrayList<Integer> filterIds) {
        if (fragmentType == forType) {
            if (selectedFilters == null) {
                selectedFilters = new Hashtable<>();
            } else {
                if (selectedFilters.containsKey(filterType))
                    selectedFilters.remove(filterType);
            }
            // Hashtable rejects null values, so a null filterIds list throws here; stored lists
            // are therefore never null.
            selectedFilters.put(filterType, filterIds);
            updatePending = false;
            refreshResults();
        }
    }

    public void onFilterReset(int forType) {
        if (fragmentType == forType) {
            if (selectedFilters != null) {
                selectedFilters.clear();
            }
            updatePending = false;
            refreshResults();
        }
    }

    /**
     * Unlike add and reset, a removal does not call refreshResults.
     */
    public final void onFilterRemoved(int forType, int filterType) {
        if (fragmentType == forType) {
            if (selectedFilters != null && selectedFilters.containsKey(filterType))
                selectedFilters.remove(filterType);
            updatePending = false;
        }
    }

    /**
     * Counts lists whose first id is -1, which countActiveFilters does not.
     */
    public boolean hasAnyFilter() {
        return selectedFilters != null && selectedFilters.size() > 0;
    }

    // filter type 2 counts only when its first id is not -1
    public boolean hasWordFilter() {
        return selectedFilters != null && selectedFilters.containsKey(2) && selectedFilters.get(2) != null && selectedFilters.get(2).size() > 0 && selectedFilters.get(2).get(0) != -1;
    }

    public boolean hasFilter(int categoryType) {
        return selectedFilters != null && selectedFilters.containsKey(categoryType) && selectedFilters.get(categoryType).size() > 0;
    }

    /**
     * Example: filters {2:[-1], 5:[4], 6:[7]} with favoriteFilter false count 2 in the loop, then
     * 5 subtracts one, giving 1; with favoriteFilter true the loop gives 2 and 6 adds one, giving
     * 3. updateFilterCount runs before returning whenever the type matches.
     */
    public int countActiveFilters(int forFilter) {
        if (fragmentType == forFilter) {
            int count = 0;
            if (selectedFilters != null && selectedFilters.size() > 0) {
                for (Object key : selectedFilters.keySet()) {
                    ArrayList<Integer> list = selectedFilters.get((Integer) key);
                    if (list != null && list.size() > 0 && list.get(0) != -1)
                        count++;
                }
                // filter 5 only counts with the favorite flag, filter 6 counts twice with it
                if (hasFilter(5) && !favoriteFilter)
                    count--;
                if (favoriteFilter && hasFilter(6))
                    count++;
            }
            updateFilterCount();
            return count;
        }
        return 0;
    }

    /**
     * Throws NullPointerException while selectedFilters is null, before any add or after
     * onDestroy, and returns null for a type with no entry.
     */
    public ArrayList<Integer> getFilterList(int index) {
        return selectedFilters.get(index);
    }

    /*
    * Status
    * */

    public void loadStatus(int forFilter) {
        // A running task is cancelled with interruption before a new one starts; the new task's
        // onPreExecute then drops the old map on the main thread. THREAD_POOL_EXECUTOR lets it run
        // beside other AsyncTasks instead of queueing behind them.
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
        statusTask = new StatusTask(this, forFilter);
        statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadKnownIds(int forFilter) {
        if (knownTask != null) {
            knownTask.cancel(true);
            knownTask = null;
        }
        knownTask = new KnownIdsTask(this, forFilter);
        knownTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
    * Message Layout
    * */

    public void showMessage() {
        // Each view is optional; the hide box is always reset to unchecked when the message is
        // shown.
        if (messageLayout != null) {
            messageLayout.setVisibility(View.VISIBLE);
        }

        if (hideCheckBox != null) {
            hideCheckBox.setChecked(false);
        }

        if (statusText != null) {
            statusText.setText(getString(R.string.h_f_s_a_s));
        }
    }

    public void hideMessage() {
        if (messageLayout != null) {
            messageLayout.setVisibility(View.GONE);
        }
    }

    public void showFilterButton() {
        if (getActivity() != null) {
            // The button is looked up in the activity's content view, not in this fragment's view.
            View containerView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            if (containerView != null) {
                View filterBtn = containerView.findViewById(R.id.show_filter_button);
                if (filterBtn != null)
                    filterBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
    * Other Util
    * */

    public void setSearchEnabled(boolean enable) {
        searchEnabled = enable;
    }

    public void setSelectedIds(ArrayList<Integer> list) {
        // The list is kept by reference; selectedCount is 0 for null or empty input.
        selectedIds = list;
        if (selectedIds != null && selectedIds.size() > 0) {
            selectedCount = selectedIds.size();
        } else {
            selectedCount = 0;
        }
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void hideKeyboard() {

        if (getActivity() != null) {
            // Without a focused view there is no window token to pass, so the keyboard is left as
            // is.
            View focusView = getActivity().getCurrentFocus();
            if (focusView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    /**
     * The field belongs to the other fragment; this class only attaches and detaches listeners on
     * it.
     */
    public final EditText findFavSearchEdit() {
        if (getActivity() != null) {
            // Returns null when getActivity() is null or no fragment has the tag "fav_search_frag". The
            // fragment found is cast to SearchMainFragment.
            SearchMainFragment frag = (SearchMainFragment) getActivity().getSupportFragmentManager().findFragmentByTag("fav_search_frag");
            if (frag != null) {
                return frag.getSearchEditText();
            }
        }
        return null;
    }

    /*
    * Event
    * */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Category event) {
        // Delivered on the main thread, and only while registered between onStart and onStop.
        if (event != null) {
            onCategoryEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Exercise event) {
        if (event != null) {

            // 1 add, 2 remove, 3 reset, 4 favorite flag
            switch (event.getId()) {
                case 1:
                    // getType names the target fragment type, getLength the filter type and
                    // getAnswers the selected ids.
                    onFilterAdded(event.getType(), event.getLength(), event.getAnswers());
                    break;
                case 2:
                    onFilterRemoved(event.getType(), event.getLength());
                    break;
                case 3:
                    onFilterReset(event.getType());
                    break;
                case 4:
                    // Only a length of exactly 1 turns the flag on; the change does not refresh
                    // results.
                    favoriteFilter = event.getLength() == 1;
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event != null) {

            // Action 100 closes the filter fragments for types 2 and 3 whatever this fragment's
            // type is.
            if (event.getAction() == 100) {
                removeFilterFragment(2);
                removeFilterFragment(3);
            }

            if (fragmentType == 2) {
                if (event.getAction() == 101) {
                    sortType = event.getValue();
                    refreshResults();
                }
            }

            if (fragmentType == 3) {
                if (event.getAction() == 102) {
                    sortType = event.getValue();
                    refreshResults();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering twice makes EventBus throw, so the check keeps a second onStart on a
        // registered fragment safe from that.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-run on every resume so the watcher, focus and hint follow the current settings and
        // course.
        setupSearchInput();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching from the other fragment's field stops it from holding this destroyed fragment
        // through the watcher and lambda.
        if (searchEdit != null) {
            searchEdit.removeTextChangedListener(searchWatcher);
            searchEdit.setOnEditorActionListener(null);
            searchWatcher = null;
            searchEdit = null;
        }

        if (statusTask != null) {
            statusTask.cancel(true);
        }

        if (knownTask != null) {
            knownTask.cancel(true);
        }

        // Any later getFilterList call throws until filters are added again.
        selectedFilters = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeFilterFragment(fragmentType);
    }

    /*
    * Async Task
    * */

    public static class StatusTask extends AsyncTask<Void, Void, Void> {

        /**
         * The filter type passed in, not the fragment's own field: 2 reads progressWords, anything
         * else reads progressPhrases.
         */
        public final int fragmentType;
        /**
         * Held weakly so a pending task does not keep a finished fragment in memory.
         */
        public final WeakReference<BaseSearchFragment> fragmentRef;

        public StatusTask(BaseSearchFragment fragment, int forFilterType) {
            fragmentRef = new WeakReference<>(fragment);
            fragmentType = forFilterType;
        }

        @Override
        public Void doInBackground(Void... v) {
            // With the fragment gone or being removed nothing runs, and statusMap stays null from
            // onPreExecute.
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving()) {

                int languageId = AppUtils.getCurrentCourseId(fragmentRef.get().getContext());
                ArrayList<Integer> ids = new ArrayList<>();

                Cursor cursor = UserDataDatabase.getInstance(fragmentRef.get().getContext()).query("Select Distinct p_WP_ID from " + (fragmentType == 2 ? "progressWords" : "progressPhrases") + " where languageID = " + languageId);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            ids.add(cursor.getInt(0));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                // With no ids statusMap stays null; otherwise it is assigned before being filled,
                // so the main thread may read a partly filled map.
                if (!ids.isEmpty()) {
                    fragmentRef.get().statusMap = new Hashtable<>();
                    ProgressTask progTask = new ProgressTask(fragmentRef.get().getContext(), languageId);
                    for (Integer wpId : ids) {
                        WordProgress item = progTask.computeStats(wpId, fragmentType);
                        // 1 below full progress, 2 at full progress, else 3-6 by level 1-4, 0 for other levels
                        int status = 0;
                        float progress = item.getProgress();
                        // Example: progress 0.5 gives 1 and 1.0 gives 2; progress above 1 with
                        // level 2 gives 4, and with level 5 stays 0.
                        if (progress < 1)
                            status = 1;
                        else if (progress == 1)
                            status = 2;
                        else {
                            switch (item.getLevel()) {
                                case 1:
                                    status = 3;
                                    break;
                                case 2:
                                    status = 4;
                                    break;
                                case 3:
                                    status = 5;
                                    break;
                                case 4:
                                    status = 6;
                                    break;
                            }
                        }
                        fragmentRef.get().statusMap.put(wpId, status);
                    }
                }
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so statuses from an earlier course or
            // type are not left in place.
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving() && fragmentRef.get().statusMap != null) {
                fragmentRef.get().statusMap.clear();
                fragmentRef.get().statusMap = null;
            }
        }
    }

    public static class KnownIdsTask extends AsyncTask<Void, Void, Void> {

        public final WeakReference<BaseSearchFragment> fragmentRef;
        public final int fragmentType;

        public KnownIdsTask(BaseSearchFragment fragment, int forFilterType) {
            fragmentRef = new WeakReference<>(fragment);
            fragmentType = forFilterType;
        }

        @Override
        public Void doInBackground(Void... v) {
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving()) {

                int languageId = AppUtils.getCurrentCourseId(fragmentRef.get().getContext());

                // Same query as StatusTask with only rows where isKnow is 1.
                Cursor cursor = UserDataDatabase.getInstance(fragmentRef.get().getContext()).query("Select Distinct p_WP_ID from " + (fragmentType == 2 ? "progressWords" : "progressPhrases") + " where languageID = " + languageId + " and isKnow = 1");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        // The set is created only when rows exist and is synchronized because it
                        // is filled here while the main thread may read it.
                        fragmentRef.get().knownIds = Collections.synchronizedSet(new HashSet<>());
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            fragmentRef.get().knownIds.add(cursor.getInt(0));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Clears the previous set on the main thread so an empty result leaves knownIds null.
            if (fragmentRef.get() != null && !fragmentRef.get().isRemoving() && fragmentRef.get().knownIds != null) {
                fragmentRef.get().knownIds.clear();
                fragmentRef.get().knownIds = null;
            }
        }
    }

}
