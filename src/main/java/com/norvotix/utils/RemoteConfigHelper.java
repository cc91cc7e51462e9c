/*
 * Reads app settings from JSON blocks delivered by Firebase Remote Config and cached in
 * preferences, with a fallback value for each setting. refreshRemoteConfig fetches and activates
 * remote values. When new values are activated, it copies nine named string parameters into
 * preferences through AppPreferences.setRemoteConfigJson. Most getters later read one cached block
 * with getRemoteConfigJson, parse it with org.json and keep their default when the block, the key
 * or the parse is missing. refreshRemoteConfig also starts CountryFetchTask, which stores an HTTP
 * response body under the "startweek" key that getStartWeekDay parses. Some onboarding getters let
 * deep-link parameters take precedence over the cached config.
 */
package com.norvotix.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.progress2.LayoutDefaults;
import app.progress2.NotificationSettings;
import app.progress2.Thresholds;
import app.progress3.LaunchCounter;
import app.util.AppPreferences;
import app.util.AppUtils;
import notifications.RegionDetector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class RemoteConfigHelper
{
    /**
     * The two places the lifetime product can take in the store, as chosen by
     * getStoreLifetimePosition.
     */
    public enum StoreLifetimePosition
    {
        STORE_LF_TOP,
        STORE_LF_BOTTOM
    }

    /**
     * Picks the lifetime position from the region code given by RegionDetector. Code 0 defers to
     * the "lifetime" object of the cached StoreUI block, codes 1 and 5 always give top, and any
     * other code gives bottom.
     */
    public StoreLifetimePosition getStoreLifetimePosition(Context c)
    {
        StoreLifetimePosition result = StoreLifetimePosition.STORE_LF_BOTTOM;

        RegionDetector detector = new RegionDetector(c);
        int code = detector.getRegionCode();

        // Only region code 0 consults remote config, so a StoreUI value has no effect in any other
        // region.
        if(code == 0)
        {
            String config = AppPreferences.getRemoteConfigJson(c, "StoreUI");
            if(config != null)
            {
                try
                {
                    JSONObject obj = new JSONObject(config);
                    // getJSONObject throws when "lifetime" or its "position" is missing, and the
                    // catch then leaves the bottom default in place.
                    JSONObject lf = obj.getJSONObject("lifetime");

                    String position = lf.getString("position");

                    // The comparison ignores case, so "Top" and "TOP" both select the top
                    // position; any other text, including an empty one, selects bottom.
                    if(position.equalsIgnoreCase("top")) result = StoreLifetimePosition.STORE_LF_TOP;
                    else result = StoreLifetimePosition.STORE_LF_BOTTOM;
                }
                catch (JSONException je)
                {

                }
            }
        }
        else if(code == 1 || code == 5)
        {
            // This branch ignores the StoreUI config entirely.
            result = StoreLifetimePosition.STORE_LF_TOP;
        }

        return result;
    }

    /**
     * Builds the product ids for the offer screen from the Onboarding "offerscreen3" list of plan
     * names. Each name is mapped through getPlanProductId, and the single-course or all-courses
     * variant is chosen by the launch count. Example: launch count 1 with offerscreen3
     * ["yearly","lifetime"] yields the one-course 12-month id and then the one-course lifetime id.
     */
    public ArrayList<String> getOfferProductIds(Context c)
    {
        ArrayList<String> result = new ArrayList<>();
        String config = AppPreferences.getRemoteConfigJson(c,"Onboarding");

        LaunchCounter lc = new LaunchCounter(c);
        int nr = lc.getCount();

        boolean oneCourse = false;

        // A count of 0 or 1 selects the single-course product ids, and 2 or more selects the
        // all-courses ids.
        if(nr < 2)
        {
            oneCourse = true;
        }

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("offerscreen3"))
                {
                    // The value is read with getString and parsed again, so both a real JSON array
                    // and a string holding an array are accepted.
                    JSONArray items = new JSONArray(obj.getString("offerscreen3"));

                    if(items.length() > 0)
                    {
                        for (int j = 0; j < items.length(); j++)
                        {
                            // A plan name that getPlanProductId does not know adds an empty string
                            // to the list at that position.
                            String id = getPlanProductId(items.getString(j), oneCourse);
                            result.add(id);
                        }
                    }
                }
            }
            catch (JSONException je)
            {

            }
        }

        // The list is empty here when the config is absent, offerscreen3 is null or empty, or
        // parsing failed before the first add. The three fallback ids then keep the offer screen
        // populated.
        if(result.isEmpty())
        {
            if(oneCourse)
            {
                result.add("com.fel.one.subscription.12month.notrial");
                result.add("com.fel.one.subscription.12month");
                result.add("com.fel.one.premium.lifetime");
            }
            else
            {
                result.add("com.fel.all.subscription.12month.notrial");
                result.add("com.fel.all.subscription.12month");
                result.add("com.fel.premium.lifetime.30off");
            }
        }

        return result;
    }

    /**
     * Maps a plan name ("monthly", "yearly" or "lifetime") to the product id for either the
     * single-course or the all-courses catalogue. Matching is exact and case-sensitive, and a null
     * plan throws from the string switch.
     */
    public final String getPlanProductId(String plan, boolean oneCourse)
    {
        switch (plan)
        {
            case "monthly":
                if(oneCourse)
                {
                    return "com.fel.one.subscription.1month";
                }
                else
                {
                    return "com.fel.all.subscription.1month";
                }
            case "yearly":
                if(oneCourse)
                {
                    return "com.fel.one.subscription.12month";
                }
                else
                {
                    return "com.fel.all.subscription.12month";
                }
            case "lifetime":
                if(oneCourse)
                {
                    return "com.fel.one.premium.lifetime";
                }
                else
                {
                    return "com.fel.premium.lifetime.30off";
                }
        }

        // Any other plan name falls through to an empty id rather than null.
        return "";
    }

    /**
     * Fetches and activates Remote Config, then, once values change, caches each named block in
     * preferences for the getters in this class. It also starts the country lookup whose response
     * getStartWeekDay reads. The activity supplies the context for preferences and scopes the
     * completion listener.
     */
    public void refreshRemoteConfig(Activity activity)
    {
        final Activity rcAct = activity;

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Debug builds allow a new network fetch after 10 seconds and other builds after 300. A
        // refresh within that window is served from the cached fetch.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(AppUtils.isDebugMode(activity)?10L:300L)
                .build();

        remoteConfig.setConfigSettingsAsync(configSettings);

        // The listener is registered against the activity, so Play services removes it when the
        // activity stops, and a completion that arrives after that stores nothing.
        remoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>()
        {
            @Override
            public void onComplete(Task<Boolean> task)
            {
                // A failed fetch leaves every previously cached block untouched, so the getters
                // keep returning the last stored values.
                if (task.isSuccessful())
                {
                    // fetchAndActivate yields true only when newly fetched values were activated.
                    // When nothing changed, the preferences are not rewritten.
                    if(task.getResult() != null && task.getResult())
                    {
                        // Each parameter is copied verbatim as a string. A parameter absent from
                        // Remote Config is stored as the library's default string value, which the
                        // getters then fail to parse and so fall back on their defaults.
                        String result = remoteConfig.getString("StoreUI");
                        AppPreferences.setRemoteConfigJson(rcAct,"StoreUI", result);
                        new StringBuilder().append("result: ").append(result).append(" ");

                        result = remoteConfig.getString("Onboarding");
                        AppPreferences.setRemoteConfigJson(rcAct,"Onboarding", result);
                        new StringBuilder().append("result: ").append(result).append(" ");

                        result = remoteConfig.getString("AppValues");
                        AppPreferences.setRemoteConfigJson(rcAct,"AppValues", result);
                        new StringBuilder().append("result: ").append(result).append(" ");

                        result = remoteConfig.getString("Notifications");
                        AppPreferences.setRemoteConfigJson(rcAct,"Notifications", result);
                        new StringBuilder().append("result: ").append(result).append(" ");

                        result = remoteConfig.getString("Hints");
                        AppPreferences.setRemoteConfigJson(rcAct,"Hints", result);
                        new StringBuilder().append("result: ").append(result).append(" ");

                        result = remoteConfig.getString("Games");
                        AppPreferences.setRemoteConfigJson(rcAct,"Games", result);
                        new StringBuilder().append("result: ").append(result).append(" ");

                        result = remoteConfig.getString("Favorite");
                        AppPreferences.setRemoteConfigJson(rcAct,"Favorite", result);
                        new StringBuilder().append("result: ").append(result).append(" ");

                        result = remoteConfig.getString("DailyGoal");
                        AppPreferences.setRemoteConfigJson(rcAct,"DailyGoal", result);
                        new StringBuilder().append("result: ").append(result).append(" ");

                        result = remoteConfig.getString("Review");
                        AppPreferences.setRemoteConfigJson(rcAct,"Review", result);
                        new StringBuilder().append("result: ").append(result).append(" ");
                    }
                }
            }
        });

        // AsyncTask.execute must be called on the main thread, so the start is posted through
        // runOnUiThread. It is posted independently of the fetch, so the lookup runs whether or
        // not the fetch succeeds.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                new CountryFetchTask(rcAct).execute();
            }
        });
    }

    /**
     * Returns the offer screen type. A caught onboarding deep link supplies it through its "type"
     * parameter; otherwise the Onboarding "offerscreen" value is used, and 1 is returned without
     * either.
     */
    public int getOfferScreenType(Context context)
    {
        int type = 1;

        // Once a deep link was caught, the remote config value is never consulted.
        if(AppPreferences.isDeepLinkOnboardingCatched(context))
        {
            type = AppPreferences.getDeepLinkParamOnboard(context,"type");
        }
        else
        {
            String config = AppPreferences.getRemoteConfigJson(context,"Onboarding");
            if(config != null)
            {
                try
                {
                    JSONObject obj = new JSONObject(config);
                    // Android's org.json getString turns a number into its text, so a numeric
                    // value passes this check and getInt then reads it. A missing key throws and
                    // keeps type 1.
                    if(!obj.getString("offerscreen").isEmpty())
                    {
                        type = obj.getInt("offerscreen");
                    }
                }
                catch (JSONException je)
                {

                }
            }
        }

        return type;
    }

    /**
     * Reads the Onboarding "24houroffer" flag; it is false when the block or key is missing, empty
     * or not a boolean.
     */
    public boolean has24HourOffer(Context context)
    {
        boolean show = false;
        String config = AppPreferences.getRemoteConfigJson(context,"Onboarding");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                // An empty string keeps false; getBoolean accepts true, false and the strings
                // "true" and "false" in any case.
                if(!obj.getString("24houroffer").isEmpty()) show = obj.getBoolean("24houroffer");
            }
            catch (JSONException je)
            {
                String s = je.getMessage();
            }
        }

        return show;
    }
    /**
     * Reads "offer_score" from the AppValues "nps" object, keeping 9 when the block, the object or
     * the key is missing.
     */
    public int getNpsOfferScore(Context context)
    {
        int result = 9;
        String config = AppPreferences.getRemoteConfigJson(context,"AppValues");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                JSONObject fb = obj.getJSONObject("nps");

                // A non-integer value makes getInt throw, and the catch keeps 9.
                result = fb.getInt("offer_score");
            }
            catch (JSONException je)
            {

            }
        }

        return  result;
    }

    /**
     * Decides whether onboarding may be skipped. A caught deep link allows it only when its "skip"
     * parameter equals 1; otherwise the Onboarding "canskip" flag decides, and skipping is allowed
     * by default.
     */
    public boolean canSkipOnboarding(Context context)
    {
        boolean result = true;

        // With a deep link present, any "skip" value other than 1, including a missing one if
        // AppPreferences reports it as 0, forbids skipping.
        if(AppPreferences.isDeepLinkOnboardingCatched(context))
        {
            if(AppPreferences.getDeepLinkParamOnboard(context, "skip") == 1)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        else
        {
            String config = AppPreferences.getRemoteConfigJson(context,"Onboarding");

            if(config != null)
            {
                try
                {
                    JSONObject obj = new JSONObject(config);
                    // A missing "canskip" key throws inside getString, and the catch then keeps
                    // the default of true.
                    if(!obj.getString("canskip").isEmpty()) result = obj.getBoolean("canskip");
                }
                catch (JSONException je)
                {
                    String s = je.getMessage();
                }
            }
        }

        return result;
    }

    /**
     * Reads the Onboarding "skipdelay" as a long, keeping 60 when the block or key is missing or
     * the value is not a number.
     */
    public long getSkipDelay(Context context)
    {
        long delay = 60;
        String config = AppPreferences.getRemoteConfigJson(context,"Onboarding");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // keeps the default.
                if(!obj.isNull("skipdelay")) delay = obj.getLong("skipdelay");
            }
            catch (JSONException je)
            {
                String s = je.getMessage();
            }
        }

        return delay;
    }


    /**
     * Returns the trial plan name, "yearly" or "monthly", or null when no trial is offered. A
     * caught deep link decides by its "onboard" month length; otherwise the Onboarding
     * "offer-trial" and "type-trial" values decide.
     */
    public String getTrialType(Context context)
    {
        String type = null;

        if(AppPreferences.isDeepLinkOnboardingCatched(context))
        {
            // Only a length of exactly 12 gives "yearly". Every other value, including 0 or 6,
            // gives "monthly".
            int lengthMonth = AppPreferences.getDeepLinkParamOnboard(context,"onboard");

            if(lengthMonth == 12)
            {
                type = "yearly";
            }
            else
            {
                type = "monthly";
            }
        }
        else
        {
            String config = AppPreferences.getRemoteConfigJson(context,"Onboarding");

            if(config != null)
            {
                try
                {
                    JSONObject obj = new JSONObject(config);
                    // "offer-trial" is compared as text, so both the boolean true and the string
                    // "true" enable the trial. A missing key throws and leaves the result null.
                    if(obj.getString("offer-trial").equalsIgnoreCase("true"))
                    {
                        // An empty "type-trial" falls back to "yearly", while any other text is
                        // returned as is. A missing "type-trial" throws and leaves null even
                        // though the trial is on.
                        if(!obj.getString("type-trial").isEmpty()) type = obj.getString("type-trial");
                        else type = "yearly";
                    }
                }
                catch (JSONException je)
                {
                    je.getMessage();
                }
            }
        }

        return type;
    }

    /**
     * Returns the reward for a daily goal level from the DailyGoal "reward" object under the key
     * "level" plus the number, for example "level2". It falls back to 10, 20, 30 or 50 for levels
     * 1 to 4.
     */
    public int getDailyGoalReward(Context c, int level)
    {
        int reward = 0;

        String config = AppPreferences.getRemoteConfigJson(c,"DailyGoal");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("reward"))
                {
                    JSONObject item = obj.getJSONObject("reward");

                    // The key is built by string concatenation, so level 3 reads "level3". A level
                    // with no key keeps 0 and reaches the fallback below.
                    if(!item.isNull("level" + level)) reward = item.getInt("level" + level);
                }
            }
            catch (JSONException je)
            {
                new StringBuilder().append(je.getMessage()).append("");
            }
        }

        // A configured reward of 0 is treated like a missing one and replaced by the fallback.
        // Levels outside 1 to 4 then still return 0; for example, level 2 without config returns
        // 20.
        if(reward == 0)
        {
            switch (level)
            {
                case 1: reward = 10; break;
                case 2: reward = 20; break;
                case 3: reward = 30; break;
                case 4: reward = 50; break;
            }
        }

        return reward;
    }

    /**
     * Returns seven delays, overriding from the Games block any of "max", "initial", "letter",
     * "hint", "pronounce", "inside_pause" and "autoplay_pause". These are stored at indexes 0 to 6
     * in that order, so callers must rely on this order.
     */
    public long[] getGameDelays(Context c)
    {
        // Defaults in the same index order as the keys read below; a fresh array is built on each
        // call, so callers may modify it.
        long[] result = {3000, 1000, 50, 800, 200, 1000, 1000};

        String config = AppPreferences.getRemoteConfigJson(c, "Games");

        if(config != null)
        {
            try
            {
                String key = "normal_pause";

                // The course setting "sf" chooses the block. Only the value 1 reads "fast_pause";
                // any other value reads "normal_pause".
                int currentSpeedSetting = AppPreferences.getSettingByKey(c, AppUtils.getCurrentCourseId(c), "sf");

                if(currentSpeedSetting == 1) key = "fast_pause";

                JSONObject obj = new JSONObject(config);
                // When the chosen block is absent, all seven defaults stay, even if the other
                // block is configured.
                if(!obj.isNull(key))
                {
                    JSONObject item = obj.getJSONObject(key);

                    if(!item.isNull("max")) result[0] = item.getLong("max");
                    if(!item.isNull("initial")) result[1] = item.getLong("initial");
                    if(!item.isNull("letter")) result[2] = item.getLong("letter");
                    if(!item.isNull("hint")) result[3] = item.getLong("hint");
                    if(!item.isNull("pronounce")) result[4] = item.getLong("pronounce");
                    if(!item.isNull("inside_pause")) result[5] = item.getLong("inside_pause");
                    if(!item.isNull("autoplay_pause")) result[6] = item.getLong("autoplay_pause");
                }
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * Fills a Thresholds from the Hints block. Each named object supplies an "easy" value at index
     * 0 and a "smart" value at index 1 of one Thresholds array. "flower_price" maps to levelSteps,
     * "gamepackage" to minSteps, and "gamepackage1" to "gamepackage4" to smallRange, mediumRange,
     * largeRange and maxRange.
     */
    public Thresholds getHintPrices(Context c)
    {
        Thresholds t = new Thresholds();

        String config = AppPreferences.getRemoteConfigJson(c, "Hints");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("flower_price"))
                {
                    // Reading with getString and re-parsing accepts both a nested object and a
                    // string holding JSON. A parse error stops the remaining objects, while values
                    // already copied stay in place.
                    JSONObject item = new JSONObject(obj.getString("flower_price"));

                    if(!item.isNull("easy")) t.levelSteps[0] = item.getInt("easy");
                    if(!item.isNull("smart")) t.levelSteps[1] = item.getInt("smart");
                }

                if(!obj.isNull("gamepackage"))
                {
                    JSONObject item = new JSONObject(obj.getString("gamepackage"));

                    if(!item.isNull("easy")) t.minSteps[0] = item.getInt("easy");
                    if(!item.isNull("smart")) t.minSteps[1] = item.getInt("smart");
                }

                if(!obj.isNull("gamepackage1"))
                {
                    JSONObject item = new JSONObject(obj.getString("gamepackage1"));

                    if(!item.isNull("easy")) t.smallRange[0] = item.getInt("easy");
                    if(!item.isNull("smart")) t.smallRange[1] = item.getInt("smart");
                }

                if(!obj.isNull("gamepackage2"))
                {
                    JSONObject item = new JSONObject(obj.getString("gamepackage2"));

                    if(!item.isNull("easy")) t.mediumRange[0] = item.getInt("easy");
                    if(!item.isNull("smart")) t.mediumRange[1] = item.getInt("smart");
                }

                if(!obj.isNull("gamepackage3"))
                {
                    JSONObject item = new JSONObject(obj.getString("gamepackage3"));

                    if(!item.isNull("easy")) t.largeRange[0] = item.getInt("easy");
                    if(!item.isNull("smart")) t.largeRange[1] = item.getInt("smart");
                }

                if(!obj.isNull("gamepackage4"))
                {
                    JSONObject item = new JSONObject(obj.getString("gamepackage4"));

                    if(!item.isNull("easy")) t.maxRange[0] = item.getInt("easy");
                    if(!item.isNull("smart")) t.maxRange[1] = item.getInt("smart");
                }
            }
            catch (JSONException e)
            {

            }
        }

        return t;
    }

    /**
     * Returns the hint counts for a new user as {easy, smart, third}, reading "easy" and "smart"
     * from the Hints "new_user" object. Without them the defaults are 10 and 10.
     */
    public int[] getNewUserHintCounts(Context c)
    {
        // Only indexes 0 and 1 are ever overwritten, so the third entry is always 0.
        int[] results = {10, 10, 0};

        String config = AppPreferences.getRemoteConfigJson(c, "Hints");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("new_user"))
                {
                    JSONObject item = new JSONObject(obj.getString("new_user"));

                    if(!item.isNull("easy")) results[0] = item.getInt("easy");
                    if(!item.isNull("smart")) results[1] = item.getInt("smart");
                }
            }
            catch (JSONException e)
            {

            }
        }

        return results;
    }

    /**
     * Returns the easy and smart hint counts granted with a subscription, as {easy, smart}, with 1
     * and 1 as defaults.
     */
    public int[] getSubscriptionHints(Context c, boolean oneCourse)
    {
        int[] results = {1, 1};

        String config = AppPreferences.getRemoteConfigJson(c, "Hints");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                // The single-course and all-courses subscriptions read separate objects,
                // "subscription_one" and "subscription_all".
                String key = (oneCourse)?"subscription_one":"subscription_all";

                // A missing object throws here and keeps both defaults.
                JSONObject item = obj.getJSONObject(key);

                if(!item.isNull("easy")) results[0] = item.getInt("easy");
                if(!item.isNull("smart")) results[1] = item.getInt("smart");
            }
            catch (JSONException e)
            {

            }
        }

        return results;
    }

    /**
     * Reads "app_notification_total" from the Hints block, not from Notifications, keeping 6 when
     * it is absent.
     */
    public int getAppNotificationTotal(Context c)
    {
        int result = 6;

        String config = AppPreferences.getRemoteConfigJson(c, "Hints");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("app_notification_total")) result = obj.getInt("app_notification_total");
            }
            catch (JSONException e)
            {

            }
        }

        return result;
    }


    /**
     * Returns the referrer reward as text from the AppValues "referrer-reward" integer, "500" by
     * default.
     */
    public String getReferrerReward(Context context)
    {
        String buyMediaAmount = String.valueOf(500);

        String config = AppPreferences.getRemoteConfigJson(context,"AppValues");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                // A missing or non-integer value throws and keeps "500".
                int rewardAmount = obj.getInt("referrer-reward");

                // Zero and negative values are ignored. For example, -5 still returns "500", while
                // 250 returns "250".
                if(rewardAmount > 0) buyMediaAmount = String.valueOf(rewardAmount);
            }
            catch (JSONException je)
            {

            }
        }

        return buyMediaAmount;
    }

    /**
     * Reads "fb_like" from the AppValues "free_earning" object; the sibling methods below read
     * "fb_share" and "inst_like" from the same object. Each keeps 500 when its key is missing.
     */
    public int getFbLikeReward(Context context)
    {
        int result = 500;
        String config = AppPreferences.getRemoteConfigJson(context,"AppValues");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                // A missing "free_earning" object throws before the key is read, so all three
                // rewards fall back to 500 together.
                JSONObject fb = obj.getJSONObject("free_earning");

                result = fb.getInt("fb_like");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    public int getFbShareReward(Context context)
    {
        int result = 500;
        String config = AppPreferences.getRemoteConfigJson(context,"AppValues");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                JSONObject fb = obj.getJSONObject("free_earning");

                result = fb.getInt("fb_share");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    public int getInstLikeReward(Context context)
    {
        int result = 500;
        String config = AppPreferences.getRemoteConfigJson(context,"AppValues");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                JSONObject fb = obj.getJSONObject("free_earning");

                result = fb.getInt("inst_like");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * Reads the named boolean from the AppValues "endGame" object; a missing block, object or
     * flag, or a non-boolean value, gives false.
     */
    public boolean getEndGameFlag(Context context, String flag)
    {
        boolean result = false;
        String config = AppPreferences.getRemoteConfigJson(context,"AppValues");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                JSONObject fb = obj.getJSONObject("endGame");

                // The flag name comes from the caller unchanged and is matched exactly.
                result = fb.getBoolean(flag);
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * Returns the count after which the NPS prompt appears, from the AppValues "nps" object's
     * "show" and "after" values, with 2 as the default.
     */
    public int getNpsAfter(Context context)
    {
        int result = 2;
        String config = AppPreferences.getRemoteConfigJson(context,"AppValues");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                JSONObject fb = obj.getJSONObject("nps");
                boolean show = fb.getBoolean("show");
                int after = fb.getInt("after");

                // Both "show" and "after" must parse before the result changes, so a missing
                // "after" keeps 2 even when "show" is false. With show false, 10000000 is returned
                // as a count that is in practice never reached.
                if(show) result = after;
                else result = 10000000;
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * Reads "afterbees" from the AppValues "nps" object, keeping 100 when it is absent.
     */
    public int getNpsAfterBees(Context context)
    {
        int result = 100;
        String config = AppPreferences.getRemoteConfigJson(context,"AppValues");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                JSONObject fb = obj.getJSONObject("nps");

                result = fb.getInt("afterbees");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * Returns the offer name from the AppValues "nps" object, "6month_50off" by default. The name
     * is in the form getSkuForOffer maps to a product id.
     */
    public String getNpsOffer(Context context)
    {
        String result = "6month_50off";
        String config = AppPreferences.getRemoteConfigJson(context,"AppValues");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                JSONObject fb = obj.getJSONObject("nps");

                result = fb.getString("offer");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * Returns the daily goal time for a level, taken from the DailyGoal "time" object under
     * "level" plus the number. It falls back to a fixed table when the key is missing.
     */
    public int getDailyGoalTime(Context c, int level)
    {
        String config = AppPreferences.getRemoteConfigJson(c,"DailyGoal");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("time"))
                {
                    JSONObject item = obj.getJSONObject("time");

                    // Unlike getDailyGoalReward, a configured 0 is returned as is, because the
                    // method returns straight away.
                    if(!item.isNull("level" + level)) return item.getInt("level" + level);
                }
            }
            catch (JSONException je)
            {

            }
        }

        // Fallback table for levels 1 to 4; level 3, for example, maps to index 2 and returns 15.
        int t[] = {5,10,15,20};

        int index = 0;
        // Levels of 0 or below use the first entry. The fallback expects levels no higher than 4,
        // the size of the table.
        if(level > 0) index = level - 1;

        return t[index];
    }

    /**
     * Builds the notification switches from the Notifications block. Each switch is read in a
     * fixed order, defaulting to true when its value is an empty string, and the holiday product
     * order is filled last with a four-item fallback.
     */
    public NotificationSettings getNotificationSettings(Context c)
    {
        NotificationSettings settings = new NotificationSettings();

        String config = AppPreferences.getRemoteConfigJson(c,"Notifications");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                // Each switch is read with getString first, so a missing key throws and ends all
                // reading. Switches already set keep their values, and the later ones stay as the
                // new NotificationSettings left them.
                if(!obj.getString("streak").isEmpty()) settings.streak = obj.getBoolean("streak");
                else settings.streak = true;

                if(!obj.getString("daily_reminder").isEmpty()) settings.dailyReminder = obj.getBoolean("daily_reminder");
                else settings.dailyReminder = true;

                if(!obj.getString("review").isEmpty()) settings.review = obj.getBoolean("review");
                else settings.review = true;

                if(!obj.getString("daily_goal").isEmpty()) settings.dailyGoal = obj.getBoolean("daily_goal");
                else settings.dailyGoal = true;

                if(!obj.getString("subscription_free").isEmpty()) settings.subscriptionFree = obj.getBoolean("subscription_free");
                else settings.subscriptionFree = true;

                if(!obj.getString("share_app").isEmpty()) settings.shareApp = obj.getBoolean("share_app");
                else settings.shareApp = true;

                // An empty "holiday_discount" skips both the show flag and the order, so the
                // fallback order is applied below.
                if(!obj.getString("holiday_discount").isEmpty())
                {
                    // The nested value may be an object or a string holding JSON, since it is
                    // re-parsed from its text.
                    JSONObject item = new JSONObject(obj.getString("holiday_discount"));

                    if(!item.isNull("show")) settings.holidayDiscount = item.getBoolean("show");
                    else settings.holidayDiscount = true;

                    if(!item.isNull("order"))
                    {
                        // The order array holds offer names; its length sets the holidayOrder
                        // size.
                        JSONArray items = new JSONArray(item.getString("order"));

                        settings.holidayOrder = new String[items.length()];

                        for(int i = 0; i < items.length(); i++)
                        {
                            // Each name passes through getSkuForOffer, so an unknown name leaves a
                            // null entry at that index rather than being dropped.
                            settings.holidayOrder[i] = getSkuForOffer(items.getString(i));

                            new StringBuilder().append("sku: ").append(getSkuForOffer(items.getString(i)));
                        }
                    }
                }

                // This comes after holiday_discount, so an exception there leaves holidayCourse
                // unset.
                if(!obj.getString("holiday_course").isEmpty())
                {
                    settings.holidayCourse = obj.getBoolean("holiday_course");
                }
                else settings.holidayCourse = true;
            }
            catch (JSONException je)
            {
                new StringBuilder().append(je.getMessage()).append(" ");
            }
        }

        // Covers a missing config, a failed parse and an empty order array alike, for example
        // "order": [] gives the four fallback ids.
        if(settings.holidayOrder == null || settings.holidayOrder.length == 0)
        {
            settings.holidayOrder = new String[4];

            settings.holidayOrder[0] = "com.fel.premium.lifetime.30off";
            settings.holidayOrder[1] = "com.fel.premium.lifetime.50off";
            settings.holidayOrder[2] = "com.fel.all.subscription.12month.30off";
            settings.holidayOrder[3] = "com.fel.all.subscription.6month.50off";
        }

        return settings;
    }

    /**
     * Maps an offer name such as "year_30off" to its product id by exact, case-sensitive match.
     */
    public final String getSkuForOffer(String offer)
    {
        String sku = null;

        switch (offer)
        {
            case "lifetime_30off":
            {
                sku = "com.fel.premium.lifetime.30off";
                break;
            }
            case "lifetime_50off":
            {
                sku = "com.fel.premium.lifetime.50off";
                break;
            }
            case "year_50off":
            {
                sku = "com.fel.all.subscription.12month.50off";
                break;
            }
            case "year_30off":
            {
                sku = "com.fel.all.subscription.12month.30off";
                break;
            }
            case "6month_50off":
            {
                sku = "com.fel.all.subscription.6month.50off";
                break;
            }
        }

        // Unknown names return null; a null offer throws from the string switch.
        return sku;
    }

    /**
     * Returns the first day of the week as a Calendar constant, read from the "startweek" field of
     * the response that CountryFetchTask stored.
     */
    public int getStartWeekDay(Context c)
    {
        int result = Calendar.SUNDAY;

        // The preference key is "startweek", written by CountryFetchTask, not a Remote Config
        // parameter copied by refreshRemoteConfig. It stays absent until a lookup has succeeded.
        String config = AppPreferences.getRemoteConfigJson(c,"startweek");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("startweek"))
                {
                    // Matching is exact and lowercase, so "Sunday" falls into the default case.
                    switch (obj.getString("startweek"))
                    {
                        case "sunday":
                        {
                            result = Calendar.SUNDAY;
                            break;
                        }
                        case "tuesday":
                        {
                            result = Calendar.TUESDAY;
                            break;
                        }
                        case "wednesday":
                        {
                            result = Calendar.WEDNESDAY;
                            break;
                        }
                        case "thursday":
                        {
                            result = Calendar.THURSDAY;
                            break;
                        }
                        case "friday":
                        {
                            result = Calendar.FRIDAY;
                            break;
                        }
                        case "saturday":
                        {
                            result = Calendar.SATURDAY;
                            break;
                        }
                        // When the field is present but unrecognised, the result is Monday, while
                        // a missing preference or field keeps Sunday. For example,
                        // "startweek":"xyz" gives Calendar.MONDAY.
                        case "monday":
                        default:
                        {
                            result = Calendar.MONDAY;
                            break;
                        }
                    }
                }
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * Reads "review_item_limit" from the Review block, keeping 30 when the block or key is missing
     * or not an integer.
     */
    public int getReviewItemLimit(Context c)
    {
        int result = 30;

        String config = AppPreferences.getRemoteConfigJson(c,"Review");

        if(config != null)
        {
            new StringBuilder().append("1. ").append(config).append(" ");

            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("review_item_limit")) result = obj.getInt("review_item_limit");
            }
            catch (JSONException je)
            {
                new StringBuilder().append("ex. ").append(je.getMessage()).append(" ");
            }
        }

        return result;
    }

    // The response is stored under the key read by getStartWeekDay
    public static class CountryFetchTask extends AsyncTask<Integer, Integer, String>
    {
        /**
         * The weak reference lets the context be collected while the request runs; once collected,
         * the response is returned but not stored.
         */
        public final WeakReference<Context> contextRef;
        public CountryFetchTask(Context c) {
            contextRef = new WeakReference<>(c);
        }

        /**
         * Runs on the AsyncTask worker thread. It reads the whole response body from the
         * configured country URL and stores it under "startweek" when it is not empty.
         */
        @Override
        public String doInBackground(final Integer... params)
        {
            String httpResult = null;
            try
            {
                URL link = new URL(AppUtils.serverUrl("getcountry.base.url", "https://getcountry.example/"));
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(link.openConnection());
                BufferedInputStream in = new BufferedInputStream(
                        connection.getInputStream());
                // InputStreamReader here uses the platform default charset; readLine strips line
                // breaks and the loop joins lines without them.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                // An IOException before this point leaves httpResult null, so nothing is stored
                // and the previous value stays.
                httpResult = result.toString();

                // The context is checked here so that a collected one skips the write instead of
                // failing.
                if(!httpResult.isEmpty() && contextRef.get() != null)
                {
                    AppPreferences.setRemoteConfigJson(contextRef.get(),"startweek", httpResult);
                }

            }
            catch (final IOException e)
            {

            }

            return httpResult;
        }

    }

    /**
     * Fills a LayoutDefaults from the Favorite block, copying each key onto one field, then sets
     * iconPadding from the course setting "ir". Without a Favorite block the new LayoutDefaults is
     * returned unchanged.
     */
    public LayoutDefaults getFavoriteLimits(Context c)
    {
        LayoutDefaults result = new LayoutDefaults();

        String config = AppPreferences.getRemoteConfigJson(c,"Favorite");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                // The keys map to fields as they stand: "maxTitle" to headerHeight,
                // "maxFreeGroups" to gapSmall, "maxShareGroups" to paddingX and "maxSubgroups" to
                // paddingY. An exception keeps the fields copied so far.
                if(!obj.isNull("maxTitle")) result.headerHeight = obj.getInt("maxTitle");
                if(!obj.isNull("maxFreeGroups")) result.gapSmall = obj.getInt("maxFreeGroups");
                if(!obj.isNull("maxShareGroups")) result.paddingX = obj.getInt("maxShareGroups");
                if(!obj.isNull("maxSubgroups")) result.paddingY = obj.getInt("maxSubgroups");

                if(!obj.isNull("maxDepth")) result.strokeWidth = obj.getInt("maxDepth");
                if(!obj.isNull("maxItemsInGroup")) result.animDuration = obj.getInt("maxItemsInGroup");

                if(!obj.isNull("playItems")) result.iconSize = obj.getInt("playItems");
                if(!obj.isNull("nrGames")) result.columnCount = obj.getInt("nrGames");
            }
            catch (JSONException je)
            {
                new StringBuilder().append(je.getMessage()).append(" ");
            }

            // This runs even when parsing failed, as long as the block exists.
            int iconPadding = AppPreferences.getSettingByKey(c, AppUtils.getCurrentCourseId(c), "ir");

            new StringBuilder().append(iconPadding).append(" ").append(result.iconSize);

            // A setting of 0 falls back to iconSize. For example, "ir" 0 with "playItems" 4 gives
            // iconPadding 4, while "ir" 2 gives 2.
            result.iconPadding = (iconPadding == 0)?result.iconSize:iconPadding;
        }

        return result;
    }

    /**
     * The paywall screen design (Onboarding "paywall_design"); 3 is the welcome screen, 1 without a value.
     */
    public int getPaywallDesign(Context context)
    {
        // Any integer in the key is returned without checking it against known designs.
        int result = 1;
        String config = AppPreferences.getRemoteConfigJson(context,"Onboarding");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("paywall_design")) result = obj.getInt("paywall_design");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * The paywall layout (Onboarding "paywall_type"): 1 with skip and back buttons, 2 without.
     */
    public int getPaywallType(Context context)
    {
        int result = 1;
        String config = AppPreferences.getRemoteConfigJson(context,"Onboarding");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("paywall_type")) result = obj.getInt("paywall_type");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * The subscription the paywall sells (Onboarding "subscription_period"): "monthly" or "yearly".
     */
    public String getSubscriptionPeriod(Context context)
    {
        String result = "yearly";
        String config = AppPreferences.getRemoteConfigJson(context,"Onboarding");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("subscription_period")) result = obj.getString("subscription_period");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * The paywall's close button shows at once (Onboarding "close_instant"), or after getCloseButtonDelay.
     */
    public boolean isCloseButtonInstant(Context context)
    {
        // Without a value the close button is instant, so getCloseButtonDelay matters only when
        // "close_instant" is false.
        boolean result = true;
        String config = AppPreferences.getRemoteConfigJson(context,"Onboarding");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("close_instant")) result = obj.getBoolean("close_instant");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * Seconds before the paywall's close button shows (Onboarding "close_delay").
     */
    public long getCloseButtonDelay(Context context)
    {
        // 0 means no delay when the key is missing or not a number.
        long result = 0;
        String config = AppPreferences.getRemoteConfigJson(context,"Onboarding");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("close_delay")) result = obj.getLong("close_delay");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * The start offer is on (Onboarding "offer"); off without a value.
     */
    public boolean isOfferEnabled(Context context)
    {
        boolean result = false;
        String config = AppPreferences.getRemoteConfigJson(context,"Onboarding");

        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);

                if(!obj.isNull("offer")) result = obj.getBoolean("offer");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * The NPS score from which the user is asked for a store review (AppValues "nps" block,
     * "rating_score"); 9 without a value.
     */
    public int getRatingThreshold(Context context)
    {
        // Like getNpsOfferScore, a missing "nps" object or "rating_score" keeps 9.
        int result = 9;
        String config = AppPreferences.getRemoteConfigJson(context,"AppValues");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                JSONObject fb = obj.getJSONObject("nps");

                result = fb.getInt("rating_score");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }

    /**
     * An A/B experiment and the group this install belongs to.
     */
    public static class Experiment
    {
        /**
         * An empty name together with group 0 is what getExperiment returns when no experiment is
         * configured.
         */
        public String name = "";
        public int group = 0;
    }

    /**
     * The running experiment (AppValues "experiment" block with "name" and "group"); group 0 when
     * there is none.
     */
    public Experiment getExperiment(Context context)
    {
        // Returns a new Experiment on each call, filled from the AppValues "experiment" object
        // when it is present.
        Experiment result = new Experiment();
        String config = AppPreferences.getRemoteConfigJson(context,"AppValues");
        if(config != null)
        {
            try
            {
                JSONObject obj = new JSONObject(config);
                JSONObject fb = obj.getJSONObject("experiment");

                // optString gives an empty string for a missing name instead of throwing.
                result.name = fb.optString("name");
                // A missing or non-integer group throws after the name was set, so the result can
                // carry a name with group 0.
                result.group = fb.getInt("group");
            }
            catch (JSONException je)
            {

            }
        }

        return result;
    }
}
