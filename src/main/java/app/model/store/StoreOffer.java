package app.model.store;

import java.util.ArrayList;

import app.billing.ProductInfo;

/**
 * A subscription offer of the store: title, discount label, pack type (1 monthly price, 2 and 4
 * other price layouts, 3 free trial), whether it is already subscribed, and its packs.
 */
public class StoreOffer {
    public String title, discount;
    public int packType;
    public boolean subscribed;
    public ArrayList<ProductInfo> packs;

    public StoreOffer(String title, String discount, int packType, boolean subscribed, ArrayList<ProductInfo> packs) {
        this.title = title;
        this.discount = discount;
        this.packType = packType;
        this.subscribed = subscribed;
        this.packs = packs;
    }

    public String getTitle() {
        return title;
    }

    public String getDiscount() {
        return discount;
    }

    public int getPackType() {
        return packType;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public ArrayList<ProductInfo> getPacks() {
        return packs;
    }
}
