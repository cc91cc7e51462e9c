/*
 * Feeds the premium-offer ViewPager with a fixed set of pages. Each page fragment is built fresh
 * from its position and the shared openFromAd mode.
 */
package premium.ad;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class PremiumAdPagerAdapter extends FragmentStatePagerAdapter {
    public int openFromAd;

    public PremiumAdPagerAdapter(FragmentManager fm, int openFromAd) {
        super(fm);
        this.openFromAd = openFromAd;
    }

    @Override
    public Fragment getItem(int position) {
        return PremiumAdItemFragment.newInstance(openFromAd, position);
    }

    @Override
    public int getCount() {
        // The auto-scroll in PremiumAdPagerFragment advances only when this count is exactly 5.
        return 5;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page fragment is removed through its own FragmentManager in a separate transaction.
        // Any exception is swallowed, so super.destroyItem still runs.
        try {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            if (manager != null) {
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove(((Fragment) object));
                trans.commit();
            }
        } catch (Exception e) {
        }
        super.destroyItem(container, position, object);
    }
}
