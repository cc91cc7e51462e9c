/*
 * Shows the store menu as a two-tab pager, with tab titles from the courses and hints strings.
 * onViewCreated reads the fragment arguments into mode and currentPosition, registers a one-shot
 * layout listener that sizes the pager, then builds the adapter and tabs with that starting
 * position. Page selections keep currentPosition current for getCurrentPosition. Each resume marks
 * menu 1 as current, maps the back key to closing it and posts Step(6) on the default EventBus;
 * destroying the view releases the adapter and posts DataChangedEvent(1).
 */
package app.menu;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.CustomToolbar;

import app.progress2.Step;
import app.util.Analytics;
import app.util.AppPreferences;
import media.MediaAssets;
import app.events.DataChangedEvent;
import org.greenrobot.eventbus.EventBus;
import store.ui.StorePagerAdapter;
import app.tabs.StoreTabsHelper;

public class MoreStoreMenuFragment extends BaseFragment
{
    /**
     * Created only by setupPager when an activity is attached; refreshed on configuration changes
     * and released, then nulled, in onDestroyView.
     */
    private StorePagerAdapter pagerAdapter;
    private CustomToolbar pager;
    private View rootView;
    /**
     * Starting tab for StoreTabsHelper, taken from the arguments before setupPager runs, then
     * overwritten by every page selection.
     */
    private int currentPosition = 0;
    /**
     * The "openFrom" argument: 2 when MainActivity opened the store on its own (it hides the
     * bottom navigation with Step 6).
     */
    public int mode;

    /**
     * Sizes the pager after the first layout pass, when the container's measured height is known:
     * pager height = display height minus container height, e.g. 1920 − 200 = 1720 px.
     */
    private void fitToolbarHeight()
    {
        final LinearLayout llContainer = rootView.findViewById(R.id.more_toolbar_container);
        ViewTreeObserver vto = llContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Unregistering first makes the resize run once; every later layout pass would
                // otherwise run it again.
                llContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                DisplayMetrics display = new DisplayMetrics();

                // Skipped if the fragment is detached before layout, which leaves the pager at its
                // layout height; the host must be a MainActivity for the cast below.
                if (getContext() != null)
                {
                    ((MainActivity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(display);
                    int pagerHeight = display.heightPixels - llContainer.getMeasuredHeight();
                    ViewGroup.LayoutParams params = pager.getLayoutParams();
                    params.height = pagerHeight;
                    pager.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Builds the adapter on the activity's fragment manager with the current mode; with no
     * activity nothing is created and pagerAdapter stays null.
     */
    private void setupPager()
    {
        if(getActivity() != null)
        {
            pagerAdapter = new StorePagerAdapter(getActivity().getSupportFragmentManager(), mode);
            pager.setSizable(false);
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int i, float v, int i1)
                {

                }

                @Override
                public void onPageScrollStateChanged(int i)
                {

                }

                @Override
                public void onPageSelected(int i)
                {
                    currentPosition = i;
                }
            });

            // The tabs start at currentPosition as read from the arguments; the third title is
            // empty, and 1 and 2 are passed as they stand.
            new StoreTabsHelper(getContext(), rootView, pager, 1, currentPosition, 2, getResources().getString(R.string.more_menu_store_tab_courses), getResources().getString(R.string.more_menu_store_tab_hints), "");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The adapter is null until setupPager() has run with a non-null getActivity().
        if(pagerAdapter != null)
        {
            pagerAdapter.refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.more_store_menu_layout, container, false);

        return v;
    }

    /**
     * Releasing the adapter needs setupPager to have created it, which happens when onViewCreated
     * ran with an activity attached.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        rootView = null;
        pager = null;
        pagerAdapter.release();
        pagerAdapter = null;
        // Subscribers on the default EventBus get DataChangedEvent(1) once the store view is torn
        // down.
        EventBus.getDefault().post(new DataChangedEvent(1));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setCurrentMenu(1);
        if (getView() != null)
        {
            // The root view must be focusable and focused to receive the back key through its key
            // listener.
            getView().setFocusableInTouchMode (true);
            getView().requestFocus ();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the release of back closes menu 1 and consumes the event; the press and
                    // all other keys return false and pass on.
                    if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        closeMenu(1);
                        return true;
                    }

                    return false;
                }
            });
        }

        // Step(6) is posted on every resume, whatever the mode; mode 2 has already posted it once
        // in onViewCreated.
        EventBus.getDefault().post(new Step(6));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        // Missing arguments and a missing openFrom key both give mode 0.
        mode = getArguments() != null ? getArguments().getInt("openFrom", 0) : 0;
        pager = view.findViewById(R.id.pager);
        Resources resources = getResources();
        int originOrientation = resources.getConfiguration().orientation;

        AppPreferences.incrementTutorialCount(getContext(), MediaAssets.STORE, -1);

        if(mode == 2)
        {
            EventBus.getDefault().post(new Step(6));
        }

        Bundle args = getArguments();

        if(args != null)
        {
            int action = args.getInt("action", -1);

            // An action of 1 opens tab 1 and any other action opens tab 0; a missing action (-1)
            // falls back to the currentPosition argument, default 0. With no arguments at all,
            // currentPosition keeps its field value.
            if(action != -1)
            {
                switch (action)
                {
                    case 1:
                        currentPosition = 1;
                        break;
                    default:
                        currentPosition = 0;
                        break;
                }

                // Removing the action means a later onViewCreated with the same arguments reads
                // currentPosition instead of forcing the action's tab again.
                getArguments().remove("action");
            }
            else
            {
                currentPosition = args.getInt("currentPosition", 0);
            }
        }

        // Both calls need rootView and pager, set above; currentPosition must be settled before
        // setupPager hands it to StoreTabsHelper.
        fitToolbarHeight();
        setupPager();
        Analytics analytics = new Analytics();
        analytics.logScreen(getActivity(), "Store");
    }

    public int getCurrentPosition()
    {
        return currentPosition;
    }
}
