/*
 * Wraps the Play Billing client and a legacy billing library to load product prices, run purchases
 * and restore owned items into a shared SettingsStore, and reports results through optional
 * callbacks. One instance is shared through getInstance. queryInAppProducts and querySubscriptions
 * each open a connection, fetch SKU details, save them and request purchase history;
 * onPurchaseHistoryResponse then matches current purchases against the stored products. New
 * purchases arrive in onPurchasesUpdated, are signature-checked, may be validated on a server, and
 * are then acknowledged or consumed in processPurchase. The integer mode decides whether purchase
 * records are also saved to the store, and errors go through reportError to the callback for that
 * product type.
 */
package com.norvotix.utils;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.norvotix.turkish.R;
import com.google.firebase.auth.FirebaseAuth;

import auth.AuthResult;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import app.progress3.FlowerWallet;
import app.progress3.SettingsStore;
import app.progress2.Product;
import app.progress2.Thresholds;
import notifications.RegionDetector;
import app.signin.BaseSignInActivity;
import app.billing.ProductInfo;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.bolts.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

/**
 * Used for Billing Setup and In App Purchase in order to load Life Time purchase Price and Subscription Price etc..
 */

public class BillingManager implements PurchasesUpdatedListener, PurchaseHistoryResponseListener {

    /**
     * Held weakly so the shared instance does not keep an activity alive. Every use reads it again
     * with get(), and getInstance and setContext swap in the latest caller's context.
     */
    private WeakReference<Context> contextRef;
    private Callbacks callbacks;
    private PurchaseListenerHolder purchaseListenerHolder;
    private BillingClient billingClient;
    /**
     * Created by the first getInstance call and reused afterwards, so the billing client and the
     * cached products persist across screens.
     */
    private static BillingManager instance;
    /**
     * Subscription SKUs last passed to querySubscriptions. onPurchaseHistoryResponse falls back to
     * AppUtils.getSubscriptionSkus() while this is still null.
     */
    private List<String> skus;
    /**
     * Cached in-app products, built from SKU details in queryInAppProducts or as placeholders in
     * recordLifetimePurchase. lifeTimeProduct carries the 30off tier as its child and the 50off
     * tier as its parent, and their tokens decide what applyPurchases saves.
     */
    private Product lifeTimeProduct, gamePackageProduct;
    /**
     * Created only by startBillingSetup, and only when legacy billing is enabled.
     */
    private BillingProcessor billingHelper;
    /**
     * Overwritten by every getInstance call. When it equals 2, purchase records and legacy imports
     * are saved to the store, queryInAppProducts requests purchase history instead of reporting
     * prices, and subscription lists go through RegionDetector first.
     */
    private int mode;
    private SettingsStore dataStore;

    public BillingManager(Context context, int mode) {
        this.contextRef = new WeakReference<>(context);
        this.mode = mode;
        // The client uses this object as its purchase listener, so every purchase update from the
        // library lands in onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        this.dataStore = SettingsStore.getInstance(context);
    }

    /**
     * Defaults to mode 1. Because getInstance reassigns the mode on every call, this also moves a
     * shared instance out of mode 2.
     */
    public static BillingManager getInstance(Context context) {
        return getInstance(context, 1);
    }

