package app.models;

import com.android.billingclient.api.SkuDetails;

/**
 * One paywall offer: type (1 monthly, 2 yearly, 3 lifetime), store details, price text, an extra
 * label (old price or note, null if none), discount percent and whether it is selected.
 */
public class OfferItem {
    public int type, discount;
    public SkuDetails skuDetails;
    public String price, label;
    public boolean selected;

    public OfferItem(int type, SkuDetails skuDetails, String price, boolean selected) {
        this.type = type;
        this.skuDetails = skuDetails;
        this.price = price;
        this.selected = selected;
    }

    public OfferItem(int type, SkuDetails skuDetails, String price, String label, int discount, boolean selected) {
        this(type, skuDetails, price, selected);
        this.label = label;
        this.discount = discount;
    }

    public int getType() {
        return type;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getPrice() {
        return price;
    }

    public String getLabel() {
        return label;
    }

    public int getDiscount() {
        return discount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
