/*
 * Lists the user's courses in a RecyclerView backed by a ViewTags adapter. A right button expands
 * or collapses that list, a left button removes the fragment tagged courses_main_fragment, and an
 * add button slides in AllCoursesListFragment. The value of LaunchCounter.getCurrent() is recorded
 * when the view is built. onDestroyView compares it with the current value, and if it changed or
 * refreshCourseCount set needsRefresh, it stores the new course and posts a batch of EventBus
 * refresh events. Between onStart and onStop the fragment is registered on EventBus and reloads
 * the list on download events of type 2.
 */
package app.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.google.firebase.perf.metrics.Trace;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.progress3.LaunchCounter;
import app.progress3.SettingsStore;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.Analytics;
import app.util.ClickBinder;
import app.events.Progress;
import app.progress2.Step;
import app.events.MessageEvent;
import app.events.DataChangedEvent;
import app.events.DownloadProgressEvent;
import media.MediaAssets;
import app.perf.PerformanceTracer;
import app.adapters.ViewTags;

public class MainCoursesFragment extends Fragment {

    private RecyclerView coursesList;
    private ViewTags adapter;
    private LinearLayout addCourseButton;
    private TextView addCourseButtonText;
    private ImageView expandButton;

    /**
     * Layout key at view creation; onConfigurationChanged compares it with a fresh key to decide
     * whether to rebind the list.
     */
    private Integer layoutKey;

