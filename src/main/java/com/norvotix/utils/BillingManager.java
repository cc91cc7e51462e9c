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
import com.google.firebase.functions.FirebaseFunctions;

import app.progress3.FlowerWallet;
import app.progress3.SettingsStore;
import app.progress2.Product;
import app.progress2.Thresholds;
import notifications.RegionDetector;
import app.signin.BaseSignInActivity;
import subscriptions.ProductInfo;
import app.util.AppPreferences;
import app.util.AppUtils;

import pe.l_2;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import q3.g_2;
import q3.h_2;
import q3.i_2;
import q3.j_2;

import u3.e_2;

/**
 * Used for Billing Setup and In App Purchase in order to load Life Time purchase Price and Subscription Price etc..
 */

public class BillingManager implements i_2, h_2 {

    /**
     * This is weak so the singleton does not keep an activity alive. Any get() may return null
     * once the context is released.
     */
    private WeakReference<Context> contextRef;
    private Callbacks callbacks;
    private PurchaseListenerHolder purchaseListenerHolder;
    private BillingClient billingClient;
    private static BillingManager instance;
    private List<String> skus;
    private Product lifeTimeProduct, gamePackageProduct;
    private u3.c_2 billingHelper;
    /**
     * A value of 2 enables writing purchases to the data store in the history, legacy and apply
     * paths. Other values skip those writes.
     */
    private int mode;
    private SettingsStore dataStore;

    public BillingManager(Context context, int mode) {
        this.contextRef = new WeakReference<>(context);
        this.mode = mode;
        this.billingClient = BillingClient.newBuilder(context).setListener(this).b().a();
        this.dataStore = SettingsStore.getInstance(context);
    }

    public static BillingManager getInstance(Context context) {
        return getInstance(context, 1);
    }

