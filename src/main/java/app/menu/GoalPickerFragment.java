package app.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import compat.DrawableLoader;
import app.util.ClickBinder;
import app.model.GoalItem;
import app.sync.AnalyticsLogger;
import notifications.NotificationScheduler;
import store.ui.GoalAdapter;
import store.ui.TimeWheelAdapter;

import com.norvotix.turkish.R;

import java.util.ArrayList;

/**
 * GoalPickerFragment displays the goal configuration UI, allowing users to select
 * a daily goal, set the reminder time, and toggle the reminder mode.
 * 
 * This fragment provides three main sections:
 * 1. Goal selection list - Choose from the predefined goal options
 * 2. Time picker - Set hour and minute
 * 3. Reminder mode toggle - Yes/No switch that enables or disables the time picker
 * 
 */
public class GoalPickerFragment extends BaseFragment
{
    /**
     * Notified when this fragment is destroyed.
     */
    public interface DismissListener
    {
        /**
         * Called from onDestroy after reminders have been rescheduled.
         */
        void onDismiss();
    }

    /**
     * Selected time array containing [hour, minute] in 24-hour format.
     * Hour range: 0-23, Minute range: 0-59
     */
    public int[] selectedTime;

    /**
     * The screen orientation when the view was created; landscape gets the plain background.
     */
    public int orientation;
    
    /**
     * Context for accessing resources and preferences.
     * Initialized in onViewCreated().
     */
    public Context context;

    /**
     * Listener to notify when fragment is destroyed.
     */
    public DismissListener listener;
    
    /**
     * Suppression flags to prevent automatic snapping behavior during programmatic scrolls.
     * When set to true, the snap listener will skip the next snap action.
     * Used to prevent infinite snapping loops when manually scrolling to positions.
     */
    public boolean suppressHourSnap = false;
    public boolean suppressMinSnap = false;

    /**
     * Reference positions for hour and minute pickers,
     * as last reported by the layout manager (A2()).
     * Used to tell the scroll direction when a scroll ends.
     */
    public int hourAnchor = 0;
    public int minAnchor = 0;
    
    /**
     * Current selected indices in hour and minute lists.
     * These indices track which item is currently highlighted in each picker.
     */
    public int hourIndex = 0;
    /**
     * These are positions in the expanded lists, not hour or minute values, e.g. 120000 or more
     * for hours after setup.
     */
    public int minIndex = 0;

    /**
     * Checks if this goal is currently selected by the user.
     * 
     * @param goalId The goal ID to check
     * @return true if this is the current goal, false otherwise
     */
    public final boolean isCurrentGoal(int goalId)
    {
        // Reads the stored goal on every call, so each item built reflects prefs at build time.
        return goalId == settings.getGoalCount();
    }

    /**
     * Builds a list of hour items for the hour picker.
     * Creates a repeating pattern of 24 hours (0-23) with selection state.
     * The list is expanded to allow infinite scrolling effect.
     * 
     * @return ArrayList of hour items, each item is [hour, selectedFlag]
     */
    @NonNull
    public final ArrayList<int[]> buildHourItems()
    {
        // addAll copies references, so all 10000 repeats of an hour share one int[] with the base
        // list. Writing [1] at any index changes that hour's flag at every repeat. With 24 hours
        // the list holds 240000 entries.
        ArrayList<int[]> items = new ArrayList<>();
        ArrayList<int[]> base = new ArrayList<>();
        
        // Create base 24-hour list with selection state
        for (int i = 0; i < 24; i++)
        {
            int selected = 0;
            int[] item = new int[2];
            item[0] = i;
            if (i == selectedTime[0])
            {
                selected = 1;
            }
            item[1] = selected;
            base.add(item);
        }
        
        // Expand list 10000 times for infinite scrolling effect
        for (int i = 0; i < 10000; i++)
        {
            items.addAll(base);
        }
        
        // Find middle position and set initial selection
        int midIndex = items.size() / 2;
        // midIndex is 120000, a multiple of 24, so the first match is at 120000 + hour, e.g. hour
        // 7 at 120007. If selectedTime[0] is outside 0–23, no entry is flagged here or in the base
        // list.
        for (int i = midIndex; i < items.size(); i++)
        {
            if (items.get(i)[0] == selectedTime[0])
            {
                items.get(i)[1] = 1;
                break;
            }
        }
        return items;
    }

