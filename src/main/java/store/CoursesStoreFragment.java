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
import java.util.Collections;

import app.billing.ProductInfo;
import app.model.store.PurchaseItem;
import app.model.store.StoreItem;
import app.progress3.LaunchCounter;
import app.progress3.SettingsStore;
import app.util.AppUtils;
import dialogs.InfoDialog;
import store.ui.StoreAdapter;

/**
 * The courses tab of the store: one StoreAdapter row per started course, the current one first.
 * A course with Premium shows as subscribed (type 4), any other as free and unsubscribed (type 2,
 * status 5), from where Premium is offered: its price comes from the store (Play Billing), and
 * Subscribe buys the course's monthly subscription, or shows the store's answer when it cannot.
 */
public class CoursesStoreFragment extends Fragment implements StoreAdapter.StoreActions {

    /** The subscription a course row sells: one course, monthly. */
    public static final String COURSE_SKU = "com.fel.one.subscription.1month";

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
     * Asks the store for the details (price) of the product the rows sell.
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
        billing.querySubscriptions(new ArrayList<>(Collections.singletonList(COURSE_SKU)));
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
        ArrayList<StoreItem> items = new ArrayList<>();
        for (Integer courseId : courses) {
            boolean premium = settingsStore.isPremium(courseId);
            String price = courseDetails == null ? null : courseDetails.getPrice() + " / " + getString(R.string.month_text_singular);
            PurchaseItem purchase = new PurchaseItem(premium ? 4 : 2, premium ? 6 : 5, courseId,
                    AppUtils.getLanguageName(getContext(), courseId), price, 0, "");
            items.add(new StoreItem(purchase.getType(), purchase, null, null, null, null));
        }
        StoreAdapter adapter = new StoreAdapter(getContext(), items);
        adapter.setListener(this);
        storeRecycler.setAdapter(adapter);
    }
}
