/*
 * Shows a dialog where the user types a promo code, sends it with the current course id to the
 * cloud function PROMOCODE_activate, and turns the reply into a PromoResult that picks the message
 * shown and any side effects. showDialog builds the view and binds the controls; both the activate
 * button and the keyboard Done action lead to submit, which checks connectivity and then calls
 * activatePromoCode. The completion callback reads either a commands map, which goes to
 * showResult, or an error map, which goes to parseError and then to showResult. showResult closes
 * the input dialog, posts premium refresh events on the EventBus for granting results, stores a
 * deep-link offer for offer codes and opens an InfoDialog. The context is cast to Activity
 * throughout, and to MainActivity or BaseSignInActivity for some results.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import org.greenrobot.eventbus.EventBus;

import app.events.Progress;
import app.progress3.SettingsStore;
import app.signin.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.billing.ProductInfo;
import app.events.MessageEvent;
import notifications.RegionDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PromoCodeDialog {
    /**
     * Cast to Activity in every method and to MainActivity or BaseSignInActivity for some results,
     * so a plain Context would throw ClassCastException on those paths.
     */
    public final Context context;
    /**
     * Created in the constructor but given its layout, views and listeners only in showDialog.
     */
    public final Dialog dialog;
    /**
     * Stays null until showDialog runs, so activatePromoCode shows and dismisses a loader only
     * after the dialog has been built.
     */
    public LoadingDialog loader;

    /**
     * Both views are looked up in showDialog; submit reads them, so it must not run before
     * showDialog.
     */
    public LinearLayout activateButton;
    public EditText codeInput;

    /**
     * INVALID, ALREADY_USED, MANY_REQUESTS and ANOTHER_ERROR come from parseError or from a failed
     * or empty reply; the other values are mapped from the command name in activatePromoCode.
     */
    public enum PromoResult {
        INVALID, ALREADY_USED, MANY_REQUESTS, ANOTHER_ERROR, SUBSCRIBE_ALL, SUBSCRIBE_CURRENT, SUBSCRIBE_CUSTOM, EASY_HINTS, SMART_HINTS, LIFE_TIME_ALL, LIFE_TIME_COURSE, OFFER
    }

    public PromoCodeDialog(Context context) {
        dialog = new Dialog(context);
        this.context = context;
    }

    /**
     * Expects the reply shaped as {"error": {"code": n}}. A missing "error" key, a null inner map,
     * a null code or a code other than 2, 4 or 429 all leave ANOTHER_ERROR, and that result is
     * shown through showResult before it is returned.
     */
    public final PromoResult parseError(HashMap map) {
        PromoResult result = PromoResult.ANOTHER_ERROR;

        // If the inner value is not a HashMap or the code is not numeric, the exception is
        // swallowed before showResult runs, so no message is shown and ANOTHER_ERROR is still
        // returned.
        try {
            if (map.containsKey("error")) {
                HashMap errorData = (HashMap) map.get("error");
                Object object = null;

                if (errorData != null) {
                    object = errorData.get("code");
                }

                // Stays -1 when no code is present, which matches no case and keeps ANOTHER_ERROR.
                int errorCode = -1;

                if (object != null) {
                    // The code is parsed from its string form, so a numeric value and a numeric
                    // string both work.
                    errorCode = Integer.parseInt(object.toString());
                }

                //errorCode:
                //2- promo code don`t exist
                //4- promo code already used
                //429- too many requests
                switch (errorCode) {
                    case 2:
                        result = PromoResult.INVALID;
                        break;

                    case 4:
                        result = PromoResult.ALREADY_USED;
                        break;

                    case 429:
                        result = PromoResult.MANY_REQUESTS;
                        break;
                }
            }

            // Only the result matters for error messages, so the time, offer and course arguments
            // are left empty.
            showResult(result, 0, null, null);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * avaibleTime is read as a month count for the subscription results, where 1 selects the
     * singular string, and as the number formatted into the message for the hint results; the
     * lifetime and offer results ignore it. offerSign is used only by OFFER and courseIds only by
     * SUBSCRIBE_CUSTOM.
     */
    public final void showResult(PromoResult result, int avaibleTime, String offerSign, ArrayList<Integer> courseIds) {
        // Makes the same DialogShower call as the cancel button on the input dialog, and skips it
        // once the activity is finishing.
        if (!((Activity) context).isFinishing()) {
            new DialogShower().show(false, dialog);
        }

        InfoDialog infoDialog;

        switch (result) {
            case INVALID:
                infoDialog = new InfoDialog();
                infoDialog.showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_invalid_code));

                break;

            case ALREADY_USED:
                infoDialog = new InfoDialog();
                infoDialog.showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_already_used_code));

                break;

            case MANY_REQUESTS:
                infoDialog = new InfoDialog();
                infoDialog.showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_many_equests_code));

                break;

            case ANOTHER_ERROR:
                infoDialog = new InfoDialog();
                infoDialog.showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_unexpected_error_code));

                break;

            // resendPremiumEvent needs the context to be a MainActivity. The Progress and
            // REFRESH_PREMIUM events are posted after the message dialog opens, and
            // SUBSCRIBE_CURRENT repeats the same steps with course-specific strings.
            case SUBSCRIBE_ALL:
                ((MainActivity) context).resendPremiumEvent();

                // For example, 1 picks the one-month string, while 6 picks the plural string with
                // "6" formatted into it.
                if (avaibleTime == 1) {
                    infoDialog = new InfoDialog();
                    infoDialog.showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_all_one_month));
                } else {
                    infoDialog = new InfoDialog();
                    infoDialog.showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_all_months, String.valueOf(avaibleTime)));
                }

                EventBus.getDefault().post(new Progress(1));
                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH_PREMIUM.intValue()));

                break;

            case SUBSCRIBE_CURRENT:
                ((MainActivity) context).resendPremiumEvent();

                if (avaibleTime == 1) {
                    infoDialog = new InfoDialog();
                    infoDialog.showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_current_one_month));
                } else {
                    infoDialog = new InfoDialog();
                    infoDialog.showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_current_months, String.valueOf(avaibleTime)));
                }

                EventBus.getDefault().post(new Progress(1));
                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH_PREMIUM.intValue()));

                break;

            // A null or empty course list shows no dialog at all; the input dialog has already
            // been closed above.
            case SUBSCRIBE_CUSTOM:
                if (courseIds != null && !courseIds.isEmpty()) {
                    // Premium events fire only when the grant covers the course currently open; a
                    // duplicate of that id in the list posts them once per copy.
                    int currentID = AppUtils.getCurrentCourseId(context);
                    String coursesStr = "";

                    // Builds a comma-separated list of language names. For example, ids [3, 7]
                    // with current course 7 post the events once, build "Name3, Name7" and, with
                    // avaibleTime 1, format "2" and that list into the one-month string.
                    for (int i = 0; i < courseIds.size(); i++) {
                        int id = courseIds.get(i);

                        if (id == currentID) {
                            ((MainActivity) context).resendPremiumEvent();
                            EventBus.getDefault().post(new Progress(1));
                            EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH_PREMIUM.intValue()));
                        }

                        if (i > 0) {
                            coursesStr += ", ";
                        }

                        coursesStr += AppUtils.getLanguageName(context, id);
                    }

                    if (avaibleTime == 1) {
                        infoDialog = new InfoDialog();
                        infoDialog.showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_custom_one_month, String.valueOf(courseIds.size()), coursesStr));
                    } else {
                        infoDialog = new InfoDialog();
                        infoDialog.showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_custom_months, String.valueOf(courseIds.size()), coursesStr, String.valueOf(avaibleTime)));
                    }
                }

                break;

            case EASY_HINTS:
                infoDialog = new InfoDialog();
                infoDialog.showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_easy, String.valueOf(avaibleTime)));

                break;

            case SMART_HINTS:
                infoDialog = new InfoDialog();
                infoDialog.showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_smart, String.valueOf(avaibleTime)));

                break;

            // Unlike the subscription cases, lifetime results post only REFRESH_PREMIUM, without
            // resendPremiumEvent or a Progress event.
            case LIFE_TIME_ALL:
                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH_PREMIUM.intValue()));

                infoDialog = new InfoDialog();
                infoDialog.showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_life_all));

                break;

            case LIFE_TIME_COURSE:
                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH_PREMIUM.intValue()));

                // The course named in the message is the current one on this device, not a value
                // read from the reply.
                String courseName = AppUtils.getLanguageName(context, AppUtils.getCurrentCourseId(context));
                infoDialog = new InfoDialog();
                infoDialog.showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_life_course, courseName));

                break;

            // offerSign holds the raw command value, for example "offer-50". A null value shows
            // the invalid-code message, and a value that matches no case leaves
            // signForErrorMessage null, which shows the unavailable message.
            case OFFER:
                String signForErrorMessage = null;

                if (offerSign != null) {
                    switch (offerSign) {
                        case "offer-50":
                            // For the subscription offers, an already purchased discount product
                            // also leaves signForErrorMessage null and so shows the unavailable
                            // message.
                            if (AppPreferences.isNotPurchased(context, "com.fel.all.subscription.12month.50off")) {
                                ArrayList<String> listOfIds = new ArrayList<>();
                                listOfIds.add("com.fel.all.subscription.12month.notrial");
                                listOfIds.add("com.fel.all.subscription.12month.50off");

                                // The code treats the first returned entry as the full-price
                                // product and the second as the discounted one when it computes
                                // the percent.
                                ArrayList<ProductInfo> products = SettingsStore.getInstance(context).getSubscriptions(listOfIds);

                                // With fewer than two products the offer is not stored, but
                                // signForErrorMessage is still set below, so the activated message
                                // is shown anyway.
                                if (products != null && products.size() >= 2) {
                                    SkuDetails original = products.get(0).getSkuDetails();
                                    SkuDetails discount = products.get(1).getSkuDetails();

                                    int discountPercent = AppUtils.getSubscriptionDiscountPercent(context, original, discount);
                                    // Stores the current time, the discounted product id and the
                                    // percent, then asks listeners to refresh premium state.
                                    AppPreferences.setDeepLinkOffer(context, AppUtils.currentTimeMillis(), "com.fel.all.subscription.12month.50off", discountPercent);
                                    EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH_PREMIUM.intValue()));
                                }

                                signForErrorMessage = "com.fel.all.subscription.12month.50off";
                            }

                            break;

                        case "offer6month-50":
                            if (AppPreferences.isNotPurchased(context, "com.fel.all.subscription.6month.50off")) {
                                ArrayList<String> listOfIds = new ArrayList<>();
                                listOfIds.add("com.fel.all.subscription.6month");
                                listOfIds.add("com.fel.all.subscription.6month.50off");

                                ArrayList<ProductInfo> products = SettingsStore.getInstance(context).getSubscriptions(listOfIds);

                                if (products != null && products.size() >= 2) {
                                    SkuDetails original = products.get(0).getSkuDetails();
                                    SkuDetails discount = products.get(1).getSkuDetails();

                                    int discountPercent = AppUtils.getSubscriptionDiscountPercent(context, original, discount);
                                    AppPreferences.setDeepLinkOffer(context, AppUtils.currentTimeMillis(), "com.fel.all.subscription.6month.50off", discountPercent);
                                    EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH_PREMIUM.intValue()));
                                }

                                signForErrorMessage = "com.fel.all.subscription.6month.50off";
                            }

                            break;

                        case "offer-30":
                            if (AppPreferences.isNotPurchased(context, "com.fel.all.subscription.12month.30off")) {
                                ArrayList<String> listOfIds = new ArrayList<>();
                                listOfIds.add("com.fel.all.subscription.12month.notrial");
                                listOfIds.add("com.fel.all.subscription.12month.30off");

                                ArrayList<ProductInfo> products = SettingsStore.getInstance(context).getSubscriptions(listOfIds);

                                if (products != null && products.size() >= 2) {
                                    SkuDetails original = products.get(0).getSkuDetails();
                                    SkuDetails discount = products.get(1).getSkuDetails();

                                    int discountPercent = AppUtils.getSubscriptionDiscountPercent(context, original, discount);
                                    AppPreferences.setDeepLinkOffer(context, AppUtils.currentTimeMillis(), "com.fel.all.subscription.12month.30off", discountPercent);
                                    EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH_PREMIUM.intValue()));
                                }

                                signForErrorMessage = "com.fel.all.subscription.12month.30off";
                            }

                            break;

                        // The lifetime offers run without the isNotPurchased check and compute the
                        // percent with getDiscountPercent, which takes no context.
                        case "offer_lifetime-30":
                            // Declared directly in the case, so this variable is in scope for the
                            // rest of the switch block; the next case therefore uses listOfIds2
                            // and products2.
                            ArrayList<String> listOfIds = new ArrayList<>();
                            listOfIds.add("com.fel.premium.lifetime");
                            listOfIds.add("com.fel.premium.lifetime.30off");

                            ArrayList<ProductInfo> products = SettingsStore.getInstance(context).getSubscriptions(listOfIds);

                            if (products != null && products.size() >= 2) {
                                SkuDetails original = products.get(0).getSkuDetails();
                                SkuDetails discount = products.get(1).getSkuDetails();

                                int discountPercent = AppUtils.getDiscountPercent(original, discount);
                                AppPreferences.setDeepLinkOffer(context, AppUtils.currentTimeMillis(), "com.fel.premium.lifetime.30off", discountPercent);
                                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH_PREMIUM.intValue()));
                            }

                            signForErrorMessage = "com.fel.premium.lifetime.30off";

                            break;

                        case "offer_lifetime-50":
                            ArrayList<String> listOfIds2 = new ArrayList<>();
                            listOfIds2.add("com.fel.premium.lifetime");
                            listOfIds2.add("com.fel.premium.lifetime.50off");

                            ArrayList<ProductInfo> products2 = SettingsStore.getInstance(context).getSubscriptions(listOfIds2);

                            if (products2 != null && products2.size() >= 2) {
                                SkuDetails original = products2.get(0).getSkuDetails();
                                SkuDetails discount = products2.get(1).getSkuDetails();

                                int discountPercent = AppUtils.getDiscountPercent(original, discount);
                                AppPreferences.setDeepLinkOffer(context, AppUtils.currentTimeMillis(), "com.fel.premium.lifetime.50off", discountPercent);
                                EventBus.getDefault().post(new MessageEvent(MessageEvent.REFRESH_PREMIUM.intValue()));
                            }

                            signForErrorMessage = "com.fel.premium.lifetime.50off";

                            break;
                    }

                    infoDialog = new InfoDialog();

                    // A null sign means no offer was accepted, so that branch gets the unavailable
                    // title and message instead of the promo code title.
                    if (signForErrorMessage == null) {
                        infoDialog.showInfo(context, context.getString(R.string.promo_code_result_offer_unv_title), context.getString(R.string.promo_code_result_offer_unavailable));

                    } else {
                        infoDialog.showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_offer_activated));

                        // A local copy is needed because the anonymous listener may capture only
                        // effectively final variables, and signForErrorMessage is reassigned
                        // above.
                        final String finalSignForErrorMessage = signForErrorMessage;

                        infoDialog.setListener(new InfoDialog.InfoListener() {
                            @Override
                            public void onDismiss() {
                                // After the user dismisses the success message, RegionDetector is
                                // shown in R.id.popup_menu_container with the product id; this
                                // requires the context to be a BaseSignInActivity.
                                RegionDetector regionDetector = new RegionDetector(context);
                                regionDetector.show((BaseSignInActivity) context, R.id.popup_menu_container, finalSignForErrorMessage);
                            }
                        });
                    }
                } else {
                    infoDialog = new InfoDialog();
                    infoDialog.showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_invalid_code));
                }

                break;
        }
    }


    /**
     * Reads codeInput and activateButton, so showDialog must have run first. The button is
     * disabled when a code is sent so that a repeated tap cannot start a second request; after a
     * blank code it stays enabled for the code typed next.
     */
    public final void submit() {
        // The raw text is sent, but it is trimmed only for the emptiness check below, so
        // surrounding spaces reach the server.
        String promoCode = codeInput.getText().toString();

        int connectionStatus = AppUtils.getConnectionType(context);

        // 0 means there is no internet connection
        if (connectionStatus != 0) {
            // With a connection but a blank code nothing happens and the input dialog stays open.
            if (!promoCode.trim().isEmpty()) {
                activateButton.setEnabled(false);
                activatePromoCode(promoCode);

                // The request is already under way when the input dialog is closed; its reply is
                // handled in the completion callback of activatePromoCode.
                new DialogShower().show(false, dialog);
            }
        } else {
            // Without a connection, the input dialog is closed and a connection message is shown,
            // unless the activity is finishing.
            if (!((Activity) context).isFinishing()) {
                new DialogShower().show(false, dialog);

                InfoDialog infoDialog = new InfoDialog();
                infoDialog.showInfo(context, context.getString(R.string.internet_connection_title), context.getString(R.string.internet_connection_message));
            }
        }
    }

    /**
     * Sends the code and current course id to the callable function, and maps the command in the
     * reply to a PromoResult plus the argument that showResult needs for it.
     */
    public final void activatePromoCode(String promoCode) {
        if (loader != null) {
            loader.show(context);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("promocode", promoCode);
        data.put("course_id", AppUtils.getCurrentCourseId(context));

        FirebaseFunctions.getInstance()
                .getHttpsCallable("PROMOCODE_activate")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        // The loader is dismissed first on every completion, successful or not.
                        if (loader != null) {
                            loader.dismiss();
                        }

                        // These defaults describe a generic failure, which is shown for a failed
                        // task, empty data, a null name or value, or an unrecognized command name.
                        String use_value = null;
                        int type_value = 0;
                        PromoResult result = PromoResult.ANOTHER_ERROR;
                        ArrayList<Integer> courseIds = null;

                        if (!task.isSuccessful()) {
                            showResult(result, type_value, use_value, courseIds);
                        } else {
                            if (task.getResult() != null && task.getResult().getData() != null) {
                                HashMap<String, Object> hashMap_1 = (HashMap<String, Object>) task.getResult().getData();

                                // A reply with "commands" is a success shaped as {"name": ...,
                                // "value": ...}; without it, the map is treated as an error reply.
                                if (hashMap_1.containsKey("commands")) {
                                    HashMap commandData = (HashMap) hashMap_1.get("commands");

                                    if (commandData != null) {
                                        Object nameObj = commandData.get("name");
                                        Object valueObj = commandData.get("value");

                                        // If either field is missing, the switch is skipped and
                                        // ANOTHER_ERROR is shown through the call below.
                                        if (nameObj != null && valueObj != null) {
                                            String nameObjStr = nameObj.toString();

                                            switch (nameObjStr) {
                                                case "all_in_one_lifetime_all":
                                                    result = PromoResult.LIFE_TIME_ALL;
                                                    // For the simple commands the value must be an
                                                    // integer string; it becomes the month count or hint
                                                    // count that showResult formats into the message.
                                                    type_value = Integer.parseInt(valueObj.toString());
                                                    break;

                                                case "all_in_one_lifetime_course":
                                                    result = PromoResult.LIFE_TIME_COURSE;
                                                    type_value = Integer.parseInt(valueObj.toString());
                                                    break;

                                                case "all_in_one_hints_easy":
                                                    result = PromoResult.EASY_HINTS;
                                                    type_value = Integer.parseInt(valueObj.toString());
                                                    break;

                                                case "all_in_one_hints_smart":
                                                    result = PromoResult.SMART_HINTS;
                                                    type_value = Integer.parseInt(valueObj.toString());
                                                    break;

                                                case "all_in_one_subscription_all":
                                                    result = PromoResult.SUBSCRIBE_ALL;
                                                    type_value = Integer.parseInt(valueObj.toString());
                                                    break;

                                                case "all_in_one_subscription_course":
                                                    result = PromoResult.SUBSCRIBE_CURRENT;
                                                    type_value = Integer.parseInt(valueObj.toString());
                                                    break;

                                                case "all_in_one_subscription_custom":
                                                    result = PromoResult.SUBSCRIBE_CUSTOM;

                                                    // value format: "<months>:<courseId>,<courseId>,..."
                                                    try {
                                                        // For example, "3:12, 15" splits into "3" and "12,
                                                        // 15", giving a month count of 3 and ids [12, 15].
                                                        String[] separated_0 = valueObj.toString().split(":");

                                                        if (separated_0.length != 2) {
                                                            // This break leaves the switch with courseIds still
                                                            // null, so showResult shows no dialog for this
                                                            // result.
                                                            break;
                                                        }

                                                        courseIds = new ArrayList<>();
                                                        int avaibleDays = 0;

                                                        try {
                                                            avaibleDays = Integer.parseInt(separated_0[0]);
                                                        } catch (Exception ignored) {
                                                            // A non-numeric month count leaves an empty id list
                                                            // and type_value 0, which also shows no dialog.
                                                            break;
                                                        }

                                                        try {
                                                            String idsStr = separated_0[1];
                                                            String[] split = idsStr.split(",");

                                                            // Ids are trimmed before parsing; at the first id
                                                            // that fails, parsing stops but the ids already read
                                                            // are kept, so "3:12,x,15" gives [12] with 3 months.
                                                            for (String anIdsStr : split) {
                                                                anIdsStr = anIdsStr.trim();
                                                                courseIds.add(Integer.valueOf(anIdsStr));
                                                            }
                                                        } catch (Exception ignored) {
                                                        }

                                                        type_value = avaibleDays;
                                                    } catch (Exception ignored) {
                                                    }

                                                    break;

                                                case "all_in_one_offer":
                                                    result = PromoResult.OFFER;
                                                    // The offer sign is passed on as a string and
                                                    // matched against known offer names in showResult.
                                                    use_value = valueObj.toString();
                                                    break;
                                            }
                                        }

                                        showResult(result, type_value, use_value, courseIds);
                                    } else {
                                        // A "commands" key with a null value is also handled as an
                                        // error reply.
                                        parseError(hashMap_1);
                                    }

                                } else {
                                    parseError(hashMap_1);
                                }
                            } else {
                                showResult(result, type_value, use_value, courseIds);
                            }
                        }
                    }
                });
    }

    /**
     * Builds the dialog only while the activity is not finishing; it also creates the loader and
     * sets codeInput and activateButton, which submit and activatePromoCode use later.
     */
    public void showDialog() {
        if (!((Activity) context).isFinishing()) {
            // Must come before setContentView, because Android rejects window feature requests
            // once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_with_input_layout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            if (dialog.getWindow() != null) {
                // The transparent background lets the layout draw its own shape, and the window
                // spans the full width while its height follows the content.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            loader = new LoadingDialog();

            final LinearLayout titleContainer = dialog.findViewById(R.id.titleContainer);
            TextViewCustom title = dialog.findViewById(R.id.title_txt);

            final LinearLayout messageContainer = dialog.findViewById(R.id.messageContainer);
            TextViewCustom message = dialog.findViewById(R.id.message_txt);

            final LinearLayout buttonsContainer = dialog.findViewById(R.id.buttonsContainer);
            String titleString = context.getString(R.string.dialog_promo_code_title);
            title.setText(titleString);

            String messageString = context.getString(R.string.dialog_promo_code_body);
            // The body string is rendered as HTML through the custom text view.
            message.setTextHtml(messageString);

            codeInput = dialog.findViewById(R.id.editTextPromoCode);

            LinearLayout leftButton = dialog.findViewById(R.id.leftBtn);
            TextViewCustom buttonName = dialog.findViewById(R.id.leftTxt);
            buttonName.setText(context.getString(R.string.dialog_promo_code_cancel_button));

            activateButton = dialog.findViewById(R.id.right_btn);
            TextViewCustom rightButtonName = dialog.findViewById(R.id.okBtn_txt);
            rightButtonName.setText(context.getString(R.string.dialog_promo_code_ok_button));

            buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);

            codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done submits only when the field is not empty, and it returns true either
                    // way so the event is treated as handled; other actions return false.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (v.getText() != null && v.getText().toString().length() > 0) {
                            submit();
                        }

                        return true;
                    }

                    return false;
                }
            });

            codeInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Flag 1 is InputMethodManager.SHOW_IMPLICIT, so the keyboard is requested as
                    // an implicit show rather than a forced one.
                    imm.showSoftInput(codeInput, 1);
                }
            });

            ViewTreeObserver vto = message.getViewTreeObserver();

            // Limit the message area when title and message take 75% of the screen height or more
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // The listener removes itself at once, so the size check runs only on the
                    // first layout pass.
                    message.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int titleHeight = titleContainer.getMeasuredHeight();
                    int messageHeight = messageContainer.getMeasuredHeight();

                    DisplayMetrics metrics = new DisplayMetrics();
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int deviceHeight = metrics.heightPixels;
                    float onePercentHeight = deviceHeight / 100f;
                    // For example, a 2000 px screen gives 20 px per percent; a 200 px title and a
                    // 1400 px message give 80 percent, so the message area is set to 2000 - 200 -
                    // 500 = 1300 px.
                    float percentOfContent = (titleHeight + messageHeight) / onePercentHeight;

                    if (percentOfContent >= 75) {
                        // Leaves 25 percent of the screen height for the input and buttons below
                        // the message.
                        messageContainer.getLayoutParams().height = deviceHeight - titleHeight - (int) (onePercentHeight * 25);
                        messageContainer.requestLayout();
                    }
                }
            });

            // Cancel passes false to DialogShower for this dialog, the same call used to close it
            // after a result; showDialog passes true to open it.
            new ClickBinder(leftButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    new DialogShower().show(false, dialog);
                    return false;
                }
            });

            // Routes through submit, so the connection check and the blank-code guard apply just
            // as they do for the keyboard Done action.
            new ClickBinder(activateButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    submit();
                    return false;
                }
            });

            new DialogShower().show(true, dialog);
        }

    }
}
