/*
 * Runs a hint store screen whose list holds two sections priced in flowers (type 4 and type 5,
 * sized from remote-config thresholds) and, once the in-app billing query returns, a store-bought
 * section (type 2) inserted ahead of them. Both paths share the hintSections list, and each
 * rebuilds the RecyclerView adapter over it. A tap on a package goes to handleHintPurchase. Type 2
 * starts the Play Billing flow, and the purchase listener saves the bought hints locally. Other
 * types check sign-in and flower balance, ask for confirmation, and then call a Firebase callable
 * function with a salted MD5 hash of the request.
 */
package store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingResult;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.RemoteConfigHelper;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;

import auth.User;

import app.signin.BaseSignInActivity;

import dialogs.InfoDialog;
import dialogs.LoadingDialog;
import dialogs.MessageDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import app.progress3.BeeRewardDisplay;
import app.progress3.BoughtHintController;

import app.progress2.Thresholds;

import store.model.HintPackage;
import store.model.HintSection;

import store.ui.HintsAdapter;

public class HintsStoreFragment extends Fragment {

    /**
     * Appended to the request string before hashing in purchaseHintsOnServer, so the callable
     * function must use the same value to check the hash.
     */
    public String salt = "HASH_SALT_PLACEHOLDER";
    /**
     * Shared by initializeFreeHints, which appends the two flower sections, and loadStorePackages,
     * which inserts the billing section at index 0; the adapter reads this same list. Set to null
     * in onDestroyView.
     */
    public ArrayList<HintSection> hintSections;
    /**
     * Obtained from BillingManager.getInstance in onViewCreated and cleared in onDestroyView. Each
     * method that uses it expects that onViewCreated has already run.
     */
    public BillingManager billing;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_store_tab_hints, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hintSections = null;
        // Detaches this fragment's purchase listener from the billing manager, so a later purchase
        // result does not call back into a fragment whose view is gone.
        billing.setPurchaseListener(null);
        billing = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context neither billing nor any section is set up, so every field stays null.
        if (getContext() == null) return;

        billing = BillingManager.getInstance(getContext());

        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("lnevkrjvnrelve", "onViewCreated ");

