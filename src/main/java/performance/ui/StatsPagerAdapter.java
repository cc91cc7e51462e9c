package performance.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Calendar;

import app.stats.GraphStatsFragment;

/**
 * The day, week and month graphs of one app (GraphAppsTabFragment's tabs). Each page is a
 * GraphStatsFragment whose "field" is the Calendar field of its period; GraphStatsFragment's
 * default, 5, is Calendar.DAY_OF_MONTH.
 */
public class StatsPagerAdapter extends FragmentStatePagerAdapter {

    private static final int[] FIELDS = {Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH};

    private final int appId;

    public StatsPagerAdapter(FragmentManager fragmentManager, int appId) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.appId = appId;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("AppID", appId);
        args.putInt("field", FIELDS[position]);
        GraphStatsFragment fragment = new GraphStatsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return FIELDS.length;
    }
}
