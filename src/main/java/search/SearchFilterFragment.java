/*
 * Builds and runs a search filter panel as a fragment. Each filter type gets a section of
 * toggleable options stacked in a vertical container. Selection state is kept in fields, and every
 * change is posted on the EventBus as an Exercise update, followed by a Category list of option
 * labels. Score and Chapter events come back in to refresh the result count and option labels for
 * the matching search mode. Sections are addressed by their position in the container. So
 * rebuildAllSections, the replace* methods and refreshFilterSection must keep the same index
 * layout: 0 hide, 1 category, 2 subcategory, 3 group, 4 level, then 5 extra, or 5 formal and 6
 * gender.
 */
package search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.turkish.R;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import compat.DrawableLoader;
import app.util.AppUtils;
import data.Category;
import data.Chapter;
import data.Exercise;
import data.FilterOption;
import data.Item;
import data.Score;
import data.Selection;
import app.events.MessageEvent;

/**
 * All selection fields live on the fragment instance, so they keep their values across view
 * recreation while the instance is retained, and rebuilt sections read from them.
 */
public class SearchFilterFragment extends Fragment {
    /**
     * Argument keys for newInstance: 1 holds the search mode, 2 the initial result count, 3
     * whether the add container must be shown again on exit.
     */
    private final static String BUNDLE_PARAMS_1 = "search_filter_main_fragment_1";
    private final static String BUNDLE_PARAMS_2 = "search_filter_main_fragment_2";
    private final static String BUNDLE_PARAMS_3 = "search_filter_main_fragment_3";

    private TextView resultText;
    private TextView resultTextMain;
    private LinearLayout mainContainer;
    private Spinner sortSpinner;
    private LinearLayout showButton;
    private LayoutInflater layoutInflater;

    /**
     * Single-choice sections store the chosen option id here, with -1 meaning nothing selected;
     * the -1 is also posted as the sole list entry when a choice is cleared.
     */
    private int selectedFavouriteId = -1;
    private int selectedHideId = -1;
    private int selectedFormalId = -1;
    private int selectedGenderId = -1;

    /**
     * Set true when any section's expand toggle is opened; the level section (type 6) reads it to
     * render expanded, and it is reset only when that section is rebuilt with no options and a
     * message.
     */
    private boolean levelExpanded = false;
    /**
     * Multi-choice selections; entries are removed by boxed value, never by index.
     */
    private ArrayList<Integer> selectedCategoryIds = new ArrayList<>();
    private ArrayList<Integer> selectedSubcategoryIds = new ArrayList<>();
    private ArrayList<Integer> selectedGroupIds = new ArrayList<>();

    /**
     * Level ids currently posted for type 6: either every option of the selected groups or a copy
     * of savedFilterIds, recomputed in refreshFilterSection.
     */
    private ArrayList<Integer> activeFilterIds = new ArrayList<>();
    /**
     * Level options the user picked explicitly; whether it is empty decides if group changes post
     * mode 1 with group ids or mode 2 with an empty list, and the close events post 0 or 1 from
     * it.
     */
    private ArrayList<Integer> savedFilterIds = new ArrayList<>();
    private ArrayList<Integer> selectedExtraIds = new ArrayList<>();

    /**
     * Defaults to 2 when no argument is given; mode 2 shows the extra section and the mode-2
     * strings, any other mode shows formal and gender sections.
     */
    private int searchMode = 2;
    private boolean hasAddContainer;
    /**
     * False only during the first build in onViewCreated, so filterItems collects option labels
     * once and later rebuilds don't append duplicates.
     */
    private boolean initialized = false;

    /**
     * filterItems holds labels from the first build; extraFilterItems is refilled with type 6
     * items on every level refresh, and publishFilterItems posts both together.
     */
    private ArrayList<Item> filterItems = new ArrayList<>();
    private ArrayList<Item> extraFilterItems = new ArrayList<>();

    /**
     * Last spinner position, -1 before any choice; reapplied when the view is recreated and used
     * to highlight the matching drop-down row.
     */
    private int spinnerSelection = -1;
    /**
     * Despite its name, true means spinner callbacks are forwarded as events; false means the next
     * callback is only recorded and then flips this to true.
     */
    private boolean ignoringSpinnerEvent = false;

