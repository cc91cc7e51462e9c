package pager;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import app.dashboard2.DashboardFragment;

/**
 * Pages of the learn tab: one app dashboard (app.dashboard2.DashboardFragment) per tab shown,
 * the tab id being the page's AppID (1 alphabet and rules, 2 words, 3 phrases).
 */
public class DashPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Integer> tabs;

    public DashPagerAdapter(FragmentManager fragmentManager, ArrayList<Integer> tabs) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabs = tabs;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("AppID", tabs.get(position));
        DashboardFragment fragment = new DashboardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
}
