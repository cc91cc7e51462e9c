package notifications;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import app.billing.ProductInfo;
import app.onboarding.DeepLinkTrialFragment;
import app.onboarding.OneTimeOfferFragment;
import app.onboarding.OneTimeOfferFragment2;
import app.progress3.SettingsStore;
import app.util.AppPreferences;
import app.util.AppUtils;
import media.MediaAssets;

/**
 * The user's price region and the time-limited ("hot") offer. The region is read from the currency
 * the store prices come in (recorded by updatePrices): 0 unknown, 1 US dollar markets, 2 euro,
 * 3 pound and other Western European currencies, 5 Asia-Pacific, 7 markets with lower prices (the
 * other currencies). The callers: 0 leaves the store layout to remote config, 1 and 5 put the
 * lifetime product first, 7 gets the hot upgrade offer (PromoDialogManager.showUpgradeDialog).
 * A hot offer runs for 24 hours from startOffer with its discount; it offers the lifetime product
 * with that discount.
 */
public class RegionDetector {
    private static final long OFFER_DURATION = 24L * 60L * 60L * 1000L;
    private static final String[] LIFETIME_SKUS = {
            "com.fel.one.premium.lifetime", "com.fel.premium.lifetime.30off", "com.fel.premium.lifetime.50off"};

    private final Context context;
    private Runnable onFinishListener;

    public RegionDetector(Context context) {
        this.context = context;
    }

    public void setOnFinishListener(Runnable onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * Records the currency of the loaded store prices.
     */
    public void updatePrices(ArrayList<ProductInfo> products) {
        if (products == null) return;
        for (ProductInfo product : products) {
            if (product.getSkuDetails() != null) {
                AppPreferences.getPreferences(context).edit()
                        .putString("store_currency", product.getSkuDetails().getPriceCurrencyCode()).apply();
                return;
            }
        }
    }

    public int getRegionCode() {
        String currency = AppPreferences.getPreferences(context).getString("store_currency", "");
        switch (currency) {
            case "":
                return 0;
            case "USD":
            case "CAD":
            case "AUD":
            case "NZD":
                return 1;
            case "EUR":
                return 2;
            case "GBP":
            case "CHF":
            case "NOK":
            case "SEK":
            case "DKK":
                return 3;
            case "JPY":
            case "KRW":
            case "SGD":
            case "HKD":
            case "TWD":
                return 5;
            default:
                return 7;
        }
    }

    /**
     * Starts a hot offer with the given discount in percent.
     */
    public void startOffer(int discount) {
        AppPreferences.setHotOffer(context, AppUtils.currentTimeMillis());
        AppPreferences.setHotOfferDiscount(context, discount);
        AppPreferences.setHotOfferState(context, true);
    }

    /**
     * A hot offer started less than 24 hours ago and was not closed.
     */
    public boolean hasOffer() {
        long start = AppPreferences.getHotOffer(context);
        return start > 0 && AppPreferences.isHotOfferState(context) && AppUtils.currentTimeMillis() - start < OFFER_DURATION;
    }

    public int getDiscount() {
        return hasOffer() ? AppPreferences.getHotOfferDiscount(context) : 0;
    }

    /**
     * The lifetime product the running offer sells (30 or 50 percent off); null without an offer.
     */
    public String getOfferId() {
        if (!hasOffer()) return null;
        return getDiscount() >= 50 ? "com.fel.premium.lifetime.50off" : "com.fel.premium.lifetime.30off";
    }

    public boolean isOfferAvailable() {
        String offerId = getOfferId();
        return offerId != null && AppPreferences.isNotPurchased(context, offerId);
    }

    /**
     * A lifetime product was bought.
     */
    public boolean isPurchased() {
        Set<String> purchases = AppPreferences.getUserPurchases(context);
        if (purchases == null) return false;
        for (String sku : LIFETIME_SKUS) {
            if (purchases.contains(sku)) return true;
        }
        return false;
    }

    /**
     * Promotions go to users of a known region who own no lifetime product and are not premium,
     * once: PromoDialogManager.showPromoMessage counts each showing under PROMO_KEY.
     */
    public boolean isEligible() {
        return getRegionCode() != 0 && !isPurchased()
                && AppPreferences.getTutorialCount(context, MediaAssets.PROMO_KEY, -1) < 1
                && !SettingsStore.getInstance(context).isPremium(AppUtils.getCurrentCourseId(context));
    }

    /**
     * The offer notification starts the hot offer with the discount it was sent with (30 percent
     * when it came without one).
     */
    public void handleOfferNotification() {
        int discount = AppPreferences.getOneSignalDiscount(context);
        startOffer(discount > 0 ? discount : 30);
    }

    /**
     * Shows the offer screen for the product (against its regular product, the id without the
     * ".30off"/".50off" ending) in the container. The finish listener runs right away when the
     * prices are not available; the screen itself resumes start-up when it closes.
     */
    public void show(final FragmentActivity activity, int containerId, String productId) {
        ArrayList<ProductInfo> products = SettingsStore.getInstance(activity)
                .getSubscriptions(new ArrayList<>(Arrays.asList(productId == null ? null : productId.replaceAll("\\.[0-9]+off$", ""), productId)));

        if (productId == null || products == null || products.size() < 2 || activity.getSupportFragmentManager().isStateSaved()) {
            // Posted, so a listener set right after this call still runs.
            new Handler(Looper.getMainLooper()).post(this::finish);
            return;
        }

        // The trial (a product without a discount ending) has its own screen, as have the lifetime
        // products; the other subscriptions are set against their regular subscription.
        Fragment fragment;
        if (productId.contains(".lifetime")) {
            OneTimeOfferFragment2 lifetime = new OneTimeOfferFragment2();
            lifetime.setRegularSku(products.get(0).getSkuDetails());
            lifetime.setOfferSku(products.get(1).getSkuDetails());
            fragment = lifetime;
        } else if (products.get(0).getProductId().equals(productId)) {
            DeepLinkTrialFragment trial = new DeepLinkTrialFragment();
            trial.setProduct(products.get(1));
            fragment = trial;
        } else {
            OneTimeOfferFragment offer = new OneTimeOfferFragment();
            offer.setProduct(products.get(0));
            offer.setSelectedProduct(products.get(1));
            fragment = offer;
        }
        // Each offer screen resumes start-up itself when it closes (MessageEvent 9), so the finish
        // listener is not run for it as well: start-up would go on twice.
        activity.getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();
    }

    private void finish() {
        if (onFinishListener != null) {
            onFinishListener.run();
        }
    }
}