    /**
     * Builds a list of goal items based on user's configured goal settings.
     * Creates goal items for 4 different goal options with current values.
     * 
     * @param context Context for accessing string resources
     * @return ArrayList of GoalItem objects representing available goals
     */
    public final ArrayList<GoalItem> buildGoalItems(Context context)
    {
        // Four fixed goal ids, 1–4. Each description formats the stored value for that goal, and
        // the entry equal to the stored goal starts selected. A stored goal outside 1–4 leaves no
        // entry selected.
        ArrayList<GoalItem> items = new ArrayList<>();
        Resources r = context.getResources();
        
        // Goal 1
        items.add(new GoalItem(
                1,
                2131231666,
                r.getString(R.string.dg_v_t1),
                r.getString(R.string.dg_v_d, String.valueOf(settings.localize(context, 1))),
                isCurrentGoal(1)));
        
        // Goal 2
        items.add(new GoalItem(
                2,
                2131231667,
                r.getString(R.string.dg_v_t2),
                r.getString(R.string.dg_v_d, String.valueOf(settings.localize(context, 2))),
                isCurrentGoal(2)));
        
        // Goal 3
        items.add(new GoalItem(
                3,
                2131231668,
                r.getString(R.string.dg_v_t3),
                r.getString(R.string.dg_v_d, String.valueOf(settings.localize(context, 3))),
                isCurrentGoal(3)));
        
        // Goal 4
        items.add(new GoalItem(
                4,
                2131231669,
                r.getString(R.string.dg_v_t4),
                r.getString(R.string.dg_v_d, String.valueOf(settings.localize(context, 4))),
                isCurrentGoal(4)));
        return items;
    }

    /**
     * Builds a list of minute items for the minute picker.
     * Creates a repeating pattern of 60 minutes (0-59) with selection state.
     * The list is expanded to allow infinite scrolling effect.
     * 
     * @return ArrayList of minute items, each item is [minute, selectedFlag]
     */
    @NonNull
    public final ArrayList<int[]> buildMinuteItems()
    {
        ArrayList<int[]> items = new ArrayList<>();
        ArrayList<int[]> base = new ArrayList<>();
        
        // Create base 60-minute list with selection state
        for (int i = 0; i < 60; i++)
        {
            int selected = 0;
            int[] item = new int[2];
            item[0] = i;
            if (i == selectedTime[1])
            {
                selected = 1;
            }
            item[1] = selected;
            base.add(item);
        }
        
        // Expand list 10000 times for infinite scrolling effect
        for (int i = 0; i < 10000; i++)
        {
            items.addAll(base);
        }
        
        // Find middle position and set initial selection
        int midIndex = items.size() / 2;
        // 60 × 10000 gives 600000 entries and midIndex 300000, a multiple of 60, so minute 30 is
        // found at 300030. As with hours, every repeat of a minute shares one int[].
        for (int i = midIndex; i < items.size(); i++)
        {
            if (items.get(i)[0] == selectedTime[1])
            {
                items.get(i)[1] = 1;
                break;
            }
        }
        return items;
    }

