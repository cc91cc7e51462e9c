/*
 * Shows a one-time discount offer that compares a reference product with a selected discounted
 * product, and sells the selected one. Both products must be set before the view is created.
 * setupOffer then fills in the struck-through reference price, the selected price, the discount
 * percent and the bottom prices, and records the offer with its discount. Skip, the back key and a
 * successful purchase all go through closeWithEvent, which posts MessageEvent(9) and removes the
 * fragment 1 s later. When the view is destroyed, an alarm is scheduled if dismissOnDestroy is set
 * and nothing was bought, and a MainActivity host gets its bottom navigation back.
 */
package app.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;

import org.greenrobot.eventbus.EventBus;

import java.text.NumberFormat;

import app.billing.ProductInfo;
import app.events.MessageEvent;
import notifications.NotificationScheduler;
import app.signin.BaseSignInActivity;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.util.AppPreferences;
import com.android.billingclient.api.BillingResult;
import dialogs.InfoDialog;

public class OneTimeOfferFragment extends Fragment {
    /**
     * Reference product: its price is shown struck through and serves as the base of the discount
     * percent and the second bottom price.
     */
    public ProductInfo product;
    /**
     * The product actually purchased; its price and period drive most texts.
     */
    public ProductInfo selectedProduct;
    /**
     * Set only in setSelectedProduct: 6 for the 6-month id and 12 for any other id. It is passed
     * as the last formatPrice argument for both bottom prices.
     */
    public int subscriptionMonths;
    /**
     * Set in onPurchased and read in onDestroyView, so a bought offer schedules no alarm.
     */
    public boolean purchased = false;
    public boolean dismissOnDestroy = false;

    public void setProduct(ProductInfo product) {
        this.product = product;
    }

    public void setDismissOnDestroy(boolean dismissOnDestroy) {
        this.dismissOnDestroy = dismissOnDestroy;
    }

