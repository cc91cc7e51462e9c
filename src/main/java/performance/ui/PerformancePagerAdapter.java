package performance.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import app.stats.GraphAppsTabFragment;

/**
 * The stats pages of the performance progress card, one per section shown (0 alphabet, 1 rules,
 * 2 words, 3 phrases): each a GraphAppsTabFragment for that section (its AppID; words and
 * phrases are apps 2 and 3).
 */
public class PerformancePagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Integer> sections;

    public PerformancePagerAdapter(FragmentManager fragmentManager, ArrayList<Integer> sections) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.sections = sections;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("AppID", sections.get(position));
        GraphAppsTabFragment fragment = new GraphAppsTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return sections.size();
    }
}
