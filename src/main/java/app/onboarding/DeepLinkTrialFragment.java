/*
 * Shows a subscription trial offer for a single product and starts its purchase. The product must
 * be set through setProduct before the view is created; otherwise nothing is filled in and no
 * handlers are bound. The skip text, the back key and a completed purchase all go through
 * closeWithEvent, which posts MessageEvent(9) at once and removes the fragment a second later. The
 * OK button and the price container share one click callback. That callback sets the
 * BillingManager purchase listener and then requests the purchase.
 */
package app.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;

import org.greenrobot.eventbus.EventBus;

import java.text.NumberFormat;

import app.billing.ProductInfo;
import app.events.MessageEvent;
import app.signin.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import com.android.billingclient.api.BillingResult;
import dialogs.InfoDialog;

/**
 * Deep-link trial offer screen: subscribes via the Play Billing Library.
 */
public class DeepLinkTrialFragment extends Fragment {
    /**
     * Read in onViewCreated and again on each purchase click; it must be non-null before the view
     * is created for the offer to be set up.
     */
    public ProductInfo product;

    public void setProduct(ProductInfo product) {
        this.product = product;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_deep_link_handler_trial_layout, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Back is handled on the root view, which takes focus first, so a released back key
            // closes the offer through the same delayed path as skip.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeWithEvent();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (product != null) {
            setupOffer(view);
            // Records the offer with the current time and product id; the last argument is 0 here,
            // while OneTimeOfferFragment passes its computed discount.
            AppPreferences.setDeepLinkOffer(getContext(), AppUtils.currentTimeMillis(), product.getProductId(), 0);
        }
    }

    public final void popSelf() {
        if (getActivity() != null) {
            // commitAllowingStateLoss lets the removal go through even when it runs after the
            // activity has saved its state, which the 1 s delay makes possible.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * MessageEvent(9) is posted at once, and the fragment is removed 1 s later. popSelf checks getActivity()
     * again at that point.
     */
    public final void closeWithEvent() {
        if (getActivity() != null) {
            EventBus.getDefault().post(new MessageEvent(9));

            // The Handler binds to the calling thread's looper, here the main thread, so popSelf
            // runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    popSelf();
                }
            }, 1000);
        }
    }

    public final void setupOffer(View view) {
        TextView skipTitle = view.findViewById(R.id.one_time_offer_skip_title);
        TextView messageText = view.findViewById(R.id.one_time_offer_text_view);
        // 6000 is formatted with the default locale's grouping, for example "6,000" in English.
        messageText.setText(getString(R.string.one_time_offer_text_5, NumberFormat.getInstance().format(6000L)));

        new ClickBinder(skipTitle, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                closeWithEvent();
                return false;
            }
        });

        TextView offerText = view.findViewById(R.id.one_time_offer_price_at_bottom);
        // The bottom text is filled from the product's SKU details, with how often that price is
        // charged: the months named in its id (12month: a year).
        int months = AppUtils.getSubscriptionType(product.getProductId());
        // Example: 12 months picks the yearly text with the price, 1 picks the monthly text, and 3
        // picks the plural text with the price and 3.
        offerText.setText(months == 12 ? getString(R.string.deep_link_trial_offer_text_2, product.getSkuDetails().getPrice())
                : months == 1 ? getString(R.string.deep_link_trial_offer_text_2_month, product.getSkuDetails().getPrice())
                : getString(R.string.deep_link_trial_offer_text_2_months, product.getSkuDetails().getPrice(), months));

        ClickBinder.ClickCallback click = new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                BillingManager billingManager = BillingManager.getInstance(getContext());
                // The listener is set on each click, just before purchase is requested, so the
                // result of this purchase reaches this fragment.
                billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                    @Override
                    public void onPurchased(Purchase purchase) {
                        // Trial logging happens only when the host is a BaseSignInActivity; the
                        // offer is closed either way.
                        if(getContext() != null && getContext() instanceof BaseSignInActivity) {
                            ((BaseSignInActivity) getContext()).logTrialSubscribed();
                        }
                        closeWithEvent();
                    }

                    @Override
                    public void onError(BillingResult result) {
                        // response code 1: the user cancelled the purchase
                        if (getContext() != null && result.getResponseCode() != 1) {
                            // The error dialog shows BillingResult's debug message inside the
                            // message string.
                            new InfoDialog().showInfo(getContext(), getResources().getString(R.string.dialog_wrong_title),
                                    getResources().getString(R.string.dialog_wrong_message, result.getDebugMessage()));
                        }
                    }
                });

                // The product's own SKU details are purchased, the same ones whose price appears
                // in the bottom text.
                billingManager.purchase(getActivity(), product.getSkuDetails());

                return false;
            }
        };

        new ClickBinder(view.findViewById(R.id.one_time_offer_button_ok), true).bind(click);
        new ClickBinder(view.findViewById(R.id.one_time_offer_price_container), true).bind(click);
    }
}