        // The flower sections are built and shown at once; the billing section arrives later
        // through the asynchronous callback and is placed before them.
        initializeFreeHints(view);
        loadStorePackages(view);
    }


    /**
     * Registers the SKU callback before starting the query so the results reach it, then asks
     * billing for the four package ids listed below.
     */
    public final void loadStorePackages(@NonNull View view) {
        if (getContext() == null || view == null) return;

        billing.setSkuCallback(new BillingManager.SkuCallback() {

            @Override
            public void onSuccess(List<SkuDetails> skuDetailsList) {
                if (getContext() == null) return;

                // Thresholds are read again on each callback. Each range pair supplies the two
                // numeric values of its package: index 0 and index 1.
                RemoteConfigHelper remoteConfig = new RemoteConfigHelper();
                Thresholds thresholds = remoteConfig.getHintPrices(getContext());
                ArrayList<HintPackage> hints = new ArrayList<>();

                for (SkuDetails sku : skuDetailsList) {
                    // Despite its name, this holds the SKU's currency code, which formatPrice
                    // combines with the price in micros to build the label shown for the package.
                    String packageId = sku.getPriceCurrencyCode();
                    String displayName = AppUtils.formatPrice(getContext(), packageId, sku.getPriceAmountMicros());

                    // A SKU id outside these four cases adds nothing, so it never appears in the
                    // list.
                    switch (sku.getSku()) {
                        case "com.fel.all.gamepackage1":
                            hints.add(new HintPackage(sku, displayName, thresholds.smallRange[0], thresholds.smallRange[1]));
                            break;

                        case "com.fel.all.gamepackage2":
                            hints.add(new HintPackage(sku, displayName, thresholds.mediumRange[0], thresholds.mediumRange[1]));
                            break;

                        case "com.fel.all.gamepackage3":
                            hints.add(new HintPackage(sku, displayName, thresholds.largeRange[0], thresholds.largeRange[1]));
                            break;

                        case "com.fel.all.gamepackage4":
                            hints.add(new HintPackage(sku, displayName, thresholds.maxRange[0], thresholds.maxRange[1]));
                            break;
                    }
                }

                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("lnevkrjvnrelve", "initialize $ ");

                // If none of the returned SKUs matched, the list and adapter are left as they
                // were.
                if (!hints.isEmpty()) {
                    // Section type 2 holds the Google Play packages and goes first
                    if (hintSections == null || hintSections.isEmpty()) {
                        hintSections = new ArrayList<>();
                        hintSections.add(new HintSection(2, hints));
                    } else {
                        // Inserting at index 0 puts the billing section ahead of the flower
                        // sections that initializeFreeHints already added.
                        hintSections.add(0, new HintSection(2, hints));
                    }

                    // Builds a new adapter so the inserted section is displayed.
                    setupHintsRecycler(view);
                }
            }

            @Override
            public void onError(String message) {

            }
        });

        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("com.fel.all.gamepackage1");
        skuList.add("com.fel.all.gamepackage2");
        skuList.add("com.fel.all.gamepackage3");
        skuList.add("com.fel.all.gamepackage4");
        billing.queryInAppProducts(skuList);
    }

    public final void initializeFreeHints(@NonNull View view) {
        if (getContext() == null || view == null) return;

        // Creates the list only if it is missing, so sections are appended to any list that
        // already exists.
        if (hintSections == null) {
            hintSections = new ArrayList<>();
        }

        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("lnevkrjvnrelve", "initializeFreeHintsList ");

        // Easy hints section
        RemoteConfigHelper remoteConfig = new RemoteConfigHelper();
        Thresholds thresholds = remoteConfig.getHintPrices(getContext());

        ArrayList<HintPackage> easyPackages = new ArrayList<>();
        // The first value of each package is the step for this section times the count of 10, 50
        // or 100. For example, levelSteps[0] = 3 gives 30, 150 and 300.
        easyPackages.add(new HintPackage(thresholds.levelSteps[0] * 10, 10));
        easyPackages.add(new HintPackage(thresholds.levelSteps[0] * 50, 50));
        easyPackages.add(new HintPackage(thresholds.levelSteps[0] * 100, 100));

        // Section type 4 is the type that handleHintPurchase and purchaseHintsOnServer check for,
        // to choose the easy-hint strings and the server type 1.
        hintSections.add(new HintSection(
                4,
                R.drawable.store_hints_image1,
                R.drawable.progress_flower_icon,
                getResources().getString(R.string.store_hints_easy_hints_name),
                getResources().getString(R.string.store_hints_easy_hints_description),
                easyPackages
        ));

        // Smart hints section
        ArrayList<HintPackage> smartPackages = new ArrayList<>();
        // The same scaling with levelSteps[1]. A step of 5 gives 50, 250 and 500.
        smartPackages.add(new HintPackage(thresholds.levelSteps[1] * 10, 10));
        smartPackages.add(new HintPackage(thresholds.levelSteps[1] * 50, 50));
        smartPackages.add(new HintPackage(thresholds.levelSteps[1] * 100, 100));

        // Section type 5 takes the non-4 branch everywhere, so it is sent to the server as type 2.
        hintSections.add(new HintSection(
                5,
                R.drawable.store_hints_image2,
                R.drawable.settings_house_icon,
                getResources().getString(R.string.store_hints_smart_hints_name),
                getResources().getString(R.string.store_hints_smart_hints_description),
                smartPackages
        ));


        setupHintsRecycler(view);
    }

    /**
     * Called from both section builders, so each call replaces the adapter with a new one over the
     * current hintSections list.
     */
    public final void setupHintsRecycler(@NonNull View view) {
        if (getContext() == null || view == null) return;

        RecyclerView hintsRecycler = view.findViewById(R.id.hintsRecycler);
        hintsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        HintsAdapter adapter = new HintsAdapter(getContext(), hintSections);
        hintsRecycler.setAdapter(adapter);

        // The adapter reports the type of the tapped section along with the package, and this is
        // what decides the purchase path.
        adapter.setOnHintClickListener(new HintsAdapter.OnHintClickListener() {
            @Override
            public void onHintClick(int hintType, HintPackage hintPackage) {
                handleHintPurchase(hintType, hintPackage);
            }
        });


    }


    // Google Play purchase
    public void registerPurchaseListener() {
        // Replaces any earlier listener. It is set right before each purchase so the result is
        // handled by the fragment that started it.
        billing.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchased(Purchase purchase) {
                if (getContext() == null) return;
                RemoteConfigHelper remoteConfig = new RemoteConfigHelper();
                Thresholds thresholds = remoteConfig.getHintPrices(getContext());

                int flowers = 0;
                int hints = 0;

                // Only the first SKU of the purchase is read. An unmatched id leaves both counts
                // at 0, and those zeros are still saved and shown.
                switch (purchase.getSkus().get(0)) {
                    case "com.fel.all.gamepackage1":
                        flowers = thresholds.smallRange[0];
                        hints = thresholds.smallRange[1];
                        break;

                    case "com.fel.all.gamepackage2":
                        flowers = thresholds.mediumRange[0];
                        hints = thresholds.mediumRange[1];
                        break;

                    case "com.fel.all.gamepackage3":
                        flowers = thresholds.largeRange[0];
                        hints = thresholds.largeRange[1];
                        break;

                    case "com.fel.all.gamepackage4":
                        flowers = thresholds.maxRange[0];
                        hints = thresholds.maxRange[1];
                        break;
                }

                BoughtHintController controller = new BoughtHintController();
                // Saves the purchased amounts locally through the controller. Nothing is sent to
                // the callable function on this path.
                controller.saveBoughtHints(getContext(), flowers, hints);

                InfoDialog dialog = new InfoDialog();
                dialog.showInfo(getContext(), getString(R.string.store_hints_by_dialog_success_title),
                        getString(R.string.store_hints_by_dialog_success_message_buy, String.valueOf(flowers), String.valueOf(hints)));
            }

            @Override
            public void onError(BillingResult billingResult) {
                // The dialog appears only when the error result's response code is 0; any other
                // code is ignored silently.
                if (getContext() != null && billingResult.getResponseCode() == 0) {
                    InfoDialog dialog = new InfoDialog();
                    dialog.showInfo(getContext(), getString(R.string.v_p_t),
                            getString(R.string.v_p_m));
                }
            }
        });
    }

    public final void handleHintPurchase(int hintType, HintPackage hintPackage) {
        if (getContext() == null) return;

        // A connection type of 0 is treated as offline in this method and in
        // purchaseHintsOnServer.
        int connectionState = AppUtils.getConnectionType(getContext());
        if (connectionState != 0) {
            // Type 2 is a Google Play package, the others are paid with flowers
            if (hintType == 2) {
                // The listener must be in place before billing.purchase, because the result
                // arrives asynchronously through it.
                registerPurchaseListener();
                billing.purchase(getActivity(), hintPackage.getSkuDetails());
            } else {
                if (AppUtils.isSignedIn(getContext())) {
                    BeeRewardDisplay beeRewardDisplay = new BeeRewardDisplay();
                    // Index 0 of the returned counts is the balance compared with the package's
                    // price here and again on the server path.
                    int[] allFlowers = beeRewardDisplay.getFlowerCounts(getContext());
                    int flowers = allFlowers[0];

                    // A balance equal to the price is enough. For example, 150 flowers can buy a
                    // 150-flower package.
                    if (flowers >= hintPackage.getFlowers()) {
                        MessageDialog dialog = new MessageDialog(getContext());
                        // The question text uses the easy-hint string for type 4 and the
                        // smart-hint string otherwise, filled with the hint count and the flower
                        // price.
                        dialog.showSimple(
                                getResources().getString(R.string.store_hints_by_dialog_title),
                                getResources().getString(hintType == 4 ?
                                        R.string.store_hints_by_dialog_question_easy :
                                        R.string.store_hints_by_dialog_question_smart, String.valueOf(hintPackage.getHints()), String.valueOf(hintPackage.getFlowers())),
                                getResources().getString(R.string.store_hints_by_dialog_cancel_btn),
                                getResources().getString(R.string.store_hints_by_dialog_buy_btn),
                                true);

                        dialog.setListeners(new MessageDialog.ButtonListener() {
                            @Override
                            public boolean onLeftClick() {
                                return false;
                            }

                            @Override
                            public boolean onRightClick() {
                                // Only the right-hand (buy) button starts the server purchase; the
                                // left one does nothing further.
                                purchaseHintsOnServer(hintType, hintPackage);
                                return false;
                            }
                        });
                    } else {
                        InfoDialog dialog = new InfoDialog();
                        dialog.showInfo(getContext(), getResources().getString(R.string.store_hints_by_dialog_no_flowers_title),
                                getString(R.string.store_hints_by_dialog_no_flowers_message, String.valueOf(hintPackage.getFlowers()), String.valueOf(flowers)));
                    }
                } else {
                    // Signed-out users are offered registration instead of a purchase.
                    showRegisterDialog();
                }
            }
        } else {
            InfoDialog dialog = new InfoDialog();
            dialog.showInfo(getContext(), getResources().getString(R.string.internet_connection_title),
                    getResources().getString(R.string.internet_connection_message));

        }
    }

    public final void showRegisterDialog() {
        if (getContext() == null) return;

        MessageDialog dialog = new MessageDialog(getContext());
        dialog.showSimple(
                getResources().getString(R.string.dialog_register_to_buy_hints_title),
                getResources().getString(R.string.dialog_register_to_buy_hints_message),
                getResources().getString(R.string.dialog_register_to_buy_hints_button_ok),
                getResources().getString(R.string.dialog_register_to_buy_hints_button_cancel),
                false);
        dialog.setListeners(new MessageDialog.ButtonListener() {
            @Override
            public boolean onLeftClick() {
                ((MainActivity) getContext()).clearCourseFragments(true);
                return false;
            }

            @Override
            public boolean onRightClick() {
                return false;
            }
        });
    }

    /**
     * Builds the dialog from the function's reply. The default title and message are used unless
     * the reply holds error.code equal to 1 or 2.
     */
    public final void showPurchaseError(HashMap map, int packageFlowers, int userFlowers) {
        if (getContext() == null) return;

        int code = 0;
        String title = getResources().getString(R.string.dialog_wrong_title);
        String message = getResources().getString(R.string.promo_code_result_unexpected_error_code);

        if (map.containsKey("error")) {
            // The nested "error" value is cast to HashMap and its "code" value to int. If the map
            // has no "code" key, code stays 0 and the defaults are used.
            HashMap errorMap = (HashMap) map.get("error");
            if (errorMap.containsKey("code")) {
                code = (int) errorMap.get("code");
            }
        }

        switch (code) {
            case 1:
                title = getResources().getString(R.string.err_un_ti);
                message = getResources().getString(R.string.re_in_me);
                break;
            case 2:
                // Code 2 reuses the not-enough-flowers text, filled with the package price and the
                // balance read before the call.
                title = getResources().getString(R.string.store_hints_by_dialog_no_flowers_title);
                message = getString(R.string.store_hints_by_dialog_no_flowers_message, String.valueOf(packageFlowers), String.valueOf(userFlowers));
                break;
        }

        InfoDialog dialog = new InfoDialog();
        dialog.showInfo(getContext(), title, message);
    }

    public final void purchaseHintsOnServer(int hintType, HintPackage hintPackage) {
        if (getContext() == null) return;

        // Connectivity and balance are checked again here, since the balance can change between
        // the confirm dialog opening and the tap.
        int connectionState = AppUtils.getConnectionType(getContext());
        if (connectionState != 0) {
            LoadingDialog loadingDialog = new LoadingDialog();
            loadingDialog.show(getContext());
            BeeRewardDisplay beeRewardDisplay = new BeeRewardDisplay();
            int[] allFlowers = beeRewardDisplay.getFlowerCounts(getContext());
            int flowers = allFlowers[0];
            // The cast requires the host activity to extend BaseSignInActivity. The user's email
            // is part of the hash below.
            User user = ((BaseSignInActivity) getContext()).getCurrentUser();

            if (user != null) {
                if (flowers >= hintPackage.getFlowers()) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("flowers", hintPackage.getFlowers());
                    data.put("hints", hintPackage.getHints());
                    // Section type 4 is sent as 1, and every other type as 2; the same mapping is
                    // repeated in the hash string.
                    data.put("hintType", hintType == 4 ? 1 : 2);

                    // The three numbers are added as integers before the trimmed email is
                    // appended. For example, 300 flowers + 100 hints + type 1 gives "401" followed
                    // by the email; then the salt is appended and the result hashed.
                    String hash = (hintPackage.getFlowers() + hintPackage.getHints() + (hintType == 4 ? 1 : 2)) + user.getEmail().trim();
                    String hashMD5 = md5Hex(hash + salt);
                    data.put("hash", hashMD5);
                    String out = data.toString();
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("sdajhfudksafgd12", out.toString());

                    // On failure the failure listener and the complete listener both run: the
                    // first logs and dismisses the loading dialog, the second logs the exception.
                    FirebaseFunctions.getInstance()
                            .getHttpsCallable("IN_GAME_PURCHASE")
                            .call(data)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    String removeThisLine = "onFailure: " + e.getMessage();
                                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("sdajhfudksafgd12", "onFailure: " + e.getMessage());
                                    loadingDialog.dismiss();
                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                @Override
                                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                    // Stops if the fragment has lost its context while the call
                                    // was in flight.
                                    if (getContext() == null) return;
                                    if (!task.isSuccessful()) {
                                        String removeThisLine = "getException: " + task.getException();
                                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("sdajhfudksafgd12", "getException: " + task.getException());
                                    } else {
                                        loadingDialog.dismiss();
                                        if (task.getResult() == null || task.getResult().getData() == null) {
                                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("sdajhfudksafgd12", "Error getData == null");
                                            return;
                                        }
                                        String removeThisLine = task.getResult().getData().toString();
                                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("sdajhfudksafgd12", task.getResult().getData().toString());
                                        // The reply is expected to be a map. A "data" value of
                                        // "ok" means success, and anything else goes to
                                        // showPurchaseError.
                                        HashMap map = (HashMap) task.getResult().getData();

                                        if (map.containsKey("data") && String.valueOf(map.get("data")).equals("ok")) {
                                            InfoDialog dialog = new InfoDialog();
                                            // The success text is chosen by type the same way as
                                            // the confirmation question and shows the hint count.
                                            dialog.showInfo(getContext(), getString(R.string.store_hints_by_dialog_success_title),
                                                    getString(hintType == 4 ? R.string.store_hints_by_dialog_success_message_easy :
                                                            R.string.store_hints_by_dialog_success_message_smart, String.valueOf(hintPackage.getHints())));

                                        } else {
                                            // Passes the balance read before the call, not a fresh
                                            // value, into the error message.
                                            showPurchaseError(map, hintPackage.getFlowers(), flowers);
                                        }
                                    }
                                }
                            });
                } else {
                    InfoDialog dialog = new InfoDialog();
                    dialog.showInfo(getContext(), getResources().getString(R.string.store_hints_by_dialog_no_flowers_title),
                            getString(R.string.store_hints_by_dialog_no_flowers_message, String.valueOf(hintPackage.getFlowers()), String.valueOf(flowers)));
                }
            }
        } else {
            InfoDialog dialog = new InfoDialog();
            dialog.showInfo(getContext(), getResources().getString(R.string.internet_connection_title),
                    getResources().getString(R.string.internet_connection_message));
        }
    }

    /**
     * Returns the MD5 digest of the string's bytes in the platform default charset as 32 lowercase
     * hex characters, or an empty string if MD5 is unavailable.
     */
    public static String md5Hex(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF stops negative bytes from sign-extending. For example, byte -1
                // gives "ff" rather than "ffffffff".
                String hex = Integer.toHexString(b & 0xFF);
                // Pads single-digit values so every byte takes exactly two characters. For
                // example, 0x0A becomes "a" and then "0a".
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
