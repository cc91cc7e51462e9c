/*
 * Hosts the search screen: a tabbed pager of words (type 2) and phrases (type 3) pages, a search
 * field, a filter button and, in favourite mode, an add button. onViewCreated runs initViews.
 * initViews fills pageTypes through setupPager and loadPageTypes, then builds the adapter from
 * that list, so the setters must be called before the view is created. Subscription state is
 * re-read from SettingsStore at several points and decides which pages, tabs and search-field
 * behaviour appear. Event-bus messages received between onStart and onStop update the filter
 * button, the back-key handling and the adapter, and forward Group results to the set listener.
 */
package search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.CustomToolbar;
import com.google.firebase.perf.metrics.Trace;

import app.animation.AnimationConfig;
import app.animation.AnimationDirection;
import app.animation.ViewAnimator;
import app.events.MessageEvent;
import app.events.GameEvent;
import app.perf.PerformanceTracer;
import app.progress3.SettingsStore;
import app.tabs.PageTabsHelper;
import app.util.AppUtils;
import app.util.BounceInterpolator;
import data.Group;
import data.Selection;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import search.adapter.SearchPagerAdapter;

import java.util.ArrayList;

public class SearchMainFragment extends Fragment {


    /**
     * Counts events with code 103; the filter container is re-shown only from the second such
     * event onward.
     */
    private int clickCount = 0;
    private LinearLayout filterButtonContainer;
    private TextView filterButton;
    /**
     * Compared in hasExtraResults against initialCount plus extraCount.
     */
    private int totalCount;
    private EditText searchEditText;
    private CustomToolbar toolbar;
    private ArrayList<Integer> pageTypes;

    private SearchPagerAdapter adapter;
    private boolean favouriteMode = false;
    /**
     * Page type to open first, not a pager position; initViews and setupPager read it only while
     * building the view.
     */
    private int requestedPage = -1;
    private View.OnClickListener bounceClickListener;
    /**
     * Cached subscription state for the current course, false until loadPageTypes,
     * updateSearchState or the language-change event sets it.
     */
    private boolean hasAccess;
    private ArrayList<Integer> unlockedPages;
    private ArrayList<Integer> lockedPages;
    private int initialCount = 0;
    private int extraCount = 0;

    private LinearLayout favouriteAddContainer;
    /**
     * Created lazily by setResultListener; it stays null when no listener was ever set, and
     * onMessageEvent(Group) checks for that.
     */
    private ResultListenerHolder listenerHolder;


    public static class ResultListenerHolder {
        private OnSearchResultListener listener;
    }

