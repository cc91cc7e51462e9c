/*
 * Decides whether each incoming OneSignal push is displayed. The starting answer is "show unless
 * pushes are blocked". When the additional data names an offer, that answer is replaced by whether
 * the matching SKU is still unpurchased. Passing the notification to complete displays it, while
 * null suppresses it.
 */
package com.norvotix.utils.notifications;

import android.content.Context;

import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class OneSignalNotificationService implements OneSignal.OSRemoteNotificationReceivedHandler {

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {

        if (notificationReceivedEvent.getNotification() != null) {

            boolean show = !AppUtils.isPushBlocked(context);

            JSONObject offer = notificationReceivedEvent.getNotification().getAdditionalData();
            boolean isOffer = false;
            boolean isOffer50 = false;
            boolean isOffer6Month = false;
            boolean isOfferLifetime = false;

            if (offer != null) {

                FirebaseCrashlytics.getInstance()
                        .setCustomKey("vrevevrevre",  "" + offer.toString());

                // "offer" equal to "trial" marks a trial push. Any other non-empty "offer" value
                // is read as a percentage. The trial, percent, 6-month and lifetime branches are
                // tested in that order, and the first one that matches wins.
                isOffer = !offer.optString("offer").isEmpty() && offer.optString("offer").equalsIgnoreCase("trial");
                isOffer50 = !offer.optString("offer").isEmpty() && !offer.optString("offer").equalsIgnoreCase("trial");
                isOffer6Month= !offer.optString("offer6month").isEmpty();
                isOfferLifetime = !offer.optString("offer_lifetime").isEmpty();
            }

            // Inside this branch the purchase check replaces the blocked-push result, so an
            // unpurchased offer is shown even when pushes are blocked.
            if (isOffer || isOffer50 || isOffer6Month || isOfferLifetime) {

                if (isOffer) { // trial
                    show = AppPreferences.isNotPurchased(context, "com.fel.all.subscription.12month");

                } else if (isOffer50) { // offer
                    // optInt also parses numeric strings, so "30" gives 30. Any value other than
                    // 30 or 50, including text, yields 0 or another number and hides the push.
                    int percentDiscount = offer.optInt("offer", 0);
                    if (percentDiscount == 30) {
                        show = AppPreferences.isNotPurchased(context, "com.fel.all.subscription.12month.30off");

                    } else if (percentDiscount == 50) {
                        show = AppPreferences.isNotPurchased(context, "com.fel.all.subscription.12month.50off");

                    } else {
                        show = false;
                    }
                } else if (isOffer6Month) { // 6 month offer
                    show = AppPreferences.isNotPurchased(context, "com.fel.all.subscription.6month.50off");
                } else {
                    // Lifetime offers follow the same rule: only 30 or 50 can show, and only while
                    // that SKU is unpurchased.
                    int percentDiscount = offer.optInt("offer_lifetime", 0);
                    if (percentDiscount == 30) {
                        show = AppPreferences.isNotPurchased(context, "com.fel.premium.lifetime.30off");

                    } else if (percentDiscount == 50) {
                        show = AppPreferences.isNotPurchased(context, "com.fel.premium.lifetime.50off");

                    } else {
                        show = false;
                    }
                }
            }

            if (show) {
                OSNotification mutableNotification = notificationReceivedEvent.getNotification();
                notificationReceivedEvent.complete(mutableNotification);
            } else {
                // Completing with null tells OneSignal not to display this notification.
                notificationReceivedEvent.complete(null);
            }
        }
    }


}
