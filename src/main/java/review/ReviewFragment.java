package review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import app.events.MessageEvent;
import favorites2.FavoriteTabFragment;
import favorites2.ReviewTabFragment;
import performance.PerformanceFragment;

/**
 * The review tab of the dashboard: three pages, the review topics (ReviewTabFragment), the
 * favourites (FavoriteTabFragment) and the progress screen with its account header
 * (PerformanceFragment), chosen by the tab buttons. The "action" argument (a review to open at
 * once, -1 for none) goes to the review page. A sign-in request (Step 18: the sticky
 * MessageEvent 66 or reload) shows the progress page.
 */
public class ReviewFragment extends Fragment {
    public int page = 0;
    public View reviewTab, favoriteTab, progressTab;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_main_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reviewTab = view.findViewById(R.id.reviewTabBtn);
        favoriteTab = view.findViewById(R.id.favoriteTabBtn);
        progressTab = view.findViewById(R.id.progressTabBtn);

        reviewTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(0);
            }
        });
        favoriteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(1);
            }
        });
        progressTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(2);
            }
        });

        // After recreation the child fragment manager restores the page itself.
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt("reviewPage", 0);
            updateTabs();
        } else {
            // MainActivity posts the sticky 66 before selecting this tab for a sign-in request;
            // it is taken here so a later opening of the tab shows the review page again. A review
            // action (Step 13) goes to the review page.
            MessageEvent event = EventBus.getDefault().getStickyEvent(MessageEvent.class);
            boolean signIn = event != null && event.getCode() == 66 && EventBus.getDefault().removeStickyEvent(event);
            boolean action = getArguments() != null && getArguments().getInt("action", -1) != -1;
            showPage(signIn && !action ? 2 : 0);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("reviewPage", page);
    }

    public final void showPage(int page) {
        this.page = page;
        Fragment fragment;
        if (page == 0) {
            fragment = new ReviewTabFragment();
            // The action is passed only once, to the first review page.
            if (getArguments() != null && getArguments().containsKey("action")) {
                Bundle args = new Bundle();
                args.putInt("action", getArguments().getInt("action", -1));
                getArguments().remove("action");
                fragment.setArguments(args);
            }
        } else if (page == 1) {
            fragment = FavoriteTabFragment.newInstance();
        } else {
            fragment = new PerformanceFragment();
        }
        getChildFragmentManager().beginTransaction().replace(R.id.reviewPageContainer, fragment, page == 2 ? "performance_fragment" : null).commitAllowingStateLoss();
        updateTabs();
    }

    public final void updateTabs() {
        if (reviewTab != null) {
            reviewTab.setSelected(page == 0);
            reviewTab.setAlpha(page == 0 ? 1f : 0.5f);
            favoriteTab.setSelected(page == 1);
            favoriteTab.setAlpha(page == 1 ? 1f : 0.5f);
            progressTab.setSelected(page == 2);
            progressTab.setAlpha(page == 2 ? 1f : 0.5f);
        }
    }

    /**
     * A sign-in request (Step 18) while the tab is open: the progress page is built again and
     * shows its account header.
     */
    public void reload() {
        if (isAdded() && getView() != null) {
            showPage(2);
        }
    }
}
