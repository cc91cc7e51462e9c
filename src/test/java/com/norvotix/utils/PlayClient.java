package com.norvotix.utils;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.AppUtils;

/**
 * Test code only: Play as a user without purchases meets it, put in place of BillingManager's
 * client. It is connected, offers the lifetime products and the hint packs (in-app) and the
 * subscriptions, each at $9.99, answering only the ids it is asked for and has, later on the main
 * thread as the library does; it keeps what it is asked (details of a type and their count, the
 * history of a type) and the product whose purchase it is asked to start.
 */
public class PlayClient extends BillingClient {
    private static final String[] IN_APP = {"com.fel.one.premium.lifetime", "com.fel.premium.lifetime",
            "com.fel.premium.lifetime.30off", "com.fel.premium.lifetime.50off", "com.fel.all.gamepackage",
            "com.fel.all.gamepackage1", "com.fel.all.gamepackage2", "com.fel.all.gamepackage3", "com.fel.all.gamepackage4"};

    public final List<String> asked = new ArrayList<>();
    public String started;

    /** Puts a new client into the app's BillingManager. */
    public static PlayClient install(android.content.Context context) throws Exception {
        PlayClient play = new PlayClient();
        java.lang.reflect.Field client = BillingManager.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(BillingManager.getInstance(context), play);
        return play;
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    @Override public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(ok()); }
    @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<String> has = params.getSkuType().equals(SkuType.SUBS) ? AppUtils.getSubscriptionSkus() : java.util.Arrays.asList(IN_APP);
        List<SkuDetails> found = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                if (has.contains(sku)) {
                    found.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + params.getSkuType() + "\",\"price\":\"$9.99\","
                            + "\"price_amount_micros\":9990000,\"price_currency_code\":\"USD\",\"title\":\"Premium\",\"description\":\"\""
                            + (params.getSkuType().equals(SkuType.SUBS) ? ",\"subscriptionPeriod\":\"P1Y\"" : "") + "}"));
                }
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        asked.add(params.getSkuType() + " " + params.getSkusList().size());
        later(() -> listener.onSkuDetailsResponse(ok(), found));
    }
    @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
        asked.add(type + " history");
        later(() -> listener.onPurchaseHistoryResponse(ok(), Collections.emptyList()));
    }
    @Override public Purchase.PurchasesResult queryPurchases(String type) {
        return new Purchase.PurchasesResult(ok(), Collections.emptyList());
    }
    @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) { }
    // The details the flow was built with (the library's accessor for them has no plain name).
    @Override public BillingResult launchBillingFlow(android.app.Activity activity, BillingFlowParams params) {
        started = params.zzj().get(0).getSku();
        return ok();
    }
    @Override public int getConnectionState() { return BillingClient.ConnectionState.CONNECTED; }
    @Override public BillingResult isFeatureSupported(String feature) { return ok(); }
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { }
    @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { }
    @Override public void endConnection() { }
    @Override public void launchPriceChangeConfirmationFlow(android.app.Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { }
    @Override public boolean isReady() { return true; }
}
