package app.tabs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvotix.turkish.R;

import java.util.Arrays;

/**
 * Tabs of the store (type 1) and of the stats graphs (type 2): the first count titles, with the
 * tab at selected chosen. The store's tabs sit in its toolbar container; elsewhere they go right
 * above the pager.
 */
public class StoreTabsHelper {

    public StoreTabsHelper(Context context, View root, ViewPager pager, int type, int selected, int count, String... titles) {
        if (context == null || root == null || pager == null) return;

        TabLayout tabLayout = null;
        ViewGroup container = type == 1 ? root.findViewById(R.id.more_toolbar_container) : null;
        if (container != null) {
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i) instanceof TabLayout) {
                    tabLayout = (TabLayout) container.getChildAt(i);
                }
            }
            if (tabLayout == null) {
                tabLayout = new TabLayout(context);
                container.addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else {
            tabLayout = TabsHelper.tabsAbove(context, pager);
        }

        new TabsHelper(context, tabLayout, pager, selected, Arrays.copyOf(titles, Math.min(count, titles.length)));
    }
}