    /**
     * Sets up the hour picker RecyclerView with infinite scrolling behavior.
     * Implements custom snap behavior to center the selected hour in the picker.
     * Handles scroll state changes to update selection and animate to center position.
     * 
     * @param view The parent view containing the hour picker RecyclerView
     */
    public final void setupHourPicker(View view)
    {
        RecyclerView hourList = view.findViewById(R.id.recycleHour);
        hourList.setLayoutManager(new LinearLayoutManager(context));

        ArrayList<int[]> hourItems = buildHourItems();
        TimeWheelAdapter hourAdapter = new TimeWheelAdapter(context, hourList, hourItems);
        hourList.setAdapter(hourAdapter);

        // Smooth scroller for positioning items at the center of the picker
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(context) {
            @Override
            public int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };

        // Snapping runs only on idle. Each snap starts a smooth scroll that ends in another idle,
        // so suppressHourSnap alternates: a snap sets it, and the next idle only clears it.
        // Without the flag, every snap would trigger another one.
        hourList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                
                // Store initial scroll position when user starts dragging
                if (hourAnchor == -1 && newState == 1 && hourList.getLayoutManager() != null) {
                    hourAnchor = ((LinearLayoutManager) hourList.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                }
                
                // Process scroll end event
                if (newState == RecyclerView.SCROLL_STATE_IDLE && hourList.getLayoutManager() != null) {
                    // Skip snap if suppressed (programmatic scroll)
                    if (!suppressHourSnap) {
                        int selectedPosition;
                        
                        // Get visible item positions
                        int firstVisible = ((LinearLayoutManager) hourList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                        int lastVisible = ((LinearLayoutManager) hourList.getLayoutManager()).findLastVisibleItemPosition();
                        // offset is compared with the anchor from the previous idle, and an equal
                        // value picks lastVisible.
                        int offset = ((LinearLayoutManager) hourList.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                        
                        // Determine which position is currently centered
                        selectedPosition = offset >= hourAnchor ? lastVisible : firstVisible;
                        
                        // The anchor is updated only after the comparison, so the next idle is
                        // measured from where this scroll ended.
                        hourAnchor = offset;

                        // Update selected time
                        selectedTime[0] = hourItems.get(selectedPosition)[0];
                        
                        // Update selection visual state
                        if (hourIndex >= 0) {
                            // The flag arrays are shared across repeats, so clearing the old index
                            // and setting the new one updates every repeat of both values.
                            hourItems.get(hourIndex)[1] = 0;
                        }
                        hourItems.get(selectedPosition)[1] = 1;
                        
                        // Animate to center position and save time
                        refreshAndScroll(hourList, smoothScroller, hourAdapter, hourIndex, selectedPosition);
                        // hourIndex is replaced only after refreshAndScroll, which still needs the
                        // old index to redraw the previously selected row.
                        hourIndex = selectedPosition;
                        
                        // Suppress next snap to prevent loop
                        suppressHourSnap = true;
                    } else {
                        // Reset suppression flag after one cycle
                        suppressHourSnap = false;
                    }
                }
            }
        });

        // Handle manual item selection from picker
        hourAdapter.setOnTimeSelectedListener(new TimeWheelAdapter.OnTimeSelectedListener() {
            // Taps are ignored unless mode is 1, matching animateContainer, which fades the picker
            // and suppresses its layout for mode 0. The flag is set before scrolling, so the idle
            // at the end of this smooth scroll does not snap again.
            @Override
            public void onTimeSelected(int index) {
                // Only allow selection when time picker mode is enabled
                if (settings.getRotation() != 1) return;
                
                // Suppress snap to prevent loop
                suppressHourSnap = true;
                
                // Update selected time
                selectedTime[0] = hourItems.get(index)[0];
                
                // Update selection visual state
                if (hourIndex >= 0) {
                    hourItems.get(hourIndex)[1] = 0;
                }
                hourItems.get(index)[1] = 1;
                
                // Animate and save
                refreshAndScroll(hourList, smoothScroller, hourAdapter, hourIndex, index);
                hourIndex = index;
            }
        });

        // Scroll to initial selection
        if (hourList.getLayoutManager() != null) {
            // If no entry is flagged, hourIndex keeps its previous value (0 on a new instance) and
            // no initial scroll happens.
            int midIndex = hourItems.size() / 2;
            for (int i = midIndex; i < hourItems.size(); i++) {
                if (hourItems.get(i)[1] == 1) {
                    hourIndex = i;
                    // The target is one row above the selected item, the same offset
                    // refreshAndScroll uses. hourIndex is at least 120000 here, so the minus one
                    // never goes negative.
                    hourList.getLayoutManager().scrollToPosition(hourIndex - 1);
                    break;
                }
            }
        }
    }

