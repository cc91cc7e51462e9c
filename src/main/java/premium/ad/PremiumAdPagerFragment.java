/*
 * Hosts the paged premium offer and auto-scrolls it. The first advance comes after 5 s and later
 * ones every 3 s, wrapping from the last page back to the first. A user drag suppresses the next
 * advance. The current page is saved across recreation. Close, skip, get-premium and the back key
 * all lead to closeAd() or goPremium(). Each of these first calls release(), which cancels the
 * pending scroll task. In mode 2 with an AbstractActivity host, release() also increments the
 * show-ad count and finishes that activity. Mode 1 posts EventBus events, and other modes reset
 * the show-ad count and remove this fragment.
 */
package premium.ad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import app.progress2.Step;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.events.ActionEvent;

public class PremiumAdPagerFragment extends Fragment {
    /**
     * Used only when there are no arguments. With arguments, a missing key gives 1 instead.
     */
    public int openFromAd = 2;
    public ViewPager pager;

    public int currentIndex = 0;
    /**
     * A drag sets this flag. The next scroll tick then skips its advance and clears it. release()
     * sets it to true.
     */
    public boolean userDragging = false;

    public Handler handler;
    public Runnable autoScrollTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_menu_item_premium_ad_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // When getActivity() returns null, nothing is set up and auto-scroll never starts.
        if (getActivity() == null) {
            return;
        }
        // Restores the page the user was on. It is applied to the pager only when greater than 0,
        // since 0 is already the initial page.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("currentIndex");
        }

        if (getArguments() != null) {
            openFromAd = getArguments().getInt("openFromAd", 1);
        }

        new StringBuilder().append(openFromAd).append(" ");

        // The page fragments are managed by the activity's fragment manager, not by this
        // fragment's child manager.
        PremiumAdPagerAdapter adapter = new PremiumAdPagerAdapter(getActivity().getSupportFragmentManager(), openFromAd);
        pager = v.findViewById(R.id.premiumViewpager);
        pager.setAdapter(adapter);
        if (currentIndex > 0) {
            pager.setCurrentItem(currentIndex);
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 1: the user started dragging the pager
                if (state == 1) {
                    userDragging = true;
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }
        });

        LinearLayout closeBtn = v.findViewById(R.id.closeBtn);
        LinearLayout skipBtn = v.findViewById(R.id.skipBtn);
        LinearLayout getPremiumBtn = v.findViewById(R.id.getPremiumBtn);

        if (closeBtn != null && skipBtn != null && getPremiumBtn != null) {
            Drawable x = ((ImageView) v.findViewById(R.id.closeImage)).getDrawable();
            AppUtils.tintDrawable(x, getResources().getColor(R.color.text_type_3_color));

            new ClickBinder(closeBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    closeAd(getActivity());
                    return false;
                }
            });

            new ClickBinder(skipBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    closeAd(getActivity());
                    return false;
                }
            });

            new ClickBinder(getPremiumBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    goPremium(getActivity());
                    return false;
                }
            });
        }
        // The first advance waits 5 s. Each run then reschedules itself at 3 s.
        postAutoScroll(5000);
    }

    public final void closeAd(Activity p_a) {
        // Release runs first, so no scroll task fires while the fragment is being closed.
        release();
        if (openFromAd == 1) {
            EventBus.getDefault().post(new Step(7));
            EventBus.getDefault().post(new ActionEvent(0, -1));
        } else if (p_a != null) {
            AppPreferences.resetShowAdCount(p_a);
            AppUtils.removeFragment((FragmentActivity) p_a, this);
        }
    }

    public final void goPremium(Activity p_a) {
        release();
        if (openFromAd == 1) {
            EventBus.getDefault().post(new ActionEvent(1, 1));
        } else if (p_a != null) {
            AppPreferences.resetShowAdCount(p_a);
            // Unlike the page fragment, Step(3) is posted at once, before the fragment is removed.
            EventBus.getDefault().post(new Step(3));
            AppUtils.removeFragment((FragmentActivity) p_a, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentIndex", currentIndex);
    }

    /**
     * Each call replaces autoScrollTask with a new task. That way release() always cancels the
     * most recently scheduled one.
     */
    public final void postAutoScroll(long delay) {
        if (handler == null) {
            handler = new Handler();
        }
        autoScrollTask = new Runnable() {
            @Override
            public void run() {
                // Returning here without reposting ends the scroll chain once the activity is gone
                // or finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (!userDragging && pager != null && pager.getAdapter() != null && pager.getChildCount() > 0) {
                    int pagerAdapterCount = pager.getAdapter().getCount();
                    int currentItem = pager.getCurrentItem();
                    // With the current item at 2 the pager moves to 3, and at 4 it wraps to 0.
                    if (pagerAdapterCount == 5 && currentItem >= 0) {
                        if (currentItem < 4) {
                            pager.setCurrentItem(currentItem + 1, true);
                        } else {
                            pager.setCurrentItem(0, true);
                        }
                    }
                }
                // A drag cancels only one advance. The flag is cleared for the next tick, 3 s
                // later.
                userDragging = false;
                postAutoScroll(3000);
            }
        };
        handler.postDelayed(autoScrollTask, delay);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This also runs after closeAd() or goPremium() have already released. The mode-2 branch
        // of release() then executes again.
        release();
    }

    public final void release() {
        // In mode 2, leaving the offer counts as a shown ad, and the AbstractActivity host is
        // finished.
        if (openFromAd == 2 && getContext() instanceof AbstractActivity) {
            AppPreferences.incrementShowAdCount(getContext());
            ((AbstractActivity) getContext()).finish();
        }
        userDragging = true;
        if (handler != null && autoScrollTask != null) {
            handler.removeCallbacks(autoScrollTask);
            handler = null;
            autoScrollTask = null;
        }
        // A task that still runs after this sees a null pager and skips the advance.
        pager = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        View v = getView();
        if (v != null) {
            // The view must hold focus to receive the key events that the listener below handles.
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            v.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of the back key closes the ad. The event is consumed, so
                    // default back handling does not also run.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            closeAd(getActivity());
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }
}
