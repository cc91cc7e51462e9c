package app.tabs;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Fills a tab strip with the given titles and ties it to the pager both ways: a tab chosen turns
 * the pager, a page turned selects its tab. The tab at selected starts chosen. Binding again
 * replaces the earlier tabs and listeners.
 */
public class TabsHelper {

    public TabsHelper(Context context, TabLayout tabLayout, ViewPager pager, int selected, String... titles) {
        if (tabLayout == null || pager == null) return;

        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        for (String title : titles) {
            tabLayout.addTab(tabLayout.newTab().setText(title), false);
        }
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        if (tabLayout.getTag() instanceof ViewPager.OnPageChangeListener) {
            pager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) tabLayout.getTag());
        }
        TabLayout.TabLayoutOnPageChangeListener pageListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        tabLayout.setTag(pageListener);
        pager.addOnPageChangeListener(pageListener);

        if (selected >= 0 && selected < tabLayout.getTabCount()) {
            tabLayout.selectTab(tabLayout.getTabAt(selected));
            pager.setCurrentItem(selected, false);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
    }

    /**
     * The tab strip right above the pager in its parent, made and put there the first time.
     */
    public static TabLayout tabsAbove(Context context, ViewPager pager) {
        ViewGroup parent = (ViewGroup) pager.getParent();
        int index = parent.indexOfChild(pager);
        if (index > 0 && parent.getChildAt(index - 1) instanceof TabLayout) {
            return (TabLayout) parent.getChildAt(index - 1);
        }
        TabLayout tabLayout = new TabLayout(context);
        parent.addView(tabLayout, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tabLayout;
    }
}
