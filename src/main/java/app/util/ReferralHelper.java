/*
 * Shares a referral invite and tracks the referral outcome as one status string kept in
 * AppPreferences under the refer-user-id preference. Both sharing methods build the same Firebase
 * short dynamic link around the referrer's id. Once the link is ready, one hands it to a share
 * chooser and the other to the SMS app. claimReward sends the referral to a callable function and
 * maps its reply to the status values "referred_not_informed", "referred" or "error_<code>". It
 * then notifies the registered ReferralListener and, for a BaseActivity context, the activity
 * itself. The remaining methods read, test and write that status.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvotix.turkish.R;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import base.BaseActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import dialogs.InfoDialog;
import java.util.HashMap;
import java.util.Map;

public class ReferralHelper {
    /**
     * Stays null until setListener or getOrCreateListenerHolder runs; claimReward notifies a
     * listener only when the holder exists.
     */
    public ReferralListenerHolder listenerHolder;

    public interface ReferralListener {
        void onSuccess();
    }

    /**
     * Creates the holder on first use and returns the same instance afterwards; claimReward reads
     * it when the reply arrives, so a listener set before then is still reached.
     */
    public final ReferralListenerHolder getOrCreateListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        } else {
            listenerHolder = new ReferralListenerHolder();
            return listenerHolder;
        }
    }

    /**
     * Work is asynchronous: the method returns at once and the chooser opens only from the success
     * callback, so a failed link build shows nothing. With forResult the context must be an
     * Activity.
     */
    public void shareReferralLink(final Context context, String userIdOfReferrer, final boolean forResult) {
        Uri page = Uri.parse("https://static.brand.example/app/resources/logo.png");

        // The deep link is the configured invite base plus the referrer id, and the domain prefix
        // is read with the same key but a different fallback. The analytics source carries the
        // course id, e.g. course 7 gives "Language_7".
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(AppUtils.serverUrl("invite.base.url", "https://invite.example/?invitedby=") + userIdOfReferrer)
        ).setDomainUriPrefix(AppUtils.serverUrl("invite.base.url", "https://invite.example"))
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle(context.getResources().getString(R.string.rf_lk_tit))
                                .setDescription(context.getResources().getString(R.string.rf_lk_desc))
                                .setImageUrl(page)
                                .build()
                )
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(context.getPackageName())
                        .setMinimumVersion(145)
                        .build()
                )
                .setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder()
                        .setCampaign("App Invite")
                        .setSource("Language_" + AppUtils.getCurrentCourseId(context))
                        .setMedium("Invite")
                        .build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("com.example.languages.all")
                        .setAppStoreId("YOUR_APP_STORE_ID")
                        .setCustomScheme("exampleapp")
                        .build())
                .setItunesConnectAnalyticsParameters(new DynamicLink.ItunesConnectAnalyticsParameters.Builder()
                        .setProviderToken("YOUR_PROVIDER_TOKEN")
                        .setCampaignToken("invite_android").build())
                .buildShortDynamicLink()
                .addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                    @Override
                    public void onSuccess(ShortDynamicLink dynamicLink) {
                        Uri link = dynamicLink.getShortLink();
                        try {
                            // A null short link skips sharing; any exception while building or
                            // starting the intent, including a failed Activity cast, is swallowed.
                            if (link != null) {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                String emailSubject = context.getResources().getString(R.string.share_app_refer_title);
                                // The message resource is formatted with the short link, so the
                                // shared text contains the URL itself.
                                String emailBody = context.getResources().getString(R.string.share_app_refer_message, link.toString());

                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

                                // Request code 888 is returned to the calling Activity's
                                // onActivityResult when the chooser closes.
                                if (forResult) {
                                    ((Activity) context).startActivityForResult(Intent.createChooser(sendIntent, context.getResources().getString(R.string.more_menu_item_share)), 888);
                                } else {
                                    context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.more_menu_item_share)));
                                }
                            }

                        } catch (Exception ignored) {

                        }
                    }
                });

    }

    /**
     * Builds the same link as shareReferralLink and, on success, opens an SMS composer prefilled
     * with the referral message; failures are swallowed the same way.
     */
    public void sendReferralSms(final Context context, String userIdOfReferrer) {
        Uri page = Uri.parse("https://static.brand.example/app/resources/logo.png");

        FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(AppUtils.serverUrl("invite.base.url", "https://invite.example/?invitedby=") + userIdOfReferrer)
        ).setDomainUriPrefix(AppUtils.serverUrl("invite.base.url", "https://invite.example"))
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle(context.getResources().getString(R.string.rf_lk_tit))
                                .setDescription(context.getResources().getString(R.string.rf_lk_desc))
                                .setImageUrl(page)
                                .build()
                )
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(context.getPackageName())
                        .setMinimumVersion(145)
                        .build()
                )
                .setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder()
                        .setCampaign("App Invite")
                        .setSource("Language_" + AppUtils.getCurrentCourseId(context))
                        .setMedium("Invite")
                        .build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("com.example.languages.all")
                        .setAppStoreId("YOUR_APP_STORE_ID")
                        .setCustomScheme("exampleapp")
                        .build())
                .setItunesConnectAnalyticsParameters(new DynamicLink.ItunesConnectAnalyticsParameters.Builder()
                        .setProviderToken("YOUR_PROVIDER_TOKEN")
                        .setCampaignToken("invite_android").build())
                .buildShortDynamicLink()
                .addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                    @Override
                    public void onSuccess(ShortDynamicLink dynamicLink) {
                        Uri link = dynamicLink.getShortLink();
                        try {
                            if (link != null) {
                                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                                // An "sms:" URI with no number leaves the recipient for the user
                                // to pick; the body travels in the "sms_body" extra.
                                sendIntent.setData(Uri.parse("sms:"));
                                sendIntent.putExtra("sms_body", context.getResources().getString(R.string.share_app_refer_message, link.toString()));
                                context.startActivity(sendIntent);
                            }

                        } catch (Exception ignored) {

                        }
                    }
                });
    }

    public void setListener(ReferralListener listener) {
        // Replaces any earlier listener; only one ReferralListener is kept.
        getOrCreateListenerHolder().listener = listener;
    }

    public static class ReferralListenerHolder {
        public ReferralListener listener;
    }

    /**
     * Both values are sent as strings under "referralUserId" and "rewardAmount" to the callable
     * named "referallink". A reply map with a "reward" key counts as success. Otherwise the user
     * is marked referred, and an "error" map with a "code" is then stored as "error_<code>".
     */
    public void claimReward(final Context context, String referralId, String scoreToAdd) {
        Map<String, String> values = new HashMap<>();
        values.put("referralUserId", referralId);
        values.put("rewardAmount", scoreToAdd);

        FirebaseFunctions.getInstance().getHttpsCallable("referallink")
                .call(values)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        if (task.isSuccessful()) {
                            HashMap<String, Object> result = null;
                            if (task.getResult().getData() != null) {
                                // The callable's data is cast to a HashMap; a null payload skips
                                // every status change and callback.
                                result = (HashMap<String, Object>) task.getResult().getData();
                                if (result != null && result.containsKey("reward")) {
                                    // Stores "referred_not_informed", which isReferredNotInformed
                                    // later detects, before the listener is told.
                                    markReferredNotInformed(context);
                                    if (listenerHolder != null) {
                                        listenerHolder.listener.onSuccess();
                                    }
                                } else {
                                    // This runs before the error check, so an error reply first
                                    // stores "referred" and fires onReferralStatusChanged, then
                                    // setErrorStatus overwrites it; e.g. code 3 ends as "error_3".
                                    // A reply with neither key stays at "referred" and calls no
                                    // listener.
                                    markReferred(context);

                                    if (result != null && result.containsKey("error")) {
                                        HashMap<String, Object> error = (HashMap<String, Object>) result.get("error");

                                        if (error != null && error.containsKey("code")) {

                                            // The code is read through its text form, so both the
                                            // integer 3 and the string "3" give 3.
                                            setErrorStatus(context, Integer.parseInt(String.valueOf(error.get("code"))));

                                            if (listenerHolder != null) {
                                                listenerHolder.listener.onSuccess();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A failed call shows the exception's text in an InfoDialog and leaves
                            // the status preference unchanged.
                            Exception e = task.getException();
                            if (e != null) {
                                InfoDialog id = new InfoDialog();
                                id.showInfo(context, context.getResources().getString(R.string.dialog_wrong_title), e.toString());
                            }
                        }
                    }

                });

    }

    /**
     * Returns the number after "error_" in the stored status, e.g. "error_12" gives 12. It returns
     * -1 when there is no status or no marker, or when the rest is not an integer.
     */
    public int getErrorCode(Context context) {
        int code = -1;

        try {
            String status = AppPreferences.getReferUserId(context);
            if (status != null && status.contains("error_")) {
                code = Integer.parseInt(status.replace("error_", ""));
            }
        } catch (Exception ignored) {
        }

        return code;
    }

    public String getReferralStatus(Context context) {
        // Raw stored value, possibly null.
        return AppPreferences.getReferUserId(context);
    }

    /**
     * Matches the three markers case-insensitively and rejects any value containing "error_";
     * every other string counts as referable. The argument must not be null.
     */
    public final boolean isReferable(String status) {
        return !status.equalsIgnoreCase("not_referred") && !status.equalsIgnoreCase("referred_not_informed") && !status.equalsIgnoreCase("referred") && !status.contains("error_");
    }

    public boolean canRefer(Context context) {
        String status = AppPreferences.getReferUserId(context);
        // A missing status is never referable.
        return status != null && isReferable(status);
    }

    public boolean isReferredNotInformed(Context context) {
        String status = AppPreferences.getReferUserId(context);
        return status != null && status.equalsIgnoreCase("referred_not_informed");
    }

    public void setErrorStatus(Context context, int code) {
        // Written in the form getErrorCode parses back, e.g. code 4 becomes "error_4".
        AppPreferences.setReferUserId(context, "error_" + code);
    }

    public void setReferred(Context context) {
        AppPreferences.setReferUserId(context, "referred");
    }

    public void setReferralStatus(Context context, String status) {
        // Writes the value as given; any string outside the markers makes canRefer return true.
        AppPreferences.setReferUserId(context, status);
    }

    public void markReferred(Context context) {
        // The preference is written before the activity is notified, so it reads the new
        // status during the callback.
        AppPreferences.setReferUserId(context, "referred");

        // Contexts that are not a BaseActivity get only the preference write.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).onReferralStatusChanged();
        }
    }

    public void markReferredNotInformed(Context context) {
        // Same order as markReferred: preference first, then the activity callback.
        AppPreferences.setReferUserId(context, "referred_not_informed");
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).onReferralStatusChanged();
        }
    }
}
