/*
 * Finds the circle, the info button, the tab strip and the pager once at construction and hands
 * them out through getters, leaving every binding step to the adapter. The holder does not link
 * the tab strip to the pager; the caller must connect them, for example with
 * TabLayout.setupWithViewPager.
 */
package performance.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvotix.turkish.R;
import com.norvotix.widgets.circleProgress.CircleProgressView;

/**
 * The progress card of the performance screen: the circle of section progress, its info button,
 * and the per-section stats pager with its tabs.
 */
public class ProgressHolder extends RecyclerView.ViewHolder {
    private final View progressContainer;
    private final CircleProgressView progressView;
    private final View infoButton;
    private final TabLayout tabLayout;
    private final ViewPager pager;

    /**
     * A lookup that finds no matching id in the inflated layout leaves its field null, and the
     * getter returns that null.
     */
    public ProgressHolder(View itemView) {
        super(itemView);
        progressContainer = itemView.findViewById(R.id.progressContainer);
        progressView = itemView.findViewById(R.id.progressView);
        infoButton = itemView.findViewById(R.id.progressInfoBtn);
        tabLayout = itemView.findViewById(R.id.progressTabs);
        pager = itemView.findViewById(R.id.progressPager);
    }

    public View getProgressContainer() {
        return progressContainer;
    }

    public CircleProgressView getProgressView() {
        return progressView;
    }

    public View getInfoButton() {
        return infoButton;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public ViewPager getPager() {
        return pager;
    }
}
