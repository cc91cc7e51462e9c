/*
 * Shows one course's levels in a two-page ViewPager, one page for each level kind (kinds 2 and 3),
 * under a tab header whose underline, title colours and title scale follow the swipe.
 * onViewCreated reads the course, the starting tab and two flags from the arguments that
 * newInstance builds. It then fills the pager and either wires up both tabs or collapses the one
 * whose kind is not available. It also records the level ids of both kinds, so that onDestroyView
 * can tell whether they changed and then refresh the courses screen or post a Progress event.
 * closeLevels runs from the left button or the back key; it tidies the sibling course fragments
 * and finishes a wpActivity host.
 */
package app.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import org.greenrobot.eventbus.EventBus;

import app.util.AppUtils;
import app.util.ClickBinder;
import app.progress3.AvailabilityChecker;
import app.progress3.LaunchCounter;
import app.events.Progress;
import base.BaseActivity;
import app.adapters.LevelsPagerAdapter;
import app.graphics.ColorEvaluator;
import app.menu.MoreMenuFragment;

public class LevelsMainFragment extends Fragment {

    /**
     * Lives only as long as the view: onDestroyView releases it and sets the field to null.
     */
    private LevelsPagerAdapter levelsAdapter;

    private ViewPager levelsPager;

    /**
     * Boxed types, so each field stays null when the argument bundle lacks its key instead of
     * taking 0 or false.
     */
    private Integer courseId;
    private Integer tabType;
    private Boolean resultOk;

    /**
     * Level-id strings for kinds 2 and 3, taken in onViewCreated; onDestroyView compares them with
     * fresh values to detect a level change made while this screen was open.
     */
    private String savedWordsState;
    private String savedPhrasesState;

