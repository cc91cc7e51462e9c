/*
 * Hosts a pager of day, week and month statistics for one app. onViewCreated reads the app ID from
 * the arguments, gives the pager a StatsPagerAdapter for it and builds the tab strip with three
 * localized titles. After the first layout it sets the pager's height to its first child's
 * measured height. A performance trace spans this setup.
 */
package app.stats;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;
import com.norvotix.widgets.CustomToolbar;
import com.google.firebase.perf.metrics.Trace;

import app.perf.PerformanceTracer;
import app.tabs.StoreTabsHelper;
import performance.ui.StatsPagerAdapter;

public class GraphAppsTabFragment extends Fragment {
    /**
     * Stays 0 unless the arguments supply "AppID"; it picks the adapter's data.
     */
    public int appId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.graph_apps_tab_layout, container, false);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace graphAppsTab = PerformanceTracer.startTrace("graphAppsTab");

        super.onViewCreated(view, savedInstanceState);

        Context context = this.getContext();

        if (this.getArguments() != null) {
            appId = this.getArguments().getInt("AppID");
        }

        final CustomToolbar pager = view.findViewById(R.id.graphViewPager);
        if (context != null && pager != null) {
            pager.setAdapter(new StatsPagerAdapter(getChildFragmentManager(), appId));

            new StoreTabsHelper(context, view, pager, 2, 0, 3,
                    context.getResources().getString(R.string.stats_tab_day_title),
                    context.getResources().getString(R.string.stats_tab_week_title),
                    context.getResources().getString(R.string.stats_tab_month_title));

            final View child = pager.getChildAt(0);
            if (child != null) {
                // The listener removes itself first, so the height is copied just once, after the
                // child has been measured.
                child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        child.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // get the actual height of child, and set to pager via layoutParams
                        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) pager.getLayoutParams();
                        llp.height = child.getMeasuredHeight();
                        pager.setLayoutParams(llp);
                    }
                });
            }
        }

        // Stops the trace before the layout callback runs, so only the synchronous setup is timed.
        graphAppsTab.stop();
    }
}