    /**
     * Only the first call builds the instance with the given context. Later calls replace only the
     * weak context reference and the mode, so the billing client keeps the context it was built
     * with.
     */
    public static BillingManager getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new BillingManager(context, mode);
        } else {
            instance.setContext(context);
        }

        instance.mode = mode;
        return instance;
    }

    public void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /*Refresh data*/
    public void refresh() {
        // Check if the context is available before attempting to refresh

        if (this.contextRef.get() != null) {
            // The in-app query starts before the refresh callback is installed, since that
            // callback is read only inside the query's asynchronous callbacks.
            queryInAppProducts(AppUtils.getInAppSkus(this.contextRef.get()));
            // Drives the second step of a refresh. queryInAppProducts calls onFailure after saving
            // lifetime prices, which starts the subscription query; reportError for IN_APP calls
            // onSuccess, which ends the refresh without querying subscriptions. Both clear the
            // callback so later queries do not repeat the step. The game-package branch calls
            // neither, so the callback stays set.
            setRefreshCallback(new RefreshCallback() {
                @Override
                public void onSuccess() {
                    callbacks.setRefreshCallback(null);
                }

                @Override
                public void onFailure() {
                    querySubscriptions(AppUtils.getSubscriptionSkus());
                    callbacks.setRefreshCallback(null);
                }
            });
        }
    }

    /*Get life time price, game package price*/
    public void queryInAppProducts(List<String> skuList) {
        // Each call opens a fresh connection, and all work happens inside onBillingSetupFinished.
        // A response code of 0 is the library's OK code.
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                      List<SkuDetails> skuDetailsList) {
                            // A null or empty details list is reported as an IN_APP error, just
                            // like a non-OK code.
                            if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                                // A result that includes any game-package SKU goes straight to the
                                // SKU callback. It builds and saves no lifetime products, skips
                                // the mode 2 history query and never touches the refresh callback.
                                if (containsGamePackageSku(skuDetailsList)) {
                                    if (callbacks != null && callbacks.getSkuCallback() != null)
                                        callbacks.getSkuCallback().onSuccess(skuDetailsList);
                                } else {
                                    // set product data and set call back here
                                    Product lifeTimeOff30 = null, lifeTimeOff50 = null;
                                    // SKUs are matched case-insensitively. The base lifetime SKU
                                    // becomes lifeTimeProduct, and its two discount tiers are held
                                    // for linking below. The game-package product's first argument
                                    // is the current course id, held in coins.
                                    for (SkuDetails details : skuDetailsList) {
                                        if (details.getSku().equalsIgnoreCase("com.fel.premium.lifetime"))
                                            lifeTimeProduct = new Product(0, details.getSku(), null, null, details, null, false, false);
                                        if (details.getSku().equalsIgnoreCase("com.fel.premium.lifetime.30off"))
                                            lifeTimeOff30 = new Product(0, details.getSku(), details, null, false, false);
                                        if (details.getSku().equalsIgnoreCase("com.fel.premium.lifetime.50off"))
                                            lifeTimeOff50 = new Product(0, details.getSku(), details, null, false, false);
                                        if (AppUtils.isGamePackageSku(details.getSku())) {
                                            int coins = AppUtils.getCurrentCourseId(contextRef.get());
                                            gamePackageProduct = new Product(coins, details.getSku(), null, null, details, null, false, false);
                                        }

                                        new StringBuilder().append(details.getOriginalJson()).append(mode);
                                    }

                                    // Tiers are linked only when the base lifetime SKU was
                                    // returned; a discount tier returned without it is dropped.
                                    if (lifeTimeProduct != null) {
                                        lifeTimeProduct.setChild(lifeTimeOff30);
                                        lifeTimeProduct.setParent(lifeTimeOff50);
                                    }

                                    // saveProduct runs even when no lifetime SKU matched in this
                                    // response, in which case lifeTimeProduct keeps whatever it
                                    // held before this call.
                                    dataStore.saveProduct(lifeTimeProduct);
                                    if (gamePackageProduct != null)
                                        dataStore.saveProduct(gamePackageProduct);

                                    // In mode 2 prices are not reported. Instead, stored purchase
                                    // data for the current course may be cleared and purchase
                                    // history is requested, so onPurchaseHistoryResponse rebuilds
                                    // ownership. In other modes the raw details and the lifetime
                                    // product go to the SKU and details callbacks.
                                    if (mode == 2) {
                                        // The reset needs all three conditions: legacy billing
                                        // enabled, AppUtils asking for a reset, and the current
                                        // course session not at level 5.
                                        if (AppUtils.isLegacyBillingEnabled(contextRef.get()) && AppUtils.shouldResetPurchases(contextRef.get()) && dataStore.getSession(AppUtils.getCurrentCourseId(contextRef.get())).getLevel() != 5) {
                                            dataStore.updatePurchase(null, null);
                                            dataStore.resetLanguageData(AppUtils.getCurrentCourseId(contextRef.get()));
                                        }
                                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, BillingManager.this);
                                    } else {
                                        if (callbacks != null && callbacks.getSkuCallback() != null)
                                            callbacks.getSkuCallback().onSuccess(skuDetailsList);
                                        if (callbacks != null && callbacks.getDetailsCallback() != null)
                                            callbacks.getDetailsCallback().onSuccess(lifeTimeProduct);
                                    }

                                    // This fires in both modes once products are saved. In mode 2,
                                    // a refresh therefore starts its subscription query while the
                                    // in-app history request is still pending.
                                    if (callbacks != null && callbacks.getRefreshCallback() != null)
                                        callbacks.getRefreshCallback().onFailure();

                                }
                            } else {
                                reportError(ProductType.IN_APP, "Error Code " + billingResult.getResponseCode());
                            }
                        }
                    });
                } else {
                    reportError(ProductType.IN_APP, "Billing Service Not Work Correct! Error Code: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is reported like a failed setup; no reconnection is
                // attempted here.
                reportError(ProductType.IN_APP, "Billing Service Disconnected");
            }
        });
    }

    /*Get monthly yearly subscription price*/
    public void querySubscriptions(List<String> skuList) {
        // Kept so that the history response reads the same SKU list back from the store.
        skus = skuList;
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    new StringBuilder().append(billingResult.getResponseCode()).append("");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                      List<SkuDetails> skuDetailsList) {
                            new StringBuilder().append("onSkuDetailsResponse: ").append(billingResult.getResponseCode());
                            // As on the in-app path, a non-OK code or an empty list is reported as
                            // an error, here under SUBSCRIPTIONS.
                            if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                                ArrayList<ProductInfo> list = new ArrayList<>();
                                for (SkuDetails details : skuDetailsList) {
                                    details.toString();
                                    int coins = 0;
                                    // Language SKUs take the current course id in coins, and other
                                    // SKUs take 0. The subscription type comes from
                                    // AppUtils.getSubscriptionType for each SKU.
                                    if (AppUtils.isLanguageSku(details.getSku()))
                                        coins = AppUtils.getCurrentCourseId(contextRef.get());
                                    ProductInfo productInfo = new ProductInfo(coins, details.getSku(), details, 1, AppUtils.getSubscriptionType(details.getSku()), 0L, 0L, 0, null, false);
                                    list.add(productInfo);
                                }

                                // In mode 2, RegionDetector.updatePrices receives the same list
                                // object before saveSubscriptions stores it.
                                if (mode == 2) {
                                    new RegionDetector(contextRef.get()).updatePrices(list);
                                    SettingsStore.getInstance(contextRef.get());
                                }

                                dataStore.saveSubscriptions(list);
                                // Saving first lets onPurchaseHistoryResponse read these
                                // ProductInfo entries back from the store and attach purchase
                                // tokens to them.
                                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, BillingManager.this);

                            } else {
                                reportError(ProductType.SUBSCRIPTIONS, "Error Code " + billingResult.getResponseCode());
                            }
                            // Runs after every details response, success or error, so the legacy
                            // ownership import follows each subscription query whose setup
                            // succeeded.
                            startBillingSetup();
                        }
                    });
                } else {
                    reportError(ProductType.SUBSCRIPTIONS, "Billing Service Not Work Correct! Error Code: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                reportError(ProductType.SUBSCRIPTIONS, "Billing Service Disconnected");
            }
        });
    }

    /**
     * Checks the five game-package SKUs case-insensitively; a single match anywhere in the list
     * returns true.
     */
    private boolean containsGamePackageSku(List<SkuDetails> skuDetailsList) {
        for (SkuDetails details : skuDetailsList) {
            if (details.getSku().equalsIgnoreCase("com.fel.all.gamepackage") ||
                    details.getSku().equalsIgnoreCase("com.fel.all.gamepackage1") ||
                    details.getSku().equalsIgnoreCase("com.fel.all.gamepackage2") ||
                    details.getSku().equalsIgnoreCase("com.fel.all.gamepackage3") ||
                    details.getSku().equalsIgnoreCase("com.fel.all.gamepackage4"))
                return true;
        }
        return false;
    }

    /*for life time, game package,  buy pro*/
    public void purchase(FragmentActivity activity, SkuDetails details) {
        // A null activity makes the call do nothing. Without a signed-in user, an anonymous
        // sign-in runs first because the user id becomes the account id on the billing flow. If
        // sign-in fails, the purchase is not launched and no listener is told.
        if (activity != null) {
            new StringBuilder().append("|").append(details.getSku()).append("| ").append(details.getType());
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            if (firebaseAuth.getCurrentUser() == null) {
                firebaseAuth.signInAnonymously().addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            launchBillingFlow(activity, firebaseAuth.getUid(), details);
                        } else {
                            task.getException();
                        }
                    }
                });
            } else {
                launchBillingFlow(activity, firebaseAuth.getUid(), details);
            }
        }
    }

    /**
     * Opens a new connection for each launch and builds the flow parameters inside the setup
     * callback.
     */
    private void launchBillingFlow(Activity activity, String uid, SkuDetails details) {
        if (activity != null) {
            this.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        ProductInfo oldSubscription = findUpgradeableSubscription(details.getSku());
                        // When buying a subscription while findUpgradeableSubscription returns
                        // one, the old purchase token is passed along with the new details. Ids in
                        // getTimeProrationSkus() get proration mode 1, all others get 2.
                        BillingFlowParams.Builder builder = details.getType().equalsIgnoreCase(BillingClient.SkuType.SUBS) && oldSubscription != null ?
                                BillingFlowParams.newBuilder()
                                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                .setOldSkuPurchaseToken(oldSubscription.getPurchaseToken())
                                                .setReplaceSkusProrationMode(!AppUtils.getTimeProrationSkus().contains(details.getSku()) ? 2 : 1)
                                                .build())
                                        .setObfuscatedAccountId(uid)
                                        .setObfuscatedProfileId(AppUtils.getProfileId(contextRef.get(), details.getSku()))
                                        .setSkuDetails(details) :
                                BillingFlowParams.newBuilder()
                                        .setObfuscatedAccountId(uid)
                                        .setObfuscatedProfileId(AppUtils.getProfileId(contextRef.get(), details.getSku()))
                                        .setSkuDetails(details);
                        // The returned code only says whether the purchase screen could be shown.
                        // The result of the purchase itself arrives later in onPurchasesUpdated.
                        int code = billingClient
                                .launchBillingFlow(activity, builder.build()).getResponseCode();

                        // A failed launch is reported to the server only for non-consumable SKUs.
                        // The listener's onError receives billingResult from the setup step, not
                        // the launch code.
                        if (code != 0) {
                            if (!AppUtils.isConsumableSku(details.getSku()))
                                reportPaymentFailure(code);
                            if (purchaseListenerHolder != null && purchaseListenerHolder.getListener() != null)
                                purchaseListenerHolder.getListener().onError(billingResult);
                        }

                    } else {
                        // A setup failure is handled the same way, with the setup code as the
                        // reported error.
                        if (!AppUtils.isConsumableSku(details.getSku()))
                            reportPaymentFailure(billingResult.getResponseCode());
                        if (purchaseListenerHolder != null && purchaseListenerHolder.getListener() != null)
                            purchaseListenerHolder.getListener().onError(billingResult);
                    }
                    new StringBuilder().append(billingResult.getResponseCode()).append("");
                }

                // A disconnect during launch is ignored, so neither the listener nor the server
                // hears of it.
                @Override
                public void onBillingServiceDisconnected() {

                }
            });

        }
    }

    /*Purchase*/
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        new StringBuilder().append("onPurchasesUpdated: ").append(billingResult.getResponseCode()).append(" ");
        // Only OK results are processed. Purchases whose signature fails verification are skipped
        // without notice.
        if (billingResult.getResponseCode() == 0) { /*Success*/
            if (purchases != null && !purchases.isEmpty()) {
                dataStore = SettingsStore.getInstance(contextRef.get());
                for (Purchase p : purchases) {
                    if (verifySignature(p.getOriginalJson(), p.getSignature())) {
                        // Only the first SKU of each purchase is inspected. Consumable,
                        // game-package and in-app SKUs have their token saved and are validated on
                        // the server before processing; all other SKUs go straight to
                        // processPurchase.
                        if (AppUtils.isConsumableSku(p.getSkus().get(0)) || AppUtils.isGamePackageSku(p.getSkus().get(0)) || AppUtils.getInAppSkus(contextRef.get()).contains(p.getSkus().get(0))) {
                            AppPreferences.savePurchaseToken(contextRef.get(), p.getSkus().get(0), p.getPurchaseToken());
                            AppUtils.validatePurchase(contextRef.get(), p.getSkus().get(0), p.getPurchaseToken(),
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // If the weak context is gone when the response
                                            // arrives, the purchase is left unprocessed.
                                            if (contextRef.get() != null) {
                                                AppPreferences.markPurchaseValidated(contextRef.get(), p.getSkus().get(0));
                                                processPurchase(p);
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // On a validation error the saved validation state is
                                            // reset, and the listener receives the original OK
                                            // billingResult.
                                            if (contextRef.get() != null) {
                                                AppPreferences.resetValidationState(contextRef.get());
                                                if (purchaseListenerHolder != null && purchaseListenerHolder.getListener() != null)
                                                    purchaseListenerHolder.getListener().onError(billingResult);
                                            }
                                        }
                                    });
                        } else {
                            processPurchase(p);
                        }
                    }
                }
            }
        } else {
            // One consumable SKU anywhere in the list is enough to suppress the server failure
            // report. The listener is told in every case.
            boolean hasImportantPurchase = false;
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase p : purchases) {
                    if (AppUtils.isConsumableSku(p.getSkus().get(0))) {
                        hasImportantPurchase = true;
                    }
                }
            }
            if (!hasImportantPurchase)
                reportPaymentFailure(billingResult.getResponseCode());
            if (purchaseListenerHolder != null && purchaseListenerHolder.getListener() != null)
                purchaseListenerHolder.getListener().onError(billingResult);
        }
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
        // Non-OK history results go to reportError as ALL, which reaches the subscription, details
        // and SKU callbacks.
        if (billingResult.getResponseCode() == 0) {
            new StringBuilder().append("onPurchaseHistoryResponse: ").append(billingResult.getResponseCode());
            dataStore = SettingsStore.getInstance(contextRef.get());
            if (list != null && !list.isEmpty()) {
                // Every history SKU is added to the user purchase set; tracked SKUs are also added
                // to the tracked set.
                for (PurchaseHistoryRecord pr : list) {
                    if (AppUtils.getTrackedSkus().contains(pr.getSkus().get(0))) {
                        AppPreferences.addTrackedSku(contextRef.get(), pr.getSkus().get(0));
                    }
                    AppPreferences.addUserPurchase(contextRef.get(), pr.getSkus().get(0));

                    new StringBuilder().append("onPurchaseHistoryResponse: ").append(pr.getOriginalJson());
                }
                // Offer start time and trial state are reset to 0 when the matching 12-month SKUs
                // are not recorded as purchased.
                if (AppPreferences.isNotPurchased(contextRef.get(), "com.fel.all.subscription.12month.30off")) {
                    AppPreferences.setOfferStartTime(contextRef.get(), 0L);
                }
                if (AppPreferences.isNotPurchased(contextRef.get(), "com.fel.all.subscription.12month")) {
                    AppPreferences.setTrialOffer(contextRef.get(), 0);
                }

                new StringBuilder().append("77777 ").append(getSkuType(list.get(0)));
            }
            // The first record's SKU picks the branch. A null list, an empty list or a first SKU
            // that is a subscription leads to the subscription branch; anything else leads to the
            // in-app branch. A mixed history is therefore handled by one branch only.
            if (list != null && !list.isEmpty() && getSkuType(list.get(0)).equalsIgnoreCase(BillingClient.SkuType.INAPP)) {
                // queryPurchases returns the cached current in-app purchases synchronously, unlike
                // the history call that led here.
                List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                if (purchases != null && !purchases.isEmpty()) {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = purchases.get(i);
                        // A purchase with a saved token is validated on the server again when
                        // validation is enabled, and skipped when it is not. A purchase without a
                        // saved token is handled after signature verification instead.
                        String token = AppPreferences.getPurchaseToken(contextRef.get(), purchase.getSkus().get(0));
                        if (token != null && !token.isEmpty()) {
                            if (AppUtils.isValidationEnabled(contextRef.get())) {
                                String sku = purchase.getSkus().get(0);
                                AppPreferences.resetValidationState(contextRef.get());
                                // index captures i for the asynchronous response. applyPurchases
                                // runs when the response for the last purchase arrives, so with
                                // purchases A and B only B's validation response saves the
                                // products.
                                final int index = i;
                                AppUtils.validatePurchase(contextRef.get(), sku, token,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                if (contextRef.get() != null) {
                                                    AppPreferences.markPurchaseValidated(contextRef.get(), sku);
                                                    handleConsumable(purchase);
                                                    // Only this validated path awards game coins. The
                                                    // path below acknowledges, consumes and records
                                                    // purchases but awards no coins.
                                                    awardGameCoins(purchase);
                                                    recordLifetimePurchase(purchase);

                                                    if (index == purchases.size() - 1)
                                                        applyPurchases(purchases);
                                                }
                                            }
                                        },
                                        null);
                            }
                        } else {
                            if (verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                                handleConsumable(purchase);
                                recordLifetimePurchase(purchase);
                            }
                            // applyPurchases runs at the last index whether or not that purchase's
                            // signature verified.
                            if (i == purchases.size() - 1)
                                applyPurchases(purchases);
                        }
                    }
                }
            } else {
                List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
                Purchase currentPurchase = null;
                // Only the first current subscription is treated as the active one, and only if
                // its signature verifies.
                if (purchases != null && !purchases.isEmpty() && verifySignature(purchases.get(0).getOriginalJson(), purchases.get(0).getSignature())) {
                    currentPurchase = purchases.get(0);
                }

                ArrayList<ProductInfo> productInfos = dataStore.getSubscriptions(skus == null ? AppUtils.getSubscriptionSkus() : skus);
                if (currentPurchase != null) {
                    for (ProductInfo info : productInfos) {
                        // The matching stored ProductInfo gets the purchase token. For language
                        // SKUs it also gets the language id parsed from the profile id; a missing
                        // profile id and a -1 from parseLanguageId both give 0.
                        if (info != null && info.getSku().equalsIgnoreCase(currentPurchase.getSkus().get(0))) {
                            if (currentPurchase.getAccountIdentifiers() != null) {
                                new StringBuilder().append(currentPurchase.getAccountIdentifiers().getObfuscatedAccountId()).append(" ").append(currentPurchase.getAccountIdentifiers().getObfuscatedProfileId());
                            }
                            if (AppUtils.isLanguageSku(info.getSku())) {
                                int coins = 0;
                                if (currentPurchase.getAccountIdentifiers() != null && currentPurchase.getAccountIdentifiers().getObfuscatedProfileId() != null)
                                    coins = AppUtils.parseLanguageId(currentPurchase.getAccountIdentifiers().getObfuscatedProfileId());

                                if (coins == -1)
                                    coins = 0;
                                info.setLanguageId(coins);
                            }
                            info.setPurchaseToken(currentPurchase.getPurchaseToken());
                            new StringBuilder().append(mode).append(" ").append(info.getSku()).append(" ");
                        }
                    }

                    // The list is saved and the purchase acknowledged only when a current purchase
                    // exists; otherwise the stored list is left unchanged.
                    dataStore.saveSubscriptions(productInfos);
                    acknowledgePurchase(currentPurchase);
                }

                // In mode 2 every verified subscription purchase is stored, not just the first.
                if (mode == 2) {

                    if (purchases != null && !purchases.isEmpty()) {
                        for (Purchase p : purchases) {
                            if (verifySignature(p.getOriginalJson(), p.getSignature()))
                                dataStore.savePurchase(p);
                        }
                    }
                }

                // The callback receives the stored list even when no current purchase matched, in
                // which case this call attached no tokens.
                if (callbacks != null && callbacks.getSubscriptionCallback() != null)
                    callbacks.getSubscriptionCallback().onSuccess(productInfos);
            }

            // Logs paid unsubscribes at most once. This happens only if the logged flag is unset,
            // the check is not disabled, some active subscription SKUs are remembered, and the
            // store reports no active subscription for the current course. The flag is then set,
            // and each remembered SKU containing .subscription. is logged through the context as a
            // BaseSignInActivity. Any exception here is swallowed, so it cannot stop history
            // handling.
            try {
                if (!AppPreferences.isUnsubscribeLogged(contextRef.get()) && !AppPreferences.isUnsubscribeCheckDisabled(contextRef.get())) {
                    Set<String> hashSet = AppPreferences.getActiveSubscriptionSkus(contextRef.get());
                    if (hashSet != null && hashSet.size() > 0 && !SettingsStore.getInstance(contextRef.get()).hasActiveSubscription(AppUtils.getCurrentCourseId(contextRef.get()))) {
                        AppPreferences.setUnsubscribeLogged(contextRef.get());
                        for (String pr : hashSet) {
                            if (pr.contains(".subscription.")) {
                                ((BaseSignInActivity) contextRef.get()).logPaidUnsubscribe(pr);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        } else {
            reportError(ProductType.ALL, String.valueOf(billingResult.getResponseCode()));
        }

    }


    /**
     * Cached products are persisted only once a purchase token is attached. The game package needs
     * its own token; the lifetime product needs a token on itself or on either discount tier.
     */
    private void applyPurchases(List<Purchase> purchases) {
        dataStore = SettingsStore.getInstance(contextRef.get());
        if (gamePackageProduct != null && gamePackageProduct.getPurchaseToken() != null) {
            dataStore.saveProduct(gamePackageProduct);
        }
        if (lifeTimeProduct != null && (lifeTimeProduct.getPurchaseToken() != null || (lifeTimeProduct.getChild() != null && lifeTimeProduct.getChild().getPurchaseToken() != null) || (lifeTimeProduct.getParent() != null && lifeTimeProduct.getParent().getPurchaseToken() != null))) {
            dataStore.saveProduct(lifeTimeProduct);
        }

        // In mode 2 the verified purchases are saved as well. The details callback fires only when
        // the lifetime product is marked owned.
        if (mode == 2) {
            if (!purchases.isEmpty()) {
                for (Purchase p : purchases) {
                    if (verifySignature(p.getOriginalJson(), p.getSignature()))
                        dataStore.savePurchase(p);
                }
            }
        }
        if (lifeTimeProduct != null && lifeTimeProduct.isOwned() && callbacks != null && callbacks.getDetailsCallback() != null)
            callbacks.getDetailsCallback().onSuccess(lifeTimeProduct);
    }

    /**
     * Attaches a current purchase to the cached products. When a cache is still null, for example
     * before any price query, a placeholder with id "0" is created so the token has somewhere to
     * go.
     */
    private void recordLifetimePurchase(Purchase purchase) {
        // Register life time purchase
        if (AppUtils.isLifetimeSku(purchase.getSkus().get(0)) || AppUtils.isGamePackageSku(purchase.getSkus().get(0))) {
            if (gamePackageProduct == null)
                gamePackageProduct = new Product(0, "0", null, null, null, null, true, false);
            if (lifeTimeProduct == null)
                lifeTimeProduct = new Product(0, "0", null, null, null, null, true, false);
            if (purchase.getSkus().get(0).equalsIgnoreCase("com.fel.premium.lifetime")) {
                lifeTimeProduct.setPurchaseToken(purchase.getPurchaseToken());
            }
            // Tier tokens are set only if queryInAppProducts already linked the tiers.
            // Placeholders have no tiers, so a discount-tier purchase then only sets the owned
            // flag.
            if (purchase.getSkus().get(0).equalsIgnoreCase("com.fel.premium.lifetime.30off") && lifeTimeProduct.getChild() != null) {
                lifeTimeProduct.getChild().setPurchaseToken(purchase.getPurchaseToken());
            }
            if (purchase.getSkus().get(0).equalsIgnoreCase("com.fel.premium.lifetime.50off") && lifeTimeProduct.getParent() != null) {
                lifeTimeProduct.getParent().setPurchaseToken(purchase.getPurchaseToken());
            }
            // Set for every lifetime or game-package SKU that reaches this point, so a
            // game-package purchase alone also marks lifeTimeProduct as owned.
            lifeTimeProduct.setOwned(true);
            if (AppUtils.isGamePackageSku(purchase.getSkus().get(0))) {
                // The profile id set at launch carries a language id, which is stored as the game
                // package's type. A missing profile id gives 0, and a -1 from parseLanguageId is
                // also stored as 0.
                int coins = purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedProfileId() != null ?
                        AppUtils.parseLanguageId(purchase.getAccountIdentifiers().getObfuscatedProfileId()) : 0;

                gamePackageProduct.setType(coins == -1 ? 0 : coins);
                gamePackageProduct.setPurchaseToken(purchase.getPurchaseToken());
                gamePackageProduct.setOwned(true);

            }
        }
    }

    /**
     * Returns the first stored subscription with a non-zero purchase count and SKU details;
     * launchBillingFlow then replaces that subscription. Returns null when nothing is stored or no
     * entry qualifies.
     */
    private ProductInfo findUpgradeableSubscription(String skuToPurchase) {

        ArrayList<ProductInfo> productInfos = SettingsStore.getInstance(contextRef.get()).getSubscriptions(AppUtils.getSubscriptionSkus());
        if (productInfos != null && !productInfos.isEmpty()) {
            for (ProductInfo info : productInfos) {
                new StringBuilder().append(info.getId()).append(" ").append(info.getPurchaseCount()).append(" ").append(info.getSkuDetails().getSku());
                if (info.getPurchaseCount() != 0 && info.getSkuDetails() != null) {
                    new StringBuilder().append("oldSku: ").append(info.getSkuDetails().getSubscriptionPeriod());
                    return info;
                }
            }

        }
        return null;
    }

    /**
     * Classifies a history record by its first SKU; anything not in the subscription SKU list
     * counts as in-app.
     */
    private String getSkuType(PurchaseHistoryRecord record) {
        return AppUtils.getSubscriptionSkus().contains(record.getSkus().get(0)) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
    }

    /**
     * A null SKU or token makes this do nothing. Consuming a purchase lets the same item be bought
     * again.
     */
    public void consumePurchase(String sku, String token) {

        new StringBuilder().append(sku).append(" ").append(this.billingClient.isReady());
        if (sku != null && token != null) {
            // When already connected, it consumes at once and, on success for any of the three
            // lifetime SKUs, clears the stored lifetime purchase. The reconnecting path below
            // consumes without that clearing.
            if (this.billingClient.isReady()) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(token)
                                .build();

                this.billingClient.consumeAsync(consumeParams,
                        new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                if (billingResult.getResponseCode() == 0) {
                                    if (sku.equalsIgnoreCase("com.fel.premium.lifetime") || sku.equalsIgnoreCase("com.fel.premium.lifetime.30off") ||
                                            sku.equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
                                        SettingsStore.getInstance(contextRef.get()).clearLifetimePurchase();
                                    }

                                }
                                new StringBuilder().append("onConsumeResponse isReady: ").append(billingResult.getResponseCode()).append(" ").append(purchaseToken);
                            }
                        });
            } else {
                this.billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(token)
                                            .build();
                            billingClient.consumeAsync(consumeParams,
                                    new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                            new StringBuilder().append("onConsumeResponse ").append(billingResult.getResponseCode()).append(" ").append(purchaseToken);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });
            }
        }


    }

    /**
     * Acknowledges only purchases in state 1, the library's purchased state, that are not yet
     * acknowledged. Null purchases and other states are ignored.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (this.billingClient != null && purchase != null && purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        new StringBuilder().append("onAcknowledgePurchaseResponse: ").append(billingResult.getDebugMessage());
                    }
                };
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                this.billingClient.acknowledgePurchase(params, listener);
            }
        }
    }

    /**
     * Awards game coins based on the purchased SKU.
     */
    private void awardGameCoins(Purchase purchase) {

        // Amounts come from the remote hint prices. Each Thresholds array supplies the value used
        // as coins at index 0 and the value used as range at index 1, and both are passed to
        // addFlowers.
        Thresholds prices = (new RemoteConfigHelper()).getHintPrices(contextRef.get());
        FlowerWallet wallet = new FlowerWallet();

        int coins;
        int range;

        String sku = purchase.getSkus().get(0);
        // For example, com.fel.all.gamepackage2 gives mediumRange[0] and mediumRange[1], while a
        // SKU outside the five packages gives 100 and 50.
        switch (sku) {
            case "com.fel.all.gamepackage1":
                coins = prices.smallRange[0];
                range = prices.smallRange[1];
                break;
            case "com.fel.all.gamepackage2":
                coins = prices.mediumRange[0];
                range = prices.mediumRange[1];
                break;
            case "com.fel.all.gamepackage3":
                coins = prices.largeRange[0];
                range = prices.largeRange[1];
                break;
            case "com.fel.all.gamepackage4":
                coins = prices.maxRange[0];
                range = prices.maxRange[1];
                break;
            case "com.fel.all.gamepackage":
                coins = prices.minSteps[0];
                range = prices.minSteps[1];
                break;
            default:
                coins = 100;
                range = 50;
                break;
        }
        wallet.addFlowers(contextRef.get(), coins, range);
    }

    /**
     * Acknowledges first, then consumes only consumable SKUs, so non-consumable items are never
     * consumed here.
     */
    private void handleConsumable(Purchase purchase) {
        acknowledgePurchase(purchase);
        if (AppUtils.isConsumableSku(purchase.getSkus().get(0))) {
            consumePurchase(purchase.getSkus().get(0), purchase.getPurchaseToken());
        }
    }

    /**
     * Returns early for the listed codes and for any failure while offline, so only the remaining
     * codes reach the server function.
     */
    public void reportPaymentFailure(int errorCode) {
        if (errorCode == -3 || errorCode == 0 ||
                errorCode == 1 || errorCode == 7 ||
                errorCode == 8 || !AppUtils.isOnline(contextRef.get()))
            return;

        long timeNow = AppUtils.currentTimeMillis();

        // Reports are throttled to one per day: 60*60*24*1000 = 86,400,000 ms since the last saved
        // failure time. For example, a failure 23 hours after the last report is dropped.
        if (timeNow - AppPreferences.getLastPaymentFailTime(contextRef.get()) <= (long) 60 * 60 * 24 * 1000) {
            return;
        } else {

            new StringBuilder().append("send: ").append(errorCode);
            Map<String, Object> data = new HashMap<>();
            data.put("error_code", errorCode);
            FirebaseFunctions.getInstance()
                    .getHttpsCallable("Payment_Fail")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(Task<HttpsCallableResult> task) {
                            // The time is saved when the call completes, whether it succeeded or
                            // not, so a failed call also starts a new 24-hour quiet period.
                            AppPreferences.savePaymentFailTime(contextRef.get());
                            if (!task.isSuccessful()) {
                                new StringBuilder().append("getException: ").append(task.getException());
                                return;
                            }

                            if (task.getResult() != null && task.getResult().getData() != null)
                                new StringBuilder().append("result: ").append(task.getResult().getData().toString());
                        }
                    });
        }

    }

    /**
     * Routes an error by type. ALL reaches the subscription, details and SKU callbacks; LIFE_TIME
     * reaches only details; SUBSCRIPTIONS reaches only subscriptions; IN_APP reaches the SKU
     * callback plus the refresh callback's onSuccess.
     */
    private void reportError(ProductType type, String error) {
        new StringBuilder().append("Error: ").append(type).append(" ").append(error);
        if (type == ProductType.ALL || type == ProductType.SUBSCRIPTIONS) {
            if (callbacks != null && callbacks.getSubscriptionCallback() != null)
                callbacks.getSubscriptionCallback().onError(error);
        }
        if (type == ProductType.ALL || type == ProductType.LIFE_TIME) {
            if (callbacks != null && callbacks.getDetailsCallback() != null)
                callbacks.getDetailsCallback().onError(error);
        }
        if (type == ProductType.ALL || type == ProductType.IN_APP) {
            if (callbacks != null && callbacks.getSkuCallback() != null)
                callbacks.getSkuCallback().onError(error);
        }
        if (type == ProductType.IN_APP && callbacks != null && callbacks.getRefreshCallback() != null)
            callbacks.getRefreshCallback().onSuccess();
    }

    /**
     * Only one purchase listener is kept; a new one replaces the old, and passing null clears it.
     */
    public void setPurchaseListener(PurchaseListener listener) {
        this.ensurePurchaseListenerHolder().setListener(listener);
    }

    private void setRefreshCallback(RefreshCallback refreshCallback) {
        this.ensureCallbacks().setRefreshCallback(refreshCallback);
    }

    public void setSkuCallback(SkuCallback skuCallback) {
        this.ensureCallbacks().setSkuCallback(skuCallback);
    }

    public void setDetailsCallback(DetailsCallback detailsCallback) {
        this.ensureCallbacks().setDetailsCallback(detailsCallback);
    }

    public void setSubscriptionCallback(SubscriptionCallback subscriptionCallback) {
        this.ensureCallbacks().setSubscriptionCallback(subscriptionCallback);
    }

    /**
     * Created lazily so callers can set any subset of callbacks. Every read site still checks each
     * callback for null.
     */
    private Callbacks ensureCallbacks() {
        if (this.callbacks != null) {
            return this.callbacks;
        }
        this.callbacks = new Callbacks();
        return this.callbacks;
    }

    private PurchaseListenerHolder ensurePurchaseListenerHolder() {
        if (this.purchaseListenerHolder != null) {
            return this.purchaseListenerHolder;
        }
        this.purchaseListenerHolder = new PurchaseListenerHolder();
        return this.purchaseListenerHolder;
    }

    /**
     * ALL is used for purchase history errors and reaches every callback kind in reportError.
     */
    public enum ProductType {
        LIFE_TIME, SUBSCRIPTIONS, IN_APP, ALL
    }

    /**
     * Does nothing unless legacy billing is enabled. Each call builds and initialises a new
     * BillingProcessor with the public key resource and replaces any earlier one.
     */
    public void startBillingSetup() {
        if (AppUtils.isLegacyBillingEnabled(contextRef.get())) {
            billingHelper = new BillingProcessor(contextRef.get(), contextRef.get().getResources().getString(R.string.BASE_64_ENCODED_PUBLIC_KEY),
                    new BillingProcessor.IBillingHandler() {
                        @Override
                        public void onBillingInitialized() {
                            Callable<Boolean> billingCall =
                                    new Callable<Boolean>() {
                                        @Override
                                        public Boolean call() {
                                            // Runs through Bolts on a background thread. Its
                                            // boolean result decides whether the owned list is
                                            // read on the UI thread.
                                            return billingHelper.loadOwnedPurchasesFromGoogle();
                                        }
                                    };

                            com.facebook.bolts.Task.callInBackground(billingCall).onSuccess(new Continuation<Boolean, Object>() {
                                @Override
                                public Object then(com.facebook.bolts.Task<Boolean> task) {
                                    if (task.getResult()) {
                                        ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // billingHelper is checked again on the UI thread
                                                // because a later startBillingSetup call can replace
                                                // it.
                                                if (billingHelper != null && billingHelper.isInitialized()) {
                                                    ArrayList<String> oldSkus = new ArrayList<>(billingHelper.listOwnedProducts());
                                                    if (!oldSkus.isEmpty()) {
                                                        Set<String> oldPurchases = AppPreferences.getUserPurchases(contextRef.get());
                                                        ArrayList<PurchaseData> list = new ArrayList<>();
                                                        for (String sku : oldSkus) {
                                                            // Only SKUs not yet in the user purchase set are
                                                            // imported, and each is added to the set so it is
                                                            // imported once. Their purchase data is saved as
                                                            // legacy purchases only in mode 2.
                                                            if (oldPurchases == null || oldPurchases.isEmpty() || !oldPurchases.contains(sku)) {
                                                                AppPreferences.addUserPurchase(contextRef.get(), sku);

                                                                TransactionDetails skuDetails = billingHelper.getPurchaseTransactionDetails(sku);
                                                                if (skuDetails != null) {
                                                                    PurchaseInfo purchaseInfo = skuDetails.purchaseInfo;
                                                                    if (purchaseInfo != null) {
                                                                        PurchaseData info = purchaseInfo.purchaseData;
                                                                        if (info != null)
                                                                            list.add(info);
                                                                    }
                                                                }
                                                                new StringBuilder().append("sku: ").append(sku);
                                                            }
                                                        }

                                                        if (!list.isEmpty() && mode == 2) {
                                                            dataStore = SettingsStore.getInstance(contextRef.get());
                                                            for (PurchaseData purchase : list) {
                                                                dataStore.saveLegacyPurchase(purchase);
                                                            }
                                                        }
                                                    }
                                                }


                                            }
                                        });


                                    }
                                    return task.getResult();
                                }
                            });
                        }

                        @Override
                        public void onPurchaseHistoryRestored() {

                        }

                        @Override
                        public void onBillingError(int responseCode, Throwable e) {

                        }

                        @Override
                        public void onProductPurchased(String productId, TransactionDetails details) {

                        }

                    });
            billingHelper.initialize();
        }
    }

    /**
     * Receives the stored subscription list after a history response, or error text from
     * SUBSCRIPTIONS and ALL failures.
     */
    public interface SubscriptionCallback {
        void onSuccess(ArrayList<ProductInfo> subs);

        void onError(String msg);
    }

    /**
     * onSuccess receives the lifetime product with its discount tiers linked; onError receives
     * LIFE_TIME and ALL failures.
     */
    public interface DetailsCallback {
        void onSuccess(Product details);

        void onError(String msg);
    }

    /**
     * Receives raw in-app SKU details, including game-package results, or IN_APP and ALL errors.
     */
    public interface SkuCallback {
        void onSuccess(List<SkuDetails> skuDetailsList);

        void onError(String msg);
    }

    /**
     * onPurchased is called from processPurchase; onError is called for failed launches, failed
     * purchase updates and failed validation.
     */
    public interface PurchaseListener {
        void onPurchased(Purchase purchase);

        void onError(BillingResult billingResult);

    }

    /**
     * Used only by refresh: onFailure continues to the subscription query, and onSuccess ends the
     * refresh.
     */
    public interface RefreshCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Holds one callback of each kind, set through the public setters and read with null checks
     * everywhere.
     */
    private static class Callbacks {
        private SubscriptionCallback subscriptionCallback;
        private RefreshCallback refreshCallback;
        private DetailsCallback detailsCallback;
        private SkuCallback skuCallback;

        private SubscriptionCallback getSubscriptionCallback() {
            return this.subscriptionCallback;
        }

        private void setSubscriptionCallback(SubscriptionCallback subscriptionCallback) {
            this.subscriptionCallback = subscriptionCallback;
        }

        private DetailsCallback getDetailsCallback() {
            return this.detailsCallback;
        }

        private void setDetailsCallback(DetailsCallback detailsCallback) {
            this.detailsCallback = detailsCallback;
        }

        private SkuCallback getSkuCallback() {
            return this.skuCallback;
        }

        private void setSkuCallback(SkuCallback skuCallback) {
            this.skuCallback = skuCallback;
        }

        private RefreshCallback getRefreshCallback() {
            return this.refreshCallback;
        }

        private void setRefreshCallback(RefreshCallback refreshCallback) {
            this.refreshCallback = refreshCallback;
        }
    }

    private static class PurchaseListenerHolder {
        private PurchaseListener listener;

        private PurchaseListener getListener() {
            return this.listener;
        }

        private void setListener(PurchaseListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Verifies against the public key string resource; an IOException counts as a failed check.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            return SignatureVerifier.verifyPurchase(contextRef.get().getResources().getString(R.string.BASE_64_ENCODED_PUBLIC_KEY),
                    signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Consumables are acknowledged if needed, reported and consumed on every call. Other purchases
     * set purchase status 1 and, only when not yet acknowledged, are acknowledged, saved and
     * reported, so a repeat update for an acknowledged purchase is neither saved nor reported
     * again.
     */
    private void processPurchase(Purchase purchase) {
        if (AppUtils.isConsumableSku(purchase.getSkus().get(0))) {
            boolean needsAcknowledgement = !purchase.isAcknowledged();
            if (needsAcknowledgement) {
                acknowledgePurchase(purchase);
            }
            if (purchaseListenerHolder != null && purchaseListenerHolder.getListener() != null)
                purchaseListenerHolder.getListener().onPurchased(purchase);
            consumePurchase(purchase.getSkus().get(0), purchase.getPurchaseToken());
        } else {
            if (contextRef.get() instanceof BaseSignInActivity)
                ((BaseSignInActivity) contextRef.get()).logPaidSubscribe(purchase.getSkus().get(0));
            boolean needsAcknowledgement = !purchase.isAcknowledged();
            AppPreferences.setPurchaseStatus(contextRef.get(), 1);
            if (needsAcknowledgement) {
                acknowledgePurchase(purchase);
                dataStore.savePurchase(purchase);
                if (purchaseListenerHolder != null && purchaseListenerHolder.getListener() != null)
                    purchaseListenerHolder.getListener().onPurchased(purchase);
            }
        }
    }
}
