package app.model.store;

import app.progress2.Product;

/**
 * One row of the store list. Depending on its type it carries a purchase (subscription row) or
 * the one-course and all-courses products and subscription offers; the others stay null.
 */
public class StoreItem {
    public int type;
    public PurchaseItem purchaseItem;
    public Product oneLanguageProduct, allLanguagesProduct;
    public StoreOffer oneLanguageOffer, allLanguagesOffer;

    public StoreItem(int type, PurchaseItem purchaseItem, Product oneLanguageProduct, Product allLanguagesProduct, StoreOffer oneLanguageOffer, StoreOffer allLanguagesOffer) {
        this.type = type;
        this.purchaseItem = purchaseItem;
        this.oneLanguageProduct = oneLanguageProduct;
        this.allLanguagesProduct = allLanguagesProduct;
        this.oneLanguageOffer = oneLanguageOffer;
        this.allLanguagesOffer = allLanguagesOffer;
    }

    public int getType() {
        return type;
    }

    public PurchaseItem getPurchaseItem() {
        return purchaseItem;
    }

    public Product getOneLanguageProduct() {
        return oneLanguageProduct;
    }

    public Product getAllLanguagesProduct() {
        return allLanguagesProduct;
    }

    public StoreOffer getOneLanguageOffer() {
        return oneLanguageOffer;
    }

    public StoreOffer getAllLanguagesOffer() {
        return allLanguagesOffer;
    }
}