    /**
     * Holds the value of LaunchCounter.getCurrent(), the current course, not a count;
     * onDestroyView compares it with a fresh value.
     */
    private int savedCourseCount;
    /**
     * Set by refreshCourseCount, so onDestroyView runs its refresh even when the current course is
     * unchanged.
     */
    private boolean needsRefresh = false;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_courses_layout, container, false);
    }

    @Override public void onViewCreated(View v, Bundle savedInstanceState) {

        // The trace covers the whole view setup and is stopped at the end of onViewCreated.
        Trace trace = PerformanceTracer.startTrace("MainCoursesFragment");
        super.onViewCreated(v, savedInstanceState);

        AppPreferences.incrementTutorialCount(getContext(), MediaAssets.COURSES_TUTORIAL, -1);

        savedCourseCount = ( new LaunchCounter(getActivity()) ).getCurrent();

        layoutKey = AppUtils.getLayoutKey(getActivity());

        // Find the course list view.
        coursesList = v.findViewById(R.id.main_courses_recycle_view);

        // Set the layout item manager.
        coursesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Set the adapter.
        adapter = new ViewTags( getActivity(), AppPreferences.getSettings(getActivity()) );

        // When the adapter reports a position, the list scrolls there after a 303 ms delay.
        adapter.setOnPositionListener( new ViewTags.OnPositionListener() {
            @Override
            public void onPositionChanged(final int position) {

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Negative positions are ignored.
                        if( coursesList != null && position > -1 )
                            coursesList.smoothScrollToPosition(position);
                    }
                }, 303L );
            }
        } );

        coursesList.setAdapter(adapter);

        // Find the add course button.
        addCourseButton = v.findViewById(R.id.add_courses_button);
        addCourseButtonText = v.findViewById(R.id.add_course_button_text);

        // Click Listener for add courses button.
        new ClickBinder(addCourseButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                openAllCoursesList();
                return false;
            }
        });

        // Find the left menu button.
        RelativeLayout leftMenu = v.findViewById(R.id.leftCourseButton);

        // Set the onclick listener.
        leftMenu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if( getActivity() != null )
                    AppUtils.removeFragment(getActivity(), getActivity().getSupportFragmentManager().findFragmentByTag("courses_main_fragment"));
            }
        });

        // Right button
        RelativeLayout rightBtn = v.findViewById(R.id.rightCourseButton);
        expandButton = v.findViewById(R.id.rightCourseImageButton);

        // The arrow is made INVISIBLE, keeping its space, unless there is more than one course.
        // The add button becomes GONE when there are no courses or AppUtils hides adding.
        if( !hasMultipleCourses() ) expandButton.setVisibility(View.INVISIBLE);
        if( isCourseListEmpty() || AppUtils.isAddCourseHidden(getActivity()) ) addCourseButton.setVisibility(View.GONE);

        // Set the onclick listener.
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggleCourseExpansion();
            }
        });

        // Analytics
        Analytics analytics = new Analytics();
        analytics.logScreen(getActivity(), "Courses");

        // Stop the performance trace.
        trace.stop();
    }

    /**
     * Scrolls the courses recycle view to position zero.
     */
    public void scrollToTop() {
        if( coursesList != null ) coursesList.smoothScrollToPosition(0);
    }

    /**
     * Opens the fragment listing all the courses.
     */
    public void openAllCoursesList() {

        // Add the all courses list fragment with a slide animation.
        if (getActivity() != null) {
            FragmentTransaction ct = getActivity().getSupportFragmentManager().beginTransaction();
            ct.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            // Added on top with the tag courses_all_list_fragment, which
            // LevelsMainFragment.closeLevels looks up to remove it.
            ct.add(R.id.CoursesContentContainer, new AllCoursesListFragment(), "courses_all_list_fragment").commit();
        }
    }

    /**
     * Only hides the bottom navigation; the host is cast to MainActivity.
     */
    private void refreshMainActivity() {
        if( getActivity() != null )
            ((MainActivity)getActivity()).hideBottomNavigation();
    }

    /**
     * Opens and closes the course list.
     */
    public void toggleCourseExpansion() {

        // Before onViewCreated there is no adapter, so the toggle does nothing.
        if( adapter == null ) return;

        // If the adapter is in expanded mode.
        if ( adapter.isExpanded() ) {

            // Close expanded layout.
            expandButton.setImageResource(R.drawable.arrows_up_icon);
            adapter.collapse();
        } else {

            // Expanding needs the activity as the context for the smooth scroller.
            if( getActivity() == null ) return;

            // Change icon.
            expandButton.setImageResource(R.drawable.arrows_down_icon);

            // Expand.
            LinearLayoutManager manager = (LinearLayoutManager) coursesList.getLayoutManager();

            // Create a custom smooth scroller.
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getActivity()) {
                // SNAP_TO_START aligns the target row with the top of the list; the target is row
                // 1, the second row.
                @Override
                public int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };

            smoothScroller.setTargetPosition(1);

            if (manager != null) {

                int firstCompleteVisibleItem = manager.findFirstCompletelyVisibleItemPosition();
                int lastCompleteVisibleItem  = manager.findLastCompletelyVisibleItemPosition();

                // If the item at position 1 is the only completely visible item, expand immediately.
                if ( firstCompleteVisibleItem == 1 && lastCompleteVisibleItem == 1 )
                    adapter.expand();
                else {

                    // Listen for the scroll listener. If it stops scrolling, then do the expand.
                    coursesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                                // Remove the scroll listener.
                                coursesList.clearOnScrollListeners();

                                // Expand.
                                adapter.expand();
                            }
                        }
                    });

                    // Smooth scroll start
                    manager.startSmoothScroll(smoothScroller);
                }
            }
        }
    }

    /**
     * Called by LevelsMainFragment when levels changed: it takes a fresh snapshot of the current
     * course and flags a refresh for onDestroyView.
     */
    public void refreshCourseCount(){

        savedCourseCount = ( new LaunchCounter(getActivity()) ).getCurrent();
        needsRefresh = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if( addCourseButtonText != null ){

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)addCourseButtonText.getLayoutParams();
            // The margin is read again from resources because the dimension can differ per
            // configuration.
            params.bottomMargin = (int) getResources().getDimension(R.dimen.course_button_margin);
            params.topMargin = (int) getResources().getDimension(R.dimen.course_button_margin);
            addCourseButtonText.setLayoutParams(params);
        }

        Integer newLayoutKey = AppUtils.getLayoutKey(getActivity());

        // If the layout key changed, the same adapter is set again so the RecyclerView drops and
        // rebinds its rows. It then scrolls back to the last fully visible row; for example, if
        // row 5 was last fully visible, scrollToPosition(5) brings it back. A result of 0 or -1
        // (no such row) skips the scroll.
        if( !layoutKey.equals(newLayoutKey) ) {

            int lastVisiblePosition = 0;

            layoutKey = newLayoutKey;

            if (coursesList != null && adapter != null) {

                LinearLayoutManager manager = (LinearLayoutManager) coursesList.getLayoutManager();
                if( manager != null ) {
                    lastVisiblePosition = ((LinearLayoutManager) coursesList.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                }

                coursesList.setAdapter(adapter);

                if( lastVisiblePosition > 0 ){
                    coursesList.scrollToPosition(lastVisiblePosition);
                }
            }
        }
        // Runs after every configuration change, whether or not the layout key changed.
        refreshMainActivity();
    }

    @Override public void onDestroyView() {

        // Get the current course.
        int updatedCurrentCourse = ( new LaunchCounter(getActivity()) ).getCurrent();

        // If a refresh was requested or the course has changed.
        if ( needsRefresh || savedCourseCount != updatedCurrentCourse ) {

            // Save the new course.
            SettingsStore.getInstance(getContext()).setCourseId(updatedCurrentCourse);
            // The course is stored in both SettingsStore and AppUtils and the dash tabs are reset
            // before the events are posted. AppUtils.markCoursesChanged runs last.
            AppUtils.setCurrentCourse(getContext(), updatedCurrentCourse);

            AppPreferences.resetDashTabs(getContext());

            // Post the refresh events.
            EventBus.getDefault().post(new Step(9));
            // The events are posted in this order: Step(9), Progress(1), MessageEvent 16 and 17,
            // then DataChangedEvent(1).
            EventBus.getDefault().post(new Progress(1));
            EventBus.getDefault().post(new MessageEvent(16));
            EventBus.getDefault().post(new MessageEvent(17));
            EventBus.getDefault().post(new DataChangedEvent(1));

            AppUtils.markCoursesChanged( getContext() );
        }

        // Restore the bottom navigation
        if ( getContext() instanceof MainActivity ) {
            ((MainActivity)getContext()).restoreBottomNavSelection();
            ((MainActivity)getContext()).showBottomNavigation();
        }

        super.onDestroyView();
    }

    /**
     * Refreshes the courses when the event's type is 2.
     *
     * @param mEvent the received event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadProgressEvent mEvent) {

        // Null events are ignored and only type 2 reloads; ThreadMode.MAIN makes the view updates
        // in refreshCourses run on the main thread.
        if (mEvent == null)
            return;

        if ( mEvent.getType() == 2 ) {
            refreshCourses();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hides the bottom navigation 303 ms after resuming.
                refreshMainActivity();
            }
        }, 303L );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override public void onStart() {
        super.onStart();
        // Register for the particular events.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override public void onStop() {
        super.onStop();
        // Paired with onStart: while stopped, the fragment receives no download events.
        EventBus.getDefault().unregister(this);
    }

    public void refreshCourses() {

        if( adapter != null ) {

            // The adapter is reset and redrawn, then the list jumps to the top without animation.
            adapter.reset();
            adapter.notifyDataSetChanged();

            // Scroll to the top.
            coursesList.scrollToPosition(0);
        }

        if( hasMultipleCourses() ) {
            expandButton.setVisibility(View.VISIBLE);

            // The arrow matches the adapter's state: down when expanded, up when collapsed.
            if ( adapter.isExpanded() )
                expandButton.setImageResource(R.drawable.arrows_down_icon);
            else
                expandButton.setImageResource(R.drawable.arrows_up_icon);
        }
        else
            expandButton.setVisibility(View.INVISIBLE);

        // Prepare the params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addCourseButton.getLayoutParams();

        // Collapse the button if the course list is empty or adding courses is hidden.
        if( isCourseListEmpty() || AppUtils.isAddCourseHidden(getActivity()) ) {
            // Here the button is collapsed by height 0 rather than GONE. The other branch sets
            // VISIBLE, so a button hidden with GONE in onViewCreated appears again.
            params.height = 0;
            addCourseButton.setLayoutParams(params);
        } else {
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            addCourseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if there is more than one course.
     *
     * @return true if there is more than one course.
     */
    private boolean hasMultipleCourses() {

        // Get the course count from the launch counter.
        return ( new LaunchCounter(getActivity()) ).getCount() > 1;
    }

    private boolean isCourseListEmpty() {
        // Empty when LaunchCounter.getCourses() returns no entries.
        return new LaunchCounter(getActivity()).getCourses().size() == 0;
    }
}