    private ResultListenerHolder getListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        }
        return listenerHolder = new ResultListenerHolder();
    }

    public interface OnSearchResultListener {
        void onSearchResult(Group group);
    }

    public void setResultListener(OnSearchResultListener listener) {
        getListenerHolder().listener = listener;
    }

    /**
     * Removes this fragment with a plain commit; when the user lacks access and isn't in favourite
     * mode, the activity also switches to its learn tab.
     */
    private void closeFragment() {
        if (getActivity() != null) {
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .remove(SearchMainFragment.this)
                    .commit();

            if (!hasAccess && !favouriteMode) {
                ((MainActivity) getActivity()).showLearnTab();
            }
        }
    }

    /**
     * Refills pageTypes in place, so the list must already exist. For example, with access and
     * only phrases available the list becomes [3], and if neither page is available it falls back
     * to [2].
     */
    private void loadPageTypes() {
        int lang1 = AppUtils.getCurrentCourseId(getActivity());

        // ensure fresh subscription state is used
        hasAccess = SettingsStore
                .getInstance(getContext())
                .isPremium(AppUtils.getCurrentCourseId(getContext()));
        //clear existing pageTypes
        pageTypes.clear();

        // without access and outside favourite mode only the words page is shown
        if (!hasAccess && !favouriteMode) {
            pageTypes.add(2);
        } else {
            // Words page
            if (AppUtils.isPageTypeAvailable(getActivity(), 2, lang1)) {
                pageTypes.add(2);
            }

            // Phrases page
            if (AppUtils.isPageTypeAvailable(getActivity(), 3, lang1)) {
                pageTypes.add(3);
            }

        }
        // safety: if still empty, at least add the words page
        if (pageTypes.isEmpty()) pageTypes.add(2);
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    /**
     * Shows the search field's container only with access, using hasAccess as last set, and wires
     * the erase button to empty the field.
     */
    private void bindSearchViews(View mainView) {
        final LinearLayout searchEdiTextContainer = mainView.findViewById(R.id.search_edit_text_container);

        if (searchEdiTextContainer != null) {
            searchEdiTextContainer.setVisibility(hasAccess ? View.VISIBLE : View.GONE);
        }

        searchEditText = mainView.findViewById(R.id.search_edit_text);

        View clearButton = mainView.findViewById(R.id.search_erase_button);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchEditText.setText("");
                }
            });
        }
    }

    /**
     * Builds everything in a fixed order. pageTypes is created and filled by setupPager before the
     * adapter is built from it. bounceClickListener exists before updateSearchState, which
     * attaches it to the field when access is missing.
     */
    private void initViews(View mainView) {
        LinearLayout btnExit = mainView.findViewById(R.id.buttonBack);
        if (btnExit != null) {
            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeFragment();
                }
            });
        }

        int lang1 = AppUtils.getCurrentCourseId(getActivity());
        int lang2 = AppUtils.getNativeLanguageId(getActivity());
        // Assigned before setupPager, which reads its default page and hands it to the tab helper.
        toolbar = mainView.findViewById(R.id.search_main_view_pager);
        pageTypes = new ArrayList<>();

        setupPager();
        adapter = new SearchPagerAdapter(getActivity(), getFragmentManager(), pageTypes, favouriteMode, unlockedPages, lockedPages);

        toolbar.setAdapter(adapter);
        // -1 means no page was requested; otherwise the item showing that page type is opened.
        if (requestedPage != -1 && pageTypes.contains(requestedPage)) {
            toolbar.setCurrentItem(pageTypes.indexOf(requestedPage)); // page index is the position of the page type
        }

        // Tapping the locked search field bounces both store buttons, found by tag in this
        // fragment's view; each is animated only if found.
        bounceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_anim);
                    BounceInterpolator interpolator = new BounceInterpolator(0.2, 40.0);
                    anim.setInterpolator(interpolator);
                    LinearLayout button1 = (LinearLayout) mainView.findViewWithTag("go_to_store_2");
                    LinearLayout button2 = (LinearLayout) mainView.findViewWithTag("go_to_store_3");

                    if (button1 != null)
                        button1.startAnimation(anim);

                    if (button2 != null)
                        button2.startAnimation(anim);
                } catch (Exception e) {

                }
            }
        };

        bindSearchViews(mainView);
        updateSearchState();

        if (getActivity() != null) {
            if (favouriteMode) {

                // The add button is looked up in the activity's content view rather than in this
                // fragment's layout, so onDestroyView hides it and clears its listener.
                favouriteAddContainer = getActivity()
                        .getWindow()
                        .getDecorView()
                        .findViewById(android.R.id.content)
                        .findViewById(R.id.search_favourite_add_container);

                favouriteAddContainer.setVisibility(View.VISIBLE);

                favouriteAddContainer.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tapping add notifies the adapter, when present, and then closes
                                // the search.
                                if (adapter != null)
                                    adapter.onFavouriteAddClicked();
                                closeFragment();
                            }
                        }
                );
            }

            filterButtonContainer = mainView.findViewById(R.id.filter_button_container);
            if (filterButtonContainer != null) {
                filterButton = filterButtonContainer.findViewById(R.id.show_filter_button);
                // Hidden until updateFilterButtonText finds that the adapter doesn't hide the
                // shown page.
                filterButton.setVisibility(View.GONE);
                filterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (adapter != null) {
                            // Opening the filter dialog also hides the favourite add button.
                            if (favouriteAddContainer != null)
                                favouriteAddContainer.setVisibility(View.GONE);
                            // The page type is taken from the list loadPageTypes filled, which
                            // the adapter was built from.
                            int pageType = shownPageType();
                            adapter.showFilterDialog(pageType);
                        }
                    }
                });

                toolbar.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        // Each page switch refreshes the filter button's visibility and count for
                        // the newly shown page type.
                        updateFilterButtonText();
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });
            }
        }
    }

    /**
     * For example, a total of 50 with 20 initial and 20 extra gives 50 > 40, so true; a total of
     * 40 gives false.
     */
    public boolean hasExtraResults() {
        return totalCount > (initialCount + extraCount);
    }

    /**
     * Makes the root view focusable in touch mode and takes focus so it receives key events. Back
     * closes the fragment on release, and every other key returns false so other handlers still
     * get it. Does nothing once the view is gone.
     */
    private void installBackKeyListener() {
        if (getView() == null)
            return;

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    closeFragment();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Compared against pageTypes with contains and indexOf, so it must be a page type rather than
     * a position.
     */
    public void setRequestedPage(int transCode) {
        this.requestedPage = transCode;
    }

    /**
     * Access is re-read before the null check, so hasAccess is refreshed even when the field isn't
     * bound yet. With access or in favourite mode, the field is disabled only on a page whose
     * search is unavailable. Otherwise it is emptied and made unfocusable, and a tap plays the
     * store-button bounce.
     */
    private void updateSearchState() {
        hasAccess = SettingsStore.getInstance(getContext()).isPremium(AppUtils.getCurrentCourseId(getContext()));
        if (getActivity() == null || searchEditText == null)
            return;

        if (hasAccess || favouriteMode) {
            final ViewPager toolbar = this.toolbar;
            if (toolbar != null) {
                // && binds tighter than ||, so this reads: the words page without words search, or
                // the phrases page without phrases search.
                if (shownPageType() == 2 && !AppUtils.isWordsSearchAvailable(getActivity())
                        || shownPageType() == 3 && !AppUtils.isPhrasesSearchAvailable(getActivity())) {
                    searchEditText.setHint("");
                    searchEditText.setText("");
                    searchEditText.setFocusable(false);
                    searchEditText.setOnClickListener(null);
                }
            }
        } else {
            searchEditText.setHint("");
            searchEditText.setText("");
            searchEditText.setFocusable(false);
            if(bounceClickListener != null)
                searchEditText.setOnClickListener(bounceClickListener);

        }
    }

    /**
     * Must be set before the view is created; it decides the pages, the tabs, the add button and
     * what closing does.
     */
    public void setFavouriteMode(boolean transCode) {
        this.favouriteMode = transCode;
    }

    public void setExtraCount(int extraCount) {
        this.extraCount = extraCount;
    }

    public void setInitialCount(int initialCount) {
        this.initialCount = initialCount;
    }

    /**
     * The type of the page shown (2 words, 3 phrases), from the list the adapter was built from;
     * 2 while that list is empty.
     */
    private int shownPageType() {
        int item = toolbar.getCurrentItem();
        // Example: with pageTypes [2, 3] and item 1 the result is 3; a position past the list's
        // end falls back to 2.
        return item < pageTypes.size() ? pageTypes.get(item) : 2;
    }

    /**
     * Shows the button only when the adapter doesn't hide the shown page type. With three active
     * filters the label is the flt_34 text followed by " (3)"; with none it is the plain text.
     * Returns early once the activity is finishing.
     */
    private void updateFilterButtonText() {
        if (filterButton == null || getActivity() == null || getActivity().isFinishing())
            return;

        if (adapter != null) {
            int type = shownPageType();

            if (!adapter.isPageHidden(type)) {
                filterButton.setVisibility(View.VISIBLE);

                int filterNum = adapter.getFilterCount(type);
                if (filterNum > 0) {
                    String filterTemplate = getActivity().getString(R.string.flt_34) + " (" + filterNum + ")";
                    filterButton.setText(filterTemplate);
                } else {
                    filterButton.setText(getActivity().getString(R.string.flt_34));
                }
            } else {
                filterButton.setVisibility(View.GONE);
            }
        } else {
            filterButton.setText(getActivity().getString(R.string.flt_34));
        }
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Handed to the adapter only when initViews or rebuildAdapter builds one, so a later call
     * affects only the next build.
     */
    public void setLockedPages(ArrayList<Integer> lockedPages) {
        this.lockedPages = lockedPages;
    }

    /**
     * Like lockedPages, read only when an adapter is built.
     */
    public void setUnlockedPages(ArrayList<Integer> unlockedPages) {
        this.unlockedPages = unlockedPages;
    }

    /**
     * Refills pageTypes and sets up the tabs, starting at the requested page when it is among them
     * and otherwise at the toolbar's default page. Needs toolbar and pageTypes to exist, and does
     * nothing without an activity.
     */
    private void setupPager() {
        if (getActivity() != null) {
            loadPageTypes();
            final int defPage = toolbar.defaultPage;
            PageTabsHelper helper = new PageTabsHelper(getActivity(), toolbar, pageTypes, requestedPage != -1 && pageTypes.contains(requestedPage) ? pageTypes.indexOf(requestedPage) : defPage);
            // Access is read again here rather than taken from hasAccess; without access and
            // outside favourite mode the locked tab style is used.
            if(SettingsStore.getInstance(getContext()).isPremium(AppUtils.getCurrentCourseId(getContext())) || favouriteMode)
                helper.setupTabs();
            else
                helper.setupLockedTabs();
        }
    }

    /**
     * Refills pageTypes, replaces the adapter and restores the previous position index; the
     * position is kept rather than the page type.
     */
    private void rebuildAdapter() {
        loadPageTypes();
        if (toolbar != null && pageTypes != null) {
            int currentPage = toolbar.getCurrentItem();
            adapter = new SearchPagerAdapter(getActivity(), getFragmentManager(), pageTypes, favouriteMode, unlockedPages, lockedPages);
            toolbar.setAdapter(adapter);
            toolbar.setCurrentItem(currentPage);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // While the fragment is visible, tab setup waits 150 ms after the change; otherwise it is
        // only posted to run after the current message.
        int dealy = isVisible() ? 150 : 0;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // toolbar is null after onDestroyView, so a callback arriving afterwards skips
                // setup.
                if (toolbar != null)
                    setupPager();
            }
        }, dealy);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the bottom navigation for the search screen; onDestroyView shows it again outside
        // favourite mode.
        if (getActivity() != null)
            ((MainActivity) getActivity()).hideBottomNavigation();
        return inflater.inflate(R.layout.search_main_layout_favourite, container, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The current query is saved before the field reference is dropped.
        if (getActivity() != null && searchEditText != null) {
            AppUtils.saveSearchText(getActivity(), searchEditText);
            searchEditText.setOnClickListener(null);
            searchEditText = null;
        }

        if (favouriteAddContainer != null) {
            favouriteAddContainer.setVisibility(View.GONE);
            favouriteAddContainer.setOnClickListener(null);
            favouriteAddContainer = null;
        }

        if (filterButtonContainer != null) {
            filterButtonContainer.setVisibility(View.GONE);
            filterButtonContainer = null;
        }

        if (filterButton != null) {
            filterButton.setOnClickListener(null);
            filterButton = null;
        }

        // The adapter is released and, like toolbar, set to null, so later event callbacks find
        // nothing to update.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        toolbar = null;

        if (!favouriteMode && getActivity() != null)
            ((MainActivity) getActivity()).showBottomNavigation();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Times the entry animation start and initViews.
        Trace trace = PerformanceTracer.startTrace("SearchMainFragment");
        super.onViewCreated(view, savedInstanceState);

        new ViewAnimator.AnimationBuilder(view)
                .setConfig(
                        new AnimationConfig()
                                .setDuration(500L)
                                .setDirection(AnimationDirection.IN))
                .build()
                .start();

        initViews(view);
        trace.stop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Selection event) {
        if (event != null && filterButtonContainer != null) {
            // The event's index is applied directly as a View visibility constant.
            filterButtonContainer.setVisibility(event.getIndex());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // A language change refreshes the access state, the search hint and the pages. The hint
        // names both languages when course and native language differ, and one otherwise.
        // rebuildAdapter runs even without an activity.
        if (event != null && event.getCode() == MessageEvent.CODE_LANGUAGE_CHANGED) {
            if(getActivity() != null) {
                hasAccess = SettingsStore
                        .getInstance(getContext())
                        .isPremium(AppUtils.getCurrentCourseId(getContext()));
                if(hasAccess && searchEditText != null) {
                    searchEditText.setOnClickListener(null);
                    int lang1 = AppUtils.getCurrentCourseId(getActivity());
                    int lang2 = AppUtils.getNativeLanguageId(getActivity());

                    String lang1_name = AppUtils.getLanguageName(getActivity(), lang1);

                    if (lang1 != lang2) {
                        String lang2_name = AppUtils.getLanguageName(getActivity(), lang2);
                        searchEditText.setHint(getResources().getString(R.string.search_edit_text_hint, lang1_name, lang2_name));
                    } else {
                        searchEditText.setHint(getResources().getString(R.string.search_edit_text_hint_2, lang1_name));
                    }
                }
            }
            rebuildAdapter();
        }

        // Code 99 refreshes the filter label and takes back-key focus again.
        if (event != null && event.getCode() == 99) {
            updateFilterButtonText();
            installBackKeyListener();
        }

        // Code 103 increments the counter; from the second one on, the filter container is shown
        // after 200 ms if the fragment is still visible.
        if (event != null && event.getCode() == 103) {
            clickCount++;

            if (clickCount > 1 && filterButtonContainer != null) {
                filterButtonContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible())
                            filterButtonContainer.setVisibility(View.VISIBLE);
                    }
                }, 200L);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        // A type 1 game event installs the back-key handling again after 500 ms, moving focus back
        // to the root view.
        if (event != null && event.getType() == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    installBackKeyListener();
                }
            }, 500L);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Group group) {
        // Group events reach the listener only when one was set.
        if (group != null && listenerHolder != null && listenerHolder.listener != null) {
            listenerHolder.listener.onSearchResult(group);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        installBackKeyListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop means no events are handled while the fragment is stopped.
        EventBus.getDefault().unregister(this);
    }
}
