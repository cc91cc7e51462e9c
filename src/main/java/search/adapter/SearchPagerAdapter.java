package search.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import app.progress3.SettingsStore;
import app.util.AppUtils;
import data.Group;
import search.BaseSearchFragment;
import search.SearchListFragment;
import search.SearchNoSubscriptionFragment;

/**
 * The pages of the search screen, one per page type (2 words, 3 phrases). Without Premium and
 * outside favourite mode a page only offers Premium (SearchNoSubscriptionFragment). In favourite
 * mode the ids picked on the pages go to the favourite as a Group of the page's type, which
 * SearchMainFragment hands to its listener. unlockedPages and lockedPages are the favourite's
 * open and locked children.
 */
public class SearchPagerAdapter extends FragmentStatePagerAdapter {

    private FragmentActivity activity;
    private final ArrayList<Integer> pageTypes;
    private final boolean favouriteMode;
    private final ArrayList<Integer> unlockedPages, lockedPages;
    private final SparseArray<BaseSearchFragment> pages = new SparseArray<>();

    public SearchPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager, ArrayList<Integer> pageTypes, boolean favouriteMode,
                              ArrayList<Integer> unlockedPages, ArrayList<Integer> lockedPages) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.pageTypes = pageTypes;
        this.favouriteMode = favouriteMode;
        this.unlockedPages = unlockedPages;
        this.lockedPages = lockedPages;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        int type = pageTypes.get(position);
        if (isPageHidden(type)) {
            return SearchNoSubscriptionFragment.newInstance();
        }
        return SearchListFragment.newInstance(type, favouriteMode);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object page = super.instantiateItem(container, position);
        if (page instanceof BaseSearchFragment) {
            pages.put(pageTypes.get(position), (BaseSearchFragment) page);
        }
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        pages.remove(pageTypes.get(position));
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return pageTypes.size();
    }

    /**
     * A page is closed to users without Premium, except in favourite mode.
     */
    public boolean isPageHidden(int type) {
        if (favouriteMode || activity == null) return false;
        return !SettingsStore.getInstance(activity).isPremium(AppUtils.getCurrentCourseId(activity));
    }

    public int getFilterCount(int type) {
        BaseSearchFragment page = pages.get(type);
        return page != null ? page.countActiveFilters(type) : 0;
    }

    public void showFilterDialog(int type) {
        BaseSearchFragment page = pages.get(type);
        if (page != null) {
            page.showFilterFragment(type);
        }
    }

    /**
     * Sends the picks of each page to the favourite.
     */
    public void onFavouriteAddClicked() {
        for (int i = 0; i < pages.size(); i++) {
            BaseSearchFragment page = pages.valueAt(i);
            if (page.selectedIds != null && !page.selectedIds.isEmpty()) {
                EventBus.getDefault().post(new Group(page.fragmentType, new ArrayList<>(page.selectedIds)));
            }
        }
    }

    public void release() {
        pages.clear();
        activity = null;
    }
}
