package store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.utils.BillingManager;

import java.util.ArrayList;
import java.util.Arrays;

import app.billing.ProductInfo;
import app.model.store.PurchaseItem;
import app.model.store.StoreItem;
import app.model.store.StoreOffer;
import app.progress2.Product;
import app.progress3.LaunchCounter;
import app.progress3.SettingsStore;
import app.util.AppPreferences;
import app.util.AppUtils;
import dialogs.InfoDialog;
import store.ui.StoreAdapter;

/**
 * The courses tab of the store: one StoreAdapter row per started course, the current one first.
 * A course with Premium shows as subscribed (type 4), any other as free and unsubscribed (type 2,
 * status 5), from where Premium is offered: its price comes from the store (Play Billing; until it
 * answers, the details it gave on an earlier start), and Subscribe buys the course's monthly
 * subscription, or shows the store's answer when it cannot.
 * Below them the packs row (type 1) offers the one-language and all-languages subscriptions and
 * lifetime products the store has given details of; each card buys its own product.
 */
public class CoursesStoreFragment extends Fragment implements StoreAdapter.StoreActions {

    /** The subscription a course row sells: one course, monthly. */
    public static final String COURSE_SKU = "com.fel.one.subscription.1month";
    /** The packs row's subscriptions (one language, all languages) and lifetime products. */
    public static final String[] ONE_LANGUAGE_SKUS = {"com.fel.one.subscription.12month", COURSE_SKU};
    public static final String[] ALL_LANGUAGES_SKUS = {"com.fel.all.subscription.12month", "com.fel.all.subscription.6month", "com.fel.all.subscription.1month"};
    public static final String ONE_LANGUAGE_LIFETIME = "com.fel.one.premium.lifetime", LIFETIME = "com.fel.premium.lifetime";