    /**
     * This is a single shared instance. The BillingClient is built once, with the first context.
     * Later calls only swap the weak context and overwrite mode, so getInstance(context) always
     * resets mode to 1.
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
            queryInAppProducts(AppUtils.getInAppSkus(this.contextRef.get()));
            // The callback is installed right after the asynchronous query starts, before any
            // response can arrive. A successful in-app load calls onFailure, which goes on to
            // query subscriptions. An in-app error calls onSuccess, which ends the refresh there.
            // Either way the callback clears itself, so it fires once per refresh.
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
        this.billingClient.startConnection(new q3.d_2() {
            @Override
            public void a(BillingResult billingResult) {
                if (billingResult.b() == 0) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.c()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.a(), new j_2() {
                        @Override
                        public void a(BillingResult billingResult,
                                      List<SkuDetails> skuDetailsList) {
                            if (billingResult.b() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                                // If any game package id is present, the raw list goes only to the
                                // SKU callback. No Product is built or saved, and mode 2 skips the
                                // history query.
                                if (containsGamePackageSku(skuDetailsList)) {
                                    if (callbacks != null && callbacks.getSkuCallback() != null)
                                        callbacks.getSkuCallback().onSuccess(skuDetailsList);
                                } else {
                                    // set product data and set call back here
                                    Product lifeTimeOff30 = null, lifeTimeOff50 = null;
                                    for (SkuDetails details : skuDetailsList) {
                                        if (details.g().equalsIgnoreCase("com.fel.premium.lifetime"))
                                            lifeTimeProduct = new Product(0, details.g(), null, null, details, null, false, false);
                                        if (details.g().equalsIgnoreCase("com.fel.premium.lifetime.30off"))
                                            lifeTimeOff30 = new Product(0, details.g(), details, null, false, false);
                                        if (details.g().equalsIgnoreCase("com.fel.premium.lifetime.50off"))
                                            lifeTimeOff50 = new Product(0, details.g(), details, null, false, false);
                                        if (AppUtils.isGamePackageSku(details.g())) {
                                            int coins = AppUtils.getLanguageId(contextRef.get());
                                            gamePackageProduct = new Product(coins, details.g(), null, null, details, null, false, false);
                                        }

                                        new StringBuilder().append(details.c()).append(mode);
                                    }

                                    // The discount variants hang off the lifetime product, so
                                    // without it they are not saved.
                                    if (lifeTimeProduct != null) {
                                        lifeTimeProduct.setOff30Product(lifeTimeOff30);
                                        lifeTimeProduct.setOff50Product(lifeTimeOff50);
                                    }

                                    dataStore.saveProduct(lifeTimeProduct);
                                    if (gamePackageProduct != null)
                                        dataStore.saveProduct(gamePackageProduct);

                                    // Mode 2 persists state. It may first clear the stored
                                    // purchase and language data, then ask for in-app purchase
                                    // history, whose answer arrives in b() below. Other modes hand
                                    // the loaded products straight to the callbacks.
                                    if (mode == 2) {
                                        // The reset needs all three conditions. A language whose
                                        // state is 5 keeps its data.
                                        if (AppUtils.isLegacyBillingEnabled(contextRef.get()) && AppUtils.shouldResetPurchases(contextRef.get()) && dataStore.getLanguageData(AppUtils.getLanguageId(contextRef.get())).getState() != 5) {
                                            dataStore.updatePurchase(null, null);
                                            dataStore.resetLanguageData(AppUtils.getLanguageId(contextRef.get()));
                                        }
                                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, BillingManager.this);
                                    } else {
                                        if (callbacks != null && callbacks.getSkuCallback() != null)
                                            callbacks.getSkuCallback().onSuccess(skuDetailsList);
                                        if (callbacks != null && callbacks.getDetailsCallback() != null)
                                            callbacks.getDetailsCallback().onSuccess(lifeTimeProduct);
                                    }

                                    // This is reached only for lists without a game package id.
                                    // The game package branch never touches the refresh callback,
                                    // so in that case the callback stays set.
                                    if (callbacks != null && callbacks.getRefreshCallback() != null)
                                        callbacks.getRefreshCallback().onFailure();

                                }
                            } else {
                                reportError(ProductType.IN_APP, "Error Code " + billingResult.b());
                            }
                        }
                    });
                } else {
                    reportError(ProductType.IN_APP, "Billing Service Not Work Correct! Error Code: " + billingResult.b());
                }
            }

            @Override
            public void b() {
                reportError(ProductType.IN_APP, "Billing Service Disconnected");
            }
        });
    }

    /*Get monthly yearly subscription price*/
    public void querySubscriptions(List<String> skuList) {
        // Kept for b(), which reads stored subscriptions by these ids.
        skus = skuList;
        this.billingClient.startConnection(new q3.d_2() {
            @Override
            public void a(BillingResult billingResult) {
                if (billingResult.b() == 0) {
                    new StringBuilder().append(billingResult.b()).append("");
                    SkuDetailsParams.Builder params = SkuDetailsParams.c()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.a(), new j_2() {
                        @Override
                        public void a(BillingResult billingResult,
                                      List<SkuDetails> skuDetailsList) {
                            new StringBuilder().append("onSkuDetailsResponse: ").append(billingResult.b());
                            if (billingResult.b() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                                ArrayList<ProductInfo> list = new ArrayList<>();
                                for (SkuDetails details : skuDetailsList) {
                                    details.toString();
                                    int coins = 0;
                                    if (AppUtils.isLanguageSku(details.g()))
                                        coins = AppUtils.getLanguageId(contextRef.get());
                                    ProductInfo productInfo = new ProductInfo(coins, details.g(), details, 1, AppUtils.getSubscriptionType(details.g()), 0L, 0L, 0, null, false);
                                    list.add(productInfo);
                                }

                                // In mode 2, prices pass through RegionDetector before they are
                                // saved.
                                if (mode == 2) {
                                    new RegionDetector(contextRef.get()).updatePrices(list);
                                    SettingsStore.getInstance(contextRef.get());
                                }

                                dataStore.saveSubscriptions(list);
                                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, BillingManager.this);

                            } else {
                                reportError(ProductType.SUBSCRIPTIONS, "Error Code " + billingResult.b());
                            }
                            // Runs after every details response, success or error, but not when
                            // the connection itself fails.
                            startBillingSetup();
                        }
                    });
                } else {
                    reportError(ProductType.SUBSCRIPTIONS, "Billing Service Not Work Correct! Error Code: " + billingResult.b());
                }
            }

            @Override
            public void b() {
                reportError(ProductType.SUBSCRIPTIONS, "Billing Service Disconnected");
            }
        });
    }

    private boolean containsGamePackageSku(List<SkuDetails> skuDetailsList) {
        for (SkuDetails details : skuDetailsList) {
            if (details.g().equalsIgnoreCase("com.fel.all.gamepackage") ||
                    details.g().equalsIgnoreCase("com.fel.all.gamepackage1") ||
                    details.g().equalsIgnoreCase("com.fel.all.gamepackage2") ||
                    details.g().equalsIgnoreCase("com.fel.all.gamepackage3") ||
                    details.g().equalsIgnoreCase("com.fel.all.gamepackage4"))
                return true;
        }
        return false;
    }

    /*for life time, game package,  buy pro*/
    public void purchase(FragmentActivity activity, SkuDetails details) {
        if (activity != null) {
            new StringBuilder().append("|").append(details.g()).append("| ").append(details.i());
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            // When f() is null, k() runs first, and billing starts only if its task's t() is true.
            // Otherwise nothing launches and no listener is called.
            if (firebaseAuth.f() == null) {
                firebaseAuth.k().c(activity, new pe.f_2<ah.e_2>() {
                    @Override
                    public void a(l_2<ah.e_2> task) {
                        if (task.t()) {
                            launchBillingFlow(activity, firebaseAuth.a(), details);
                        } else {
                            task.o();
                        }
                    }
                });
            } else {
                launchBillingFlow(activity, firebaseAuth.a(), details);
            }
        }
    }

    private void launchBillingFlow(Activity activity, String uid, SkuDetails details) {
        if (activity != null) {
            this.billingClient.startConnection(new q3.d_2() {
                @Override
                public void a(BillingResult billingResult) {
                    if (billingResult.b() == 0) {
                        ProductInfo oldSubscription = findUpgradeableSubscription(details.g());
                        // When buying a subscription while findUpgradeableSubscription returns
                        // one, the old details' g() and purchase token are passed along with the
                        // new details. Ids in getTimeProrationSkus() get 1 in e(), all others get
                        // 2.
                        q3.e_2.a_2 builder = details.i().equalsIgnoreCase(BillingClient.SkuType.SUBS) && oldSubscription != null ?
                                q3.e_2.e()
                                        .d(oldSubscription.getSkuDetails().g(), oldSubscription.getPurchaseToken())
                                        .e(!AppUtils.getTimeProrationSkus().contains(details.g()) ? 2 : 1)
                                        .b(uid)
                                        .c(AppUtils.getProfileId(contextRef.get(), details.g()))
                                        .f(details) :
                                q3.e_2.e()
                                        .b(uid)
                                        .c(AppUtils.getProfileId(contextRef.get(), details.g()))
                                        .f(details);
                        int code = billingClient
                                .launchBillingFlow(activity, builder.a()).b();

                        // A nonzero launch code is reported to the server, except for consumables.
                        // The listener receives the connection's billingResult, not the launch
                        // code.
                        if (code != 0) {
                            if (!AppUtils.isConsumableSku(details.g()))
                                reportPaymentFailure(code);
                            if (purchaseListenerHolder != null && purchaseListenerHolder.getListener() != null)
                                purchaseListenerHolder.getListener().onError(billingResult);
                        }

                    } else {
                        if (!AppUtils.isConsumableSku(details.g()))
                            reportPaymentFailure(billingResult.b());
                        if (purchaseListenerHolder != null && purchaseListenerHolder.getListener() != null)
                            purchaseListenerHolder.getListener().onError(billingResult);
                    }
                    new StringBuilder().append(billingResult.b()).append("");
                }

                @Override
                public void b() {

                }
            });

        }
    }

    /*Purchase*/
    @Override
    public void a(BillingResult billingResult, List<Purchase> purchases) {
        new StringBuilder().append("onPurchasesUpdated: ").append(billingResult.b()).append(" ");
        if (billingResult.b() == 0) { /*Success*/
            if (purchases != null && !purchases.isEmpty()) {
                dataStore = SettingsStore.getInstance(contextRef.get());
                for (Purchase p : purchases) {
                    // A purchase whose signature check fails is dropped without any listener call.
                    if (verifySignature(p.b(), p.e())) {
                        // For these ids the token is stored first, and server validation must
                        // succeed before processPurchase runs. On validation failure the listener
                        // receives the original billingResult of this update. Other ids are
                        // processed at once.
                        if (AppUtils.isConsumableSku(p.f()) || AppUtils.isGamePackageSku(p.f()) || AppUtils.getInAppSkus(contextRef.get()).contains(p.f())) {
                            AppPreferences.savePurchaseToken(contextRef.get(), p.f(), p.d());
                            AppUtils.validatePurchase(contextRef.get(), p.f(), p.d(),
                                    new s3.o_2.b_2<String>() {
                                        @Override
                                        public void a(String response) {
                                            if (contextRef.get() != null) {
                                                AppPreferences.markPurchaseValidated(contextRef.get(), p.f());
                                                processPurchase(p);
                                            }
                                        }
                                    },
                                    new s3.o_2.a_2() {
                                        @Override
                                        public void a(s3.t_2 error) {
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
            // Any consumable in a failed update suppresses the server report. The listener is told
            // either way.
            boolean hasImportantPurchase = false;
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase p : purchases) {
                    if (AppUtils.isConsumableSku(p.f())) {
                        hasImportantPurchase = true;
                    }
                }
            }
            if (!hasImportantPurchase)
                reportPaymentFailure(billingResult.b());
            if (purchaseListenerHolder != null && purchaseListenerHolder.getListener() != null)
                purchaseListenerHolder.getListener().onError(billingResult);
        }
    }

    @Override
    public void b(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
        if (billingResult.b() == 0) {
            new StringBuilder().append("onPurchaseHistoryResponse: ").append(billingResult.b());
            dataStore = SettingsStore.getInstance(contextRef.get());
            if (list != null && !list.isEmpty()) {
                for (PurchaseHistoryRecord pr : list) {
                    if (AppUtils.getTrackedSkus().contains(pr.d())) {
                        // Every history id goes into the purchased set. Tracked ids also go into
                        // the tracked set.
                        AppPreferences.addTrackedSku(contextRef.get(), pr.d());
                    }
                    AppPreferences.addPurchasedSku(contextRef.get(), pr.d());

                    new StringBuilder().append("onPurchaseHistoryResponse: ").append(pr.a());
                }
                // The offer time and the trial flag are reset when the matching 12-month ids are
                // absent from recorded history.
                if (!AppPreferences.hasSku(contextRef.get(), "com.fel.all.subscription.12month.30off")) {
                    AppPreferences.setOfferTime(contextRef.get(), 0L);
                }
                if (!AppPreferences.hasSku(contextRef.get(), "com.fel.all.subscription.12month")) {
                    AppPreferences.putInt(contextRef.get(), "trial", 0);
                }

                new StringBuilder().append("77777 ").append(getSkuType(list.get(0)));
            }
            // The branch is chosen by the type of the first history record alone. A first record
            // that is not a subscription id replays in-app purchases. An empty or null list goes
            // to the subscription branch. Both queryInAppProducts and querySubscriptions pass this
            // object as the history listener, so this one method answers both queries.
            if (list != null && !list.isEmpty() && getSkuType(list.get(0)).equalsIgnoreCase(BillingClient.SkuType.INAPP)) {
                List<Purchase> purchases = billingClient.g(BillingClient.SkuType.INAPP).a();
                if (purchases != null && !purchases.isEmpty()) {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = purchases.get(i);
                        // A token saved by the purchase update path means server validation is
                        // repeated here when enabled. Without a token, only the signature is
                        // checked.
                        String token = AppPreferences.getPurchaseToken(contextRef.get(), purchase.f());
                        if (token != null && !token.isEmpty()) {
                            if (AppUtils.isValidationEnabled(contextRef.get())) {
                                String sku = purchase.f();
                                // The validation state is reset before each new request.
                                AppPreferences.resetValidationState(contextRef.get());
                                final int index = i;
                                AppUtils.validatePurchase(contextRef.get(), sku, token,
                                        new s3.o_2.b_2<String>() {
                                            @Override
                                            public void a(String response) {
                                                if (contextRef.get() != null) {
                                                    AppPreferences.markPurchaseValidated(contextRef.get(), sku);
                                                    handleConsumable(purchase);
                                                    awardGameCoins(purchase);
                                                    recordLifetimePurchase(purchase);

                                                    // applyPurchases runs at most once, from the path of
                                                    // the last element. If that last purchase has a
                                                    // stored token, it runs only after that purchase
                                                    // validates, and it does not run when validation is
                                                    // disabled.
                                                    if (index == purchases.size() - 1)
                                                        applyPurchases(purchases);
                                                }
                                            }
                                        },
                                        null);
                            }
                        } else {
                            if (verifySignature(purchase.b(), purchase.e())) {
                                handleConsumable(purchase);
                                recordLifetimePurchase(purchase);
                            }
                            if (i == purchases.size() - 1)
                                applyPurchases(purchases);
                        }
                    }
                }
            } else {
                List<Purchase> purchases = billingClient.g(BillingClient.SkuType.SUBS).a();
                Purchase currentPurchase = null;
                // Only the first returned subscription is considered, and only when its signature
                // verifies. In mode 2 every verified one is also saved below.
                if (purchases != null && !purchases.isEmpty() && verifySignature(purchases.get(0).b(), purchases.get(0).e())) {
                    currentPurchase = purchases.get(0);
                }

                // Falls back to the full subscription id list when querySubscriptions has not run
                // yet.
                ArrayList<ProductInfo> productInfos = dataStore.getSubscriptions(skus == null ? AppUtils.getSubscriptionSkus() : skus);
                if (currentPurchase != null) {
                    for (ProductInfo info : productInfos) {
                        if (info != null && info.getSku().equalsIgnoreCase(currentPurchase.f())) {
                            if (currentPurchase.a() != null) {
                                new StringBuilder().append(currentPurchase.a().a()).append(" ").append(currentPurchase.a().b());
                            }
                            if (AppUtils.isLanguageSku(info.getSku())) {
                                int coins = 0;
                                if (currentPurchase.a() != null && currentPurchase.a().b() != null)
                                    coins = AppUtils.parseLanguageId(currentPurchase.a().b());

                                // A -1 from parseLanguageId is stored as 0.
                                if (coins == -1)
                                    coins = 0;
                                info.setLanguageId(coins);
                            }
                            info.setPurchaseToken(currentPurchase.d());
                            new StringBuilder().append(mode).append(" ").append(info.getSku()).append(" ");
                        }
                    }

                    dataStore.saveSubscriptions(productInfos);
                    // Acknowledged only after the updated subscriptions, including its token, are
                    // saved.
                    acknowledgePurchase(currentPurchase);
                }

                if (mode == 2) {

                    if (purchases != null && !purchases.isEmpty()) {
                        for (Purchase p : purchases) {
                            if (verifySignature(p.b(), p.e()))
                                dataStore.savePurchase(p);
                        }
                    }
                }

                if (callbacks != null && callbacks.getSubscriptionCallback() != null)
                    callbacks.getSubscriptionCallback().onSuccess(productInfos);
            }

            // Runs at most once, because the logged flag is set before the loop. The cast needs a
            // BaseSignInActivity context. Any exception in this block, including a failed cast, is
            // swallowed.
            try {
                if (!AppPreferences.isUnsubscribeLogged(contextRef.get()) && !AppPreferences.isUnsubscribeCheckDisabled(contextRef.get())) {
                    Set<String> hashSet = AppPreferences.getActiveSubscriptionSkus(contextRef.get());
                    if (hashSet != null && hashSet.size() > 0 && !SettingsStore.getInstance(contextRef.get()).hasActiveSubscription(AppUtils.getLanguageId(contextRef.get()))) {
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
            reportError(ProductType.ALL, String.valueOf(billingResult.b()));
        }

    }


    private void applyPurchases(List<Purchase> purchases) {
        dataStore = SettingsStore.getInstance(contextRef.get());
        if (gamePackageProduct != null && gamePackageProduct.getPurchaseToken() != null) {
            dataStore.saveProduct(gamePackageProduct);
        }
        // Saved when any of the three lifetime variants holds a token.
        if (lifeTimeProduct != null && (lifeTimeProduct.getPurchaseToken() != null || (lifeTimeProduct.getOff30Product() != null && lifeTimeProduct.getOff30Product().getPurchaseToken() != null) || (lifeTimeProduct.getOff50Product() != null && lifeTimeProduct.getOff50Product().getPurchaseToken() != null))) {
            dataStore.saveProduct(lifeTimeProduct);
        }

        if (mode == 2) {
            if (!purchases.isEmpty()) {
                for (Purchase p : purchases) {
                    if (verifySignature(p.b(), p.e()))
                        dataStore.savePurchase(p);
                }
            }
        }
        // The details callback fires only when recordLifetimePurchase has marked the lifetime
        // product purchased.
        if (lifeTimeProduct != null && lifeTimeProduct.isPurchased() && callbacks != null && callbacks.getDetailsCallback() != null)
            callbacks.getDetailsCallback().onSuccess(lifeTimeProduct);
    }

    /**
     * Records lifetime and game package purchases on the in-memory products, creating placeholders
     * with id "0" if the catalog was not loaded. The 30off and 50off tokens are set only when
     * those sub-products exist, which requires an earlier queryInAppProducts.
     */
    private void recordLifetimePurchase(Purchase purchase) {
        // Register life time purchase
        if (AppUtils.isLifetimeSku(purchase.f()) || AppUtils.isGamePackageSku(purchase.f())) {
            if (gamePackageProduct == null)
                gamePackageProduct = new Product(0, "0", null, null, null, null, true, false);
            if (lifeTimeProduct == null)
                lifeTimeProduct = new Product(0, "0", null, null, null, null, true, false);
            if (purchase.f().equalsIgnoreCase("com.fel.premium.lifetime")) {
                lifeTimeProduct.setPurchaseToken(purchase.d());
            }
            if (purchase.f().equalsIgnoreCase("com.fel.premium.lifetime.30off") && lifeTimeProduct.getOff30Product() != null) {
                lifeTimeProduct.getOff30Product().setPurchaseToken(purchase.d());
            }
            if (purchase.f().equalsIgnoreCase("com.fel.premium.lifetime.50off") && lifeTimeProduct.getOff50Product() != null) {
                lifeTimeProduct.getOff50Product().setPurchaseToken(purchase.d());
            }
            // This is set for game package purchases too.
            lifeTimeProduct.setPurchased(true);
            if (AppUtils.isGamePackageSku(purchase.f())) {
                int coins = purchase.a() != null && purchase.a().b() != null ?
                        AppUtils.parseLanguageId(purchase.a().b()) : 0;

                gamePackageProduct.setLanguageId(coins == -1 ? 0 : coins);
                gamePackageProduct.setPurchaseToken(purchase.d());
                gamePackageProduct.setPurchased(true);

            }
        }
    }

    /**
     * Returns the first stored subscription with a nonzero purchase count and details, or null.
     * Only that one is ever used as the old subscription.
     */
    private ProductInfo findUpgradeableSubscription(String skuToPurchase) {

        ArrayList<ProductInfo> productInfos = SettingsStore.getInstance(contextRef.get()).getSubscriptions(AppUtils.getSubscriptionSkus());
        if (productInfos != null && !productInfos.isEmpty()) {
            for (ProductInfo info : productInfos) {
                new StringBuilder().append(info.getId()).append(" ").append(info.getPurchaseCount()).append(" ").append(info.getSkuDetails().g());
                if (info.getPurchaseCount() != 0 && info.getSkuDetails() != null) {
                    new StringBuilder().append("oldSku: ").append(info.getSkuDetails().h());
                    return info;
                }
            }

        }
        return null;
    }

    private String getSkuType(PurchaseHistoryRecord record) {
        return AppUtils.getSubscriptionSkus().contains(record.d()) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
    }

    /**
     * Consuming a lifetime id clears the stored lifetime purchase only when c() was already true.
     * The reconnect path below consumes without that clearing.
     */
    public void consumePurchase(String sku, String token) {

        new StringBuilder().append(sku).append(" ").append(this.billingClient.c());
        if (sku != null && token != null) {
            if (this.billingClient.c()) {
                q3.f_2 consumeParams =
                        q3.f_2.b()
                                .b(token)
                                .a();

                this.billingClient.consumeAsync(consumeParams,
                        new g_2() {
                            @Override
                            public void a(BillingResult billingResult, String purchaseToken) {
                                if (billingResult.b() == 0) {
                                    if (sku.equalsIgnoreCase("com.fel.premium.lifetime") || sku.equalsIgnoreCase("com.fel.premium.lifetime.30off") ||
                                            sku.equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
                                        SettingsStore.getInstance(contextRef.get()).clearLifetimePurchase();
                                    }

                                }
                                new StringBuilder().append("onConsumeResponse isReady: ").append(billingResult.b()).append(" ").append(purchaseToken);
                            }
                        });
            } else {
                this.billingClient.startConnection(new q3.d_2() {
                    @Override
                    public void a(BillingResult billingResult) {
                        if (billingResult.b() == 0) {
                            q3.f_2 consumeParams =
                                    q3.f_2.b()
                                            .b(token)
                                            .a();
                            billingClient.consumeAsync(consumeParams,
                                    new g_2() {
                                        @Override
                                        public void a(BillingResult billingResult, String purchaseToken) {
                                            new StringBuilder().append("onConsumeResponse ").append(billingResult.b()).append(" ").append(purchaseToken);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void b() {

                    }
                });
            }
        }


    }

    /**
     * Skipped unless c() equals 1 and g() is false, so a purchase whose g() is true is never sent
     * again.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (this.billingClient != null && purchase != null && purchase.c() == 1) {
            if (!purchase.g()) {
                q3.c_2 listener = new q3.c_2() {
                    @Override
                    public void a(BillingResult billingResult) {
                        new StringBuilder().append("onAcknowledgePurchaseResponse: ").append(billingResult.a());
                    }
                };
                q3.b_2 params = q3.b_2.b()
                        .b(purchase.d())
                        .a();
                this.billingClient.acknowledgePurchase(params, listener);
            }
        }
    }

    /**
     * Awards game coins based on the purchased SKU.
     */
    private void awardGameCoins(Purchase purchase) {

        // Each package reads its coins from index 0 and its range from index 1 of a remote
        // threshold pair. An id outside the five packages gets 100 and 50. From history this runs
        // for every validated in-app purchase.
        Thresholds prices = (new RemoteConfigHelper()).getHintPrices(contextRef.get());
        FlowerWallet wallet = new FlowerWallet();

        int coins;
        int range;

        String sku = purchase.f();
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
     * Acknowledges every purchase passed in. Only consumable ids are then consumed.
     */
    private void handleConsumable(Purchase purchase) {
        acknowledgePurchase(purchase);
        if (AppUtils.isConsumableSku(purchase.f())) {
            consumePurchase(purchase.f(), purchase.d());
        }
    }

    /**
     * Codes -3, 0, 1, 7 and 8, and any failure while offline, are never reported.
     */
    public void reportPaymentFailure(int errorCode) {
        if (errorCode == -3 || errorCode == 0 ||
                errorCode == 1 || errorCode == 7 ||
                errorCode == 8 || !AppUtils.isNetworkAvailable(contextRef.get()))
            return;

        long timeNow = AppUtils.getCurrentTime();

        // Limits reports to one per 24 hours: 60 * 60 * 24 * 1000 = 86,400,000 ms since the last
        // saved failure time.
        if (timeNow - AppPreferences.getLastPaymentFailTime(contextRef.get()) <= (long) 60 * 60 * 24 * 1000) {
            return;
        } else {

            new StringBuilder().append("send: ").append(errorCode);
            Map<String, Object> data = new HashMap<>();
            data.put("error_code", errorCode);
            FirebaseFunctions.i()
                    .getHttpsCallable("Payment_Fail")
                    .call(data)
                    .e(new pe.f_2<dj.p>() {
                        @Override
                        public void a(l_2<dj.p> task) {
                            // Saved on completion whether or not the call succeeded, so a failed
                            // send also starts the 24-hour wait.
                            AppPreferences.savePaymentFailTime(contextRef.get());
                            if (!task.t()) {
                                new StringBuilder().append("getException: ").append(task.o());
                                return;
                            }

                            if (task.p() != null && task.p().a() != null)
                                new StringBuilder().append("result: ").append(task.p().a().toString());
                        }
                    });
        }

    }

    /**
     * ALL reaches the subscription, details and SKU callbacks. LIFE_TIME reaches only the details
     * callback. IN_APP also fires the refresh callback's onSuccess, which stops a refresh before
     * subscriptions are queried.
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
     * Created lazily. callbacks stays null until a setter runs, which is why every caller checks
     * it for null.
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

    public enum ProductType {
        LIFE_TIME, SUBSCRIPTIONS, IN_APP, ALL
    }

    /**
     * Runs only when legacy billing is on. It is called after every subscription details response,
     * so it may run many times.
     */
    public void startBillingSetup() {
        if (AppUtils.isLegacyBillingEnabled(contextRef.get())) {
            billingHelper = new u3.c_2(contextRef.get(), contextRef.get().getResources().getString(R.string.BASE_64_ENCODED_PUBLIC_KEY),
                    new u3.c_2.c_3() {
                        @Override
                        public void a() {
                            Callable<Boolean> billingCall =
                                    new Callable<Boolean>() {
                                        @Override
                                        public Boolean call() {
                                            return billingHelper.t();
                                        }
                                    };

                            b3.f_2.d(billingCall).s(new b3.d_2<Boolean, Object>() {
                                @Override
                                public Object a(b3.f_2<Boolean> task) {
                                    if (task.n()) {
                                        ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (billingHelper != null && billingHelper.q()) {
                                                    ArrayList<String> oldSkus = new ArrayList<>(billingHelper.s());
                                                    if (!oldSkus.isEmpty()) {
                                                        Set<String> oldPurchases = AppPreferences.getPurchasedSkus(contextRef.get());
                                                        ArrayList<u3.d_2> list = new ArrayList<>();
                                                        for (String sku : oldSkus) {
                                                            // Only ids not already in the purchased set are
                                                            // handled, and each is added before it is saved, so
                                                            // a legacy purchase is saved at most once across
                                                            // runs.
                                                            if (oldPurchases == null || oldPurchases.isEmpty() || !oldPurchases.contains(sku)) {
                                                                AppPreferences.addPurchasedSku(contextRef.get(), sku);

                                                                u3.g_2 skuDetails = billingHelper.n(sku);
                                                                if (skuDetails != null) {
                                                                    e_2 purchaseInfo = skuDetails.r;
                                                                    if (purchaseInfo != null) {
                                                                        u3.d_2 info = purchaseInfo.p;
                                                                        if (info != null)
                                                                            list.add(info);
                                                                    }
                                                                }
                                                                new StringBuilder().append("sku: ").append(sku);
                                                            }
                                                        }

                                                        // Legacy purchases are written only in mode 2,
                                                        // though their ids are recorded in every mode.
                                                        if (!list.isEmpty() && mode == 2) {
                                                            dataStore = SettingsStore.getInstance(contextRef.get());
                                                            for (u3.d_2 purchase : list) {
                                                                dataStore.saveLegacyPurchase(purchase);
                                                            }
                                                        }
                                                    }
                                                }


                                            }
                                        });


                                    }
                                    return task.n();
                                }
                            });
                        }

                        @Override
                        public void b() {

                        }

                        @Override
                        public void c(int responseCode, Throwable e) {

                        }

                    });
            billingHelper.p();
        }
    }

    public interface SubscriptionCallback {
        void onSuccess(ArrayList<ProductInfo> subs);

        void onError(String msg);
    }

    public interface DetailsCallback {
        void onSuccess(Product details);

        void onError(String msg);
    }

    public interface SkuCallback {
        void onSuccess(List<SkuDetails> skuDetailsList);

        void onError(String msg);
    }

    public interface PurchaseListener {
        void onPurchased(Purchase purchase);

        void onError(BillingResult billingResult);

    }

    public interface RefreshCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Holds the four optional callbacks. Each stays null until set, and every call site checks for
     * null.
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
     * An IOException counts as a failed check, so the purchase is ignored.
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
     * A consumable is acknowledged if needed, reported to the listener, then consumed so it can be
     * bought again.
     */
    private void processPurchase(Purchase purchase) {
        if (AppUtils.isConsumableSku(purchase.f())) {
            boolean needsAcknowledgement = !purchase.g();
            if (needsAcknowledgement) {
                acknowledgePurchase(purchase);
            }
            if (purchaseListenerHolder != null && purchaseListenerHolder.getListener() != null)
                purchaseListenerHolder.getListener().onPurchased(purchase);
            consumePurchase(purchase.f(), purchase.d());
        } else {
            if (contextRef.get() instanceof BaseSignInActivity)
                ((BaseSignInActivity) contextRef.get()).logPaidSubscribe(purchase.f());
            // A non-consumable is saved and reported only while still unacknowledged, so a
            // redelivered purchase does not fire onPurchased twice. Status 1 is set in both cases.
            boolean needsAcknowledgement = !purchase.g();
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
