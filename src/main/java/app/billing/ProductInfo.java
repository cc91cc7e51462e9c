package app.billing;

import com.android.billingclient.api.SkuDetails;

/**
 * A store product as saved locally: the course it unlocks (0 for all), its sku (also read as id
 * and product id), store details, type, period in months, expiry and auto-resume times, payment
 * status (0 unpaid, 1 paid, 2 on hold), purchase token and auto-renew flag. Details and token may
 * be null.
 */
public class ProductInfo {
    public int languageId, type, months, paymentStatus;
    public String sku, purchaseToken;
    public SkuDetails skuDetails;
    public long expiryTime, autoResumeTime;
    public boolean autoRenew;

    public ProductInfo(int languageId, String sku, SkuDetails skuDetails, int type, int months, long expiryTime, long autoResumeTime, int paymentStatus, String purchaseToken, boolean autoRenew) {
        this.languageId = languageId;
        this.sku = sku;
        this.skuDetails = skuDetails;
        this.type = type;
        this.months = months;
        this.expiryTime = expiryTime;
        this.autoResumeTime = autoResumeTime;
        this.paymentStatus = paymentStatus;
        this.purchaseToken = purchaseToken;
        this.autoRenew = autoRenew;
    }

    public String getSku() {
        return sku;
    }

    public String getId() {
        return sku;
    }

    public String getProductId() {
        return sku;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public SkuDetails getDetails() {
        return skuDetails;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public int getMonths() {
        return months;
    }

    public int getPeriodMonths() {
        return months;
    }

    public int getDuration() {
        return months;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public long getAutoResumeTime() {
        return autoResumeTime;
    }

    public int getPaymentStatus() {
        return paymentStatus;
    }

    public int getPurchaseCount() {
        return paymentStatus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
