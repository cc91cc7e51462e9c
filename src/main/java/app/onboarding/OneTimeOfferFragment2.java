/*
 * Presents a one-time discount: the offer SKU's price next to the regular SKU's price struck
 * through, with the discount percent, and buys the offer SKU on tap. Both SKUs must be set through
 * the setters before the view is created, or the views stay unfilled. The close text, the back key
 * and a completed purchase all go through finishOffer, which posts an event and removes the
 * fragment one second later. On view destruction a rate alarm is scheduled if an exit dialog was
 * requested and nothing was bought.
 */
package app.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;

import org.greenrobot.eventbus.EventBus;

import app.util.AppUtils;
import app.util.ClickBinder;
import app.util.AppPreferences;
import dialogs.InfoDialog;
import app.events.MessageEvent;
import notifications.NotificationScheduler;

import java.text.NumberFormat;

public class OneTimeOfferFragment2 extends Fragment {

    /**
     * Discounted and regular products. Both must be non-null before onViewCreated for the offer to
     * be filled in.
     */
    public SkuDetails offerSku, regularSku;
    /**
     * Set on a completed purchase and read in onDestroyView to skip the rate alarm.
     */
    public boolean purchased = false;
    /**
     * When true, leaving without buying schedules a rate alarm in onDestroyView.
     */
    public boolean showExitDialog = false;

    //SETTERS
    public void setShowExitDialog(boolean showExitDialog) {
        this.showExitDialog = showExitDialog;
    }

    public void setOfferSku(SkuDetails offerSku){
        this.offerSku = offerSku;
    }

    public void setRegularSku(SkuDetails regularSku){
        this.regularSku = regularSku;
    }

    //ON CREATE
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_deep_link_handler_layout_lifetime, container, false);
    }

    //DESTROY VIEW
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // purchased is set before finishOffer removes the fragment, so a bought offer does not
        // schedule the alarm here.
        if(showExitDialog && !purchased){
            new NotificationScheduler().scheduleRateAlarm(getActivity());
        }
        // Brings back the bottom navigation when the host is a MainActivity.
        if(getContext() != null && getContext() instanceof MainActivity){
            ((MainActivity)getContext()).showBottomNavigation();
        }
    }

    //RESUME
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable and focused to receive key events. It is set up in
            // onResume so focus is requested again whenever the fragment resumes.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of back is acted on, so one press calls finishOffer once.
                    // Returning true stops that event from being handled further.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        finishOffer();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    //ON VIEW CREATED
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If either SKU is missing, the layout shows as inflated, with no prices and no click
        // handlers.
        if(regularSku != null && offerSku != null){
            bindOfferViews(view);
        }
    }

    //CLOSE OFFER
    public final void closeFragment(){
        if(getActivity() != null){
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, which the delayed call from finishOffer can run into.
            getActivity().getSupportFragmentManager().beginTransaction().remove(OneTimeOfferFragment2.this).commitAllowingStateLoss();
        }
    }

    //FINISH OFFER
    public final void finishOffer(){
        if(getActivity() != null){
            // Event code 9 is posted at once; the fragment itself is removed 1000 ms later.
            EventBus.getDefault().post(new MessageEvent(9));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeFragment();
                }
            }, 1000);
        }
    }

    //OFFER BIND
    public final void bindOfferViews(View view) {

        TextView closeOfferText = (TextView) view.findViewById(R.id.one_time_offer_skip_title);

        TextView lifeTimeInfoText = (TextView) view.findViewById(R.id.one_time_offer_text_view);
        NumberFormat nf = NumberFormat.getInstance();

        // NumberFormat uses the default locale, so the number is grouped for that locale, for
        // example "6,000" in US English.
        lifeTimeInfoText.setText(getString(R.string.one_time_offer_text_5, nf.format(6000)));

        new ClickBinder(closeOfferText, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                finishOffer();
                return false;
            }
        });

        // One time offer prices
        TextView newPrice = (TextView) view.findViewById(R.id.one_time_offer_price_text_top_2);
        // setTextSize takes sp by default, so the pixel dimension is converted to sp first.
        newPrice.setTextSize(AppUtils.pxToSp(getResources().getDimensionPixelSize(R.dimen.medium_text_size)));
        newPrice.setText(offerSku.getPrice());

        TextView oldPrice = (TextView) view.findViewById(R.id.one_time_offer_price_text_top_4);
        SpannableString spanString = new SpannableString(regularSku.getPrice());
        // The strikethrough spans the whole regular price, from index 0 to its length.
        spanString.setSpan(new StrikethroughSpan(), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        oldPrice.setText(spanString);

        // One time offer discount percent
        TextView percent = (TextView) view.findViewById(R.id.one_time_offer_price_text_percent);
        int procent = AppUtils.getDiscountPercent(regularSku, offerSku);
        // A percent of 0 leaves the layout's own text; 40, for example, is shown as "-40%".
        if(procent != 0){
            percent.setText(("-"+procent+"%"));
        }

        // Stores the current time, the offer SKU id and the percent each time the offer views are
        // bound.
        AppPreferences.setDeepLinkOffer(getContext(), AppUtils.currentTimeMillis(), offerSku.getSku(), procent);

        // One callback shared by the button and the price container, so tapping either one buys
        // the offer SKU.
        ClickBinder.ClickCallback purchaseClick = new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                BillingManager billingManager = BillingManager.getInstance(getContext());
                billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                    @Override
                    public void onPurchased(Purchase purchase) {
                        purchased = true;
                        finishOffer();
                    }
                    @Override
                    public void onError(BillingResult billingResult) {
                        if (getContext() != null) {
                            // Response code 1 is Play Billing's user-cancelled code, so a
                            // cancelled purchase shows nothing while other errors show a dialog
                            // with the debug message.
                            if(billingResult.getResponseCode() != 1){
                                new InfoDialog().showInfo(getContext(), getResources().getString(R.string.dialog_wrong_title), getResources().getString(R.string.dialog_wrong_message, billingResult.getDebugMessage()));
                            }
                        }
                    }
                });
                billingManager.purchase(getActivity(), offerSku);
                return false;
            }
        };

        new ClickBinder(view.findViewById(R.id.one_time_offer_button_ok), true).bind(purchaseClick);
        new ClickBinder(view.findViewById(R.id.one_time_offer_price_container), true).bind(purchaseClick);
    }
}
