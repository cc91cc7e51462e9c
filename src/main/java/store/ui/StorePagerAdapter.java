package store.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import store.CoursesStoreFragment;
import store.HintsStoreFragment;

/**
 * The two tabs of the store: courses (CoursesStoreFragment) and hints (HintsStoreFragment).
 * mode is where the store was opened from (MoreStoreMenuFragment's openFrom). refresh redraws the
 * courses tab after a configuration change; release lets go of the pages.
 */
public class StorePagerAdapter extends FragmentStatePagerAdapter {

    private final int mode;
    private CoursesStoreFragment coursesPage;

    public StorePagerAdapter(FragmentManager fragmentManager, int mode) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mode = mode;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            coursesPage = new CoursesStoreFragment();
            return coursesPage;
        }
        return new HintsStoreFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    public void refresh() {
        if (coursesPage != null) {
            coursesPage.refresh();
        }
    }

    public void release() {
        coursesPage = null;
    }
}
