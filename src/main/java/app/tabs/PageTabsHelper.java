package app.tabs;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.norvotix.turkish.R;
import com.norvotix.widgets.CustomToolbar;

import java.util.ArrayList;

/**
 * Tabs of the search pager, one per page type (2 words, 3 phrases), above the pager. Without
 * Premium the tabs after the first are shown dimmed as locked; their pages say so.
 */
public class PageTabsHelper {

    private final FragmentActivity activity;
    private final CustomToolbar pager;
    private final ArrayList<Integer> pageTypes;
    private final int selected;

    public PageTabsHelper(FragmentActivity activity, CustomToolbar pager, ArrayList<Integer> pageTypes, int selected) {
        this.activity = activity;
        this.pager = pager;
        this.pageTypes = pageTypes;
        this.selected = selected;
    }

    public TabLayout setupTabs() {
        String[] titles = new String[pageTypes.size()];
        for (int i = 0; i < pageTypes.size(); i++) {
            titles[i] = activity.getString(pageTypes.get(i) == 3 ? R.string.stats_tab_app_phrases_title : R.string.stats_tab_app_words_title);
        }
        TabLayout tabLayout = TabsHelper.tabsAbove(activity, pager);
        new TabsHelper(activity, tabLayout, pager, selected, titles);
        return tabLayout;
    }

    public void setupLockedTabs() {
        TabLayout tabLayout = setupTabs();
        for (int i = 1; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.view.setAlpha(0.5f);
            }
        }
    }
}
