/*
 * Serializable billing product keyed by a SKU, with a type, the Play Billing SkuDetails, a price
 * string and owned and subscribed flags. A product can link to a parent and a child product, and
 * getDisplayPrice walks these links to choose which price to show. The price, ownership, links and
 * purchase token can change after construction through setters. purchaseTime has no setter, so it
 * keeps its default unless the public field is assigned.
 */
package app.progress2;

import com.android.billingclient.api.SkuDetails;

import java.io.Serializable;

public class Product implements Serializable {

    public int type;
    public String sku;
    public Product parent;
    public Product child;
    public SkuDetails details;
    public String price;
    public boolean owned;
    public boolean subscribed;
    public String purchaseToken;
    /**
     * 0 while the purchase time is not known.
     */
    public long purchaseTime;

    public Product(int type, String sku, SkuDetails details, String price, boolean owned, boolean subscribed) {
        this.type = type;
        this.sku = sku;
        this.details = details;
        this.price = price;
        this.owned = owned;
        this.subscribed = subscribed;
    }

    public Product(int type, String sku, Product parent, Product child, SkuDetails details, String price, boolean owned, boolean subscribed) {
        this.type = type;
        this.sku = sku;
        this.parent = parent;
        this.child = child;
        this.details = details;
        this.price = price;
        this.owned = owned;
        this.subscribed = subscribed;
    }

    public int getType() {
        return type;
    }

    public Product getParent() {
        return parent;
    }

    public Product getChild() {
        return child;
    }

    /**
     * Prefers the child's display price, then the parent's, then this product's own price. Each
     * linked product resolves its own price the same way, recursively. For example, with a child
     * priced "2.99" the result is "2.99" even if this price is "4.99". With no child and a parent
     * whose chain yields null, it falls back to this price, which may itself be null.
     */
    public String getDisplayPrice() {
        if (child != null && child.getDisplayPrice() != null) {
            return child.getDisplayPrice();
        } else if (parent != null && parent.getDisplayPrice() != null) {
            return parent.getDisplayPrice();
        } else {
            return price;
        }
    }

    public String getSku() {
        return sku;
    }

    public SkuDetails getDetails() {
        return details;
    }

    public String getPrice() {
        return price;
    }

    public boolean isOwned() {
        return owned;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setParent(Product parent) {
        this.parent = parent;
    }

    public void setChild(Product child) {
        this.child = child;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