    public RecyclerView storeRecycler;
    /** The store's details of COURSE_SKU, once loaded. */
    public SkuDetails courseDetails;
    /** Subscribe was tapped before the details came: buy once they do, else show the answer. */
    private boolean buyWhenLoaded;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_courses_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storeRecycler = view.findViewById(R.id.storeRecycler);
        storeRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        refresh();
        loadDetails();
    }

    /**
     * Asks the store for the details (price) of the subscriptions the rows sell; the lifetime
     * products' details are those BillingManager.refresh stored at start-up.
     */
    public void loadDetails() {
        if (getContext() == null) return;
        BillingManager billing = BillingManager.getInstance(getContext());
        billing.setSubscriptionCallback(new BillingManager.SubscriptionCallback() {
            @Override
            public void onSuccess(ArrayList<ProductInfo> subs) {
                for (ProductInfo info : subs) {
                    if (info != null && COURSE_SKU.equals(info.getSku()) && info.getSkuDetails() != null) courseDetails = info.getSkuDetails();
                }
                refresh();
                if (buyWhenLoaded && courseDetails != null) onProductSelected(courseDetails);
                buyWhenLoaded = false;
            }

            @Override
            public void onError(String msg) {
                if (buyWhenLoaded) showStoreAnswer(msg);
                buyWhenLoaded = false;
            }
        });
        ArrayList<String> skus = new ArrayList<>(Arrays.asList(ONE_LANGUAGE_SKUS));
        skus.addAll(Arrays.asList(ALL_LANGUAGES_SKUS));
        billing.querySubscriptions(skus);
    }

    /**
     * Tells the user what the store answered ("Error Code: 3" and the like from BillingManager).
     */
    public void showStoreAnswer(String answer) {
        if (getContext() == null) return;
        String code = answer == null ? "" : answer.replaceAll("^.*?(-?\\d+)$", "$1");
        String message = code.equals("3") ? getString(R.string.store_billing_unavailable)
                : answer != null && answer.contains("Disconnected") ? getString(R.string.store_billing_disconnected)
                : getString(R.string.store_billing_error, String.valueOf(answer));
        new InfoDialog().showInfo(getContext(), getString(R.string.more_menu_item_store), message);
    }

    @Override
    public void onSubscribeClick(int position, PurchaseItem purchaseItem) {
        if (courseDetails != null) {
            onProductSelected(courseDetails);
        } else {
            buyWhenLoaded = true;
            loadDetails();
        }
    }

    @Override
    public void onProductSelected(SkuDetails sku) {
        if (getActivity() == null || sku == null) return;
        BillingManager billing = BillingManager.getInstance(getContext());
        billing.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchased(Purchase purchase) {
                refresh();
            }

            @Override
            public void onError(BillingResult billingResult) {
                showStoreAnswer("Error Code: " + billingResult.getResponseCode());
            }
        });
        billing.purchase(getActivity(), sku);
    }

    @Override
    public void onPackSelected(ProductInfo product) {
        onProductSelected(product.getSkuDetails());
    }

    @Override
    public void onHotOfferExpired() {
        refresh();
    }

    /**
     * Builds the rows again from the stored purchases.
     */
    public void refresh() {
        if (getContext() == null || storeRecycler == null) return;
        ArrayList<Integer> courses = new ArrayList<>(new LaunchCounter(getContext()).getCourses());
        Integer current = AppUtils.getCurrentCourseId(getContext());
        courses.remove(current);
        courses.add(0, current);

        SettingsStore settingsStore = SettingsStore.getInstance(getContext());
        // Until the store answers, the course rows show the details it gave on an earlier start.
        ProductInfo kept = settingsStore.findProductInfo(getContext(), COURSE_SKU);
        if (courseDetails == null && kept != null) courseDetails = kept.getSkuDetails();
        ArrayList<StoreItem> items = new ArrayList<>();
        for (Integer courseId : courses) {
            boolean premium = settingsStore.isPremium(courseId);
            String price = courseDetails == null ? null : courseDetails.getPrice() + " / " + getString(R.string.month_text_singular);
            PurchaseItem purchase = new PurchaseItem(premium ? 4 : 2, premium ? 6 : 5, courseId,
                    AppUtils.getLanguageName(getContext(), courseId), price, 0, "");
            items.add(new StoreItem(purchase.getType(), purchase, null, null, null, null));
        }
        items.add(new StoreItem(1, null, lifetime(settingsStore, ONE_LANGUAGE_LIFETIME), lifetime(settingsStore, LIFETIME),
                offer(settingsStore, AppUtils.getCurrentCourseId(getContext()), ONE_LANGUAGE_SKUS, R.string.label_one_language_btn),
                offer(settingsStore, 0, ALL_LANGUAGES_SKUS, R.string.label_all_language_btn)));
        StoreAdapter adapter = new StoreAdapter(getContext(), items);
        adapter.setListener(this);
        storeRecycler.setAdapter(adapter);
    }

    /**
     * A lifetime product with its store details (null when the store gave none), owned once bought;
     * its 30 % and 50 % off variants hang off it as child and parent.
     */
    private Product lifetime(SettingsStore settingsStore, String sku) {
        ProductInfo info = settingsStore.findProductInfo(getContext(), sku);
        ProductInfo off30 = settingsStore.findProductInfo(getContext(), sku + ".30off");
        ProductInfo off50 = settingsStore.findProductInfo(getContext(), sku + ".50off");
        return new Product(0, sku, off50 == null ? null : new Product(0, off50.getSku(), off50.getSkuDetails(), null, false, false),
                off30 == null ? null : new Product(0, off30.getSku(), off30.getSkuDetails(), null, false, false),
                info == null ? null : info.getSkuDetails(), null, !AppPreferences.isNotPurchased(getContext(), sku), false);
    }

    /**
     * The subscriptions of skus the store gave details of, subscribed when the course's (0: all
     * courses') paid subscription is one of them.
     */
    private StoreOffer offer(SettingsStore settingsStore, int courseId, String[] skus, int title) {
        boolean subscribed = Arrays.asList(skus).contains(settingsStore.getActiveSubscription(courseId).getSku());
        return new StoreOffer(getString(title), "", 1, subscribed, settingsStore.getSubscriptions(Arrays.asList(skus)));
    }
}
