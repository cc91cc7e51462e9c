/*
 * Shows an onboarding premium paywall in one of two layouts, chosen by the remote-config paywall
 * type, and lets the user either start a subscription purchase or continue into the app.
 * onCreateView must run first, because it creates remoteConfigHelper and sets singleCourseUser,
 * and onViewCreated and the purchase flow read both. The close and skip buttons can stay hidden
 * for a remote-configured number of seconds. startTime is saved across recreation, and
 * onDestroyView cancels any pending reveal. After a purchase or after continuing, control goes
 * back to the host SplashActivity through checkPurchaseStatus.
 */
package app.onboarding;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.SplashActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.RemoteConfigHelper;

import app.progress3.LaunchCounter;
import app.util.Analytics;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import dialogs.InfoDialog;
import dialogs.LoadingDialog;
import app.billing.ProductInfo;

import java.util.ArrayList;
import java.util.List;

public class ActivatePremiumFragment extends BaseBackFragment {

    /**
     * Moment the paywall was first shown, from AppUtils.currentTimeMillis. It is saved in
     * onSaveInstanceState so a recreated fragment counts the close-button delay from the first
     * show instead of restarting it.
     */
    public long startTime;
    /**
     * Created in onCreateView and read by every later method, so none of them may run before the
     * view is created.
     */
    public RemoteConfigHelper remoteConfigHelper;
    /**
     * True when the launch count is below 2. It selects the single-course pair of product ids and
     * hides the unlock-courses row.
     */
    public boolean singleCourseUser = false;
    /**
     * Handler and runnable of a pending close/skip reveal, kept so onDestroyView can cancel it.
     * Both are null when nothing is pending.
     */
    private Handler closeHandler;
    private Runnable closeRunnable;