    /**
     * When true, onDestroyView restores the bottom navigation selection and shows the bar again.
     */
    private boolean openBottomMenu;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.main_levels_fragment_layout, container, false);
    }

    @Override public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);

        // Each value is read only when its key is present, so an absent key leaves the matching
        // field null.
        Bundle bundle = this.getArguments();
        if( bundle != null ) {

            openBottomMenu = bundle.getBoolean( "openBottomMenu", false );

            if ( bundle.containsKey( "levels_main_arg_1" ) ) {
                courseId = bundle.getInt("levels_main_arg_1");
            }

            if ( bundle.containsKey( "levels_main_arg_2" ) ) {
                tabType = bundle.getInt( "levels_main_arg_2" );
            }

            if ( bundle.containsKey( "levels_main_arg_3" ) ) {
                resultOk = bundle.getBoolean( "levels_main_arg_3" );
            }
        }

        levelsPager = v.findViewById(R.id.levels_viewpager);

        // The adapter must be set before setCurrentItem(1) further down, because a pager with no
        // adapter ignores the call.
        levelsAdapter = new LevelsPagerAdapter(getActivity(), courseId);

        levelsPager.setAdapter(levelsAdapter);

        // Snapshot of the level ids, taken once per view creation and checked again in
        // onDestroyView.
        savedWordsState = AppUtils.getLevelIds(getActivity(), 2);
        savedPhrasesState = AppUtils.getLevelIds(getActivity(), 3);

        RelativeLayout infoBtn = v.findViewById(R.id.infoBtn);

        infoBtn.setVisibility(View.VISIBLE);

        new ClickBinder(infoBtn, true).bind( new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                showInfoPopup();
                return false;
            }
        });

        // Find the left menu button.
        RelativeLayout leftMenu = v.findViewById(R.id.leftCourseButton);

        // Set the onclick listener.
        leftMenu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // Same exit path as the back key handled in onResume.
                closeLevels();
            }
        });

        LinearLayout lineOne = v.findViewById(R.id.line_one);
        LinearLayout lineTwo = v.findViewById(R.id.line_two);

        TextViewCustom titleTabOne = v.findViewById(R.id.title_tab_one);
        TextViewCustom titleTabTwo = v.findViewById(R.id.title_tab_two);

        View wordsTab = v.findViewById(R.id.levels_words_tab);
        View phrasesTab = v.findViewById(R.id.levels_phrases_tab);

        // Both checks decide the layout: two live tabs with a swipe animation, or a single tab
        // filling the header.
        boolean isWordsAvailable = AppUtils.isPageTypeAvailable( getActivity(), 2, courseId );
        boolean isPhrasesAvailable = AppUtils.isPageTypeAvailable( getActivity(), 3, courseId );

        if( isWordsAvailable && isPhrasesAvailable ) {

            new ClickBinder(wordsTab, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    levelsPager.setCurrentItem(0, true);
                    return false;
                }
            });

            new ClickBinder(phrasesTab, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    levelsPager.setCurrentItem(1, true);
                    return false;
                }
            });

            // tabType 2 keeps page 0 and enlarges tab one to 1.18. tabType 3 jumps to page 1
            // without animation and sets lineOne's weight to 1, the value the swipe listener
            // approaches as the offset nears 1. Any other value keeps the layout's defaults.
            if( tabType == 2 ) {
                lineTwo.setBackgroundColor(getResources().getColor(R.color.words_toolbar_background_color));
                titleTabOne.setTextColor(getResources().getColor(R.color.dash_selected_tab_text_color));
                titleTabTwo.setTextColor(getResources().getColor(R.color.dash_unselected_tab_text_color));
                titleTabOne.setScaleX(1.18f);
                titleTabOne.setScaleY(1.18f);
                titleTabTwo.setScaleX(1f);
                titleTabTwo.setScaleY(1f);

            } else if ( tabType == 3 ) {
                levelsPager.setCurrentItem(1);
                lineTwo.setBackgroundColor(getResources().getColor(R.color.words_toolbar_background_color));

                LinearLayout.LayoutParams lineOneParam = (LinearLayout.LayoutParams)lineOne.getLayoutParams();
                lineOneParam.weight = 1;
                lineOne.setLayoutParams(lineOneParam);
                titleTabOne.setTextColor(getResources().getColor(R.color.dash_unselected_tab_text_color));
                titleTabTwo.setTextColor(getResources().getColor(R.color.dash_selected_tab_text_color));
                titleTabOne.setScaleX(1f);
                titleTabOne.setScaleY(1f);
                titleTabTwo.setScaleX(1.18f);
                titleTabTwo.setScaleY(1.18f);
            }

            levelsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {

                    // With two pages, position is 0 during any swipe, so positionOffset alone runs
                    // from 0 (page 0) to 1 (page 1). An offset of exactly 0 is skipped, so a
                    // settled page keeps the values from the last nonzero offset.
                    if( positionOffset > 0 ) {

                        // lineOne acts as a spacer: as its weight grows with the offset, lineTwo
                        // slides toward tab two.
                        LinearLayout.LayoutParams lineOneParam = (LinearLayout.LayoutParams)lineOne.getLayoutParams();
                        lineOneParam.weight = positionOffset;
                        lineOne.setLayoutParams( lineOneParam );

                        //Change colour
                        lineTwo.setBackgroundColor(
                                ColorEvaluator.blend(
                                        getResources().getColor( R.color.words_toolbar_background_color ),
                                        getResources().getColor( R.color.words_toolbar_background_color ),
                                        positionOffset)
                        );

                        // Tab one uses 1 - offset as its blend ratio and tab two uses offset, so
                        // the two titles move in opposite directions between the unselected and
                        // selected colours.
                        titleTabOne.setTextColor(
                                ColorEvaluator.blend(
                                        getResources().getColor( R.color.dash_unselected_tab_text_color ),
                                        getResources().getColor( R.color.dash_selected_tab_text_color ),
                                        1f - positionOffset)
                        );

                        titleTabTwo.setTextColor(
                                ColorEvaluator.blend(
                                        getResources().getColor( R.color.dash_unselected_tab_text_color ),
                                        getResources().getColor( R.color.dash_selected_tab_text_color ),
                                        positionOffset)
                        );

                        // 0.17999995 is the gap between the scales 1.18 and 1. For example, offset
                        // 0.5 gives about 0.09, which puts both titles at about 1.09; an offset
                        // near 1 gives tab one about 1 and tab two about 1.18.
                        float scaleValue = positionOffset * 0.17999995f;

                        titleTabOne.setScaleX(1.18f -  scaleValue);
                        titleTabOne.setScaleY(1.18f -  scaleValue);

                        titleTabTwo.setScaleX(1 + scaleValue);
                        titleTabTwo.setScaleY(1 + scaleValue);
                    }
                }

                @Override public void onPageSelected(int position) {}

                @Override public void onPageScrollStateChanged(int state) {}

            });

        } else {

            // Only one kind is available: the available tab gets weight 2 and the other gets
            // height 0, so one tab spans the header. lineTwo also gets weight 2 to run under it.
            LinearLayout.LayoutParams wordsTabParams = (LinearLayout.LayoutParams)wordsTab.getLayoutParams();;
            if( isWordsAvailable )
                wordsTabParams.weight = 2;
            else {
                wordsTabParams.height = 0;
                wordsTabParams.weight = 0;
            }
            wordsTab.setLayoutParams(wordsTabParams);

            LinearLayout.LayoutParams phrasesTabParams = (LinearLayout.LayoutParams)phrasesTab.getLayoutParams();
            if( isWordsAvailable )
                phrasesTabParams.height = 0;
            else
                phrasesTabParams.weight = 2;
            phrasesTab.setLayoutParams(phrasesTabParams);
            LinearLayout.LayoutParams lineTwoParams = (LinearLayout.LayoutParams)lineTwo.getLayoutParams();;
            lineTwoParams.weight = 2;
            lineTwo.setLayoutParams(lineTwoParams);

            // No page listener is added in this branch, so the remaining title is coloured as
            // selected once and never animates.
            if( isWordsAvailable ) {

                titleTabOne.setTextColor(getResources().getColor(R.color.dash_selected_tab_text_color));
                lineTwo.setBackgroundColor(getResources().getColor(R.color.words_toolbar_background_color));

            } else {

                titleTabTwo.setTextColor(getResources().getColor(R.color.dash_selected_tab_text_color));
                lineTwo.setBackgroundColor(getResources().getColor(R.color.words_toolbar_background_color));

            }
        }
    }

    @Override public void onResume() {

        super.onResume();

        if (getView() != null) {

            // The root view must be focusable in touch mode and hold focus, or the key listener
            // receives no key events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the release of the back key is handled, and returning true consumes it,
                    // so closeLevels runs once per press; every other key returns false and passes
                    // on.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                        closeLevels();

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // After a configuration change, the bottom navigation is hidden only when no
        // courses_main_fragment is present; the host is cast to MainActivity.
        if( getActivity() != null && getActivity().getSupportFragmentManager().findFragmentByTag( "courses_main_fragment" ) == null ) {
            ((MainActivity)getActivity()).hideBottomNavigation();
        }
    }

    @Override public void onDestroyView() {

        // The level-state updates run only while the host activity is not finishing.
        if( getActivity() != null && !getActivity().isFinishing() ) {

            AvailabilityChecker availabilityChecker = new AvailabilityChecker(getActivity() );
            // The value of LaunchCounter.getCurrent() is the course used for both level-state
            // updates.
            int currentCourse = ( new LaunchCounter(getActivity()) ).getCurrent();

            // Each tab's chosen level (its tab code) stays in use if it is on the device. A tab
            // with no chosen level, or one still being fetched, is left untouched.
            if( availabilityChecker.isAvailable(currentCourse, 2, AppUtils.getTabCode(getActivity(), 2)) )
                availabilityChecker.setLevelState(currentCourse, 2, 1, AppUtils.getTabCode(getActivity(), 2), 2);

            if( availabilityChecker.isAvailable(currentCourse, 3, AppUtils.getTabCode(getActivity(), 3)) )
                availabilityChecker.setLevelState(currentCourse, 3, 1, AppUtils.getTabCode(getActivity(), 3), 2);
        }

        // Restore the bottom navigation bar
        if( openBottomMenu && getContext() instanceof MainActivity ) {
            ((MainActivity) getContext()).restoreBottomNavSelection();
            ((MainActivity)getContext()).showBottomNavigation();
        }

        // If the level ids of either kind differ from the snapshot, the courses fragment is told
        // through refreshCourseCount, which makes its own onDestroyView store the course and post
        // refresh events. If that fragment or the context is absent, a Progress(1) event is posted
        // instead.
        if( !savedWordsState.equals(AppUtils.getLevelIds(getActivity(), 2))
            || !savedPhrasesState.equals(AppUtils.getLevelIds(getActivity(), 3)) ) {

            if (getContext() != null) {

                MainCoursesFragment f = (MainCoursesFragment)((BaseActivity) getContext()).getSupportFragmentManager().findFragmentByTag("courses_main_fragment");

                // If the courses fragment does not exist, post a progress refresh event instead.
                if( f != null )
                    f.refreshCourseCount();
                else
                    EventBus.getDefault().post(new Progress(1));
            }
            else
                EventBus.getDefault().post(new Progress(1));
        }

        // Runs when the fragment was created with resultOk true and its context is a MainActivity.
        if( resultOk && getContext() instanceof MainActivity )
            ((MainActivity)getContext()).showLearnTab();

        // The adapter is released before super.onDestroyView, while the fragment still holds it.
        levelsAdapter.release();
        levelsAdapter = null;

        super.onDestroyView();
    }

    /**
     * Adds MoreMenuFragment on top of the current content in popup_menu_container with no tag,
     * using add rather than replace.
     */
    private void showInfoPopup() {

        // Add the more menu fragment with a slide animation.
        if (getActivity() != null) {
            FragmentTransaction ct = getActivity().getSupportFragmentManager().beginTransaction();
            ct.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);
            ct.add(R.id.popup_menu_container, new MoreMenuFragment(), null).commit();
        }
    }

    private void closeLevels() {

        if( getActivity() != null ) {
            // Refreshes the courses list if that fragment exists, then removes the fragment tagged
            // courses_all_list_fragment.
            MainCoursesFragment f = (MainCoursesFragment)getActivity().getSupportFragmentManager().findFragmentByTag("courses_main_fragment");

            if( f != null ) {
                f.refreshCourses();
            }

            AppUtils.removeFragment( getActivity(), getActivity().getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment"));
        }

        // Inside a wpActivity, closing this screen finishes the whole activity, setting result
        // code 888 first when resultOk is true.
        if( getActivity() instanceof wpActivity ) {
            if( resultOk )
                getActivity().setResult(888);

            getActivity().finish();
        }
    }

    /**
     * The bundle keys must match the ones onViewCreated reads; tabId 2 or 3 picks the starting
     * tab.
     */
    public static LevelsMainFragment newInstance( Integer courseId, Integer tabId, boolean openBottomMenu, boolean resultOk) {

        LevelsMainFragment f = new LevelsMainFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean( "openBottomMenu", openBottomMenu );
        bundle.putInt( "levels_main_arg_1", courseId );
        bundle.putInt( "levels_main_arg_2", tabId );
        bundle.putBoolean( "levels_main_arg_3", resultOk );
        f.setArguments(bundle);

        return f;
    }
}
