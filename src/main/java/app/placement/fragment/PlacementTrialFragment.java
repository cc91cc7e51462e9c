/*
 * Shows the free trial offer after placement and ends the placement whichever button is used.
 * onViewCreated reads the splash flag and the result count, then wires the buttons: later stores
 * the level and finishes at once, while start runs startTrial. startTrial sets a subscription
 * callback before querying the yearly product. Only inside that callback does it set the purchase
 * listener and launch the purchase for the first product returned. finishPlacement is the shared
 * exit and reads fromSplash, so the arguments must be read before either button can run it.
 */
package app.placement.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;

import java.util.ArrayList;
import java.util.Collections;

import app.billing.ProductInfo;
import app.util.AppUtils;
import app.util.GameSessionManager;
import dialogs.InfoDialog;
import dialogs.LoadingDialog;

/**
 * Opened by the placement result when the test placed the user above the first level: the levels
 * up to the result are premium, so the free trial (the yearly all-courses subscription) is
 * offered. A completed purchase and "later" both store the placement level, as the result
 * screen's later does. Either way the placement ends as PlacementResultFragment.finishPlacement does (result 888
 * when opened from the splash).
 */
public class PlacementTrialFragment extends Fragment {
    /**
     * Stays false unless the arguments carry "splash" as true; only finishPlacement reads it.
     */
    public boolean fromSplash;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.placement_trial_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            fromSplash = getArguments().getBoolean("splash");
        }

        // Read once and captured by both handlers, so the level stored on later or on purchase
        // matches the number shown in the text.
        final int resultCount = GameSessionManager.getInstance(getActivity()).getResultCount();
        ((TextView) view.findViewById(R.id.placementTrialText)).setText(getString(R.string.pl_f_f_t14, String.valueOf(resultCount)));

        view.findViewById(R.id.placementTrialStartBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTrial(resultCount);
            }
        });
        view.findViewById(R.id.placementTrialLaterBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setPlacementLevel(getActivity(), resultCount, false);
                finishPlacement();
            }
        });
    }

    public final void startTrial(final int resultCount) {
        final FragmentActivity activity = getActivity();
        // When detached, no dialog is shown and no query runs.
        if (activity == null)
            return;

        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(activity);
        final BillingManager billingManager = BillingManager.getInstance(activity);
        // Set before querySubscriptions below, so that query's result reaches this callback.
        billingManager.setSubscriptionCallback(new BillingManager.SubscriptionCallback() {
            @Override
            public void onSuccess(ArrayList<ProductInfo> subs) {
                loadingDialog.dismiss();
                // With no product or a detached fragment the loading dialog is already dismissed
                // and the screen stays open without a purchase.
                if (subs == null || subs.isEmpty() || getActivity() == null)
                    return;

                // Registered before purchase is launched, so the result of that launch reaches
                // this listener.
                billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                    @Override
                    public void onPurchased(Purchase purchase) {
                        if (getActivity() != null) {
                            AppUtils.setPlacementLevel(getActivity(), resultCount, false);
                            finishPlacement();
                        }
                    }

                    // A failed or cancelled purchase keeps the screen open, so the user can retry
                    // or choose later.
                    @Override
                    public void onError(BillingResult billingResult) {
                    }
                });
                // The query names a single product id, so the first entry is that yearly
                // subscription.
                billingManager.purchase(getActivity(), subs.get(0).getSkuDetails());
            }

            @Override
            public void onError(String msg) {
                loadingDialog.dismiss();
                if (getContext() != null) {
                    new InfoDialog().showInfo(getContext(), getString(R.string.dialog_wrong_title), getString(R.string.dialog_wrong_message, msg));
                }
            }
        });
        billingManager.querySubscriptions(new ArrayList<>(Collections.singletonList("com.fel.all.subscription.12month")));
    }

    public final void finishPlacement() {
        if (getActivity() != null) {
            // Orientation is handed back to the user's setting before the activity closes.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            if (fromSplash) {
                getActivity().setResult(888);
            }
            getActivity().finish();
        }
    }
}