    public SearchFilterFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the three values into the argument bundle so they survive fragment recreation;
     * onViewCreated reads them back key by key.
     */
    public static SearchFilterFragment newInstance(int searchMode, int resultCount, boolean hasAddContainer) {
        SearchFilterFragment fragment = new SearchFilterFragment();

        Bundle args = new Bundle();
        args.putInt(BUNDLE_PARAMS_1, searchMode);
        args.putInt(BUNDLE_PARAMS_2, resultCount);
        args.putBoolean(BUNDLE_PARAMS_3, hasAddContainer);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to the container.
        return inflater.inflate(R.layout.search_filter_main_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registered on every resume because the key listener only fires while the root view
        // holds focus.
        registerBackKeyListener();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Greenrobot EventBus throws if the same subscriber registers twice, so the check guards
        // against a start without a matching stop.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // While stopped, Score and Chapter events are not received, so the result text can be
        // stale until the next Score arrives.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stays 0 if the argument is missing, which disables the show button in updateResultText.
        int resultCount = 0;
        Bundle data = getArguments();

        if (data != null) {
            if (data.containsKey(BUNDLE_PARAMS_1))
                searchMode = data.getInt(BUNDLE_PARAMS_1);

            if (data.containsKey(BUNDLE_PARAMS_2))
                resultCount = data.getInt(BUNDLE_PARAMS_2);

            if (data.containsKey(BUNDLE_PARAMS_3))
                hasAddContainer = data.getBoolean(BUNDLE_PARAMS_3);
        }

        mainContainer = view.findViewById(R.id.search_filter_main_container);

        showButton = view.findViewById(R.id.filter_show_button);
        // Removes the fragment (not just hides it) and posts the close events; filter selections
        // are not reset on this path.
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFilterScreen();
            }
        });

        final NestedScrollView nestedScrollView = view.findViewById(R.id.filter_scroll);
        LinearLayout clearButton = view.findViewById(R.id.filter_clear_button);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every selection field except selectedFavouriteId is checked; the favourite id is
                // still reset below whenever any of the others is set.
                boolean isChanged = selectedHideId != -1 || !selectedCategoryIds.isEmpty() || !selectedSubcategoryIds.isEmpty() ||
                        !selectedGroupIds.isEmpty() || !activeFilterIds.isEmpty() || !selectedExtraIds.isEmpty() ||
                        selectedFormalId != -1 || selectedGenderId != -1;

                if (isChanged) {
                    selectedFavouriteId = -1;
                    selectedHideId = -1;
                    selectedCategoryIds.clear();
                    selectedSubcategoryIds.clear();
                    selectedGroupIds.clear();
                    activeFilterIds.clear();
                    savedFilterIds.clear();
                    selectedExtraIds.clear();
                    selectedFormalId = -1;
                    selectedGenderId = -1;

                    // sortSpinner is null when the sort row was hidden because course and native
                    // language ids match.
                    if (sortSpinner != null) {
                        // Position 0 may trigger onItemSelected, which posts the spinner events if
                        // forwarding is already on.
                        sortSpinner.setSelection(0);
                    }

                    // Rebuilding with the cleared lists redraws every option unselected and
                    // recomputes the level ids from the empty group list.
                    rebuildAllSections();

                    // Mode 3 with source -1 and an empty list is the reset message; it also
                    // republishes the option labels.
                    sendFilterUpdate(3, -1, new ArrayList<Integer>());

                    // Clearing changes the section heights, so the scroll view is returned to the
                    // top.
                    nestedScrollView.fullScroll(View.FOCUS_UP);
                }
            }
        });

        resultText = view.findViewById(R.id.text_show_button_result);
        resultTextMain = view.findViewById(R.id.text_show_button_result_main);

        LinearLayout headerCloseButton = view.findViewById(R.id.filter_header_close);

        headerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header close posts the reset message first, then hides the fragment, so
                // listeners see the reset before the close events; local selections are kept.
                sendFilterUpdate(3, -1, new ArrayList<Integer>());

                closeFilterScreen();
            }
        });

        // The two language ids decide whether a sort choice exists; equal ids hide the whole sort
        // row.
        int firstSort = AppUtils.getCurrentCourseId(getActivity());
        int secondSort = AppUtils.getNativeLanguageId(getActivity());

        if (firstSort == secondSort) {
            view.findViewById(R.id.search_filter_sort_by_container).setVisibility(View.GONE);
        } else {
            // When the secondary sort comes first, both labels get a U+200E left-to-right mark so
            // they keep left-to-right order in the drop-down.
            boolean secondFirst = AppUtils.isSecondarySortFirst(getActivity(), secondSort);

            String[] spinnerStrings = new String[]{
                    (secondFirst ? "\u200E" : "") + AppUtils.getLanguageName(getActivity(), firstSort),
                    (secondFirst ? "\u200E" : "") + AppUtils.getLanguageName(getActivity(), secondSort)
            };

            sortSpinner = view.findViewById(R.id.spinner1);

            // Each drop-down row is inflated fresh by passing null instead of convertView, so a
            // recycled row never keeps the highlight colour of another position.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.filter_spinner_item, spinnerStrings) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, null, parent);

                    if (getActivity() != null) {
                        TextView textView = (TextView) view;
                        textView.setTextColor(getResources().getColor(R.color.text_type_0_color));

                        // The row matching the stored spinnerSelection gets the highlight colour;
                        // every other row gets the second colour.
                        if (position == spinnerSelection) {
                            view.setBackgroundColor(getActivity().getResources().getColor(R.color.levels_progress_inactive));
                        } else {
                            view.setBackgroundColor(getActivity().getResources().getColor(R.color.levels_progress_inactive2));
                        }
                    }

                    return view;
                }
            };

            adapter.setDropDownViewResource(R.layout.filter_spinner_item2);
            sortSpinner.setAdapter(adapter);

            // Restores the previous choice after the view is recreated; setSelection here causes
            // the first callback, which is only recorded.
            if (spinnerSelection != -1) {
                sortSpinner.setSelection(spinnerSelection);
            }

            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    spinnerSelection = position;

                    // The first callback after setup is only recorded, later ones are forwarded
                    if (ignoringSpinnerEvent) {
                        // Two events carry the same position; nothing else is sent for a spinner
                        // change.
                        EventBus.getDefault().post(new MessageEvent(101, position));

                        EventBus.getDefault().post(new MessageEvent(102, position));
                    } else {
                        ignoringSpinnerEvent = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Order matters: sections must be built before publishFilterItems so filterItems is
        // filled, and initialized is set only afterwards so later rebuilds stop collecting labels.
        rebuildAllSections();
        updateResultText(resultCount);

        publishFilterItems();

        initialized = true;

        // Announces that the filter screen is showing; closeFilterScreen and hideFilterScreen post
        // Selection(0) on the way out.
        EventBus.getDefault().post(new Selection(8));
    }

    /**
     * Hides the fragment but keeps it in the fragment manager, so its fields and views survive
     * until it is shown again; does nothing if detached from an activity.
     */
    private void closeFilterScreen() {
        if (getActivity() != null) {
            if (hasAddContainer)
                showAddContainer();

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.setCustomAnimations(R.anim.slide_up_fragment, R.anim.slide_down_fragment);
            ft.hide(SearchFilterFragment.this).commit();

            // The third argument is 1 when any level option was picked explicitly, otherwise 0;
            // the id list is null for this mode-4 event.
            EventBus.getDefault().post(new Exercise(4, searchMode, savedFilterIds.isEmpty() ? 0 : 1, null));

            EventBus.getDefault().post(new MessageEvent(99));

            EventBus.getDefault().post(new Selection(0));
        }
    }

    /**
     * Same exit events as closeFilterScreen, but the fragment is removed, so its view and state
     * are discarded.
     */
    private void hideFilterScreen() {
        if (getActivity() != null) {
            if (hasAddContainer)
                showAddContainer();

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.setCustomAnimations(R.anim.slide_up_fragment, R.anim.slide_down_fragment);
            ft.remove(SearchFilterFragment.this).commit();

            EventBus.getDefault().post(new Exercise(4, searchMode, savedFilterIds.isEmpty() ? 0 : 1, null));

            EventBus.getDefault().post(new MessageEvent(99));

            EventBus.getDefault().post(new Selection(0));
        }
    }

    /**
     * Requires the activity's content view to contain the add container; it is looked up through
     * the decor view and made visible before the filter slides away.
     */
    private void showAddContainer() {
        Activity activity = getActivity();

        View root = activity.getWindow().getDecorView();
        ViewGroup content = root.findViewById(android.R.id.content);

        LinearLayout mainLayout = content.findViewById(R.id.search_favourite_add_container);
        mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The root view must be focusable in touch mode and focused, or key events never reach this
     * listener; it is skipped while the activity is finishing or the view is gone.
     */
    private void registerBackKeyListener() {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of back is handled, so one press closes once; returning true
                    // stops the activity from also handling back.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        hideFilterScreen();

                        return true;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Builds one section: a heading, the options in the top flow layout, and a one-shot layout
     * listener that later moves rows past the second into the bottom container behind a more
     * button. Returns null without an activity or inflater. With no options but a message, it
     * shows the message as a warning. With neither, only the heading remains.
     */
    private View createFilterSection(final int filterType, String description, ArrayList<FilterOption> options, String message) {
        View myFragmentView = null;

        if (getActivity() != null) {
            if (layoutInflater == null) {
                layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            if (layoutInflater != null) {
                // Inflated with a null parent, so the layout params of the XML root are dropped
                // and the container's defaults apply when added.
                myFragmentView = layoutInflater.inflate(R.layout.search_filter_item, null);

                if (myFragmentView != null) {
                    TextView descriptionText = myFragmentView.findViewById(R.id.search_filter_text_one);
                    descriptionText.setText(description);

                    if (options != null && !options.isEmpty()) {
                        FlowLayout flowLayoutTop = myFragmentView.findViewById(R.id.flow_filter_container_top);

                        // A level section rebuilt after being expanded shows up to 100 rows at
                        // once and skips the collapse listener below.
                        if (filterType == 6 && levelExpanded) {
                            flowLayoutTop.setMaxRows(100);
                        }

                        FlowLayout flowLayoutBottom = myFragmentView.findViewById(R.id.flow_filter_container_bottom);
                        TextView moreButton = myFragmentView.findViewById(R.id.search_filter_more_text);

                        for (FilterOption option : options) {
                            // The section type is passed as both filterType and sectionType, so
                            // the selection check in createFilterOptionView applies only to level
                            // sections.
                            View filterItem = createFilterOptionView(filterType, option, filterType);
                            flowLayoutTop.addView(filterItem);
                        }

                        if (!(filterType == 6 && levelExpanded)) {
                            int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.padding_small);
                            // The listener needs real child positions, so it waits for layout
                            // before splitting rows.
                            flowLayoutTop.getViewTreeObserver().addOnGlobalLayoutListener(new FilterLayoutListener(flowLayoutTop, padding, moreButton, flowLayoutBottom));
                        }

                    } else {
                        if (message != null) {
                            if (filterType == 6) {
                                levelExpanded = false;
                            }

                            TextView warningText = myFragmentView.findViewById(R.id.search_filter_warning_text);

                            warningText.setVisibility(View.VISIBLE);
                            warningText.setText(message);
                        }
                    }
                }
            }
        }

        return myFragmentView;
    }

    /**
     * Inflates one option chip, sets its icon from the saved state, tags its label for later
     * relabelling and wires the click handler. The click handler keeps the single-choice tags, the
     * selection fields and the posted updates in step. Returns null when no activity or inflater
     * is available.
     */
    private View createFilterOptionView(final int filterType, final FilterOption option, final int sectionType) {
        if (getActivity() != null) {
            if (layoutInflater == null) {
                layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            if (layoutInflater != null) {
                final View itemView = layoutInflater.inflate(R.layout.search_filter_secondary_item, null);

                if (itemView != null) {
                    LinearLayout optionContainer = itemView.findViewById(R.id.filter_secondary_item);
                    // The container carries the option id as its tag; single-choice lookups use
                    // the root view's string tag instead.
                    optionContainer.setTag(option.getId());

                    final ImageView iconImage = itemView.findViewById(R.id.filter_secondary_item_icon);
                    TextView iconText = itemView.findViewById(R.id.filter_secondary_item_text);

                    // Only level options are restored as selected from savedFilterIds; options of
                    // every other section start unselected on each rebuild, whatever ids their
                    // fields hold.
                    boolean isSelected = (sectionType == 6) && savedFilterIds.contains(option.getId());

                    if (isSelected) {
                        itemView.setSelected(true);

                        if (option.getSelectedIconId() != -1)
                            iconImage.setImageResource(AppUtils.getIconResource(getActivity(), String.valueOf(option.getSelectedIconId())));
                    } else {
                        if (option.getUnselectedIconId() != -1)
                            iconImage.setImageResource(AppUtils.getIconResource(getActivity(), String.valueOf(option.getUnselectedIconId())));
                    }

                    // Tag format is filter_<type>_<option id>, e.g. type 3 and id 12 give
                    // "filter_3_12"; updateFilterLabel rebuilds the same string to find this
                    // label.
                    iconText.setTag("filter_" + filterType + "_" + option.getId());
                    iconText.setText(option.getText());

                    if (!initialized) {
                        filterItems.add(new Item(filterType, option.getId(), option.getText()));
                    }

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Captures the state before the click; everything below toggles
                            // relative to it.
                            final boolean selected = itemView.isSelected();

                            // Single-choice sections: a previously selected option gets deselected
                            if (filterType == 1 || filterType == 2 || filterType == 8 || filterType == 9) {

                                String tag;

                                switch (filterType) {
                                    case 1:
                                        tag = "favourite";
                                        break;
                                    case 2:
                                        tag = "hide";
                                        break;
                                    case 8:
                                        tag = "formal_informal";
                                        break;
                                    case 9:
                                        tag = "man_woman";
                                        break;
                                    default:
                                        tag = "";
                                        break;
                                }

                                // In single-choice sections only the currently chosen chip carries
                                // the section's string tag, so this finds the previous choice;
                                // clicking the chosen chip again finds the chip itself.
                                View prev = mainContainer.findViewWithTag(tag);

                                if (prev != null && prev.isSelected()) {
                                    prev.setSelected(false);

                                    String resId = (String) prev.getTag(R.id.resSearch);
                                    String btnId = (String) prev.getTag(R.id.activate_btn);

                                    // The guard checks the clicked option's icon ids, while the
                                    // replacement icon comes from the ids stored on the previous
                                    // chip.
                                    if (getActivity() != null && resId != null && btnId != null && option.getSelectedIconId() != -1 && option.getUnselectedIconId() != -1) {
                                        ImageView prevImageView = prev.findViewById(R.id.filter_secondary_item_icon);

                                        if (prevImageView != null) {
                                            int newRes = selected ? AppUtils.getIconResource(getActivity(), resId) : AppUtils.getIconResource(getActivity(), btnId);

                                            prevImageView.setImageResource(newRes);
                                        }
                                    }

                                    // All three tags are cleared so the next lookup in this
                                    // section finds nothing until a new chip is chosen.
                                    prev.setTag(null);
                                    prev.setTag(R.id.resSearch, null);
                                    prev.setTag(R.id.activate_btn, null);
                                }

                                // A newly chosen chip stores the section tag and both icon ids, so
                                // a later click elsewhere can find it and restore its unselected
                                // icon.
                                if (!selected) {
                                    itemView.setTag(tag);
                                    itemView.setTag(R.id.resSearch, String.valueOf(option.getSelectedIconId()));
                                    itemView.setTag(R.id.activate_btn, String.valueOf(option.getUnselectedIconId()));
                                } else {
                                    itemView.setTag(null);
                                    itemView.setTag(R.id.resSearch, null);
                                    itemView.setTag(R.id.activate_btn, null);
                                }
                            }

                            // The icon is swapped only when the option defines both icons;
                            // otherwise it keeps whatever it showed.
                            if (getActivity() != null && option.getSelectedIconId() != -1 && option.getUnselectedIconId() != -1) {
                                iconImage.setImageResource(AppUtils.getIconResource(getActivity(),
                                        String.valueOf(selected ? option.getUnselectedIconId() : option.getSelectedIconId())));
                            }

                            // Visual state flips after the bookkeeping above, which relies on the
                            // old value.
                            itemView.setSelected(!selected);

                            // Each case updates its field, then posts mode 1 with the filter type
                            // as source; single-choice cases post a one-element list, holding -1
                            // when the choice was cleared.
                            switch (filterType) {
                                case 1: // favourites
                                    if (!selected) {
                                        selectedFavouriteId = option.getId();
                                    } else {
                                        selectedFavouriteId = -1;
                                    }

                                    ArrayList<Integer> favouriteAnswers = new ArrayList<>();
                                    favouriteAnswers.add(selectedFavouriteId);

                                    sendFilterUpdate(1, filterType, favouriteAnswers);

                                    break;

                                case 2: // hidden
                                    if (!selected) {
                                        selectedHideId = option.getId();
                                    } else {
                                        selectedHideId = -1;
                                    }

                                    ArrayList<Integer> hiddenAnswers = new ArrayList<>();
                                    hiddenAnswers.add(selectedHideId);

                                    sendFilterUpdate(1, filterType, hiddenAnswers);

                                    break;

                                case 3: // categories
                                    if (!selected) {
                                        selectedCategoryIds.add(option.getId());
                                    } else {
                                        // The cast makes remove act on the value; an int argument
                                        // would remove by index instead.
                                        selectedCategoryIds.remove((Integer) option.getId());
                                    }

                                    sendFilterUpdate(1, filterType, selectedCategoryIds);

                                    break;

                                // With explicit level picks, a group change posts mode 2 with an
                                // empty list instead of the group ids; either way the level
                                // section at index 4 is rebuilt from the new group set.
                                case 5: // groups
                                    if (!selected) {
                                        selectedGroupIds.add(option.getId());

                                        if (savedFilterIds.isEmpty()) {
                                            sendFilterUpdate(1, 5, selectedGroupIds);
                                        } else {
                                            sendFilterUpdate(2, 5, new ArrayList<Integer>());
                                        }

                                        refreshFilterSection(4, true);
                                    } else {
                                        selectedGroupIds.remove((Integer) option.getId());

                                        ArrayList<Integer> ids = new ArrayList<>();
                                        ids.add(option.getId());
                                        // Levels belonging to the dropped group are removed from
                                        // both level lists, so explicit picks of that group don't
                                        // outlive it and an empty saved list returns groups to
                                        // mode 1.
                                        ArrayList<FilterOption> removed = AppUtils.getOptionsByIds(getActivity(), searchMode, ids);

                                        if (removed != null && removed.size() > 0) {

                                            for (FilterOption removedOption : removed) {
                                                Integer removedOptionId = removedOption.getId();

                                                activeFilterIds.remove(removedOptionId);
                                                savedFilterIds.remove(removedOptionId);
                                            }
                                        }

                                        if (savedFilterIds.isEmpty()) {
                                            sendFilterUpdate(1, 5, selectedGroupIds);
                                        } else {
                                            sendFilterUpdate(2, 5, new ArrayList<Integer>());
                                        }

                                        refreshFilterSection(4, true);
                                    }

                                    break;

                                // Levels change both lists together. The group message is re-sent
                                // in the mode the new saved list calls for. The level ids are
                                // recomputed without rebuilding views, so an expanded layout stays
                                // as it is. refreshFilterSection already posts type 6, so the post
                                // below sends a second type 6 update.
                                case 6: // levels
                                    if (!selected) {
                                        savedFilterIds.add(option.getId());
                                        activeFilterIds.add(option.getId());
                                    } else {
                                        savedFilterIds.remove((Integer) option.getId());
                                        activeFilterIds.remove((Integer) option.getId());
                                    }

                                    if (savedFilterIds.isEmpty()) {
                                        sendFilterUpdate(1, 5, selectedGroupIds);
                                    } else {
                                        sendFilterUpdate(2, 5, new ArrayList<Integer>());
                                    }

                                    refreshFilterSection(4, false);

                                    sendFilterUpdate(1, filterType, activeFilterIds);

                                    break;

                                case 7: // extra options
                                    if (!selected) {
                                        selectedExtraIds.add(option.getId());
                                    } else {
                                        selectedExtraIds.remove((Integer) option.getId());
                                    }

                                    sendFilterUpdate(1, filterType, selectedExtraIds);

                                    break;

                                case 4: // subcategories
                                    if (!selected) {
                                        selectedSubcategoryIds.add(option.getId());
                                    } else {
                                        selectedSubcategoryIds.remove((Integer) option.getId());
                                    }

                                    sendFilterUpdate(1, filterType, selectedSubcategoryIds);

                                    break;

                                case 8: // formal / informal
                                    if (!selected) {
                                        selectedFormalId = option.getId();
                                    } else {
                                        selectedFormalId = -1;
                                    }

                                    ArrayList<Integer> formalIds = new ArrayList<>();
                                    formalIds.add(selectedFormalId);

                                    sendFilterUpdate(1, filterType, formalIds);

                                    break;

                                case 9: // gender
                                    if (!selected) {
                                        selectedGenderId = option.getId();
                                    } else {
                                        selectedGenderId = -1;
                                    }

                                    ArrayList<Integer> genderIds = new ArrayList<>();
                                    genderIds.add(selectedGenderId);

                                    sendFilterUpdate(1, filterType, genderIds);

                                    break;
                            }
                        }
                    });

                    return itemView;
                }
            }
        }

        return null;
    }

    /**
     * id is the filter type and position the option id, matching the tag written in
     * createFilterOptionView; labels not currently in the container are skipped.
     */
    private void updateFilterLabel(int id, int position, String text) {
        if (mainContainer != null) {
            TextView iconText = mainContainer.findViewWithTag("filter_" + id + "_" + position);

            if (iconText != null) {
                iconText.setText(text);
            }
        }
    }

    /**
     * Every replace method removes the child at its index if there is one, then inserts the new
     * section there. On the first build the container is filled in index order, so each insert
     * lands at the end. The category options come from the passed mode, while the other methods
     * use the field.
     */
    private void replaceCategorySection(int index, int newSearchMode) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mainContainer != null && mainContainer.getChildCount() > index) {
                mainContainer.removeViewAt(index);
            }

            ArrayList<FilterOption> categoryOptions = AppUtils.getCategoryOptions(getActivity(), newSearchMode);

            View filterSection = createFilterSection(3, getString(R.string.flt_10), categoryOptions, null);
            mainContainer.addView(filterSection, index);
        }
    }

    private void replaceSubcategorySection(int index) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mainContainer != null && mainContainer.getChildCount() > index) {
                mainContainer.removeViewAt(index);
            }

            ArrayList<FilterOption> subcategoryOptions = AppUtils.getSubcategoryOptions(getActivity(), searchMode);

            View filterSection = createFilterSection(4, getString(R.string.flt_18), subcategoryOptions, null);
            mainContainer.addView(filterSection, index);
        }
    }

    private void replaceGroupSection(int index) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mainContainer != null && mainContainer.getChildCount() > index) {
                mainContainer.removeViewAt(index);
            }

            ArrayList<FilterOption> groupOptions = AppUtils.getGroupOptions(getActivity(), searchMode);

            View filterSection = createFilterSection(5, getString(R.string.flt_19), groupOptions, null);
            mainContainer.addView(filterSection, index);
        }
    }

    private void replaceGenderSection(int index) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mainContainer != null && mainContainer.getChildCount() > index) {
                mainContainer.removeViewAt(index);
            }

            ArrayList<FilterOption> translationOptions = AppUtils.getGenderOptions(getActivity());

            View filterSection = createFilterSection(9, getString(R.string.flt_30), translationOptions, null);
            mainContainer.addView(filterSection, index);
        }
    }

    private void replaceFormalSection(int index) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mainContainer != null && mainContainer.getChildCount() > index) {
                mainContainer.removeViewAt(index);
            }

            ArrayList<FilterOption> translationOptions = AppUtils.getFormalOptions(getActivity());

            View filterSection = createFilterSection(8, getString(R.string.flt_27), translationOptions, null);
            mainContainer.addView(filterSection, index);
        }
    }

    private void replaceExtraSection(int index) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mainContainer != null && mainContainer.getChildCount() > index) {
                mainContainer.removeViewAt(index);
            }

            ArrayList<FilterOption> extraOptions = AppUtils.getExtraOptions(getActivity());

            View filterSection = createFilterSection(7, getString(R.string.flt_22), extraOptions, null);
            mainContainer.addView(filterSection, index);
        }
    }

    private void replaceHideSection(int index) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mainContainer != null && mainContainer.getChildCount() > index) {
                mainContainer.removeViewAt(index);
            }

            ArrayList<FilterOption> hideOptions = AppUtils.getHideOptions(getActivity());

            // The heading text depends on the search mode; the hide options themselves don't.
            View filterSection = createFilterSection(2, getString(searchMode == 2 ? R.string.flt_7 : R.string.flt_36), hideOptions, null);
            mainContainer.addView(filterSection, index);
        }
    }

    /**
     * Recomputes the level ids and items from the selected groups. Example: groups {5} with
     * options 21, 22, 23 give active [21, 22, 23] when nothing is saved, or [22] when 22 is saved.
     * addNew false leaves the views alone and only updates the lists and posts.
     */
    private void refreshFilterSection(int index, boolean addNew) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (addNew) {
                if (mainContainer != null && mainContainer.getChildCount() > index) {
                    mainContainer.removeViewAt(index);
                }
            }

            if (savedFilterIds.size() == 0) {
                activeFilterIds.clear();

                // With no explicit picks, every level of the selected groups counts as active; no
                // selected groups gives an empty list.
                ArrayList<FilterOption> allOptions = AppUtils.getOptionsByIds(getActivity(), searchMode, selectedGroupIds);

                if (allOptions != null && allOptions.size() > 0) {
                    for (FilterOption option : allOptions) {
                        activeFilterIds.add(option.getId());
                    }
                }
            } else {
                activeFilterIds.clear();
                activeFilterIds = new ArrayList<>(savedFilterIds);
            }

            ArrayList<FilterOption> active = AppUtils.getOptionsByIds(getActivity(), searchMode, selectedGroupIds);

            // Rebuilt from all options of the selected groups, not just the active ones, so the
            // published labels cover the whole level section.
            extraFilterItems.clear();

            for (FilterOption option : active) {
                extraFilterItems.add(new Item(6, option.getId(), option.getText()));
            }

            sendFilterUpdate(1, 6, activeFilterIds);

            if (addNew) {
                // With no group options, the section shows the flt_21 message as a warning instead
                // of chips.
                View filterSection = createFilterSection(6, getString(R.string.flt_20), active, getString(R.string.flt_21));
                mainContainer.addView(filterSection, index);
            }
        }
    }

    /**
     * Indexes are positional, so the call order builds sections top to bottom; the level section
     * at 4 depends on selectedGroupIds, which the group section above does not change.
     */
    private void rebuildAllSections() {
        replaceHideSection(0);

        replaceCategorySection(1, searchMode);
        replaceSubcategorySection(2);
        replaceGroupSection(3);

        refreshFilterSection(4, true);

        if (searchMode == 2) {
            replaceExtraSection(5);
        } else {
            replaceFormalSection(5);
            replaceGenderSection(6);
        }
    }

    /**
     * Copies filterItems before adding the level items, so the posted list is separate from both
     * fields.
     */
    private void publishFilterItems() {
        if (filterItems != null) {
            ArrayList<Item> items = new ArrayList<>(filterItems);

            if (extraFilterItems != null) {
                items.addAll(extraFilterItems);
            }

            EventBus.getDefault().post(new Category(searchMode, items));
        }
    }

    /**
     * Every filter change is followed by a fresh label list, so listeners always receive the
     * labels together with the update.
     */
    private void sendFilterUpdate(int filterMode, int from, ArrayList<Integer> selectedIds) {
        EventBus.getDefault().post(new Exercise(filterMode, searchMode, from, selectedIds));
        publishFilterItems();
    }

    /**
     * A count of 0 disables the show button, hides the main line and enlarges the result text with
     * vertical margins to keep its height. The margin is the normal minus small text size plus
     * 3.5dp in pixels, e.g. 48px and 36px give 12px plus that amount.
     */
    private void updateResultText(int filteredCount) {
        String resultString = searchMode == 2 ? getString(R.string.flt_24, String.valueOf(filteredCount)) :
                getString(R.string.flt_25, String.valueOf(filteredCount));

        resultText.setText(resultString);
        showButton.setEnabled(filteredCount > 0);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) resultText.getLayoutParams();

        if (filteredCount == 0) {
            resultTextMain.setVisibility(View.GONE);

            int margin = getResources().getDimensionPixelSize(R.dimen.normal_text_size) -
                    getResources().getDimensionPixelSize(R.dimen.small_x_text_size) + AppUtils.dpToPx(3.5f);

            params.setMargins(0, margin, 0, margin);

            resultText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.normal_text_size));
        } else {
            resultTextMain.setVisibility(View.VISIBLE);
            params.setMargins(0, 0, 0, 0);

            resultText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_x_text_size));
        }

        resultText.setLayoutParams(params);
    }

    /**
     * Only results for this fragment's search mode are applied; resultText is null before the view
     * exists, so early events are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Score score) {
        if (score != null && score.getId() == searchMode) {
            if (resultText != null) {
                updateResultText(score.getPoints());
            }
        }
    }

    /**
     * Posts Selection(8), applies the position without forwarding it, then re-registers the back
     * listener after one second on a Handler tied to the calling thread's looper, which must
     * exist.
     */
    public void selectSpinnerPositionDelayed(int position) {
        EventBus.getDefault().post(new Selection(8));
        applySpinnerSelection(position);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                registerBackKeyListener();
            }
        }, 1000);
    }

    /**
     * Clearing the forwarding flag makes the onItemSelected that follows only record the position.
     * Example: apply 1, the callback stores 1 and turns forwarding back on; the user's next pick
     * then posts both events.
     */
    public void applySpinnerSelection(int position) {
        spinnerSelection = position;
        ignoringSpinnerEvent = false;

        if (sortSpinner != null) {
            sortSpinner.setSelection(position);
        }
    }

    /**
     * Relabels option chips for the matching search mode using the same type and id pairs as the
     * label tags.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Chapter chapter) {
        if (chapter != null && chapter.getId() == searchMode) {
            for (Item item : chapter.getItems()) {
                updateFilterLabel(item.getId(), item.getPosition(), item.getText());
            }
        }
    }

    /**
     * Runs once after the first layout of a section. It finds the rows by child y positions and
     * hands every chip on a third or later row to an expand toggle. The more button only becomes
     * visible when such rows exist.
     */
    private class FilterLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private int padding;
        private TextView button;
        FlowLayout layout;
        FlowLayout hiddenContainer;

        FilterLayoutListener(FlowLayout layout, int padding, TextView button, FlowLayout hiddenContainer) {
            this.layout = layout;
            this.padding = padding;
            this.button = button;
            this.hiddenContainer = hiddenContainer;
        }

        @Override
        public void onGlobalLayout() {
            ArrayList<View> firstRows = new ArrayList<>();
            ArrayList<View> secondRows = new ArrayList<>();

            int rowsCount = 1;
            float checkRowsCount = 0f;

            for (int i = 0; i < layout.getChildCount(); i++) {
                View view = layout.getChildAt(i);

                // A new row starts when a child's y exceeds the last row's y plus padding. With
                // padding 8 and ys 0, 0, 40, 40, 80 the rows are 1, 1, 2, 2, 3, so only the fifth
                // chip goes to secondRows.
                if (view.getY() > (checkRowsCount + padding)) {
                    checkRowsCount = view.getY();
                    rowsCount++;
                }

                if (rowsCount > 2) {
                    secondRows.add(view);
                } else {
                    firstRows.add(view);
                }
            }

            if (!secondRows.isEmpty()) {
                button.setVisibility(View.VISIBLE);
                button.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        DrawableLoader.getDrawable(getActivity(), R.drawable.ic_filter_expand), null);
                button.setCompoundDrawablePadding(getActivity().getResources().getDimensionPixelSize(R.dimen.padding_small));

                button.setOnClickListener(new FilterToggleListener(firstRows, secondRows));
            }

            // Removed after one pass; otherwise every later layout, including those caused by the
            // toggle, would split the rows again.
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        /**
         * Expanding moves the overflow chips from the top layout into the bottom container and
         * sets levelExpanded, whichever section this is. Collapsing empties both containers and
         * re-adds only the first-row chips. The overflow chips stay detached until the next expand
         * re-adds them.
         */
        private class FilterToggleListener implements View.OnClickListener {
            boolean expanded;
            ArrayList<View> firstRows;
            ArrayList<View> secondRows;

            FilterToggleListener(ArrayList<View> firstRows, ArrayList<View> secondRows) {
                this.firstRows = firstRows;
                this.secondRows = secondRows;

                this.expanded = false;
            }

            @Override
            public void onClick(View v) {
                if (expanded) {
                    expanded = false;
                    button.setText(getString(R.string.flt_17));

                    button.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            DrawableLoader.getDrawable(getActivity(), R.drawable.ic_filter_expand), null);

                    // Both containers are emptied without requesting layout; the addView calls
                    // that follow trigger it.
                    hiddenContainer.removeAllViewsInLayout();
                    layout.removeAllViewsInLayout();

                    hiddenContainer.setVisibility(View.GONE);

                    for (View view : firstRows) {
                        layout.addView(view);
                    }

                } else {
                    expanded = true;
                    button.setText(getString(R.string.flt_43));

                    button.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            DrawableLoader.getDrawable(getActivity(), R.drawable.ic_filter_collapse), null);

                    levelExpanded = true;

                    hiddenContainer.setVisibility(View.VISIBLE);

                    for (View view : secondRows) {
                        // Removing from the top layout first ensures each chip has no parent
                        // before it is added below; after a collapse this removal finds nothing to
                        // remove.
                        layout.removeView(view);
                        hiddenContainer.addView(view);
                    }
                }
            }
        }
    }
}
