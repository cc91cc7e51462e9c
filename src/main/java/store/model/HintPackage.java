package store.model;

import com.android.billingclient.api.SkuDetails;

/**
 * A hint pack: bought in the store (details, price text, easy and smart hint counts) or with
 * flowers (flower price and hint count). Fields not given stay 0 or null.
 */
public class HintPackage {
    public SkuDetails skuDetails;
    public String priceText;
    public int easyCount, hints, flowers;

    public HintPackage(SkuDetails skuDetails, String priceText, int easyCount, int hints) {
        this.skuDetails = skuDetails;
        this.priceText = priceText;
        this.easyCount = easyCount;
        this.hints = hints;
    }

    public HintPackage(int flowers, int hints) {
        this.flowers = flowers;
        this.hints = hints;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public SkuDetails getDetails() {
        return skuDetails;
    }

    public String getPriceText() {
        return priceText;
    }

    public int getEasyCount() {
        return easyCount;
    }

    public int getHints() {
        return hints;
    }

    public int getHintCount() {
        return hints;
    }

    public int getFlowers() {
        return flowers;
    }
}
