package review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import favorites2.FavoriteTabFragment;
import favorites2.ReviewTabFragment;

/**
 * The review tab of the dashboard: two pages, the review topics (ReviewTabFragment) and the
 * favourites (FavoriteTabFragment), chosen by the two tab buttons. The "action" argument (a
 * review to open at once, -1 for none) goes to the review page. reload rebuilds the page shown.
 */
public class ReviewFragment extends Fragment {
    public int page = 0;
    public View reviewTab, favoriteTab;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_main_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reviewTab = view.findViewById(R.id.reviewTabBtn);
        favoriteTab = view.findViewById(R.id.favoriteTabBtn);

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

        // After recreation the child fragment manager restores the page itself.
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt("reviewPage", 0);
            updateTabs();
        } else {
            showPage(0);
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
        } else {
            fragment = FavoriteTabFragment.newInstance();
        }
        getChildFragmentManager().beginTransaction().replace(R.id.reviewPageContainer, fragment).commitAllowingStateLoss();
        updateTabs();
    }

    public final void updateTabs() {
        if (reviewTab != null) {
            reviewTab.setSelected(page == 0);
            reviewTab.setAlpha(page == 0 ? 1f : 0.5f);
            favoriteTab.setSelected(page == 1);
            favoriteTab.setAlpha(page == 1 ? 1f : 0.5f);
        }
    }

    /**
     * Rebuilds the page shown, e.g. after progress or favourites changed.
     */
    public void reload() {
        if (isAdded() && getView() != null) {
            showPage(page);
        }
    }
}
