/*
 * Shows a timed subscription offer. showOffer sets up the Dialog and asks BillingManager for two
 * subscriptions; only when exactly two come back does it show the dialog and fill it through
 * bindOfferViews. bindOfferViews prices the yearly plan against the monthly one and starts a
 * 24-hour CountdownTimer that closes the offer when it runs out. It also wires the close and
 * purchase buttons. Closing, purchasing and cancelling each call the optional listener's onClosed
 * and stop the timer. A purchase then starts billing for the yearly product, and a completed
 * purchase is posted to the default EventBus. createDismissCallback swaps in a new Dialog and runs
 * showOffer again.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;
import com.norvotix.widgets.textview.TextViewCustom;

import app.billing.ProductInfo;

import app.events.Progress;
import app.signin.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.util.CountdownTimer;

import app.events.MessageEvent;

import com.android.billingclient.api.BillingResult;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class OfferDialog {
    public Context context;
    public Dialog dialog;
    public OfferListenerHolder listenerHolder;
    /**
     * Created in bindOfferViews and null until the products load, which is why every stop call
     * checks it first.
     */
    public CountdownTimer countdownTimer;

    /**
     * The context must be an Activity for showOffer and a FragmentActivity for purchasing.
     */
    public OfferDialog(Context context) {
        this.dialog = new Dialog(context);
        this.context = context;
    }

    /**
     * A null product does nothing.
     */
    public final void launchPurchase(final Context c, final ProductInfo productInfo) {
        BillingManager billingManager = BillingManager.getInstance(c);
        if (productInfo != null) {
            // The listener is set before the purchase starts so that the result is caught. Errors
            // are ignored.
            billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                @Override
                public void onError(BillingResult billingResult) {}

                @Override
                public void onPurchased(Purchase purchase) {
                    // On success, a Progress(1) and a PURCHASE_UPDATED MessageEvent are posted to
                    // the default EventBus for subscribers.
                    EventBus.getDefault().post(new Progress(1));
                    EventBus.getDefault().post(new MessageEvent(MessageEvent.PURCHASE_UPDATED.intValue()));
                }
            });
            // c must be a FragmentActivity, or the cast throws.
            billingManager.purchase((FragmentActivity) c, productInfo.getDetails());
        }
    }

    /**
     * Stops any running countdown before dismissing. This is also the timer's finish action and
     * the close step of the rebuild path.
     */
    public void dismissOffer() {
        if (countdownTimer != null) {
            countdownTimer.stop();
        }
        this.dialog.dismiss();
    }

    /**
     * onDismiss closes a showing offer, then rebuilds it on a fresh Dialog (the old one already has
     * content set) and shows it without animation.
     */
    public DismissListener createDismissCallback() {
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (dialog != null && dialog.isShowing()) {
                    dismissOffer();
                }

                // The rebuild runs whether or not the offer was showing. It queries the products
                // again, so the new offer appears only once they arrive.
                if (!((Activity) context).isFinishing()) {
                    dialog = new Dialog(context);
                    showOffer(false);
                }
            }
        };
    }

    /**
     * Creates the holder on first use and returns the same one after that.
     */
    public OfferListenerHolder ensureListenerHolder() {
        return (this.listenerHolder != null ? this.listenerHolder : (this.listenerHolder = new OfferListenerHolder()));
    }

    /**
     * Both products must be non-null and have details. showOffer passes list index 1 as the
     * monthly product and index 0 as the yearly one.
     */
    public final void bindOfferViews(final ProductInfo monthlyPr, final ProductInfo yearlyPr) {
        final TextView supportTxt = dialog.findViewById(R.id.supportTxt);
        final TextView bestsellerDiscount = dialog.findViewById(R.id.bestseller_discount);
        final TextView priceTotalTxt = dialog.findViewById(R.id.price_total_txt);
        final TextView priceTxt = dialog.findViewById(R.id.price_txt);
        final TextViewCustom availableTxt = dialog.findViewById(R.id.available_txt);
        final TextView subscribeButtonTxt = dialog.findViewById(R.id.subscribe_button_txt);
        final TextView perMonthTxt = dialog.findViewById(R.id.per_month_txt);
        final LinearLayout closeBtn = dialog.findViewById(R.id.close_btn);
        final LinearLayout purchaseBtn = dialog.findViewById(R.id.purchase_btn);

        String yearlyCurrency = yearlyPr.getDetails().getPriceCurrencyCode();
        String yearlyPrice = String.valueOf(AppUtils.getPriceAmount(context, yearlyPr.getDetails()));
        int yearlyMonths = yearlyPr.getPeriodMonths();

        // The support text spreads the yearly amount over 12 months, while priceTxt below uses the
        // product's own period in months.
        supportTxt.setText(this.context.getResources().getString(R.string.store_courses_unlock_support_levels,
                AppUtils.formatPrice(context, yearlyCurrency, Long.parseLong(yearlyPrice), 12)));

        perMonthTxt.setText("/" + this.context.getResources().getString(R.string.month_text_singular));

        // yearly price per month against the monthly price, rounded to steps of 5%
        int discountPercent = 100 - Math.round(AppUtils.getPriceAmount(context, yearlyPr.getDetails()) / 1E06F / 12.0F / (monthlyPr.getDetails().getPriceAmountMicros() / 1E06F) * 100.0F / 5.0F) * 5;

        bestsellerDiscount.setText(this.context.getResources().getString(R.string.store_courses_bestseller_discount, discountPercent + "%"));
        subscribeButtonTxt.setText(this.context.getResources().getString(R.string.store_courses_subscribe_title));
        priceTxt.setText(AppUtils.formatPrice(context, yearlyCurrency, Long.parseLong(yearlyPrice), yearlyMonths));
        priceTotalTxt.setText(AppUtils.getPriceText(context, yearlyPr.getDetails()));

        long time = AppPreferences.getOfferStartTime(context);
        // 24 × 60 × 60 × 1000 = 86,400,000 ms. The product is computed in int, which this value
        // fits, and is then added to the long start time.
        long endTime = time + 24 * 60 * 60 * 1000;

        countdownTimer = new CountdownTimer(context, availableTxt, time, endTime);
        // On finish the offer closes through dismiss, so neither the cancel listener nor onClosed
        // runs when the offer expires.
        countdownTimer.setListener(new CountdownTimer.CountdownListener() {
            @Override
            public void onFinish() {
                dismissOffer();
            }
        });
        countdownTimer.start();

        // The back key cancels, because outside taps are turned off. Cancelling notifies onClosed
        // and stops the timer; the Dialog handles the dismissal itself.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if ((listenerHolder != null) && (OfferListenerHolder.getListener(listenerHolder) != null)) {
                    OfferListenerHolder.getListener(listenerHolder).onClosed();
                }
                if (countdownTimer != null) {
                    countdownTimer.stop();
                }
            }
        });

        // The close button notifies and stops the timer, then dismisses through DialogShower.
        // dismiss does not fire the cancel listener, so onClosed runs once.
        new ClickBinder(closeBtn,true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(final View v) {
                if ((listenerHolder != null) && (OfferListenerHolder.getListener(listenerHolder) != null)) {
                    OfferListenerHolder.getListener(listenerHolder).onClosed();
                }
                if (countdownTimer != null) {
                    countdownTimer.stop();
                }
                new DialogShower().show(false, dialog);
                return false;
            }
        });

        // onClosed is called before the purchase flow starts, and billing is launched for the
        // yearly product only.
        new ClickBinder(purchaseBtn,true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(final View v) {
                if ((listenerHolder != null) && (OfferListenerHolder.getListener(listenerHolder) != null)) {
                    OfferListenerHolder.getListener(listenerHolder).onClosed();
                }
                if (countdownTimer != null) {
                    countdownTimer.stop();
                }
                new DialogShower().show(false, dialog);
                launchPurchase(context, yearlyPr);
                return false;
            }
        });
    }

    public void setOfferListener(OfferListener offerListener) {
        OfferListenerHolder.setListener(ensureListenerHolder(), offerListener);
    }

    /**
     * When isShow is true, the offer is shown through DialogShower; when false, it is shown
     * directly. Either way it is shown only after the products arrive.
     */
    public void showOffer(final boolean isShow) {
        if (!(((Activity) context).isFinishing())) {
            // requestWindowFeature has to come before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_hot_offer_layout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }

            final LinearLayout descriptionContainer = dialog.findViewById(R.id.descriptionContainer);
            AppUtils.bindStoreHeader(context, descriptionContainer, false, false, 0, false, false);

            RelativeLayout switcherContainer = dialog.findViewById(R.id.switcherContainer);
            // The null check lets the layout leave out the switcher.
            if (switcherContainer != null) {
                switcherContainer.setVisibility(View.GONE);
            }

            // The presentation is logged only when the host is a BaseSignInActivity.
            if(context instanceof BaseSignInActivity){
                ((BaseSignInActivity) context).logPresentOffer("Premium Hot Offer");
            }

            BillingManager billingManager = BillingManager.getInstance(context);
            // The callback is set before the query so that the answer is caught. An error leaves
            // the dialog unshown.
            billingManager.setSubscriptionCallback(new BillingManager.SubscriptionCallback() {
                @Override
                public void onError(String message) {
                }

                @Override
                public void onSuccess(ArrayList<ProductInfo> productInfos) {
                    // Checked again because the answer arrives later, when the activity may be
                    // finishing.
                    if (!((Activity) context).isFinishing()) {
                        // Exactly two products are needed; any other count leaves the offer
                        // unshown. The dialog is shown first, and then its views are filled.
                        if (productInfos != null && !productInfos.isEmpty() && productInfos.size() == 2) {
                            if (isShow) {
                                new DialogShower().show(true, dialog);
                            } else {
                                dialog.show();
                            }
                            // Index 1 is treated as monthly and index 0 as yearly, so the order of
                            // the returned list decides the prices.
                            bindOfferViews(productInfos.get(1), productInfos.get(0));
                        }
                    }
                }
            });

            List<String> subscriptionList = new ArrayList<>();
            subscriptionList.add("com.fel.all.subscription.12month.30off");
            subscriptionList.add("com.fel.all.subscription.1month");
            // The answer comes back through the callback set above.
            billingManager.querySubscriptions(subscriptionList);
        }
    }

    public static class OfferListenerHolder {
        public OfferListener listener;

        public static OfferListener getListener(OfferListenerHolder offerListener) {
            return offerListener.listener;
        }

        public static OfferListener setListener(OfferListenerHolder listenerHolder, OfferListener listener) {
            // Assigns the new listener and returns it in one expression.
            return listenerHolder.listener = listener;
        }
    }

    /**
     * This class ignores the boolean result.
     */
    public interface OfferListener {
        boolean onClosed();
    }
}