    //START PURCHASE FLOW
    public final void startPurchaseFlow(){

        // Shows a loading dialog and registers the subscription callback, then queries one product
        // id. The callback dismisses the dialog and, if a product came back, launches its
        // purchase.
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getContext());
        final BillingManager billingManager = BillingManager.getInstance(getContext());
        // The callback is registered before querySubscriptions so the query result reaches it.
        billingManager.setSubscriptionCallback(new BillingManager.SubscriptionCallback() {
            @Override
            public void onError(String text) {
                // The result can arrive after the fragment is detached. The dismiss and the error
                // dialog both need a context, so nothing is done without one.
                if (getContext() != null) {
                    loadingDialog.dismiss();
                    new InfoDialog().showInfo(getContext(), getResources().getString(R.string.dialog_wrong_title), getResources().getString(R.string.dialog_wrong_message, text));
                }
            }
            @Override
            public void onSuccess(ArrayList<ProductInfo> products) {
                loadingDialog.dismiss();
                // A null or empty product list only dismisses the dialog: no purchase starts and
                // no message is shown.
                if(products != null && !products.isEmpty()){
                    // Set right before the purchase is launched so the outcome of this purchase
                    // comes back to this paywall.
                    billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
                        @Override
                        public void onPurchased(Purchase purchase) {
                            if (getContext() != null && getContext() instanceof SplashActivity) {
                                // Any period other than "monthly", compared without case, is
                                // logged as "yearly". The trailing true here, against false in
                                // proceedToApp, tells the bought and not-bought outcomes apart in
                                // the log.
                                String subscriptionType = remoteConfigHelper.getSubscriptionPeriod(getContext());
                                ((SplashActivity) getContext()).logOnboardingTrialOffer((!subscriptionType.equalsIgnoreCase("monthly") ? "yearly" : "monthly"), remoteConfigHelper.getPaywallType(getActivity()), remoteConfigHelper.isCloseButtonInstant(getContext()), true);
                            }
                            // Resets the stored timestamp to 0 once a purchase completes, before
                            // the host rechecks purchase status.
                            AppPreferences.saveTimestamp(getContext(), 0);
                            if(getActivity() != null){
                                ((SplashActivity)getActivity()).checkPurchaseStatus();
                            }
                        }
                        @Override
                        public void onError(BillingResult billingResult) {

                        }
                    });
                    // Only the first returned product is bought, and the query below asks for
                    // exactly one id.
                    billingManager.purchase(getActivity(), products.get(0).getSkuDetails());
                }
            }
        });
        // Exactly one product id goes in. singleCourseUser picks the pair, and a period of
        // "monthly" in any case picks the first id of the pair, while any other value picks the
        // second. For example, a single-course user with period "Monthly" gets the one-month id of
        // the first pair.
        List<String> skuList = new ArrayList<>();
        if(singleCourseUser){
            skuList.add(remoteConfigHelper.getSubscriptionPeriod(getContext()).equalsIgnoreCase("monthly") ? "com.fel.one.subscription.1month" : "com.fel.one.subscription.12month");
        } else {
            skuList.add(remoteConfigHelper.getSubscriptionPeriod(getContext()).equalsIgnoreCase("monthly") ? "com.fel.all.subscription.1month.trial" : "com.fel.all.subscription.12month");
        }
        billingManager.querySubscriptions(skuList);
    }

    /**
     * Continue-without-buying path used by the close and skip buttons. It logs the offer as not
     * bought and hands control to the host's checkPurchaseStatus, and does nothing unless the host
     * is a SplashActivity.
     */
    public final void proceedToApp(){
        if(getActivity() != null && getActivity() instanceof SplashActivity) {
            String subscriptionType = remoteConfigHelper.getSubscriptionPeriod(getActivity());
            // A null period is treated as monthly, so the log below always receives "monthly" or
            // "yearly".
            if (subscriptionType == null){
                subscriptionType = "monthly";
            }

            // Holds the close-button-instant flag despite its name; the paywall type is read
            // separately in the next call.
            boolean paywallType = remoteConfigHelper.isCloseButtonInstant(getContext());
            ((SplashActivity) getActivity()).logOnboardingTrialOffer((!subscriptionType.equalsIgnoreCase("monthly") ? "yearly" : "monthly"), remoteConfigHelper.getPaywallType(getActivity()), paywallType, false);
            ((SplashActivity) getActivity()).checkPurchaseStatus();
        }
    }

    //On Create
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be created here, before onViewCreated reads it.
        remoteConfigHelper = new RemoteConfigHelper();
        final int launchCount = new LaunchCounter(getActivity()).getCount();
        // A count of 0 or 1 makes a single-course user; a count of 2 or more does not.
        singleCourseUser = (launchCount < 2);
        // Paywall type 1 gets the first layout and every other value gets the second.
        // onViewCreated asks the same question, so its view lookups match the inflated layout.
        return inflater.inflate(remoteConfigHelper.getPaywallType(getContext()) == 1 ? R.layout.activate_premium_layout : R.layout.activate_premium_layout_type2, container, false);
    }
    //On Resume
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the original show time so the remaining close delay can be computed after
        // recreation.
        outState.putLong("startTime", startTime);
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending reveal so the runnable does not touch buttons of a view that no longer
        // exists. Both fields are then cleared.
        if (closeHandler != null && closeRunnable != null) {
            closeHandler.removeCallbacks(closeRunnable);
        }
        closeHandler = null;
        closeRunnable = null;
        super.onDestroyView();
    }

    //On View Created
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a context, nothing is bound and the screen is not logged.
        if (getContext() != null) {

            LinearLayout unlockCoursesLayout = (LinearLayout) view.findViewById(R.id.unlockCourses);
            // The unlock-courses row is hidden when courses are hidden app-wide or the user is a
            // single-course user.
            if(AppUtils.shouldHideCourses(getActivity()) || singleCourseUser) {
                unlockCoursesLayout.setVisibility(View.GONE);
            }

            RelativeLayout closeBtn;
            LinearLayout skipBtn;

            // The type 1 branch binds skip and back buttons and fills the counts from stored
            // resource numbers. The other branch has no skip button (skipBtn stays null) and binds
            // terms and privacy links instead.
            if(remoteConfigHelper.getPaywallType(getContext()) == 1) {

                if (!AppUtils.shouldHideCourses(getContext())) {
                    TextView coursesNumber = (TextView) view.findViewById(R.id.allCoursesTxt);
                    // Each count view is null-checked, so the layout may leave any of them out.
                    if (coursesNumber != null) {
                        coursesNumber.setText(getResources().getString(R.string.store_courses_unlock_all,String.valueOf(AppPreferences.getAvailableResource(getContext(), "courses"))));
                    }
                }

                TextView wordsNumber = (TextView) view.findViewById(R.id.allWordsTxt);
                if (wordsNumber != null) {
                    wordsNumber.setText(getResources().getString(R.string.store_courses_unlock_words_levels, String.valueOf(AppPreferences.getAvailableResource(getContext(), "words"))));
                }

                TextView phrasesNumber = (TextView) view.findViewById(R.id.allSentencesTxt);
                if (phrasesNumber != null) {
                    phrasesNumber.setText(getResources().getString(R.string.store_courses_unlock_phrases_levels, String.valueOf(AppPreferences.getAvailableResource(getContext(), "phrases"))));
                }

                closeBtn = (RelativeLayout) view.findViewById(R.id.closeBtn);
                skipBtn = (LinearLayout) view.findViewById(R.id.skip_btn);
                // Skip behaves like close: both continue to the app without buying.
                new ClickBinder(skipBtn, true).bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View v) {
                        proceedToApp();
                        return false;
                    }
                });

                RelativeLayout backBtn = (RelativeLayout) view.findViewById(R.id.startupBackButton);
                new ClickBinder(backBtn, true).bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View v) {
                        // Back only removes this fragment; it neither logs the offer nor calls
                        // checkPurchaseStatus.
                        AppUtils.removeFragment(getActivity(), ActivatePremiumFragment.this);
                        return false;
                    }
                });

            } else {
                closeBtn = (RelativeLayout) view.findViewById(R.id.closeBtn);
                // Set to null so the shared delay code below can tell that there is no skip
                // button.
                skipBtn = null;

                TextView startupPremiumText = (TextView) view.findViewById(R.id.premium_type2_text);
                // The type 2 texts take fixed literal format arguments rather than stored counts.
                startupPremiumText.setText(getResources().getString(R.string.premium_screen_type2_text_2, "\ud83d\udc51"));

                TextView startupPremiumText1 = (TextView) view.findViewById(R.id.premium_type2_text_1);
                startupPremiumText1.setText(getResources().getString(R.string.premium_screen_type2_text_3, "34"));

                TextView startupPremiumText2 = (TextView) view.findViewById(R.id.premium_type2_text_2);
                startupPremiumText2.setText(getResources().getString(R.string.premium_screen_type2_text_5, "6000"));

                TextView startupPremiumText3 = (TextView) view.findViewById(R.id.premium_type2_text_3);
                startupPremiumText3.setText(getResources().getString(R.string.premium_screen_type2_text_6, "5000"));

                TextView eulaButton = (TextView) view.findViewById(R.id.eula_button);
                if(eulaButton != null){
                    new ClickBinder(eulaButton, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View v) {
                            if(getActivity() != null){
                                // If no app handles ACTION_VIEW for the page, startActivity throws
                                // ActivityNotFoundException and a chooser for the same intent is
                                // tried instead.
                                try {
                                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/terms")));
                                } catch (ActivityNotFoundException anfe) {
                                    getActivity().startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/terms")), null));
                                }
                            }
                            return false;
                        }
                    });
                }

                TextView privacyButton = (TextView) view.findViewById(R.id.privacy_button);
                if(privacyButton != null){
                    new ClickBinder(privacyButton, true).bind(new ClickBinder.ClickCallback() {
                        @Override
                        public boolean onClick(View v) {
                            if(getActivity() != null){
                                try {
                                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/privacy")));
                                } catch (ActivityNotFoundException anfe) {
                                    getActivity().startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/privacy")), null));
                                }
                            }
                            return false;
                        }
                    });
                }
            }

            // closeBtn is assigned in both branches, so the same handler is bound whatever the
            // layout.
            new ClickBinder(closeBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    proceedToApp();
                    return false;
                }
            });

            // With an instant close button this whole block is skipped: startTime stays unset and
            // the buttons keep their layout visibility.
            if(!remoteConfigHelper.isCloseButtonInstant(getContext())) {
                // The configured delay is in seconds and is turned into milliseconds below.
                long showTime = remoteConfigHelper.getCloseButtonDelay(getContext());
                long delay = 0;
                if (savedInstanceState != null) {
                    // On recreation only the time left is waited. With a 5 s delay and 2000 ms
                    // gone, delay is 3000 ms; once 5000 ms or more have gone, delay is 0. A
                    // missing key falls back to now, so the full delay is waited.
                    startTime = savedInstanceState.getLong("startTime", AppUtils.currentTimeMillis());
                    long time = AppUtils.currentTimeMillis() - startTime;
                    if (time < showTime * 1000L) {
                        delay = (showTime * 1000L) - time;
                    } else {
                        delay = 0;
                    }
                } else {
                    // First show waits the full delay; for example, 5 s gives 5000 ms.
                    startTime = AppUtils.currentTimeMillis();
                    delay = showTime * 1000L;
                }

                if (delay > 0) {
                    closeBtn.setVisibility(View.GONE);
                    if (skipBtn != null)
                        skipBtn.setVisibility(View.GONE);
                    Handler handler = new Handler();
                    // Copied into locals that never change so the anonymous Runnable can capture
                    // them.
                    RelativeLayout finalCloseBtn = closeBtn;
                    LinearLayout finalSkipBtn = skipBtn;
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            finalCloseBtn.setVisibility(View.VISIBLE);
                            if (finalSkipBtn != null) {
                                finalSkipBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    };
                    handler.postDelayed(r, delay);
                    // Stored so onDestroyView can cancel the reveal if the view is destroyed
                    // first.
                    closeHandler = handler;
                    closeRunnable = r;
                } else {
                    // The delay is already used up, so both buttons are shown at once.
                    closeBtn.setVisibility(View.VISIBLE);
                    if (skipBtn != null) {
                        skipBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
            LinearLayout activateBtn = (LinearLayout) view.findViewById(R.id.activate_btn);
            // Each tap runs the whole purchase flow again, with its own loading dialog and query.
            new ClickBinder(activateBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    startPurchaseFlow();
                    return false;
                }
            });

            // The screen is logged only when the host is a SplashActivity.
            if (getContext() instanceof SplashActivity) {
                new Analytics().logScreen((SplashActivity) getContext(), "Premium Trial");
            }
        }
    }
}
