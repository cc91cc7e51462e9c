/*
 * Shows an onboarding premium screen with an auto-scrolling carousel of premium features and a
 * list of offers, then launches a billing purchase for the chosen offer. loadOffers builds the
 * offers from remotely configured product IDs and preselects the yearly offer in selectedSku.
 * Tapping an offer row updates the selection, selectedSku and the continue label. Tapping continue
 * registers a purchase listener on the shared BillingManager and then starts the purchase. A
 * successful purchase and the close button both end in completeOnboarding, which logs the result
 * on the hosting SplashActivity and asks it to re-check purchase status.
 */
package app.onboarding;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.RemoteConfigHelper;
import com.norvotix.widgets.SpeedyHorizontalLinearLayoutManager;

import dialogs.InfoDialog;
import app.adapters.FeatureAdapter;
import app.adapters.OfferAdapter;
import app.models.FeatureItem;
import app.models.OfferItem;
import app.billing.ProductInfo;
import app.progress2.Product;
import app.progress3.LaunchCounter;
import app.progress3.SettingsStore;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import java.util.ArrayList;

public class PremiumWelcomeFragment extends Fragment {
    /**
     * SKU handed to BillingManager.purchase on continue; set by loadOffers when the yearly offer
     * is built and by each offer tap, and null until one of those happens.
     */
    public SkuDetails selectedSku;
    /**
     * Replaced in onViewCreated by loadOffers; the offer click listener reads this field, so it
     * must stay the same list the OfferAdapter was given.
     */
    public ArrayList<OfferItem> offers = new ArrayList<>();