    /**
     * Sets up the minute picker RecyclerView with infinite scrolling behavior.
     * Implements custom snap behavior to center the selected minute in the picker.
     * Handles scroll state changes to update selection and animate to center position.
     * 
     * @param view The parent view containing the minute picker RecyclerView
     */
    public final void setupMinutePicker(View view)
    {
        RecyclerView minList = view.findViewById(R.id.recycleMin);
        minList.setLayoutManager(new LinearLayoutManager(context));

        ArrayList<int[]> minItems = buildMinuteItems();
        TimeWheelAdapter minAdapter = new TimeWheelAdapter(context, minList, minItems);
        minList.setAdapter(minAdapter);

        // Smooth scroller for positioning items at the center of the picker
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(context) {
            @Override
            public int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };

        // Same alternating suppression scheme as the hour picker, with its own flag, anchor and
        // index, so the two pickers never block each other's snaps.
        minList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                
                // Store initial scroll position when user starts dragging
                if (minAnchor == -1 && newState == 1 && minList.getLayoutManager() != null) {
                    minAnchor = ((LinearLayoutManager) minList.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                }
                
                // Process scroll end event
                if (newState == RecyclerView.SCROLL_STATE_IDLE && minList.getLayoutManager() != null) {
                    // Skip snap if suppressed (programmatic scroll)
                    if (!suppressMinSnap) {
                        int selectedPosition;
                        
                        // Get visible item positions
                        int firstVisible = ((LinearLayoutManager) minList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                        int lastVisible = ((LinearLayoutManager) minList.getLayoutManager()).findLastVisibleItemPosition();
                        int offset = ((LinearLayoutManager) minList.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                        
                        // Determine which position is currently centered
                        selectedPosition = offset >= minAnchor ? lastVisible : firstVisible;
                        
                        minAnchor = offset;

                        // Update selected time
                        selectedTime[1] = minItems.get(selectedPosition)[0];
                        
                        // Update selection visual state
                        if (minIndex >= 0) {
                            minItems.get(minIndex)[1] = 0;
                        }
                        minItems.get(selectedPosition)[1] = 1;
                        
                        // Animate to center position and save time
                        refreshAndScroll(recyclerView, smoothScroller, minAdapter, minIndex, selectedPosition);
                        minIndex = selectedPosition;
                        
                        // Suppress next snap to prevent loop
                        suppressMinSnap = true;
                    } else {
                        // Reset suppression flag after one cycle
                        suppressMinSnap = false;
                    }
                }
            }
        });

        // Handle manual item selection from picker
        minAdapter.setOnTimeSelectedListener(new TimeWheelAdapter.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(int index) {
                // Only allow selection when time picker mode is enabled
                if (settings.getRotation() != 1) return;
                
                // Suppress snap to prevent loop
                suppressMinSnap = true;
                
                // Update selected time
                selectedTime[1] = minItems.get(index)[0];
                
                // Update selection visual state
                if (minIndex >= 0) {
                    minItems.get(minIndex)[1] = 0;
                }
                minItems.get(index)[1] = 1;
                
                // Animate and save
                refreshAndScroll(minList, smoothScroller, minAdapter, minIndex, index);
                minIndex = index;
            }
        });