    /**
     * The product must be non-null because its id is read at once; the comparison ignores case.
     */
    public void setSelectedProduct(ProductInfo product) {
        this.selectedProduct = product;
        if (product.getProductId().equalsIgnoreCase("com.fel.all.subscription.6month.50off")) {
            subscriptionMonths = 6;
        } else {
            subscriptionMonths = 12;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_deep_link_handler_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The alarm is scheduled only when dismissOnDestroy was set and no purchase succeeded in
        // this fragment.
        if (dismissOnDestroy && !purchased) {
            new NotificationScheduler().scheduleRateAlarm(getActivity());
        }

        // Bottom navigation is restored only when the host is a MainActivity.
        if (getContext() != null && (getContext() instanceof MainActivity)) {
            ((MainActivity) getContext()).showBottomNavigation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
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
        // Both products are needed; if either is missing, no text or click handler is set up.
        if (product != null && selectedProduct != null) {
            setupOffer(view);
        }
    }

    public final void popSelf() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * MessageEvent(9) is posted at once, and the fragment is removed 1 s later. popSelf checks getActivity()
     * again because it may be null by then.
     */
    public final void closeWithEvent() {
        if (getActivity() != null) {
            EventBus.getDefault().post(new MessageEvent(9));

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
        messageText.setText(getString(R.string.one_time_offer_text_5, NumberFormat.getInstance().format(6000L)));

        new ClickBinder(skipTitle, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                closeWithEvent();
                return false;
            }
        });

        // If formatting throws, discount stays null and the first top price keeps whatever the
        // layout holds. The last formatPrice argument is 1 here, against subscriptionMonths
        // further down.
        SpannableString discount = null;
        TextView oneTimeOfferPriceTop_1 = view.findViewById(R.id.one_time_offer_price_text_top_1);
        try {
            discount = new SpannableString(AppUtils.formatPrice(getActivity(), product.getSkuDetails().getPriceCurrencyCode(), product.getSkuDetails().getPriceAmountMicros(), 1));
            // The strikethrough covers the whole formatted reference price.
            discount.setSpan(new StrikethroughSpan(), 0, discount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }
        if (discount != null) {
            oneTimeOfferPriceTop_1.setText(discount);
        }

        TextView oneTimeOfferPriceTop_2 = view.findViewById(R.id.one_time_offer_price_text_top_2);
        oneTimeOfferPriceTop_2.setText(AppUtils.getPriceText(getContext(), selectedProduct.getSkuDetails()));

        TextView oneTimeOfferPriceTop_3 = view.findViewById(R.id.one_time_offer_price_text_top_3);
        // The 6-month id picks text 11 and any other id picks text 10, matching how
        // subscriptionMonths is chosen.
        oneTimeOfferPriceTop_3.setText(selectedProduct.getProductId().equalsIgnoreCase("com.fel.all.subscription.6month.50off") ? R.string.one_time_offer_text_11 : R.string.one_time_offer_text_10);


        TextView oneTimeOfferPercent = view.findViewById(R.id.one_time_offer_price_text_percent);
        int discountPercent = AppUtils.getDiscountPercent(getContext(), product.getSkuDetails(), selectedProduct.getSkuDetails());
        // The percent text is set only for a positive discount, for example "-50%" for 50;
        // otherwise the view keeps its layout text.
        if (discountPercent > 0) {
            oneTimeOfferPercent.setText("-" + discountPercent + "%");
        }

        // Stored whatever its value, including 0 or a negative percent, along with the selected id
        // and the current time.
        AppPreferences.setDeepLinkOffer(getContext(), AppUtils.currentTimeMillis(), selectedProduct.getProductId(), discountPercent);

        TextView oneTimeAtBottom = view.findViewById(R.id.one_time_offer_price_at_bottom);
        // Both prices are formatted over subscriptionMonths: the selected one from getPriceAmount
        // and the reference one from raw micros. The 6-month id picks the 6-month string.
        // getActivity() must be non-null here.
        oneTimeAtBottom.setText(selectedProduct.getProductId().equalsIgnoreCase("com.fel.all.subscription.6month.50off")
                ? getActivity().getString(R.string.one_time_offer_6m_bottom_prices,
                AppUtils.formatPrice(getActivity(), selectedProduct.getSkuDetails().getPriceCurrencyCode(), AppUtils.getPriceAmount(getContext(), selectedProduct.getSkuDetails()), subscriptionMonths),
                AppUtils.formatPrice(getActivity(), product.getSkuDetails().getPriceCurrencyCode(), product.getSkuDetails().getPriceAmountMicros(), subscriptionMonths))
                : getActivity().getString(R.string.one_time_offer_bottom_prices,
                AppUtils.formatPrice(getActivity(), selectedProduct.getSkuDetails().getPriceCurrencyCode(), AppUtils.getPriceAmount(getContext(), selectedProduct.getSkuDetails()), subscriptionMonths),
                AppUtils.formatPrice(getActivity(), product.getSkuDetails().getPriceCurrencyCode(), product.getSkuDetails().getPriceAmountMicros(), subscriptionMonths)));


        // The OK button and the price container share this callback. The purchase listener is set
        // on the BillingManager instance before purchase is requested.
        ClickBinder.ClickCallback click = new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                BillingManager billingManager = BillingManager.getInstance(getContext());
                billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                    @Override
                    public void onPurchased(Purchase purchase) {
                        // Set before closeWithEvent, so onDestroyView, which runs after the
                        // delayed removal, sees the purchase and skips the alarm.
                        purchased = true;
                        if(getContext() != null && getContext() instanceof BaseSignInActivity) {
                            ((BaseSignInActivity) getContext()).logTrialSubscribed();
                        }
                        closeWithEvent();
                    }

                    @Override
                    public void onError(BillingResult result) {
                        // response code 1: the user cancelled the purchase
                        if (getContext() != null && result.getResponseCode() != 1) {
                            new InfoDialog().showInfo(getContext(), getResources().getString(R.string.dialog_wrong_title),
                                    getResources().getString(R.string.dialog_wrong_message, result.getDebugMessage()));
                        }
                    }
                });

                // The selected product is bought, not the reference product.
                billingManager.purchase(getActivity(), selectedProduct.getSkuDetails());

                return false;
            }
        };

        new ClickBinder(view.findViewById(R.id.one_time_offer_button_ok), true).bind(click);
        new ClickBinder(view.findViewById(R.id.one_time_offer_price_container), true).bind(click);

    }
}