    public PremiumWelcomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_welcome_layout, container,
            false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only a MainActivity host gets its bottom navigation shown again; with any other host
        // this does nothing.
        if (getContext() != null && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).showBottomNavigation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // The root view must be focusable and focused to receive key events, otherwise the
            // back-key listener below never fires.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is handled on ACTION_UP only and consumed with true, so the fragment is
                    // removed once and the activity's default back handling does not also run.
                    if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                        if (getActivity() != null) {
                            AppUtils.removeFragment(getActivity(), PremiumWelcomeFragment.this);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            TextView description = (TextView) view.findViewById(R.id.offerDescription);
            String emoji = "\uD83D\uDC51";
            // The format string takes the emoji as its single argument.
            description.setText(getResources().getString(R.string.premium_screen_type2_text_2, emoji));

            ArrayList<FeatureItem> featureItems = buildFeatures();
            RecyclerView horizontalRecycler = view.findViewById(R.id.horizontalRecycler);

            horizontalRecycler.setLayoutManager(new SpeedyHorizontalLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            FeatureAdapter featureAdapter = new FeatureAdapter(getContext(), featureItems);
            horizontalRecycler.setAdapter(featureAdapter);

            // Starting in the middle of the repeated list lets the user swipe either way; with 6
            // features × 10000 copies that is 60000 items, so the start is position 30000.
            int start = featureItems.size() / 2;
            horizontalRecycler.scrollToPosition(start);
            
            // Handler() binds to the current thread's looper, so the scroll runs on the UI thread
            // after 200 ms, once the first layout pass has happened.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    horizontalRecycler.smoothScrollToPosition(featureItems.size() - 1);
                }
            }, 200);

            horizontalRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    String msg = newState + "";

                    // Each time the carousel comes to rest, for example after a user drag, the
                    // smooth scroll toward the last item restarts, which keeps the carousel
                    // moving.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        horizontalRecycler.smoothScrollToPosition(featureItems.size() - 1);
                    }
                }
            });

            TextView continueTxt = view.findViewById(R.id.continueTxt);
            LinearLayout continueBtn = view.findViewById(R.id.continueBtn);

            RecyclerView offersRecycler = view.findViewById(R.id.offersRecycler);
            offersRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

            offers = loadOffers();

            OfferAdapter offerAdapter = new OfferAdapter(getContext(), offers);
            offersRecycler.setAdapter(offerAdapter);
            offersRecycler.setNestedScrollingEnabled(false);
            offerAdapter.setOnOfferClickListener(new OfferAdapter.OnOfferClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Single selection: the tapped row is marked selected and every other row
                    // unselected. A yearly row (type 2) puts its price into the continue label,
                    // and any other type gets the generic label.
                    for (int i = 0; i < offers.size(); i++) {
                        if (i == position) {
                            offers.get(i).setSelected(true);
                            // offer type 2 is the yearly subscription
                            setTextAnimated(continueTxt, offers.get(i).getType() == 2
                                ? getResources().getString(R.string.on_of_ye_btn, offers.get(i).getPrice())
                                : getResources().getString(R.string.on_btn_co));
                            selectedSku = offers.get(i).getSkuDetails();
                        } else {
                            offers.get(i).setSelected(false);
                        }
                    }

                    // A full refresh is used because every row's selected state may have changed,
                    // not just the tapped one.
                    offerAdapter.notifyDataSetChanged();
                }
            });

            // The initial label uses the second built offer's price. This matches the yearly
            // preselection from loadOffers when the remote ID list places the monthly ID before
            // the yearly one.
            if (offers != null && offers.size() >= 2) {
                continueTxt.setText(getResources().getString(R.string.on_of_ye_btn, offers.get(1).getPrice()));
            }

            new ClickBinder(continueBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    // The listener is set before the purchase is launched, and every tap
                    // registers a new listener.
                    BillingManager billingManager = BillingManager.getInstance(getContext());
                    billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                        @Override
                        public void onPurchased(Purchase purchase) {
                            completeOnboarding(true);
                        }

                        @Override
                        public void onError(BillingResult billingResult) {
                            // The billing callback can arrive after the fragment is detached;
                            // without a context no dialog is shown.
                            if (getContext() == null) {
                                return;
                            }

                            // A user cancellation is silent; every other error code shows a dialog
                            // containing the billing debug message.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                                new InfoDialog().showInfo(
                                    getContext(),
                                    getResources().getString(R.string.dialog_wrong_title),
                                    getResources().getString(R.string.dialog_wrong_message, billingResult.getDebugMessage()));
                            }
                        }
                    });
                    // Purchases whatever selectedSku holds at tap time, either the yearly
                    // preselection or the last tapped offer.
                    billingManager.purchase(getActivity(), selectedSku);

                    return false;
                }
            });

            TextView termsTxt = view.findViewById(R.id.termsTxt);
            TextView privacyTxt = view.findViewById(R.id.privacyTxt);

            new ClickBinder(termsTxt, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    // A plain VIEW intent is tried first. If no activity can handle it, the same
                    // intent is retried through a chooser.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/terms")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/terms")), null));
                    }
                    return false;
                }
            });

            new ClickBinder(privacyTxt, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/privacy")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/privacy")), null));
                    }
                    return false;
                }
            });
        }

        // The close button is wired outside the context check, so it works even when the rest of
        // the screen was skipped.
        LinearLayout closeBtn = view.findViewById(R.id.closeBtn);
        new ClickBinder(closeBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                completeOnboarding(false);
                return false;
            }
        });
    }

    // Offer types: 1 monthly, 2 yearly, 3 lifetime
    public final ArrayList<OfferItem> loadOffers() {
        // Offers are built in the order of the remote product ID list, with at most one offer per
        // recognised ID. IDs that match no case are skipped because the switch has no default.
        ArrayList<OfferItem> offerItems = new ArrayList<>();
        ArrayList<String> offerProducts = new RemoteConfigHelper().getOfferProductIds(getContext());
        ArrayList<ProductInfo> productInfos = SettingsStore.getInstance(getContext()).getSubscriptions(offerProducts);
        int launchCount = new LaunchCounter(getContext()).getCount();
        // Fewer than 2 launches counts as a fresh install. For example, a count of 0 or 1 uses the
        // onboarding product, and 2 or more uses the store product.
        boolean isFreshInstall = launchCount < 2;
        SettingsStore store = SettingsStore.getInstance(getContext());
        Product product = isFreshInstall ? store.getOnboardingProduct() : store.getStoreProduct();

        // With no product info loaded, no offers are built; the host, cast to SplashActivity, is
        // asked to check purchase status and the empty list is returned.
        if (productInfos.isEmpty()) {
            if (getActivity() != null)
                ((SplashActivity) getActivity()).checkPurchaseStatus();
        } else {
            for (String sku : offerProducts) {
                String formattedPrice;

                switch (sku) {
                    case "com.fel.one.subscription.1month":
                    case "com.fel.all.subscription.1month": {
                        // The monthly offer always reads the first product info entry, whatever ID
                        // matched.
                        ProductInfo info = productInfos.get(0);
                        String currencyCode = info.getSkuDetails().getPriceCurrencyCode();
                        long priceMicro = AppUtils.getPriceAmount(getContext(), info.getSkuDetails());
                        formattedPrice = AppUtils.formatPrice(getContext(), currencyCode, priceMicro);
                        offerItems.add(new OfferItem(1, info.getSkuDetails(), formattedPrice, false));
                        break;
                    }
                    case "com.fel.one.subscription.12month":
                    case "com.fel.all.subscription.12month": {
                        // The monthly details are looked up again by the first entry's SKU for the
                        // discount calculation. The yearly price comes from the second entry, so
                        // this case needs at least two product infos.
                        ProductInfo monthlyInfo = SettingsStore.getInstance(getContext()).findProductInfo(getContext(), productInfos.get(0).getSku());
                        ProductInfo yearlyInfo = productInfos.get(1);
                        int discountPercentage = AppUtils.getDiscountPercent(getContext(), monthlyInfo.getSkuDetails(), yearlyInfo.getSkuDetails());
                        String currencyCode = yearlyInfo.getSkuDetails().getPriceCurrencyCode();
                        long priceMicro = AppUtils.getPriceAmount(getContext(), yearlyInfo.getSkuDetails());
                        formattedPrice = AppUtils.formatPrice(getContext(), currencyCode, priceMicro);
                        offerItems.add(new OfferItem(
                            2,
                            yearlyInfo.getSkuDetails(),
                            formattedPrice,
                            getResources().getString(R.string.on_of_ye_ol),
                            discountPercentage, true));
                        // The yearly offer is built already selected, and its SKU becomes the
                        // default purchase target.
                        selectedSku = yearlyInfo.getSkuDetails();
                        break;
                    }
                    case "com.fel.one.premium.lifetime":
                    case "com.fel.premium.lifetime.30off": {
                        // The lifetime offer is added only when the product exists and both SKU
                        // details are non-null; otherwise it is left out of the list.
                        if (product != null) {
                            SkuDetails withoutPromotion = product.getDetails();
                            // On a fresh install both details are the same, so the shown and
                            // crossed-out prices match. Otherwise the shown price comes from the
                            // parent product's details and the old price from the product's own
                            // details, both formatted in the product's currency.
                            SkuDetails withPromotion = isFreshInstall
                                ? withoutPromotion
                                : product.getParent().getDetails();

                            if (withoutPromotion != null && withPromotion != null) {
                                String currencyCode = withoutPromotion.getPriceCurrencyCode();
                                long priceMicro = AppUtils.getPriceAmount(getContext(), withPromotion);
                                formattedPrice = AppUtils.formatPrice(getContext(), currencyCode, priceMicro);
                                long priceOldMicro = AppUtils.getPriceAmount(getContext(), withoutPromotion);
                                String priceOld = AppUtils.formatPrice(getContext(), currencyCode, priceOldMicro);
                                offerItems.add(new OfferItem(
                                    3,
                                    withPromotion,
                                    formattedPrice,
                                    priceOld,
                                    0,
                                    false));
                            }
                        }
                        break;
                    }
                }
            }
        }

        return offerItems;
    }

    public final ArrayList<FeatureItem> buildFeatures() {
        ArrayList<FeatureItem> featureItems = new ArrayList<>();
        ArrayList<FeatureItem> originalItems = new ArrayList<>();

        // Six features are built once in a fixed order; the first, fifth and sixth texts are
        // static.
        String noAds = getResources().getString(R.string.premium_screen_type2_text_8);
        originalItems.add(new FeatureItem(R.drawable.ic_no_ads_gold, noAds));

        // The words, phrases and courses entries insert the counts stored under those keys into
        // their format strings.
        String words = getResources().getString(R.string.premium_screen_type2_text_5, String.valueOf(AppPreferences.getAvailableResource(getContext(), "words")));
        originalItems.add(new FeatureItem(R.drawable.ic_word_gold, words));

        String phrases = getResources().getString(R.string.premium_screen_type2_text_6, String.valueOf(AppPreferences.getAvailableResource(getContext(), "phrases")));
        originalItems.add(new FeatureItem(R.drawable.ic_phrase_gold, phrases));

        String courses = getResources().getString(R.string.premium_screen_type2_text_3, String.valueOf(AppPreferences.getAvailableResource(getContext(), "courses")));
        originalItems.add(new FeatureItem(R.drawable.ic_courses_gold, courses));

        String progress = getResources().getString(R.string.premium_screen_type2_text_4);
        originalItems.add(new FeatureItem(R.drawable.ic_progress_gold, progress));

        String premiumAccess = getResources().getString(R.string.premium_screen_type2_text_7);
        originalItems.add(new FeatureItem(R.drawable.ic_king_gold, premiumAccess));

        // repeated so the horizontal carousel appears endless
        for (int i = 0; i < 10000; i++) {
            // 6 features × 10000 copies gives a 60000-item list for the carousel.
            featureItems.addAll(originalItems);
        }

        return featureItems;
    }

    public final void setTextAnimated(final TextView view, final String text) {
        // Text that matches ignoring case skips the animation entirely, so repeated taps on the
        // same offer do not flicker.
        if (!view.getText().toString().equalsIgnoreCase(text)) {
            // Alpha runs from 1 to 0 over 150 ms, then repeats once in reverse. The text is
            // swapped in onAnimationRepeat while the view is fully transparent, for 300 ms in
            // total.
            AlphaAnimation fadeIn = new AlphaAnimation(1.0f, 0.0f);
            fadeIn.setDuration(150);
            fadeIn.setRepeatCount(1);
            fadeIn.setRepeatMode(Animation.REVERSE);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    view.setText(text);
                }
            });
            view.startAnimation(fadeIn);
        }
    }

    public final void completeOnboarding(boolean successPurchase) {
        // Does nothing unless hosted by SplashActivity, so a purchase or close in another host
        // neither logs nor re-checks purchases.
        if (getActivity() != null && getActivity() instanceof SplashActivity) {
            RemoteConfigHelper config = new RemoteConfigHelper();
            String trialType = config.getTrialType(getActivity());

            // A missing trial type is treated as monthly.
            if (trialType == null)
                trialType = "monthly";

            boolean skipped = config.canSkipOnboarding(getContext());
            // Any value other than "monthly", ignoring case, is logged as yearly. For example,
            // "MONTHLY" gives monthly and "weekly" gives yearly.
            String analyticsName = !trialType.equalsIgnoreCase("monthly") ? "yearly" : "monthly";
            int screenType = config.getOfferScreenType(getActivity());
            ((SplashActivity) getActivity()).logOnboardingTrialOffer(analyticsName, screenType, skipped, successPurchase);
            ((SplashActivity) getActivity()).checkPurchaseStatus();
        }
    }
}