        // Scroll to initial selection
        if (minList.getLayoutManager() != null) {
            int midIndex = minItems.size() / 2;
            for (int i = midIndex; i < minItems.size(); i++) {
                if (minItems.get(i)[1] == 1) {
                    minIndex = i;
                    // Same one-row offset as the hour picker; minIndex is at least 300000 here.
                    minList.getLayoutManager().scrollToPosition(minIndex - 1);
                    break;
                }
            }
        }
    }

    /**
     * Sets up the goal selection RecyclerView.
     * Handles goal selection and updates the UI to reflect the chosen goal.
     * 
     * @param view The parent view containing the goal RecyclerView
     */
    public final void setupGoalList(View view)
    {
        // Build initial goal items list
        ArrayList<GoalItem> goalItems = buildGoalItems(context);
        
        RecyclerView list = view.findViewById(R.id.recycle_view);
        list.setLayoutManager(new LinearLayoutManager(context));
        
        GoalAdapter adapter = new GoalAdapter(context, goalItems);
        list.setAdapter(adapter);

        // Handle goal selection
        adapter.setOnGoalSelectedListener(new GoalAdapter.OnGoalSelectedListener()
        {
            @Override
            public void onGoalSelected(GoalItem item, int position)
            {
                // Save selected goal
                settings.setGoalCount(context, item.getId());
                // The logged value is read back from prefs after setGoal instead of being taken
                // from item.
                new AnalyticsLogger().logSetting(context, "go", settings.getGoalCount());
                
                // Update selection state for all goals
                for (int i = 0; i < goalItems.size(); i++)
                {
                    // buildGoalItems gives ids 1–4 once each, so only the tapped goal is marked
                    // and any other selected goal is cleared. notifyMenu(9) runs once per changed
                    // row, so once or twice per tap.
                    if (goalItems.get(i).getId() == item.getId())
                    {
                        // Mark new selection
                        goalItems.get(i).setSelected(true);
                        adapter.notifyItemChanged(i);
                        setCurrentMenu(9);
                    }
                    else if (goalItems.get(i).isSelected())
                    {
                        // Deselect previous selection
                        goalItems.get(i).setSelected(false);
                        adapter.notifyItemChanged(i);
                        setCurrentMenu(9);
                    }
                }
            }
        });
    }

    /**
     * Sets up the reminder mode toggle (Yes/No buttons).
     * Animates the time picker container based on mode state.
     * 
     * @param view The parent view containing the mode toggle buttons
     */
    public final void setupModeToggle(View view)
    {
        LinearLayout container = view.findViewById(R.id.containerTime);

        CheckBox checkYes = view.findViewById(R.id.checkBoxYes);
        CheckBox checkNo = view.findViewById(R.id.checkBoxNo);
        LinearLayout checkYesContainer = view.findViewById(R.id.buttonYes);
        LinearLayout checkNoContainer = view.findViewById(R.id.buttonNo);

        // Sync UI with current preference state
        checkYes.setChecked(settings.getRotation() == 1);
        // If the stored mode is neither 0 nor 1, both boxes start unchecked and the picker starts
        // faded.
        checkNo.setChecked(settings.getRotation() == 0);
        container.setAlpha(settings.getRotation() == 1 ? 1f : 0.5f);

        // Handle "Yes" button click
        new ClickBinder(checkYesContainer, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v)
            {
                // Update UI
                checkYes.setChecked(true);
                // Both boxes are set explicitly, so exactly one is checked after any tap.
                checkNo.setChecked(false);
                
                // Save preference
                settings.setRotation(context, 1);
                // The mode is read back from prefs for both the log and the animation.
                new AnalyticsLogger().logSetting(context, "rs", settings.getRotation());
                
                // Animate time picker visibility
                animateContainer(view, settings.getRotation());
                return false;
            }
        });

        // Handle "No" button click
        new ClickBinder(checkNoContainer, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v)
            {
                // Update UI
                checkYes.setChecked(false);
                checkNo.setChecked(true);
                
                // Save preference
                settings.setRotation(context, 0);
                new AnalyticsLogger().logSetting(context, "rs", settings.getRotation());
                
                // Animate time picker visibility
                animateContainer(view, settings.getRotation());
                return false;
            }
        });
    }

    /**
     * Sets the dismiss listener for this fragment.
     * 
     * @param listener Listener to be called when fragment is destroyed
     */
    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    /**
     * Smoothly scrolls to a selected position and persists the change.
     * Refreshes the changed items and saves the selected time.
     * 
     * @param list RecyclerView to scroll
     * @param scroller Smooth scroller for animation
     * @param adapter Adapter to update item states
     * @param currentIndex Index of currently selected item
     * @param newIndex Index of newly selected item
     */
    public final void refreshAndScroll(RecyclerView list, RecyclerView.SmoothScroller scroller, TimeWheelAdapter adapter, int currentIndex, int newIndex)
    {
        // Without a layout manager nothing is redrawn, scrolled or saved. The time is persisted on
        // every selection, not when the fragment closes.
        if (list.getLayoutManager() != null)
        {
            // Update old selection state
            if (currentIndex >= 0) {
                adapter.notifyItemChanged(currentIndex);
            }
            // Update new selection state
            adapter.notifyItemChanged(newIndex);
            
            // Scroll to position above newIndex to center it
            scroller.setTargetPosition(newIndex - 1 >= 0 ? newIndex - 1 : newIndex);
            // The target is one row above, so the chosen item sits below the top row. At index 0
            // there is no row above, so the item itself is the target.
            list.getLayoutManager().startSmoothScroll(scroller);
            
            // Save the selected time
            saveTime(selectedTime);
        }
    }

    /**
     * Saves the selected time to preferences and logs analytics event.
     * 
     * @param time Array containing [hour, minute] to save
     */
    public final void saveTime(int[] time)
    {
        // Called with selectedTime, so hour and minute are both saved and logged whenever either
        // one changes.
        settings.setTargets(context, time);
        new AnalyticsLogger().logSetting(context, "t", time);
    }

    /**
     * Animates the time picker container based on reminder mode.
     * Fades in/out the time picker and disables/enables scrolling accordingly.
     * 
     * @param view Parent view containing the time picker container
     * @param mode Current mode (1 = enabled, 0 = disabled)
     */
    public final void animateContainer(View view, int mode)
    {
        // The 0.5 alpha for a disabled picker matches the initial alpha set in setupModeToggle, so
        // toggling animates between the same two values. Any mode other than 1 fades the picker,
        // but only mode 0 suppresses layout.
        LinearLayout container = view.findViewById(R.id.containerTime);
        RecyclerView hourRecycler = view.findViewById(R.id.recycleHour);
        RecyclerView minRecycler = view.findViewById(R.id.recycleMin);

        // Fade animation for visual feedback
        container.animate()
                .alpha(mode == 1 ? 1f : 0.5f)
                .setDuration(300)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        // Disable scrolling when reminders are off
        hourRecycler.suppressLayout(mode == 0);
        minRecycler.suppressLayout(mode == 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.more_menu_pick_goal_layout, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Reminders are rescheduled once the screen closes, after goal, time and mode may all have
        // changed. The listener is called only after that.
        new NotificationScheduler().rescheduleReminderStreak(context);
        
        // Notify the listener that the fragment is being destroyed
        if (listener != null)
            listener.onDismiss();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        setCurrentMenu(9);

        // Setup back button handler
        if (getView() != null)
        {
            // The root view must be focusable and focused to get key events. Only ACTION_UP of
            // back is consumed; the matching ACTION_DOWN returns false.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Handle back button press
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        closeMenu(9);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        Context ctx = getContext();
        orientation = getResources().getConfiguration().orientation;
        // context is assigned before the null check, so it stays null when there is no host and
        // all setup is skipped.
        this.context = ctx;
        if(ctx != null)
        {
            // Setup landscape mode background if needed
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                LinearLayout cont = rootView.findViewById(R.id.recyclerContainer);

                if (cont != null)
                {
                    cont.setBackgroundColor(DrawableLoader.getColor(ctx, R.color.app_background));
                }
            }
            
            // Load saved preferences
            selectedTime = settings.getTargets();
            
            // Setup UI components
            setupGoalList(view);
            // selectedTime must be loaded before the pickers are built, since buildHourItems and
            // buildMinuteItems read it.
            setupHourPicker(view);
            setupMinutePicker(view);
            setupModeToggle(view);
        }
    }
}
