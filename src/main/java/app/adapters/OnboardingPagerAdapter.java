package app.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.onboarding.StartupItemFragment;

/**
 * The four intro pages (StartupItemFragment 0 to 3). skipIntro is kept for the host, which then
 * shows only the last page. resetPages rebuilds the pages, so they start over when shown again.
 */
public class OnboardingPagerAdapter extends FragmentStatePagerAdapter {

    private final boolean skipIntro;

    public OnboardingPagerAdapter(FragmentManager fragmentManager, boolean skipIntro) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.skipIntro = skipIntro;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return StartupItemFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    public void resetPages() {
        notifyDataSetChanged();
    }
}
