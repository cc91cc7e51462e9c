/*
 * Shows one page of the premium offer. The page number and an openFromAd mode come in through the
 * arguments Bundle that newInstance builds. onViewCreated reads them back, fills the image and
 * text for pages 0 to 4, tints the close icon, and binds the close, skip and get-premium buttons.
 * The buttons lead to closeAd() or goPremium(). When openFromAd is 1, those methods post events on
 * the default EventBus for subscribers elsewhere. For any other mode they reset the show-ad count
 * and finish the host activity.
 */
package premium.ad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import app.progress2.Step;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.events.ActionEvent;

public class PremiumAdItemFragment extends Fragment {
    public Integer pagerId;
    /**
     * Set from the arguments, defaulting to 1 when the key is absent. Only the value 1 selects the
     * event-posting path.
     */
    public int openFromAd = 1;

    /**
     * difUserScreen is stored as "openFromAd" and controlId as "pagerID". The adapter passes the
     * page position as controlId.
     */
    public static PremiumAdItemFragment newInstance(int difUserScreen, Integer controlId) {
        PremiumAdItemFragment pageFragment = new PremiumAdItemFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("pagerID", controlId);
        arguments.putInt("openFromAd", difUserScreen);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.premium_ad_itemm_pager_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            openFromAd = args.getInt("openFromAd", 1);
            // A missing key gives page 0, so pagerId is null only when the fragment has no
            // arguments at all.
            pagerId = args.getInt("pagerID", 0);
        }
        ImageView imgAd = v.findViewById(R.id.pageImage);
        TextView txtAd = v.findViewById(R.id.descriptionTxt);
        // A null pagerId maps to -1. No case matches -1 or any value above 4, and such a page
        // keeps the layout's default image and text.
        switch (pagerId == null ? -1 : pagerId) {
            case 0:
                if (imgAd != null && txtAd != null) {
                    imgAd.setImageResource(2131231967);

                    // The available "courses" value is turned into a string and placed into
                    // premium_item_text_1. For example, 12 becomes "12".
                    String text = String.valueOf(AppPreferences.getAvailableResource(getContext(), "courses"));
                    String s = getResources().getString(R.string.premium_item_text_1, text);
                    txtAd.setText(s);
                }
                break;
            case 1:
                if (imgAd != null && txtAd != null) {
                    imgAd.setImageResource(2131231968);
                    txtAd.setText(getResources().getString(R.string.premium_item_text_2));
                }
                break;
            case 2:
                if (imgAd != null && txtAd != null) {
                    imgAd.setImageResource(2131231969);
                    txtAd.setText(getResources().getString(R.string.premium_item_text_3));
                }
                break;
            case 3:
                if (imgAd != null && txtAd != null) {
                    imgAd.setImageResource(2131231970);
                    txtAd.setText(getResources().getString(R.string.premium_item_text_4));
                }
                break;
            case 4:
                if (imgAd != null && txtAd != null) {
                    imgAd.setImageResource(2131231971);
                    txtAd.setText(getResources().getString(R.string.premium_item_text_5));
                }
                break;
        }

        LinearLayout closeBtn = v.findViewById(R.id.closeBtn);
        LinearLayout skipBtn = v.findViewById(R.id.skipBtn);
        LinearLayout getPremiumBtn = v.findViewById(R.id.getPremiumBtn);

        // Buttons are wired only when all three are found. closeImage is then assumed to exist for
        // the cast.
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
    }

    /**
     * With a null activity and a mode other than 1, nothing happens.
     */
    public void closeAd(Activity p_a) {
        if (openFromAd == 1) {
            EventBus.getDefault().post(new Step(7));
            EventBus.getDefault().post(new ActionEvent(0, -1));
        } else if (p_a != null) {
            AppPreferences.resetShowAdCount(p_a);
            p_a.finish();
        }
    }

    public void goPremium(Activity p_a) {
        if (openFromAd == 1) {
            EventBus.getDefault().post(new ActionEvent(1, 1));
        } else if (p_a != null) {
            AppPreferences.resetShowAdCount(p_a);
            p_a.finish();
            // new Handler() binds to the calling thread's looper, here the click's thread. Step(3)
            // is posted 150 ms after finish() has been requested.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new Step(3));
                }
            }, 150);
        }
    }
}
