package tabs;

import com.google.android.material.tabs.TabLayout;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.CustomToolbar;

import java.util.ArrayList;

import app.tabs.TabsHelper;
import app.util.AppUtils;

/**
 * Tabs of the learn tab's pager, one per app shown (1 alphabet, 2 words, 3 phrases), above the
 * pager; the tab last chosen (AppUtils.getSelectedDashTab) starts selected.
 */
public class DashTabsBinder {

    public DashTabsBinder(MainActivity activity, CustomToolbar pager, ArrayList<Integer> tabs) {
        if (activity == null || pager == null || tabs == null || tabs.isEmpty()) return;

        String[] titles = new String[tabs.size()];
        for (int i = 0; i < tabs.size(); i++) {
            int tab = tabs.get(i);
            titles[i] = activity.getString(tab == 1 ? R.string.stats_tab_app_alphabet_title
                    : tab == 2 ? R.string.stats_tab_app_words_title : R.string.stats_tab_app_phrases_title);
        }
        int selected = Math.max(0, tabs.indexOf(AppUtils.getSelectedDashTab(activity)));
        TabLayout tabLayout = TabsHelper.tabsAbove(activity, pager);
        new TabsHelper(activity, tabLayout, pager, selected, titles);
    }
}
