/*
 * Keeps the app's persisted state as typed key-value pairs in Android SharedPreferences, with one
 * static reader and writer for each value. Most values live in the "languages_preferences" file
 * returned by getPreferences. Course settings live in "languages_user_settings", tutorial counters
 * in "tutorial_state", and a few values in the courses, Firebase and "UserPreferences" files. Many
 * keys embed the database name from getCurrentUserDb, and several also embed the course id from
 * AppUtils, so setCurrentUserDb switches which stored values those accessors reach. putSetting
 * builds the setting keys that getSettingByKey, getSetting, getTargetTime and getSettings read
 * back, so those key formats must change together.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvotix.utils.RemoteConfigHelper;

import app.progress2.Settings2;
import app.sync.SyncManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The class holds no fields: every call looks up its preference file by name and re-reads the
 * current user database name, so nothing is cached between calls. Writers commit with apply, which
 * updates the in-memory map at once and writes to disk in the background, so a read right after a
 * write sees the new value. Most accessors fall back to a default or skip the write when the
 * context is null.
 */
public class AppPreferences {

    /**
     * Main preference file used by most accessors below, opened privately to the app. A null
     * context yields null, which most callers test to fall back to their default. getUserMail,
     * getUserSignInType, getUserNormalName, getUserNickName and getFirebaseMessageActionUrl call
     * the result directly, so they need a non-null context.
     */
    static public SharedPreferences getPreferences(Context pContext) {
        return pContext != null ? pContext.getSharedPreferences("languages_preferences", Context.MODE_PRIVATE) : null;
    }

    /**
     * Write-once: 0 marks "not yet set", so only the first call stores the current time and later
     * calls leave it unchanged. getTargetTime uses this value to pick a fallback hour, so it
     * should run before settings are read.
     */
    static public void initFirstRunAppTime(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            long val = lPref.getLong("first_run_app_time", 0);

            if (val == 0) {
                SharedPreferences.Editor edt = lPref.edit();

                if (edt != null) {
                    edt.putLong("first_run_app_time", AppUtils.currentTimeMillis());
                    edt.apply();
                }
            }
        }
    }

    /**
     * Returns 0 until initFirstRunAppTime has run, or when the context is null; getTargetTime then
     * sees the epoch time.
     */
    static public long getFirstRunAppTime(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getLong("first_run_app_time", 0) : 0;
    }

    /**
     * Same write-once rule as initFirstRunAppTime: the stored time is replaced only while it still
     * reads 0, so repeated calls keep the first time the trial dialog was shown.
     */
    static public void initTrialDialogShowedTime(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            long val = lPref.getLong("pref_trial_dialog_showed_time", 0);

            if (val == 0) {
                SharedPreferences.Editor edt = lPref.edit();

                if (edt != null) {
                    edt.putLong("pref_trial_dialog_showed_time", AppUtils.currentTimeMillis());
                    edt.apply();
                }
            }
        }
    }

    /**
     * 0 means the trial dialog time was never recorded or the context is null.
     */
    static public long getTrialDialogShowedTime(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getLong("pref_trial_dialog_showed_time", 0) : 0;
    }

    /**
     * The key is "one_signal_" plus pKey, so pKey "discount" gives "one_signal_discount", the same
     * key setOneSignalDiscount and getOneSignalDiscount use; the two paths read and overwrite each
     * other's value.
     */
    static public void setOneSignal(Context pContext, String pKey, int val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("one_signal_" + pKey, val);
                edt.apply();
            }
        }
    }

    /**
     * Defaults to 0 for an unknown pKey or a null context.
     */
    static public int getOneSignal(Context pContext, String pKey) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("one_signal_" + pKey, 0) : 0;
    }

    /**
     * Writes "one_signal_discount", which is also the key setOneSignal builds for pKey "discount".
     */
    static public void setOneSignalDiscount(Context pContext, int val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("one_signal_discount", val);
                edt.apply();
            }
        }
    }

    /**
     * Returns 0 when no discount was stored.
     */
    static public int getOneSignalDiscount(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("one_signal_discount", 0) : 0;
    }

    /**
     * Stores the caller's time as given; getOneSignalTimestamp returns 0 until this has run.
     */
    static public void setOneSignalTimestamp(Context pContext, long time) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putLong("one_signal_timeStamp", time);
                edt.apply();
            }
        }
    }

    static public long getOneSignalTimestamp(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getLong("one_signal_timeStamp", 0) : 0;
    }

    /**
     * The time, product id and discount go into one editor, so a single apply commits all three
     * together and readers do not see a partial offer.
     */
    static public void setDeepLinkOffer(Context pContext, long time, String pSKU, int pDiscount) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putLong("deep_link_offer_time", time);
                edt.putString("deep_link_offer_sku", pSKU);
                edt.putInt("deep_link_offer_discount", pDiscount);
                edt.apply();
            }
        }
    }

    /**
     * 0 when no deep-link offer was stored.
     */
    static public long getDeepLinkOfferTime(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getLong("deep_link_offer_time", 0) : 0;
    }

    /**
     * null when no deep-link offer was stored or the context is null.
     */
    static public String getDeepLinkOfferSku(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getString("deep_link_offer_sku", null) : null;
    }

    /**
     * Unlike the other offer getters, the default here is 30, so a missing discount reads as 30
     * rather than 0.
     */
    static public int getDeepLinkOfferDiscount(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("deep_link_offer_discount", 30) : 30;
    }

    /**
     * Caches a raw JSON string per config key under "remote_config_json_" plus pKey;
     * isWebPageEnabled parses the "AppValues" entry stored here.
     */
    static public void setRemoteConfigJson(Context pContext, String pKey, String val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putString("remote_config_json_" + pKey, val);
                edt.apply();
            }
        }
    }

    /**
     * null when nothing was cached for this key; callers must handle that before parsing.
     */
    static public String getRemoteConfigJson(Context pContext, String pKey) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getString("remote_config_json_" + pKey, null) : null;
    }

    /**
     * false until setPushNotificationAboutTrial(true) is stored.
     */
    static public boolean isPushNotificationAboutTrial(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("pref_show_push_notification_about_trial", false);
    }

    static public void setPushNotificationAboutTrial(Context pContext, boolean val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("pref_show_push_notification_about_trial", val);
                edt.apply();
            }
        }
    }

    /**
     * Applies and stores the language for the current user first through setNativeLanguage, then
     * hands the value to SyncManager. setNativeLanguageCodeFromFirebase does only the first step,
     * so a value that came from the server is not pushed back.
     */
    static public void setNativeLanguageCode(Context pContext, Integer value) {
        setNativeLanguage(pContext, value);

        SyncManager lSync = new SyncManager();
        lSync.insertCurrentNativeLanguage(pContext, value);
    }

    /**
     * Resolution order: the current user's own key, then (only when a non-default user database is
     * active) the default database's key, then AppUtils.getDeviceNativeLanguage. For example,
     * if user "abc.db" never stored a code and the default database holds 5, the result is 5.
     */
    static public int getNativeLanguageCode(Context pContext) {
        // The device language is computed first; it is both the value returned for a null context
        // and the last fallback of the chain.
        int defaultLanguage = AppUtils.getDeviceNativeLanguage(pContext);

        SharedPreferences lPref = getPreferences(pContext);
        int nativeLanguageCode = defaultLanguage;

        if (lPref != null) {
            // The default database's key is consulted as a fallback only when another user
            // database is active; for the default user the next line already reads that same key.
            if (!getCurrentUserDb(pContext).equalsIgnoreCase("languages_user_data.db")) {
                int newLanguageCode = lPref.getInt("pref_native_language_code_languages_user_data.db", defaultLanguage);
                nativeLanguageCode = newLanguageCode;
            }
            // The current user's key wins when present, otherwise the value from the previous step
            // stays. Example: default user with nothing stored gives the device language.
            nativeLanguageCode = lPref.getInt("pref_native_language_code_" + getCurrentUserDb(pContext), nativeLanguageCode);
        }
        return nativeLanguageCode;
    }

    /**
     * With force true, or a null context, the stored value is skipped and the device language is
     * returned. Unlike getNativeLanguageCode, there is no fallback to the default database's key:
     * a user without a stored code gets the device language.
     */
    static public int getNativeLanguageCodeOrDefault(Context pContext, boolean force) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null && !force) {
            int nlCode = lPref.getInt("pref_native_language_code_" + getCurrentUserDb(pContext),
                    AppUtils.getDeviceNativeLanguage(pContext));
            return nlCode;
        }

        return AppUtils.getDeviceNativeLanguage(pContext);
    }

    /**
     * Records a value for word groups made for the native language; the getter's -1 default marks
     * "never set".
     */
    static public void setNativeGroupsCreatedForWords(Context pContext, int value) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_native_language_groups_created_for_words", value);
                edt.apply();
            }
        }
    }

    /**
     * -1 when nothing was stored or the context is null.
     */
    static public int getNativeGroupsCreatedForWords(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ?
                lPref.getInt("pref_native_language_groups_created_for_words", -1) : -1;
    }

    /**
     * Phrase counterpart of setNativeGroupsCreatedForWords, on its own key.
     */
    static public void setNativeGroupsCreatedForPhrases(Context pContext, int value) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_native_language_groups_created_for_phrases", value);
                edt.apply();
            }
        }
    }

    /**
     * -1 when nothing was stored or the context is null.
     */
    static public int getNativeGroupsCreatedForPhrases(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ?
                lPref.getInt("pref_native_language_groups_created_for_phrases", -1) : -1;
    }

    /**
     * Stores the long under "trial_offer" as given, with no check on the value.
     */
    static public void setTrialOffer(Context pContext, long prefTrialOffer) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putLong("trial_offer", prefTrialOffer);
                edt.apply();
            }
        }
    }

    /**
     * Stores the long under "lifetime_offer"; getLifetimeOffer returns 0 until then.
     */
    static public void setLifetimeOffer(Context pContext, long prefTrialOffer) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putLong("lifetime_offer", prefTrialOffer);
                edt.apply();
            }
        }
    }

    /**
     * 0 when no lifetime offer was stored.
     */
    static public long getLifetimeOffer(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getLong("lifetime_offer", 0) : 0;
    }

    /**
     * Stores the hot offer value, and a value of 0 also switches the hot offer state off.
     */
    static public void setHotOffer(Context pContext, long prefTrialOffer) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putLong("hot_offer", prefTrialOffer);
                edt.apply();
            }
        }

        // A zero offer switches the state off through setHotOfferState, which commits in its own
        // editor after the value above. Without this, isHotOfferState would keep its default true
        // for a cleared offer.
        if (prefTrialOffer == 0) {
            setHotOfferState(pContext, false);
        }
    }

    /**
     * 0 when no hot offer was stored or it was cleared.
     */
    static public long getHotOffer(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getLong("hot_offer", 0) : 0;
    }

    /**
     * The discount is stored apart from the offer value, so clearing the offer with setHotOffer(0)
     * leaves the discount in place.
     */
    static public void setHotOfferDiscount(Context pContext, int prefTrialOfferDiscount) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("hot_offer_discount", prefTrialOfferDiscount);
                edt.apply();
            }
        }
    }

    /**
     * 0 when no hot offer discount was stored.
     */
    static public int getHotOfferDiscount(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("hot_offer_discount", 0) : 0;
    }

    /**
     * Also written by setHotOffer when the offer is set to 0.
     */
    static public void setHotOfferState(Context pContext, boolean val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("hot_offer_state", val);
                edt.apply();
            }
        }
    }

    /**
     * Defaults to true, so the state reads as on until false is stored here or by setHotOffer(0);
     * a null context gives false.
     */
    static public boolean isHotOfferState(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("hot_offer_state", true);
    }

    /**
     * Reads the separate "UserPreferences" file, which this class only reads; "up" is false when
     * absent or for a null context.
     */
    static public boolean isUpEnabled(Context context) {
        boolean value = false;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            if (sp != null) {
                value = sp.getBoolean("up", false);
            }
        }
        return value;
    }

    /**
     * Same pattern as isUpEnabled, for the "ulu" flag in "UserPreferences".
     */
    static public boolean isUluEnabled(Context context) {
        boolean value = false;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            if (sp != null) {
                value = sp.getBoolean("ulu", false);
            }
        }
        return value;
    }

    /**
     * Read back by isUserLevelsAvailability, which defaults to false.
     */
    static public void setUserLevelsAvailability(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_user_levels_availability", var);
                edt.apply();
            }
        }
    }

    /**
     * Stores the survey value as given; getShowSurvey returns 0 until then.
     */
    static public void setShowSurvey(Context pContext, int var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_show_survey", var);
                edt.apply();
            }
        }
    }

    /**
     * 0 when nothing was stored or the context is null.
     */
    static public int getShowSurvey(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("pref_show_survey", 0) : 0;
    }

    /**
     * Stores the boolean under "pref_show_whats_new_screen" in the main file.
     */
    static public void setShowWhatsNewScreen(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_show_whats_new_screen", var);
                edt.apply();
            }
        }
    }

    /**
     * The default is the same constant that setWhatsNewBuildNumber stores, so with only this class
     * writing the key the result is 1676 whether or not the setter ran.
     */
    static public int getWhatsNewBuildNumber(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("whats_new_build_number", 1676) : 1676;
    }

    /**
     * Takes no value and writes the fixed constant; it must stay equal to the getter's default for
     * the two to agree.
     */
    static public void setWhatsNewBuildNumber(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("whats_new_build_number", 1676);
                edt.apply();
            }
        }
    }

    /**
     * Adds to the current user's counter and clamps at zero. Example: stored 3 plus -5 gives -2,
     * which is stored as 0. Integer overflow from a very large positive sum wraps to a negative
     * number, which the clamp also turns into 0.
     */
    static public void addFlowers(Context pContext, int flowers) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                String userDb = getCurrentUserDb(pContext);
                // Reads before writing through the same file, so the sum is based on whatever
                // value is currently in memory, including earlier applied writes.
                int newVal = pref.getInt("flowers_" + userDb, 0) + flowers;
                edt.putInt("flowers_" + userDb, (newVal >= 0) ? newVal : 0);
                edt.apply();
            }
        }
    }

    /**
     * Reads the current user's counter; for another user database the key differs, so each user
     * has a separate total.
     */
    static public int getFlowers(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("flowers_" + getCurrentUserDb(pContext), 0) : 0;
    }

    /**
     * Resets the default database's counter, whichever user is current; another active user's
     * "flowers_" key is left unchanged.
     */
    static public void resetFlowers(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("flowers_languages_user_data.db", 0);
                edt.apply();
            }
        }
    }

    /**
     * Overwrites the current user's counter with no clamp, so a negative value is stored as given,
     * unlike addFlowers.
     */
    static public void setFlowers(Context pContext, int flowers) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("flowers_" + getCurrentUserDb(pContext), flowers);
                edt.apply();
            }
        }
    }

    /**
     * Temporary flowers are kept only for a non-default user database; for the default one the
     * call changes nothing. No clamp is applied, so negative additions can push the total below
     * zero.
     */
    static public void addFlowersTemp(Context pContext, int flowersTemp) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                String userDb = getCurrentUserDb(pContext);
                if (!userDb.equalsIgnoreCase("languages_user_data.db")) {
                    int newVal = pref.getInt("flowers_temp_" + userDb, 0) + flowersTemp;
                    edt.putInt("flowers_temp_" + userDb, newVal);
                    edt.apply();
                }
            }
        }
    }

    /**
     * For the default user database this reads a key addFlowersTemp does not write, so it returns
     * 0 unless another writer stored it.
     */
    static public int getFlowersTemp(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("flowers_temp_" + getCurrentUserDb(pContext), 0) : 0;
    }

    /**
     * Read back by isEndGameFavorite, whose default is true.
     */
    static public void setEndGameFavorite(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("end_game_favorite", var);
                edt.apply();
            }
        }
    }

    /**
     * true until false is stored; a null context gives false.
     */
    static public boolean isEndGameFavorite(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("end_game_favorite", true);
    }

    /**
     * Keyed "purchases_" plus the product id; this writer does not test the editor for null,
     * unlike most writers here.
     */
    static public void setPurchase(Context pContext, String sku, String val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();
            edt.putString("purchases_" + sku, val);
            edt.apply();
        }
    }

    /**
     * null when no purchase value was stored for this product.
     */
    static public String getPurchase(Context pContext, String sku) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getString("purchases_" + sku, null) : null;
    }

    /**
     * Passing null to putString removes the key, as documented for SharedPreferences.Editor, so
     * getPurchase returns null again afterwards.
     */
    static public void clearPurchase(Context pContext, String sku) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();
            edt.putString("purchases_" + sku, null);
            edt.apply();
        }
    }

    /**
     * 0 when no last paid product was stored.
     */
    static public int getLastPaidSku(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("last_paid_sku", 0) : 0;
    }

    /**
     * Stores the int under "last_paid_sku" as given.
     */
    static public void setLastPaidSku(Context pContext, int value) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("last_paid_sku", value);
                edt.apply();
            }
        }
    }

    /**
     * Reads the per-user key "setting_<db>_kb", not the per-course "setting_<db>_<pID>_kb" that
     * getSettings and getSettingByKey read.
     */
    static public int getKbSetting(Context pContext) {
        SharedPreferences lPref = getSettingsPreferences(pContext);

        if (lPref != null) {
            return lPref.getInt("setting_" + getCurrentUserDb(pContext) + "_kb", 0);
        }

        return 0;
    }

    /**
     * Builds a key of the form "setting_" plus the user database name, then course id, scene,
     * setting key and topic as the setting requires, and stores val with the type that setting
     * uses. val must hold the matching boxed type (Integer, Float, Long or int[]), or the cast
     * throws ClassCastException, and pKey must be non-null for the switch.
     */
    static public void putSetting(Context pContext, int pID, int pScene, String pKey, int topicId, Object val) {
        SharedPreferences pref = getSettingsPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();

            if (edit != null) {
                String user = getCurrentUserDb(pContext);
                // The cases decide which of pID, pScene and topicId enter the key; the readers
                // further down rebuild the same strings, so a change here needs the matching
                // change there.
                switch (pKey) {
                    case "ir":
                        // With a scene, the key includes scene and topic, e.g. user "abc.db",
                        // course 3, scene 2, topic 7 gives "setting_abc.db_3_2_ir_7", read by
                        // getSetting. With scene 0 it is the course-level "setting_abc.db_3_ir"
                        // that getSettingByKey reads.
                        if (pScene != 0) {
                            edit.putInt("setting_" + user + "_" + pID + "_" + pScene + "_" + pKey + "_" + topicId, (int) val);
                        } else {
                            edit.putInt("setting_" + user + "_" + pID + "_" + pKey, (int) val);
                        }
                        break;
                    case "sr":
                        // With a scene the value is per course and scene, so scene 2 and 3 give
                        // the keys getSettings reads as sr2 and sr3. With scene 0 it is per user
                        // only, the key getSettings reads as sr. val must be a Float, since
                        // casting a Double to float throws.
                        if (pScene != 0) {
                            edit.putFloat("setting_" + user + "_" + pID + "_" + pScene + "_" + pKey, (float) val);
                        } else {
                            edit.putFloat("setting_" + user + "_" + pKey, (float) val);
                        }
                        break;
                    case "go":
                    case "la":
                    case "js":
                    case "sm":
                    case "tr":
                    case "kb":
                    case "rs":
                    case "sf":
                        // Course-level int settings share one key form,
                        // "setting_<db>_<pID>_<key>", which getSettingByKey and getSettings read
                        // back.
                        edit.putInt("setting_" + user + "_" + pID + "_" + pKey, (int) val);
                        break;
                    case "t":
                        // "t" expects an int array holding hour then minute, stored as the "_t_h"
                        // and "_t_m" keys that getTargetTime reads; an array shorter than two
                        // throws ArrayIndexOutOfBoundsException.
                        edit.putInt("setting_" + user + "_" + pID + "_" + pKey + "_h", ((int[]) val)[0]);
                        edit.putInt("setting_" + user + "_" + pID + "_" + pKey + "_m", ((int[]) val)[1]);
                        break;
                    case "fs":
                        // "fs" is a per-user long; a boxed Integer here would throw
                        // ClassCastException, so callers must pass a Long.
                        edit.putLong("setting_" + user + "_" + pKey, (long) val);
                        break;
                    default:
                        // Every other key is a per-user int that ignores pID and pScene, which is
                        // how getSettings finds "so", "ch" and "dp".
                        edit.putInt("setting_" + user + "_" + pKey, (int) val);
                        break;
                }

                // The single put made above is committed with one apply.
                edit.apply();
            }
        }
    }

    /**
     * Same as putSetting with topic 0, so an "ir" value written with a non-zero scene lands on
     * topic 0's key.
     */
    static public void putSettingForSide(Context pContext, int pID, int pScene, String pKey, Object val) {
        putSetting(pContext, pID, pScene, pKey, 0, val);
    }

    /**
     * Scene 0 sends "ir" to the course-level key and "sr" to the per-user key, not the per-scene
     * ones.
     */
    static public void putSettingForScene(Context pContext, int pID, String pKey, Object val) {
        putSetting(pContext, pID, 0, pKey, 0, val);
    }

    /**
     * Uses course 0, so a course-level key such as "go" is written as "setting_<db>_0_go" rather
     * than for any particular course.
     */
    static public void putGlobalSetting(Context pContext, String pKey, Object val) {
        putSetting(pContext, 0, 0, pKey, 0, val);
    }

    static public int getSettingByKey(Context pContext, int pID, String pKey) {
        SharedPreferences lPref = getSettingsPreferences(pContext);
        // This starting value is what a null context returns: 1 for "go", 0 for everything else,
        // including "rs".
        int val = (pKey.equalsIgnoreCase("go")) ? 1 : 0;

        if (lPref != null) {
            String user = getCurrentUserDb(pContext);

            switch (pKey) {
                case "go":
                case "la":
                case "sm":
                case "tr":
                case "js":
                case "kb":
                case "rs":
                case "sf":
                case "ir":
                    // Course-level keys default to 1 for "go" and "rs" and to 0 for the rest.
                    // Example: course 3 with nothing stored returns 1 for "rs" and 0 for "la",
                    // although getSettings defaults "la" to 1. "ir" is read from the key
                    // putSetting writes with scene 0.
                    val = lPref.getInt("setting_" + user + "_" + pID + "_" + pKey,
                            ((pKey.equalsIgnoreCase("go") || pKey.equalsIgnoreCase("rs")) ? 1 : 0));
                    break;
                default:
                    // Any other key is read as a per-user int, matching putSetting's default
                    // branch.
                    val = lPref.getInt("setting_" + user + "_" + pKey, 0);
                    break;
            }
        }

        return val;
    }

    /**
     * Reads the per-scene, per-topic "ir" key that putSetting writes when pScene is not 0; pKey is
     * part of the key, so other keys can be read this way too.
     */
    static public int getSetting(Context pContext, int pID, int pScene, String pKey, int topicId) {
        SharedPreferences lPref = getSettingsPreferences(pContext);

        if (lPref != null) {
            String user = getCurrentUserDb(pContext);
            // The default is a review item limit from RemoteConfigHelper. Java evaluates the
            // argument before getInt runs, so a new helper is created and queried even when the
            // key exists.
            return lPref.getInt("setting_" + user + "_" + pID + "_" + pScene + "_" + pKey + "_" + topicId,
                    new RemoteConfigHelper().getReviewItemLimit(pContext));
        }

        // Without preferences the remote default is not consulted; the result is 1 for "go" and 0
        // otherwise.
        return (pKey.equalsIgnoreCase("go")) ? 1 : 0;
    }

    /**
     * Assembles one Settings2 from per-user keys (so, sr, ch, fs, dp) and per-course keys
     * (everything keyed with pID). Defaults apply when a key was never written: so 1, sr 0.6, sr2
     * and sr3 1.0, go 1, rs 1, la 1, tr 1, fs -1, and 0 for the rest. A null context returns the
     * no-argument Settings2 as is.
     */
    static public Settings2 getSettings(Context pContext, int pID) {
        Settings2 settings = new Settings2();
        SharedPreferences lPref = getSettingsPreferences(pContext);

        if (lPref != null) {
            String user = getCurrentUserDb(pContext);

            // "so" and "ch" are per-user keys written through putSetting's default branch, for
            // example by putGlobalSetting.
            int so = lPref.getInt("setting_" + user + "_so", 1);
            float sr = lPref.getFloat("setting_" + user + "_sr", 0.6f);
            // sr2 and sr3 are the course keys putSetting writes for "sr" with scene 2 and scene 3;
            // both default to 1.0 while the per-user sr defaults to 0.6.
            float sr2 = lPref.getFloat("setting_" + user + "_" + pID + "_2_sr", 1f);
            float sr3 = lPref.getFloat("setting_" + user + "_" + pID + "_3_sr", 1f);

            int go = lPref.getInt("setting_" + user + "_" + pID + "_go", 1);
            // This local is read from the course's "rs" key with default 1 and is later passed in
            // the constructor slot the name ir refers to.
            int ir = lPref.getInt("setting_" + user + "_" + pID + "_rs", 1);
            // getTargetTime reads the "t" keys from the same settings file and may fall back to
            // the hour of the first app run.
            int[] targets = getTargetTime(pContext, pID);
            int ch = lPref.getInt("setting_" + user + "_ch", 0);
            int la = lPref.getInt("setting_" + user + "_" + pID + "_la", 1);
            int js = lPref.getInt("setting_" + user + "_" + pID + "_js", 0);
            int sm = lPref.getInt("setting_" + user + "_" + pID + "_sm", 0);
            int tr = lPref.getInt("setting_" + user + "_" + pID + "_tr", 1);
            int ke = lPref.getInt("setting_" + user + "_" + pID + "_kb", 0);
            int sf = lPref.getInt("setting_" + user + "_" + pID + "_sf", 0);
            long fs = -1;

            // getLong throws ClassCastException if the stored value has another type, for example
            // an int; the catch leaves fs at its -1 default.
            try {
                fs = lPref.getLong("setting_" + user + "_fs", -1);
            } catch (Exception e) {
            /*
            ignore cast exception
             */
            }

            // Whatever was stored, the keyboard value is forced to 0 for any course where
            // AppUtils.isKeyboardSupported is false.
            ke = (!AppUtils.isKeyboardSupported(pID)) ? 0 : ke;

            // "dp" is a per-user key, so it is shared by every course of the current user.
            int dp = lPref.getInt("setting_" + user + "_dp", 0);

            // Argument order must match Settings2's constructor; the seventh argument is the
            // constant 1, not a stored value.
            settings = new Settings2(so, sr, sr2, sr3, go, ch, 1, la, js, sm, tr, ke, fs, dp, sf, ir, targets);
        }

        return settings;
    }

    /**
     * Uses the course id that AppUtils reports as current.
     */
    static public Settings2 getSettings(Context pContext) {
        // The course id is re-read from AppUtils on each call, so a course switch takes effect at
        // the next call.
        return getSettings(pContext, AppUtils.getCurrentCourseId(pContext));
    }

    /**
     * -1 when no store tab was recorded.
     */
    static public int getStoreLastTab(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("store_last_tab", -1) : -1;
    }

    /**
     * Stores the last store tab as given.
     */
    static public void setStoreLastTab(Context pContext, int val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("store_last_tab", val);
                edt.apply();
            }
        }
    }

    /**
     * 0 when nothing was stored or the context is null.
     */
    static public int getReviewLastApp(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("review_last_app", 0) : 0;
    }

    /**
     * Stores the value under "review_last_app".
     */
    static public void setReviewLastApp(Context pContext, int val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("review_last_app", val);
                edt.apply();
            }
        }
    }

    /**
     * Stores the count under "advanced_flowers_old_app" as given.
     */
    static public void setAdvancedFlowersOldApp(Context pContext, int var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("advanced_flowers_old_app", var);
                edt.apply();
            }
        }
    }

    /**
     * Stores the count under "intermediate_flowers_old_app" as given.
     */
    static public void setIntermediateFlowersOldApp(Context pContext, int var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("intermediate_flowers_old_app", var);
                edt.apply();
            }
        }
    }

    /**
     * Stores the count under "beginner_flowers_old_app" as given.
     */
    static public void setBeginnerFlowersOldApp(Context pContext, int var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("beginner_flowers_old_app", var);
                edt.apply();
            }
        }
    }

    /**
     * Only the flag is stored here; resetFreeHints does not clear it, so callers clear it
     * themselves after resetting.
     */
    static public void setNeedResetFreeHints(Context pContext, boolean warning) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("need_reset_free_hints", warning);
                edt.apply();
            }
        }
    }

    /**
     * false until setNeedResetFreeHints(true) is stored.
     */
    static public boolean isNeedResetFreeHints(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("need_reset_free_hints", false);
    }

    /**
     * Zeroes the counters for game ids 1 and 2 in one editor; counters for any other game id keep
     * their values.
     */
    static public void resetFreeHints(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("free_hints_values_1", 0);
                edt.putInt("free_hints_values_2", 0);
                edt.apply();
            }
        }
    }

    /**
     * Keyed "free_hints_values_" plus the game id; 0 when unset.
     */
    static public int getFreeHints(Context pContext, int gameId) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("free_hints_values_" + gameId, 0) : 0;
    }

    /**
     * Overwrites the counter for one game id with the given value.
     */
    static public void setFreeHints(Context pContext, int gameId, int hints) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("free_hints_values_" + gameId, hints);
                edt.apply();
            }
        }
    }

    /**
     * "+++" is a sentinel default: any stored string, including "en", counts as set, while a
     * missing key compares equal to the sentinel and gives false.
     */
    static public boolean hasUserLanguageCode(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

            if (sp != null) {
                return !sp.getString("uLangCode", "+++").equals("+++");
            }
        }

        return false;
    }

    /**
     * Read-only from "UserPreferences"; false when absent or the context is null.
     */
    static public boolean isAdvancedPurchased(Context context) {
        boolean purchased = false;

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UserPreferences",
                    Context.MODE_PRIVATE);

            if (sp != null) {
                purchased = sp.getBoolean("advanced_purchased", false);
            }
        }

        return purchased;
    }

    /**
     * Same pattern as isAdvancedPurchased, for "intermediate_purchased".
     */
    static public boolean isIntermediatePurchased(Context context) {
        boolean purchased = false;

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UserPreferences",
                    Context.MODE_PRIVATE);

            if (sp != null) {
                purchased = sp.getBoolean("intermediate_purchased", false);
            }
        }

        return purchased;
    }

    /**
     * Counts days left until the "iet" time stored in "UserPreferences", rounding a part day up to
     * a whole day.
     */
    static public int getDaysUntilIet(Context context) {
        int res = 0;

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UserPreferences",
                    Context.MODE_PRIVATE);

            if (sp != null) {
                long iet = sp.getLong("iet", 0);

                // A missing key reads 0, which is in the past, so it also returns 0, the same as
                // an end time already passed.
                if (iet <= System.currentTimeMillis()) {
                    return 0;
                }

                // today holds the current time, so diff is the milliseconds remaining until the
                // stored end time.
                GregorianCalendar today = new GregorianCalendar();
                GregorianCalendar end = new GregorianCalendar();
                end.setTimeInMillis(iet);

                long milis1 = today.getTimeInMillis();
                long milis2 = end.getTimeInMillis();
                long diff = milis2 - milis1;
                long diffHours = diff / (60 * 60 * 1000);

                // The cast applies to diffHours before the division, so the division is integer
                // division. Example: 50 hours left gives 50 / 24 = 2, plus 1 = 3; 1 hour left
                // gives 1; exactly 48 hours gives 3.
                res = (int) diffHours / 24 + 1;
            }
        }

        return res;
    }

    /**
     * "en" is returned both when the key is absent and for a null context.
     */
    static public String getUserLanguageCode(Context context) {
        String value = "en";

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UserPreferences",
                    Context.MODE_PRIVATE);

            if (sp != null) {
                value = sp.getString("uLangCode", "en");
            }
        }

        return value;
    }

    /**
     * Keyed "deep_link_param_onboard" plus sKey with no separator, e.g. sKey "x" gives
     * "deep_link_param_onboardx"; unset values read as 1.
     */
    static public int getDeepLinkParamOnboard(Context pContext, String sKey) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("deep_link_param_onboard" + sKey, 1) : 1;
    }

    /**
     * Per user: the key embeds the current user database name, so setUserAccess must have run
     * while that same user was current.
     */
    static public boolean hasUserAccess(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("user_access_" + getCurrentUserDb(pContext), false);
    }

    /**
     * Same key format as getDeepLinkParamOnboard.
     */
    static public void setDeepLinkParamOnboard(Context pContext, String sKey, int var) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("deep_link_param_onboard" + sKey, var);
                edt.apply();
            }
        }
    }

    /**
     * false until setDeepLinkOnboardingCatched(true) is stored.
     */
    static public boolean isDeepLinkOnboardingCatched(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("deep_link_onboarding_catched", false);
    }

    /**
     * Stores the flag read by isDeepLinkOnboardingCatched.
     */
    static public void setDeepLinkOnboardingCatched(Context pContext, boolean var) {
        SharedPreferences pref = getPreferences(pContext);
        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();
            if (edt != null) {
                edt.putBoolean("deep_link_onboarding_catched", var);
                edt.apply();
            }
        }
    }

    /**
     * The user database name is appended with no separator, e.g. "last_flowers_earnedabc.db".
     */
    static public void setLastFlowersEarned(Context pContext, int val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                String userDb = getCurrentUserDb(pContext);
                edt.putInt("last_flowers_earned" + userDb, val);
                edt.apply();
            }
        }
    }

    /**
     * Same key format as the setter; 0 when unset.
     */
    static public int getLastFlowersEarned(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        String userDb = getCurrentUserDb(pContext);
        return (pref != null) ? pref.getInt("last_flowers_earned" + userDb, 0) : 0;
    }

    /**
     * The "last_streak_time" key is not scoped by user or course. It reads as a new day whenever
     * the stored day differs from AppUtils.getCurrentDayTime, including when nothing was ever
     * stored.
     */
    static public boolean isNewStreakDay(Context context) {
        SharedPreferences sp = getPreferences(context);
        long time = AppUtils.getCurrentDayTime();
        // A null context compares against 0.
        long lastTimeStreak = (sp != null) ? sp.getLong("last_streak_time", 0) : 0;

        return time != lastTimeStreak;
    }

    /**
     * The key holds the user database and the current course, e.g. "best_streak_abc.db_3_current",
     * so each user and course keeps its own streak.
     */
    static public void setBestStreakCurrent(Context pContext, int value) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();
            String userDb = getCurrentUserDb(pContext);

            if (edt != null) {
                edt.putInt("best_streak_" + userDb + "_"
                        + AppUtils.getCurrentCourseId(pContext) + "_current", value);
                edt.apply();
            }
        }
    }

    /**
     * Same key as setBestStreakCurrent; 0 when unset.
     */
    static public int getBestStreakCurrent(Context ctx) {
        SharedPreferences lPref = getPreferences(ctx);
        String userDb = getCurrentUserDb(ctx);
        return (lPref != null) ?
                lPref.getInt("best_streak_" + userDb + "_" + AppUtils.getCurrentCourseId(ctx) + "_current", 0) : 0;
    }

    /**
     * Same scoping as the current streak, with suffix "_best".
     */
    static public void setBestStreakBest(Context pContext, int value) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();
            String userDb = getCurrentUserDb(pContext);

            if (edt != null) {
                edt.putInt("best_streak_" + userDb + "_"
                        + AppUtils.getCurrentCourseId(pContext) + "_best", value);
                edt.apply();
            }
        }
    }

    /**
     * 0 when no best streak was stored for this user and course.
     */
    static public int getBestStreakBest(Context ctx) {
        SharedPreferences lPref = getPreferences(ctx);
        String userDb = getCurrentUserDb(ctx);
        return (lPref != null) ?
                lPref.getInt("best_streak_" + userDb + "_" + AppUtils.getCurrentCourseId(ctx) + "_best", 0) : 0;
    }

    /**
     * Stores a long day value with suffix "_day"; getBestStreakDay reads it back.
     */
    public static void setBestStreakDay(Context ctx, long day) {
        SharedPreferences lPref = getPreferences(ctx);

        if (lPref != null) {
            SharedPreferences.Editor editor = lPref.edit();
            String userDb = getCurrentUserDb(ctx);

            if (editor != null) {
                editor.putLong("best_streak_" + userDb + "_"
                        + AppUtils.getCurrentCourseId(ctx) + "_day", day);
                editor.apply();
            }
        }
    }

    /**
     * Stores the long under "end_game_rate" as given.
     */
    static public void setEndGameRate(Context pContext, long var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putLong("end_game_rate", var);
                edt.apply();
            }
        }
    }

    /**
     * 0 when nothing was stored.
     */
    static public long getEndGameRate(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getLong("end_game_rate", 0) : 0;
    }

    /**
     * Keyed "tutorial_scene_" plus the scene in the main file; isTutorialSceneShown reads it,
     * though it answers scene 4 without looking.
     */
    static public void setTutorialScene(Context pContext, int scene, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("tutorial_scene_" + scene, var);
                edt.apply();
            }
        }
    }

    /**
     * Read by isEndGameInvite, whose default is true.
     */
    static public void setEndGameInvite(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("end_game_invite", var);
                edt.apply();
            }
        }
    }

    /**
     * true until false is stored; a null context gives false.
     */
    static public boolean isEndGameInvite(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("end_game_invite", true);
    }

    /**
     * Session variant with its own key; also defaults to true.
     */
    static public void setEndGameInviteSession(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("end_game_invite_session", var);
                edt.apply();
            }
        }
    }

    /**
     * true until false is stored; a null context gives false.
     */
    static public boolean isEndGameInviteSession(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("end_game_invite_session", true);
    }

    /**
     * Read by isAppAnimationsEnabled together with AppUtils.isAnimationDisabled.
     */
    static public void setAppAnimationsState(Context pContext, boolean val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("app_animations_state", val);
                edt.apply();
            }
        }
    }

    /**
     * Counters live in the separate "tutorial_state" file under "tutorial_<scene>_<gameID>", so
     * clearTutorialState can wipe them without touching other preferences.
     */
    static public void setTutorialCount(Context pContext, int scene, int gameID, int count) {
        SharedPreferences lPref = getTutorialPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor editor = lPref.edit();
            if (editor != null) {
                editor.putInt("tutorial_" + scene + "_" + gameID, count);
                editor.apply();
            }
        }
    }

    /**
     * Returns 10 when tutorials were disabled through "tutorial_st" or the context is null;
     * otherwise the stored count, 0 when unset.
     */
    static public int getTutorialCount(Context pContext, int scene, int gameID) {
        SharedPreferences lPref = getTutorialPreferences(pContext);
        return (lPref != null && lPref.getBoolean("tutorial_st", true)) ?
                lPref.getInt("tutorial_" + scene + "_" + gameID, 0) : 10;
    }

    /**
     * Read by isNeedShowGoogleInAppReview, whose default is false.
     */
    static public void setNeedShowGoogleInAppReview(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor editor = lPref.edit();

            if (editor != null) {
                editor.putBoolean("need_show_google_in_app_review", var);
                editor.apply();
            }
        }
    }

    /**
     * Reads through getTutorialCount, so after disableTutorials the read gives 10 and 11 is stored
     * for this scene and game.
     */
    static public void incrementTutorialCount(Context pContext, int scene, int gameID) {
        int tutorial_count = getTutorialCount(pContext, scene, gameID);
        tutorial_count++;

        setTutorialCount(pContext, scene, gameID, tutorial_count);
    }

    static public boolean isTutorialSceneShown(Context pContext, int scene) {
        // Scene 4 counts as shown without any lookup.
        if (scene == 4) {
            return true;
        }

        SharedPreferences lPref = getPreferences(pContext);
        // Scene 2 defaults to shown and every other scene to not shown, both with a stored flag
        // absent and with a null context.
        boolean result = (lPref != null) ?
                lPref.getBoolean("tutorial_scene_" + scene, scene == 2)
                : (scene == 2);

        return result;
    }

    /**
     * false until setDeviceRamChecked has stored true.
     */
    static public boolean isDeviceRamChecked(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("pref_check_device_ram", false);
    }

    /**
     * One-way: stores true, and this class offers no call that stores false.
     */
    static public void setDeviceRamChecked(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_check_device_ram", true);
                edt.apply();
            }
        }
    }

    /**
     * Clearing the whole "tutorial_state" file also drops "tutorial_st", so tutorials count as
     * enabled again and every count restarts at 0.
     */
    static public void clearTutorialState(Context pContext) {
        SharedPreferences lPref = getTutorialPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edit = lPref.edit();

            if (edit != null) {
                edit.clear();
                edit.apply();
            }
        }
    }

    /**
     * Stores a course id, not a flag; isPlacementLevelReady compares it with the current course.
     */
    static public void setPlacementLevelReady(Context pContext, int courseId) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor editor = lPref.edit();

            if (editor != null) {
                editor.putInt("pref_placement_level_ready", courseId);
                editor.apply();
            }
        }
    }

    /**
     * -1 when nothing was stored or the context is null.
     */
    static public int getPlacementLevelReady(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("pref_placement_level_ready", -1) : -1;
    }

    /**
     * Per-course flag "dash_tab_app_" plus the course id, set to true.
     */
    static public void setDashTabApp(Context pContext, int courseId) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("dash_tab_app_" + courseId, true);
                edt.apply();
            }
        }
    }

    /**
     * Stores false for the same per-course key.
     */
    static public void disableDashTabApp(Context pContext, int courseId) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("dash_tab_app_" + courseId, false);
                edt.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    static public boolean isDashTabApp(Context pContext, int courseId) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("dash_tab_app_" + courseId, false);
    }

    /**
     * Stores the flag under "dash_first_start_" plus the course id.
     */
    static public void setDashFirstStart(Context pContext, int courseId, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("dash_first_start_" + courseId, var);
                edt.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    static public boolean isDashFirstStart(Context pContext, int courseId) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("dash_first_start_" + courseId, false);
    }

    /**
     * Clears the tab flags for course ids 1, 2 and 3 only, in one editor; other course ids keep
     * their value.
     */
    static public void resetDashTabs(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("dash_tab_app_1", false);
                edt.putBoolean("dash_tab_app_2", false);
                edt.putBoolean("dash_tab_app_3", false);
                edt.apply();
            }
        }
    }

    /**
     * Courses file, used by the course notification flags.
     */
    static public SharedPreferences getCoursesPreferences(Context pContext) {
        return (pContext != null) ? pContext.getSharedPreferences("languages_courses", Context.MODE_PRIVATE) : null;
    }

    /**
     * Firebase file, holding the synchronization status flags; clearFirebasePreferences empties
     * it.
     */
    static public SharedPreferences getFirebasePreferences(Context pContext) {
        return (pContext != null) ? pContext.getSharedPreferences("languages_fireBase", Context.MODE_PRIVATE) : null;
    }

    /**
     * Settings file, holding the "setting_" keys built by putSetting.
     */
    static public SharedPreferences getSettingsPreferences(Context pContext) {
        return (pContext != null) ? pContext.getSharedPreferences("languages_user_settings", Context.MODE_PRIVATE) : null;
    }

    static public boolean needsRewriteProgress(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // Defaults to true, so a fresh install reads as needing the rewrite until
        // clearNeedToRewriteProgress runs.
        return (pref != null) && pref.getBoolean("need_to_rewrite_progress", true);
    }

    /**
     * Clears only the first flag; the v2 flag is separate.
     */
    static public void clearNeedToRewriteProgress(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("need_to_rewrite_progress", false);
                edt.apply();
            }
        }
    }

    /**
     * Clears the flag needsRewriteProgressV2 reads, which also defaults to true.
     */
    static public void clearNeedToRewriteProgressV2(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("need_to_rewrite_progress_v2", false);
                edt.apply();
            }
        }
    }

    /**
     * false until set.
     */
    static public boolean isNeedToUploadOldAppData(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("need_to_upload_old_app_data", false);
    }

    /**
     * Stores the flag read by isNeedToUploadOldAppData.
     */
    static public void setNeedToUploadOldAppData(Context pContext, boolean val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("need_to_upload_old_app_data", val);
                edt.apply();
            }
        }
    }

    /**
     * false until set.
     */
    static public boolean needsSynchroniseOldApp(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("need_to_synchronise_old_app", false);
    }

    /**
     * Stores the flag read by needsSynchroniseOldApp.
     */
    static public void setNeedToSynchroniseOldApp(Context pContext, boolean var) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("need_to_synchronise_old_app", var);
                edt.apply();
            }
        }
    }

    /**
     * Stored in the courses file, keyed by course and topic, e.g. "course_notif_3_12".
     */
    static public void setCourseNotification(Context pContext, int courseId, int topicId, boolean var) {
        SharedPreferences lPref = getCoursesPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("course_notif_" + courseId + "_" + topicId, var);
                edt.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    static public boolean isCourseNotification(Context pContext, int courseId, int topicId) {
        SharedPreferences pref = getCoursesPreferences(pContext);
        return (pref != null) && pref.getBoolean("course_notif_" + courseId + "_" + topicId, false);
    }

    /**
     * Keyed by course and scene, not by user, so users on one device share the last opened topic.
     */
    static public void setLastOpenedTopic(Context pContext, int courseId, int scene, int topicId) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("lastOpenedTopic_" + courseId + "_" + scene, topicId);
                edt.apply();
            }
        }
    }

    /**
     * -1 when no topic was recorded.
     */
    static public int getLastOpenedTopic(Context pContext, int courseId, int scene) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("lastOpenedTopic_" + courseId + "_" + scene, -1) : -1;
    }

    /**
     * Float per course and scene.
     */
    static public void setStatsBattery(Context pContext, int courseId, int scene, float batteryState) {
        SharedPreferences pref = getPreferences(pContext);
        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();
            if (edt != null) {
                edt.putFloat("stats_battery_" + courseId + "_" + scene, batteryState);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public float getStatsBattery(Context pContext, int courseId, int scene) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getFloat("stats_battery_" + courseId + "_" + scene, 0) : 0;
    }

    /**
     * 0 when no order was stored for the course.
     */
    static public int getWordsOrder(Context pContext, int courseId) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("words_order_" + courseId, 0) : 0;
    }

    /**
     * Stores the order per course id.
     */
    static public void setWordsOrder(Context pContext, int courseId, int order) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();
            if (edt != null) {
                edt.putInt("words_order_" + courseId, order);
                edt.apply();
            }
        }
    }

    /**
     * Stores the flag under "screen_state".
     */
    static public void setScreenState(Context pContext, boolean state) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("screen_state", state);
                edt.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    static public boolean isScreenStateOn(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("screen_state", false);
    }

    static public void setTimeStamp(Context pContext, int itemId, int length, long timeStamp) {
        // The key is built before the null check; getCurrentUserDb supplies the default name for a
        // null context, so no exception is thrown. Example: "timeStamp_abc.db_5_10".
        String prefKey = "timeStamp_" + getCurrentUserDb(pContext) + "_" + itemId + "_" + length;
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putLong(prefKey, timeStamp);
                edt.apply();
            }
        }
    }

    /**
     * Same key format as setTimeStamp; 0 when unset.
     */
    static public long getTimeStamp(Context pContext, int itemId, int length) {
        String prefKey = "timeStamp_" + getCurrentUserDb(pContext) + "_" + itemId + "_" + length;
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getLong(prefKey, 0) : 0;
    }

    /**
     * One-way: only false is ever written, and the getter's default is true, so this marks the
     * placement as done.
     */
    static public void setWordsImagePlacement(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_words_image_placement", false);
                edt.apply();
            }
        }
    }

    /**
     * true until setWordsImagePlacement runs.
     */
    static public boolean isWordsImagePlacement(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("pref_words_image_placement", true);
    }

    /**
     * The int is appended to the key with no separator, and false is stored whatever val is.
     */
    static public void setWordsAudioPlacement(Context pContext, int val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_words_audio_placement" + val, false);
                edt.apply();
            }
        }
    }

    /**
     * true for any val not yet marked.
     */
    static public boolean isWordsAudioPlacement(Context pContext, int val) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("pref_words_audio_placement" + val, true);
    }

    /**
     * Same one-way rule as setWordsImagePlacement, for phrases.
     */
    static public void setPhrasesImagePlacement(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_phrases_image_placement", false);
                edt.apply();
            }
        }
    }

    /**
     * true until setPhrasesImagePlacement runs.
     */
    static public boolean isPhrasesImagePlacement(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("pref_phrases_image_placement", true);
    }

    /**
     * Per-val flag like setWordsAudioPlacement.
     */
    static public void setPhrasesAudioPlacement(Context pContext, int val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_phrases_audio_placement" + val, false);
                edt.apply();
            }
        }
    }

    /**
     * true for any val not yet marked.
     */
    static public boolean isPhrasesAudioPlacement(Context pContext, int val) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("pref_phrases_audio_placement" + val, true);
    }

    /**
     * Stores the fixed constant 29, not a caller value; the getter's default of 1 marks "never
     * recorded".
     */
    static public void setWordsDatabaseVersion(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        int version = 29;
        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_words_database_version", version);
                edt.apply();
            }
        }
    }

    /**
     * 1 when no version was recorded.
     */
    static public int getWordsDatabaseVersion(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("pref_words_database_version", 1) : 1;
    }

    /**
     * Stores 18, the same number isWordsLevelsDatabaseUpToDate compares with, so both must change
     * together.
     */
    static public void setWordsLevelsDatabaseVersion(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        int version = 18;

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_last_words_levels_database_version", version);
                edt.apply();
            }
        }
    }

    /**
     * Stores the fixed constant 8; the getter reads 1 when unset.
     */
    static public void setCoursesDatabaseVersion(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        int version = 8;

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_courses_database_version", version);
                edt.apply();
            }
        }
    }

    /**
     * 1 when no version was recorded.
     */
    static public int getCoursesDatabaseVersion(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("pref_courses_database_version", 1) : 1;
    }

    /**
     * Stores 17, the value isPhrasesLevelsDatabaseUpToDate expects.
     */
    static public void setPhrasesLevelsDatabaseVersion(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        int version = 17;

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_last_phrases_levels_database_version", version);
                edt.apply();
            }
        }
    }

    /**
     * Stores the fixed constant 26; the getter reads 1 when unset.
     */
    static public void setPhrasesDatabaseVersion(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        int version = 26;

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_phrases_database_version", version);
                edt.apply();
            }
        }
    }

    /**
     * 1 when no version was recorded.
     */
    static public int getPhrasesDatabaseVersion(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("pref_phrases_database_version", 1) : 1;
    }

    /**
     * Also set to true by markDatabasesReady.
     */
    static public void setWordsDatabaseExists(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_words_database_exists", var);
                edt.apply();
            }
        }
    }

    /**
     * false until set.
     */
    static public boolean isWordsDatabaseExists(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("pref_words_database_exists", false);
    }

    /**
     * Also set to true by markDatabasesReady.
     */
    static public void setCoursesDatabaseExists(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_courses_database_exists", var);
                edt.apply();
            }
        }
    }

    /**
     * false until set.
     */
    static public boolean isCoursesDatabaseExists(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("pref_courses_database_exists", false);
    }

    /**
     * Also set to true by markDatabasesReady.
     */
    static public void setPhrasesDatabaseExists(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_phrases_database_exists", var);
                edt.apply();
            }
        }
    }

    /**
     * false until set.
     */
    static public boolean isPhrasesDatabaseExists(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("pref_phrases_database_exists", false);
    }

    /**
     * Course id is appended without a separator; only false is written here.
     */
    static public void disablePlacementTestForCourse(Context pContext, int courseId) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_placement_test_for_course" + courseId, false);
                edt.apply();
            }
        }
    }

    /**
     * true for every course until disablePlacementTestForCourse runs for it.
     */
    static public boolean isPlacementTestForCourse(Context pContext, int courseId) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("pref_placement_test_for_course" + courseId, true);
    }

    static public boolean isWordsLevelsDatabaseUpToDate(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // An unset key reads 0, so the result stays false until setWordsLevelsDatabaseVersion has
        // stored 18.
        return (lPref != null) && lPref.getInt("pref_last_words_levels_database_version", 0) == 18;
    }

    static public boolean isPhrasesLevelsDatabaseUpToDate(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // An unset key reads 0, so the result stays false until setPhrasesLevelsDatabaseVersion
        // has stored 17.
        return (lPref != null) && lPref.getInt("pref_last_phrases_levels_database_version", 0) == 17;
    }

    static public void setCnlTimestamp(Context pContext, String action, long timeStamp) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                // Writes only when a non-default user database is active; for the default user the
                // call stores nothing.
                if (!getCurrentUserDb(pContext).equalsIgnoreCase("languages_user_data.db")) {
                    edt.putLong("cnl_timestamp_" + getCurrentUserDb(pContext) + "_" + action, timeStamp);
                    edt.apply();
                }
            }
        }
    }

    /**
     * Reads for any user, so the default user gets 0 unless another writer stored the key.
     */
    static public long getCnlTimestamp(Context pContext, String action) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getLong("cnl_timestamp_" + getCurrentUserDb(pContext) + "_" + action, 0) : 0;
    }

    /**
     * Stores the version as given, with no comparison to the stored one.
     */
    static public void setLastDbVersion(Context pContext, int version) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("last_db_version", version);
                edt.apply();
            }
        }
    }

    /**
     * 0 when no version was stored.
     */
    static public int getLastDbVersion(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("last_db_version", 0) : 0;
    }

    /**
     * 1 when unset; setAlphabetResourcesVersion stores 2.
     */
    static public int getAlphabetResourcesVersion(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        return (pref != null) ? pref.getInt("pref_alphabet_resources_version", 1) : 1;
    }

    /**
     * Writes the fixed value 2, not a caller value.
     */
    static public void setAlphabetResourcesVersion(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        int v = 2;

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("pref_alphabet_resources_version", v);
                edt.apply();
            }
        }
    }

    /**
     * Stores the scale as given.
     */
    static public void setTextFontDimension(Context pContext, int scale) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("text_font_dimension", scale);
                edt.apply();
            }
        }
    }

    /**
     * 1 when unset.
     */
    static public int getTextFontDimension(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("text_font_dimension", 1) : 1;
    }

    /**
     * One-way: only true is written.
     */
    static public void setAudioSpeechDenied(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_audio_speech_denied", true);
                edt.apply();
            }
        }
    }

    /**
     * false until setAudioSpeechDenied runs.
     */
    static public boolean isAudioSpeechDenied(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("pref_audio_speech_denied", false);
    }

    /**
     * Stored in the main file, not per user, so every user database sees the same mail.
     */
    static public void setUserMail(Context pContext, String userMail) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putString("pref_user_mail", userMail);
                edt.apply();
            }
        }
    }

    /**
     * Read back by getUserSignInType, whose default is 3.
     */
    static public void setUserSignInType(Context pContext, int type) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_user_sign_in_type", type);
                edt.apply();
            }
        }
    }

    /**
     * Stored without user scoping, like the mail.
     */
    static public void setUserNormalName(Context pContext, String userName) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putString("pref_user_normal_name", userName);
                edt.apply();
            }
        }
    }

    /**
     * Stored without user scoping, like the mail.
     */
    static public void setUserNickName(Context pContext, String userName) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putString("pref_user_nick_name", userName);
                edt.apply();
            }
        }
    }

    static public String getUserMail(Context pContext) {
        // Unlike most getters here, there is no null check: the context must be non-null. Returns
        // "" when unset.
        return getPreferences(pContext).getString("pref_user_mail", "");
    }

    static public int getUserSignInType(Context pContext) {
        // Needs a non-null context; unset reads as 3.
        return getPreferences(pContext).getInt("pref_user_sign_in_type", 3);
    }

    static public String getUserNormalName(Context pContext) {
        // Needs a non-null context; "" when unset.
        return getPreferences(pContext).getString("pref_user_normal_name", "");
    }

    static public String getUserNickName(Context pContext) {
        // Needs a non-null context; "" when unset.
        return getPreferences(pContext).getString("pref_user_nick_name", "");
    }

    /**
     * Stores the flag read by isEndGameLevel.
     */
    static public void setEndGameLevel(Context pContext, boolean val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("end_game_level", val);
                edt.apply();
            }
        }
    }

    /**
     * true until false is stored.
     */
    static public boolean isEndGameLevel(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("end_game_level", true);
    }

    /**
     * One-way flag set to true.
     */
    static public void setPurchaseSent(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("was_send_purchase_state", true);
                edt.apply();
            }
        }
    }

    /**
     * false until setPurchaseSent runs or for a null context.
     */
    static public boolean wasPurchaseSent(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getBoolean("was_send_purchase_state", false)
                : false;
    }

    /**
     * Stores the flag read by isNeedShowLevelWarning.
     */
    static public void setNeedShowLevelWarning(Context pContext, boolean warning) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("pref_level_warning_show", warning);
                edt.apply();
            }
        }
    }

    /**
     * true until false is stored.
     */
    static public boolean isNeedShowLevelWarning(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("pref_level_warning_show", true);
    }

    static public boolean isFirstApplicationStartUp(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // A null context also answers true, so a missing context reads as a first start.
        return (pref != null) ? pref.getBoolean("pref_first_application_start_up", true) : true;
    }

    /**
     * Stores false; this class offers no call that stores true again.
     */
    static public void clearFirstApplicationStartUp(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();
            if (edt != null) {
                edt.putBoolean("pref_first_application_start_up", false);
                edt.apply();
            }
        }
    }

    /**
     * setFavoriteId writes this same key, so the two setters overwrite each other.
     */
    static public void setSavedFavorite(Context pContext, String pKey) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putString("saved_favorite", pKey);
                edt.apply();
            }
        }
    }

    /**
     * null when no favourite is saved.
     */
    static public String getSavedFavorite(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getString("saved_favorite", null) : null;
    }

    /**
     * Removes the key, after which getSavedFavorite returns null.
     */
    static public void clearSavedFavorite(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.remove("saved_favorite");
                edt.apply();
            }
        }
    }

    /**
     * Key "alphabet_migrated_<db>_<mode>", set to true for the current user only.
     */
    static public void setAlphabetMigrated(Context pContext, int mode) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();
            String user = getCurrentUserDb(pContext);

            if (edt != null) {
                edt.putBoolean("alphabet_migrated_" + user + "_" + mode, true);
                edt.apply();
            }
        }
    }

    /**
     * 0 when never recorded.
     */
    static public long getLastRunAppTime(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        return (pref != null) ? pref.getLong("last_run_app_time", 0) : 0;
    }

    /**
     * Uses AppUtils.currentTimeMillis rather than a caller value.
     */
    static public void setLastRunAppTime(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putLong("last_run_app_time", AppUtils.currentTimeMillis());
                edt.apply();
            }
        }
    }

    /**
     * Records the current time from AppUtils.
     */
    static public void setSurveyLastShowTime(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putLong("survey_last_show_time", AppUtils.currentTimeMillis());
                edt.apply();
            }
        }
    }

    /**
     * 0 when the survey was never shown.
     */
    static public long getSurveyLastShowTime(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        return (pref != null) ? pref.getLong("survey_last_show_time", 0) : 0;
    }

    /**
     * Records the current time from AppUtils.
     */
    static public void setLastErrorReport(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putLong("last_error_report", AppUtils.currentTimeMillis());
                edt.apply();
            }
        }
    }

    /**
     * 0 when no report was recorded.
     */
    static public long getLastErrorReport(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        return (pref != null) ? pref.getLong("last_error_report", 0) : 0;
    }

    static public boolean isAlphabetMigrated(Context pContext, int mode) {
        SharedPreferences pref = getPreferences(pContext);
        // Same key format as setAlphabetMigrated; false for any user and mode not marked.
        String userDb = getCurrentUserDb(pContext);

        return (pref != null)
                && pref.getBoolean("alphabet_migrated_"
                + userDb + "_" + mode, false);
    }

    /**
     * Stores false, the only value written; isCleanOldAlphabetData then reads false.
     */
    static public void setCleanOldAlphabetData(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();
            if (edt != null) {
                edt.putBoolean("pref_clean_old_alphabet_data", false);
                edt.apply();
            }
        }
    }

    /**
     * true until setCleanOldAlphabetData has run.
     */
    static public boolean isCleanOldAlphabetData(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        return (pref != null) && pref.getBoolean("pref_clean_old_alphabet_data", true);
    }

    /**
     * initSessionData sets this back to true at each session start.
     */
    static public void setShowNoSoundPerSession(Context ctx, boolean var) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("pref_show_no_sound_per_session", var);
                edt.apply();
            }
        }
    }

    /**
     * Read-then-clear: the first call after initSessionData returns true and stores false, so
     * later calls in the session return false. A null context returns true without storing
     * anything.
     */
    static public boolean consumeShowNoSoundPerSession(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            // Reads before writing so the value from before this call is returned.
            boolean val = pref.getBoolean("pref_show_no_sound_per_session", true);
            setShowNoSoundPerSession(ctx, false);
            return val;
        }
        return true;
    }

    /**
     * Stored under "pref_new_alphabet_sound_full", which isAlphabetSoundPremium reads.
     */
    static public void setAlphabetSoundVersion(Context ctx, boolean var) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("pref_new_alphabet_sound_full", var);
                edt.apply();
            }
        }
    }

    /**
     * false until true is stored.
     */
    static public boolean isAlphabetSoundPremium(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        return (pref != null) && pref.getBoolean("pref_new_alphabet_sound_full", false);
    }

    /**
     * Scoped by user database and the current course, e.g. "favorites_last_changes_abc.db_3".
     */
    static public void setFavoritesLastChanges(Context ctx, long time) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            String userDb = getCurrentUserDb(ctx);
            int courseId = AppUtils.getCurrentCourseId(ctx);
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putLong("favorites_last_changes_"
                        + userDb + "_" + courseId, time);
                edt.apply();
            }
        }
    }

    /**
     * Same key as the setter; 0 when unset. The name and course id are read before the null check,
     * which works because both lookups accept a missing context here.
     */
    static public long getFavoritesLastChanges(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);

        String userDb = getCurrentUserDb(ctx);
        int courseId = AppUtils.getCurrentCourseId(ctx);

        return (pref != null) ?
                pref.getLong("favorites_last_changes_"
                        + userDb + "_" + courseId, 0)
                : 0;
    }

    /**
     * Scoped by user database and current course, like the last-change time.
     */
    static public void setFavoritesSynced(Context ctx, boolean var) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            String userDb = getCurrentUserDb(ctx);
            int courseId = AppUtils.getCurrentCourseId(ctx);
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("favorites_sync_"
                        + userDb + "_" + courseId, var);
                edt.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    static public boolean needsSyncFavorites(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);

        String userDb = getCurrentUserDb(ctx);
        int courseId = AppUtils.getCurrentCourseId(ctx);

        return (pref != null)
                && pref.getBoolean("favorites_sync_"
                + userDb + "_" + courseId, false);
    }

    /**
     * 0 when no session was counted.
     */
    static public int getAppSessionCount(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        return (pref != null) ? pref.getInt("app_session_count", 0) : 0;
    }

    /**
     * Stores the timestamp as given.
     */
    static public void setInfoToolbarTimestamp(Context ctx, long timestamp) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putLong("info_toolbar_timestamp", timestamp);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public long getInfoToolbarTimestamp(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        return (pref != null) ? pref.getLong("info_toolbar_timestamp", 0) : 0;
    }

    /**
     * Stores the warning flag as given.
     */
    static public void setInfoToolbarTimestampWarning(Context ctx, boolean val) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("info_toolbar_timestamp_warning", val);
                edt.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    static public boolean isInfoToolbarTimestampWarning(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        return (pref != null) && pref.getBoolean("info_toolbar_timestamp_warning", false);
    }

    /**
     * Reads the current count through getAppSessionCount and stores it plus one.
     */
    static public void incrementAppSessionCount(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("app_session_count", getAppSessionCount(ctx) + 1);
                edt.apply();
            }
        }
    }

    /**
     * Uses Calendar's current time rather than AppUtils.currentTimeMillis; the editor is not
     * tested for null here.
     */
    static public void setPurchasesLastTryTime(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("purchases_last_try_time", Calendar.getInstance().getTimeInMillis());
            editor.apply();
        }
    }

    /**
     * The long result is boxed into a Long, so callers receive a non-null object even for a null
     * context.
     */
    static public Long getPurchasesLastTryTime(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getLong("purchases_last_try_time", 0) : 0;
    }

    /**
     * One-way flag set to true.
     */
    static public void setOldProgressDialogShown(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("old_progress_dialog", true);
                edt.apply();
            }
        }
    }

    /**
     * false until setOldProgressDialogShown runs.
     */
    static public boolean isOldProgressDialogShown(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("old_progress_dialog", false);
    }

    /**
     * toggleHandsFreePlayState flips this same key.
     */
    static public void setHandsFreePlayState(Context pContext, boolean val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("pref_hands_free_play_state", val);
                edt.apply();
            }
        }
    }

    /**
     * false when unset or the context is null.
     */
    static public boolean isHandsFreePlayState(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("pref_hands_free_play_state", false);
    }

    /**
     * Stores the count as given.
     */
    static public void setHandsFreeHidden(Context pContext, int val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("pref_hands_free_hidden", val);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public int getHandsFreeHidden(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("pref_hands_free_hidden", 0) : 0;
    }

    /**
     * Stores the flag as given.
     */
    static public void setHandsFreeViewed(Context pContext, boolean val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("pref_hands_free_viewed", val);
                edt.apply();
            }
        }
    }

    static public boolean isHandsFreeViewed(Context pContext) {

        // false when unset.
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("pref_hands_free_viewed", false);
    }

    /**
     * Stored without user scoping.
     */
    static public void setReferUserId(Context pContext, String referId) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putString("refer_user_id", referId);
                edt.apply();
            }
        }
    }

    /**
     * "not_referred" is returned when no id was stored or the context is null.
     */
    static public String getReferUserId(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        String referId = "not_referred";
        return (lPref != null) ? lPref.getString("refer_user_id", referId) : referId;
    }

    /**
     * The user database name is appended with no separator, e.g. "referred_total_countabc.db".
     */
    static public void setReferredTotalCount(Context pContext, int count) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            String userDb = getCurrentUserDb(pContext);
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("referred_total_count" + userDb, count);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public int getReferredTotalCount(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        String userDb = getCurrentUserDb(pContext);
        return (lPref != null) ? lPref.getInt("referred_total_count" + userDb, 0) : 0;
    }

    /**
     * Adds val to the per-user "referred_count" key, which is separate from the total count; no
     * clamp, so negatives are kept.
     */
    static public void addReferredCount(Context pContext, int val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            String userDb = getCurrentUserDb(pContext);
            int count = pref.getInt("referred_count" + userDb, 0) + val;
            SharedPreferences.Editor edt = pref.edit();
            if (edt != null) {
                edt.putInt("referred_count" + userDb, count);
                edt.apply();
            }
        }
    }

    /**
     * Zeroes the current user's count, leaving the total count untouched.
     */
    static public void resetReferredCount(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            String userDb = getCurrentUserDb(pContext);
            SharedPreferences.Editor edt = pref.edit();
            if (edt != null) {
                edt.putInt("referred_count" + userDb, 0);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public int getReferredCount(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        String userDb = getCurrentUserDb(pContext);
        return (lPref != null) ? lPref.getInt("referred_count" + userDb, 0) : 0;
    }

    /**
     * Stores the cycle value as given.
     */
    static public void setShareAndEarnDialogCycle(Context pContext, int val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("share_and_earn_dialog_cycle", val);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public int getShareAndEarnDialogCycle(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("share_and_earn_dialog_cycle", 0) : 0;
    }

    /**
     * 0 when unset; incrementShowAdCount keeps it between 0 and 5.
     */
    static public int getShowAdCount(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("show_ad_count", 0) : 0;
    }

    static public void incrementShowAdCount(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();
            int count = lPref.getInt("show_ad_count", 0);
            // wraps back to 0 after 5
            count = (count > 4) ? 0 : count + 1;

            if (edt != null) {
                edt.putInt("show_ad_count", count);
                edt.apply();
            }
        }
    }

    /**
     * Also called by initDailyData on the first start of a day.
     */
    static public void resetShowAdCount(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("show_ad_count", 0);
                edt.apply();
            }
        }
    }

    /**
     * One-way flag set to true.
     */
    static public void setDialogHiddenWp(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("dialog_hidden_wp_state", true);
                edt.apply();
            }
        }
    }

    /**
     * false until setValDialogUpgradeOldNewApp runs.
     */
    static public boolean isValDialogUpgradeOldNewApp(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) && lPref.getBoolean("val_dialog_upgrade_old_new_app", false);
    }

    /**
     * One-way: only true is written.
     */
    static public void setValDialogUpgradeOldNewApp(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("val_dialog_upgrade_old_new_app", true);
                edt.apply();
            }
        }
    }

    /**
     * One counter per side string, under "val_general_session_count_" plus pSide; 0 when unset.
     */
    static public int getGeneralSessionCount(Context pContext, String pSide) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            String sKey = "val_general_session_count_" + pSide;
            return lPref.getInt(sKey, 0);
        }

        return 0;
    }

    /**
     * Zeroes only the counter for this side.
     */
    static public void resetGeneralSessionCount(Context pContext, String pSide) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();
            if (edt != null) {
                String sKey = "val_general_session_count_" + pSide;
                edt.putInt(sKey, 0);
                edt.apply();
            }
        }
    }

    /**
     * null when nothing was stored. The set returned by getStringSet must not be modified, per the
     * SharedPreferences contract.
     */
    public static Set<String> getOldUserPurchases(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        if (lPref != null) {
            return lPref.getStringSet("all_user_purchases_old", null);
        }

        return null;
    }

    /**
     * null when nothing was stored; isNotPurchased treats that as no purchases.
     */
    public static Set<String> getUserPurchases(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getStringSet("all_user_purchases", null) : null;
    }

    /**
     * Copies the stored set into a new HashSet before adding, since the set from getStringSet must
     * not be changed in place. Adding a product already present leaves the set unchanged.
     */
    public static void addOldUserPurchase(Context pContext, String pSKU) {
        SharedPreferences lPref = getPreferences(pContext);
        if (lPref != null) {
            SharedPreferences.Editor editor = lPref.edit();
            Set<String> valuesSet = lPref.getStringSet("all_user_purchases_old", null);

            Set<String> newValuesSet = new HashSet<>();
            if (valuesSet != null) {
                newValuesSet.addAll(valuesSet);
            }

            newValuesSet.add(pSKU);
            if (editor != null) {
                editor.putStringSet("all_user_purchases_old", newValuesSet);
                editor.apply();
            }
        }
    }

    /**
     * Same copy-then-add rule for the current purchases set.
     */
    public static void addUserPurchase(Context pContext, String pSKU) {
        SharedPreferences lPref = getPreferences(pContext);
        if (lPref != null) {
            SharedPreferences.Editor editor = lPref.edit();
            Set<String> valuesSet = lPref.getStringSet("all_user_purchases", null);

            Set<String> newValuesSet = new HashSet<>();
            if (valuesSet != null) {
                newValuesSet.addAll(valuesSet);
            }

            newValuesSet.add(pSKU);
            if (editor != null) {
                editor.putStringSet("all_user_purchases", newValuesSet);
                editor.apply();
            }
        }
    }

    public static boolean isNotPurchased(Context pContext, String pSKU) {
        Set<String> lPref = getUserPurchases(pContext);
        // true when no set was stored or the product is not in it; a null context also gives true.
        return lPref == null || !lPref.contains(pSKU);
    }

    /**
     * Stores the Facebook-like earning value as given; this and the three setters below each use
     * their own key, read back with 0 as default.
     */
    static public void setNotificationEarningFbLike(Context pContext, int val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_notification_earning_fb_like", val);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public int getNotificationEarningFbLike(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("pref_notification_earning_fb_like", 0) : 0;
    }

    /**
     * Stores the value under "pref_notification_earning_fb_share".
     */
    static public void setNotificationEarningFbShare(Context pContext, int val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_notification_earning_fb_share", val);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public int getNotificationEarningFbShare(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("pref_notification_earning_fb_share", 0) : 0;
    }

    /**
     * Stores the value under "pref_notification_earning_ins_follow".
     */
    static public void setNotificationEarningInsFollow(Context pContext, int val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_notification_earning_ins_follow", val);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public int getNotificationEarningInsFollow(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("pref_notification_earning_ins_follow", 0) : 0;
    }

    /**
     * Stores the value under "pref_notification_earning_ins_share".
     */
    static public void setNotificationEarningInsShare(Context pContext, int val) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_notification_earning_ins_share", val);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public int getNotificationEarningInsShare(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("pref_notification_earning_ins_share", 0) : 0;
    }

    /**
     * Empties the whole Firebase file, so isSynchronized returns false for every course and scene
     * afterwards.
     */
    static public void clearFirebasePreferences(Context pContext) {
        SharedPreferences lPref = getFirebasePreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.clear();
                edt.apply();
            }
        }
    }

    /**
     * Per-course key "except_order_id_" plus the course id.
     */
    static public void setExceptOrderId(Context pContext, int courseId, int exceptOrderId) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("except_order_id_" + courseId, exceptOrderId);
                edt.apply();
            }
        }
    }

    /**
     * -1 when unset.
     */
    static public int getExceptOrderId(Context pContext, int courseId) {
        SharedPreferences lPref = getPreferences(pContext);
        return (lPref != null) ? lPref.getInt("except_order_id_" + courseId, -1) : -1;
    }

    /**
     * Stores the URL as given.
     */
    static public void setFirebaseMessageActionUrl(Context pContext, String actionUrl) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putString("firebase_message_action_url", actionUrl);
                edt.apply();
            }
        }
    }

    static public String getFirebaseMessageActionUrl(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // No null check: the context must be non-null. "" when unset.
        return lPref.getString("firebase_message_action_url", "");
    }

    static public void clearFirebaseMessageActionUrl(Context pContext) {
        // Stores "" rather than removing the key; the getter's default is also "", so both read
        // the same.
        setFirebaseMessageActionUrl(pContext, "");
    }

    /**
     * Per-user key "val_20k_time_" plus the database name.
     */
    static public void setVal20kTime(Context pContext, long time) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            String userDb = getCurrentUserDb(pContext);
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putLong("val_20k_time_" + userDb, time);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public long getVal20kTime(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        String userDb = getCurrentUserDb(pContext);
        return (lPref != null) ? lPref.getLong("val_20k_time_" + userDb, 0) : 0;
    }

    static public void addBeesTemp(Context pContext, int userId, int courseId, int val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                String userDb = getCurrentUserDb(pContext);
                // Like addFlowersTemp, writes only for a non-default user database. The key holds
                // user id and course too, e.g. "bees_temp_abc.db_42_3".
                if (!userDb.equalsIgnoreCase("languages_user_data.db")) {
                    int newVal = pref.getInt("bees_temp_" + userDb + "_" + userId + "_" + courseId, 0) + val;
                    edt.putInt("bees_temp_" + userDb + "_" + userId + "_" + courseId, newVal);
                    edt.apply();
                }
            }
        }
    }

    /**
     * Same key as addBeesTemp; 0 when unset, and for the default database unless another writer
     * stored it.
     */
    static public int getBeesTemp(Context pContext, int userId, int courseId) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("bees_temp_" + getCurrentUserDb(pContext) + "_" + userId + "_" + courseId, 0) : 0;
    }

    static public void addHintsTemp(Context pContext, int userId, int hintsTemp) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                String userDb = getCurrentUserDb(pContext);
                // Writes only for a non-default user database, under "hints_temp_<db>_<userId>",
                // without clamping.
                if (!userDb.equalsIgnoreCase("languages_user_data.db")) {
                    int newVal = pref.getInt("hints_temp_" + userDb + "_" + userId, 0) + hintsTemp;
                    edt.putInt("hints_temp_" + userDb + "_" + userId, newVal);
                    edt.apply();
                }
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public int getHintsTemp(Context pContext, int userId) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("hints_temp_" + getCurrentUserDb(pContext) + "_" + userId, 0) : 0;
    }

    /**
     * Stores the string as given, without user scoping.
     */
    static public void setStartOfWeek(Context pContext, String startOfWeek) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putString("start_of_week", startOfWeek);
                edt.apply();
            }
        }
    }

    /**
     * Same per-user, per-course key as setBestStreakDay; 0 when unset.
     */
    static public long getBestStreakDay(Context ctx) {
        SharedPreferences lPref = getPreferences(ctx);
        String userDb = getCurrentUserDb(ctx);
        return (lPref != null) ?
                lPref.getLong("best_streak_" + userDb + "_" + AppUtils.getCurrentCourseId(ctx) + "_day", 0) : 0;
    }

    static public String getCurrentUserDb(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // "languages_user_data.db" is both the default user database name and the value for a null
        // context; the per-user methods compare against this same literal.
        return (lPref != null) ? lPref.getString("current_user_db", "languages_user_data.db")
                : "languages_user_data.db";
    }

    static public void setCurrentUserDb(Context pContext, String userName) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                // ".db" is appended to the given name, e.g. "abc" is stored as "abc.db", so
                // passing a name that already ends in ".db" gives "abc.db.db".
                edt.putString("current_user_db", userName + ".db");
                edt.apply();
            }
        }
    }

    /**
     * Separate file for tutorial state, so clearTutorialState can empty it on its own.
     */
    static public SharedPreferences getTutorialPreferences(Context pContext) {
        return (pContext != null) ? pContext.getSharedPreferences("tutorial_state", Context.MODE_PRIVATE) : null;
    }

    static public void disableTutorials(Context pContext) {
        SharedPreferences lPref = getTutorialPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                // getTutorialCount returns 10 for every scene and game once this is false;
                // clearTutorialState removes the flag again.
                edt.putBoolean("tutorial_st", false);
                edt.apply();
            }
        }
    }

    /**
     * Applies the language through AppUtils before persisting it under the current user's key.
     * value must be non-null, because putInt unboxes it.
     */
    static public void setNativeLanguage(Context pContext, Integer value) {
        AppUtils.applyNativeLanguage(pContext, value);
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                // This is the per-user key that getNativeLanguageCode and
                // getNativeLanguageCodeOrDefault read first.
                edt.putInt("pref_native_language_code_" + getCurrentUserDb(pContext), value);
                edt.apply();
            }
        }
    }

    static public void setNativeLanguageCodeFromFirebase(Context pContext, Integer value) {
        // Stores and applies locally but, unlike setNativeLanguageCode, does not call SyncManager.
        setNativeLanguage(pContext, value);
    }

    /**
     * Turned on again by initSessionData at each session start.
     */
    static public void enableLevelWarningSession(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("pref_level_warning_session", true);
                edt.apply();
            }
        }
    }

    /**
     * Stores false for the session warning flag.
     */
    static public void disableLevelWarningSession(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("pref_level_warning_session", false);
                edt.apply();
            }
        }
    }

    static public boolean isLevelWarningSession(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // true until disabled.
        return (pref != null) && pref.getBoolean("pref_level_warning_session", true);
    }

    static public void setProfileImageUploaded(Context pContext, String userId, int type, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                // userId and type are joined with no separator, e.g. userId "u7" and type 2 give
                // "pref_profile_images_uploaded_u72".
                edt.putBoolean("pref_profile_images_uploaded_" + userId + type, var);
                edt.apply();
            }
        }
    }

    /**
     * Clears image types 1, 2 and 3 for the user, each in its own editor.
     */
    static public void resetProfileImagesUploaded(Context pContext, String userId) {
        setProfileImageUploaded(pContext, userId, 1, false);
        setProfileImageUploaded(pContext, userId, 2, false);
        setProfileImageUploaded(pContext, userId, 3, false);
    }

    static public boolean isProfileImageUploaded(Context pContext, String userId, int type) {
        SharedPreferences lPref = getPreferences(pContext);
        // false when unset.
        return (lPref != null) && lPref.getBoolean("pref_profile_images_uploaded_" + userId + type, false);
    }

    static public void toggleHandsFreePlayState(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                // Reads through isHandsFreePlayState, so an unset value flips from false to true.
                edt.putBoolean("pref_hands_free_play_state", !isHandsFreePlayState(pContext));
                edt.apply();
            }
        }
    }

    /**
     * Stores the flag as given.
     */
    static public void setSaveSoundsInDevice(Context pContext, boolean var) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("pref_save_sounds_in_devices", var);
                edt.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    static public boolean isSaveSoundsInDevice(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("pref_save_sounds_in_devices", false);
    }

    /**
     * Stores the flag as given.
     */
    static public void setSaveImagesInDevice(Context pContext, boolean var) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("pref_save_images_in_devices", var);
                edt.apply();
            }
        }
    }

    /**
     * false when unset.
     */
    static public boolean isSaveImagesInDevice(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("pref_save_images_in_devices", false);
    }

    static public boolean isConsentAvailable(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // false when unset.
        return (pref != null) && pref.getBoolean("pref_consent_available", false);
    }

    /**
     * Stores the state as given.
     */
    static public void setAppearanceState(Context pContext, int val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("appearance_state", val);
                edt.apply();
            }
        }
    }

    static public int getAppearanceState(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // -1 when unset.
        return (pref != null) ? pref.getInt("appearance_state", -1) : -1;
    }

    static public int getDefaultUserFlowers(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // Reads the default database's flower count, whichever user is current; resetFlowers
        // zeroes this key.
        return (pref != null) ? pref.getInt("flowers_languages_user_data.db", 0) : 0;
    }

    /**
     * Course-language counterpart of setNativeGroupsCreatedForPhrases.
     */
    static public void setCourseGroupsCreatedForPhrases(Context pContext, int value) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_course_language_groups_created_for_phrases", value);
                edt.apply();
            }
        }
    }

    static public int getCourseGroupsCreatedForPhrases(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // -1 when unset.
        return (lPref != null) ?
                lPref.getInt("pref_course_language_groups_created_for_phrases", -1) : -1;
    }

    /**
     * Course-language counterpart of setNativeGroupsCreatedForWords.
     */
    static public void setCourseGroupsCreatedForWords(Context pContext, int value) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_course_language_groups_created_for_words", value);
                edt.apply();
            }
        }
    }

    static public int getCourseGroupsCreatedForWords(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // -1 when unset.
        return (lPref != null) ?
                lPref.getInt("pref_course_language_groups_created_for_words", -1) : -1;
    }

    /**
     * Stores the flag as given.
     */
    static public void setDialogPriorityState(Context pContext, boolean var) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("dialog_priority_state", var);
                edt.apply();
            }
        }
    }

    static public boolean isDialogPriorityState(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // false when unset.
        return (pref != null) && pref.getBoolean("dialog_priority_state", false);
    }

    /**
     * Key "available_resource_" plus pKey.
     */
    static public void setAvailableResource(Context pContext, String pKey, int val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("available_resource_" + pKey, val);
                edt.apply();
            }
        }
    }

    static public int getAvailableResource(Context pContext, String pKey) {
        SharedPreferences pref = getPreferences(pContext);
        // 0 when unset.
        return (pref != null) ? pref.getInt("available_resource_" + pKey, 0) : 0;
    }

    static public int getSkipEndGameAnimation(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // 0 when unset.
        return (pref != null) ? pref.getInt("skip_end_game_animation", 0) : 0;
    }

    /**
     * Reads through getSkipEndGameAnimation and stores the value plus one.
     */
    static public void incrementSkipEndGameAnimation(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("skip_end_game_animation", getSkipEndGameAnimation(pContext) + 1);
                edt.apply();
            }
        }
    }

    /**
     * Builds the list from a stored string set, so the order of the returned ids is not the order
     * they were saved in.
     */
    static public List<Integer> getFavoriteGames(Context pContext, String pKey) {
        List<Integer> games = new ArrayList<>();
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            Set<String> values = pref.getStringSet("favorite_games_" + pKey, null);

            if (values != null) {
                // Limited mode is checked once, before the loop.
                boolean limited = AppUtils.isLimitedGamesMode(pContext);

                for (String value : values) {
                    // A stored value that is not an integer throws NumberFormatException.
                    int gameId = Integer.parseInt(value);
                    // games 209 and 304 are left out in limited mode
                    if (limited && (gameId == 209 || gameId == 304)) {
                        continue;
                    }
                    games.add(gameId);
                }
            }
        }

        return games;
    }

    /**
     * games must be non-null. Ids go into a HashSet, so duplicates collapse to one and order is
     * lost.
     */
    static public void setFavoriteGames(Context pContext, String pKey, List<Integer> games) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            Set<String> values = new HashSet<>();
            for (Integer game : games) {
                values.add(String.valueOf(game));
            }
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putStringSet("favorite_games_" + pKey, values);
                edt.apply();
            }
        }
    }

    static public boolean isFavoriteGamesChanged(Context pContext, String pKey) {
        SharedPreferences pref = getPreferences(pContext);
        // Defaults to true, so a key that was never saved reads as changed.
        return (pref != null) && pref.getBoolean("favorite_games_" + pKey + "_changed", true);
    }

    /**
     * Stores the changed flag under "favorite_games_<key>_changed".
     */
    static public void setFavoriteGamesChanged(Context pContext, String pKey, boolean var) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("favorite_games_" + pKey + "_changed", var);
                edt.apply();
            }
        }
    }

    static public void markSynchronized(Context pContext, int courseId, int scene) {
        // Shorthand for storing true.
        setSynchronizationStatus(pContext, courseId, scene, true);
    }

    static public void setSynchronizationStatus(Context pContext, int courseId, int scene, boolean var) {
        // Kept in the Firebase file, so clearFirebasePreferences resets every status.
        SharedPreferences lPref = getFirebasePreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("synchronization_status_" + courseId + "_" + scene, var);
                edt.apply();
            }
        }
    }

    static public boolean isSynchronized(Context pContext, int courseId, int scene) {
        SharedPreferences lPref = getFirebasePreferences(pContext);
        // false when unset.
        return (lPref != null) && lPref.getBoolean("synchronization_status_" + courseId + "_" + scene, false);
    }

    /**
     * The hands-free settings below are keyed by course and scene, not by user. Filter, order and
     * pronunciation default to 1, pause to 2.0.
     */
    static public int getHandsFreeFilter(Context pContext, int courseId, int scene) {
        String prefKey = "pref_hands_free_settings_filter_" + courseId + "_" + scene;
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt(prefKey, 1) : 1;
    }

    /**
     * Writes the filter to the same key getHandsFreeFilter reads.
     */
    static public void setHandsFreeFilter(Context pContext, int courseId, int scene, int val) {
        String prefKey = "pref_hands_free_settings_filter_" + courseId + "_" + scene;
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt(prefKey, val);
                edt.apply();
            }
        }
    }

    /**
     * 1 when unset.
     */
    static public int getHandsFreeOrder(Context pContext, int courseId, int scene) {
        String prefKey = "pref_hands_free_settings_order_" + courseId + "_" + scene;
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt(prefKey, 1) : 1;
    }

    /**
     * Writes the order to the same key getHandsFreeOrder reads.
     */
    static public void setHandsFreeOrder(Context pContext, int courseId, int scene, int val) {
        String prefKey = "pref_hands_free_settings_order_" + courseId + "_" + scene;
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt(prefKey, val);
                edt.apply();
            }
        }
    }

    /**
     * 2.0 when unset.
     */
    static public float getHandsFreePause(Context pContext, int courseId, int scene) {
        String prefKey = "pref_hands_free_settings_pause_" + courseId + "_" + scene;
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getFloat(prefKey, 2.0f) : 2.0f;
    }

    /**
     * Writes the pause as a float.
     */
    static public void setHandsFreePause(Context pContext, int courseId, int scene, float val) {
        String prefKey = "pref_hands_free_settings_pause_" + courseId + "_" + scene;
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putFloat(prefKey, val);
                edt.apply();
            }
        }
    }

    /**
     * 1 when unset.
     */
    static public int getHandsFreePronunciation(Context pContext, int courseId, int scene) {
        String prefKey = "pref_hands_free_settings_pronunciation_" + courseId + "_" + scene;
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt(prefKey, 1) : 1;
    }

    /**
     * Writes the pronunciation value.
     */
    static public void setHandsFreePronunciation(Context pContext, int courseId, int scene, int val) {
        String prefKey = "pref_hands_free_settings_pronunciation_" + courseId + "_" + scene;
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt(prefKey, val);
                edt.apply();
            }
        }
    }

    /**
     * Per-user key "current_course_code_" plus the database name.
     */
    static public void setCurrentCourseCode(Context pContext, int courseCode) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("current_course_code_" + getCurrentUserDb(pContext), courseCode);
                edt.apply();
            }
        }
    }

    static public int getCurrentCourseCode(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        String userDb = getCurrentUserDb(pContext);
        // -1 when unset.
        return (pref != null) ? pref.getInt("current_course_code_" + userDb, -1) : -1;
    }

    /**
     * Kept apart from the key getFlowersTransferCount reads, under a name that also starts with
     * "flowers_transfer_count".
     */
    static public int getFlowersTransferredCount(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("flowers_transfer_count_transferred", 0) : 0;
    }

    /**
     * Stores the count as given.
     */
    static public void setFlowersTransferredCount(Context pContext, int count) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("flowers_transfer_count_transferred", count);
                edt.apply();
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public int getFlowersTransferCount(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("flowers_transfer_count", 0) : 0;
    }

    /**
     * Stores the count as given.
     */
    static public void setFlowersTransferCount(Context pContext, int count) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("flowers_transfer_count", count);
                edt.apply();
            }
        }
    }

    static public long getFirstOpenAppTimestamp(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // 0 when never recorded.
        return (pref != null) ? pref.getLong("first_open_app_timestamp", 0) : 0;
    }

    static public void setFirstOpenAppTimestamp(Context pContext, long timestamp) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                // Example: stored 0 and 500 is written; stored 500 and 700 is ignored; stored 500
                // and -1 stores -1. Once -1 is stored neither branch of the test matches, so later
                // calls change nothing.
                long current = pref.getLong("first_open_app_timestamp", 0);
                // only set once, or reset with -1
                if (current == 0 && timestamp > 0 || current > 0 && timestamp == -1) {
                    edt.putLong("first_open_app_timestamp", timestamp);
                    edt.apply();
                }
            }
        }
    }

    /**
     * 0 when unset.
     */
    static public int getUserAge(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) ? pref.getInt("user_age", 0) : 0;
    }

    /**
     * Stores the age as given.
     */
    static public void setUserAge(Context pContext, int age) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("user_age", age);
                edt.apply();
            }
        }
    }

    /**
     * Read-only from "UserPreferences"; false when absent or the context is null.
     */
    static public boolean isTagForChildren(Context context) {
        boolean value = false;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            if (sp != null) {
                value = sp.getBoolean("user_apply_tag_for_children", false);
            }
        }
        return value;
    }

    /**
     * 1 both when absent and for a null context.
     */
    static public int getUserDifficulty(Context context) {
        int value = 1;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            if (sp != null) {
                value = sp.getInt("uDiff", 1);
            }
        }
        return value;
    }

    static public int getLastApp(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // 2 when unset.
        return (pref != null) ? pref.getInt("last_app", 2) : 2;
    }

    /**
     * Stores the value as given.
     */
    static public void setLastApp(Context pContext, int val) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putInt("last_app", val);
                edt.apply();
            }
        }
    }

    static public boolean isNeedShowGoogleInAppReview(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // false when unset.
        return (pref != null) && pref.getBoolean("need_show_google_in_app_review", false);
    }

    static public boolean isUserLevelsAvailability(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // false when unset.
        return (pref != null) && pref.getBoolean("pref_user_levels_availability", false);
    }

    /**
     * True until setLastGoalTime stores the same day value returned by
     * AppUtils.getCurrentDayTime.
     */
    static public boolean isNewGoalDay(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return AppUtils.getCurrentDayTime() != ((pref != null) ? pref.getLong("last_goal_time", 0) : 0);
    }

    /**
     * Stores the day value from AppUtils.getCurrentDayTime, which isNewGoalDay compares with.
     */
    static public void setLastGoalTime(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putLong("last_goal_time", AppUtils.getCurrentDayTime());
                edt.apply();
            }
        }
    }

    /**
     * Marks access for the current user database only.
     */
    static public void setUserAccess(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);

        if (pref != null) {
            SharedPreferences.Editor edt = pref.edit();

            if (edt != null) {
                edt.putBoolean("user_access_" + getCurrentUserDb(pContext), true);
                edt.apply();
            }
        }
    }

    /**
     * Reads through getGeneralSessionCount and stores the value plus one for this side.
     */
    static public void incrementGeneralSessionCount(Context pContext, String pSide) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();
            if (edt != null) {
                edt.putInt("val_general_session_count_" + pSide, getGeneralSessionCount(pContext, pSide) + 1);
                edt.apply();
            }
        }
    }

    /**
     * Needs both the stored flag (default true) and animations not being disabled according to
     * AppUtils.
     */
    static public boolean isAppAnimationsEnabled(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // Short-circuits: AppUtils.isAnimationDisabled is called only when preferences exist and
        // the stored flag is true.
        return (pref != null) && pref.getBoolean("app_animations_state", true) && !AppUtils.isAnimationDisabled();
    }

    /**
     * true until clearNeedToRewriteProgressV2 runs.
     */
    static public boolean needsRewriteProgressV2(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        return (pref != null) && pref.getBoolean("need_to_rewrite_progress_v2", true);
    }

    /**
     * Returns hour and minute for the course, read from the keys putSetting writes for "t".
     */
    static public int[] getTargetTime(Context pContext, int pID) {
        int[] time = new int[2];
        SharedPreferences lPref = getSettingsPreferences(pContext);

        if (lPref != null) {
            String user = getCurrentUserDb(pContext);
            time[0] = lPref.getInt("setting_" + user + "_" + pID + "_t_h", -1);
            time[1] = lPref.getInt("setting_" + user + "_" + pID + "_t_m", -1);
        }

        // If either part is missing both are replaced. Example: hour 7 stored but no minute gives
        // the first-run hour and 0.
        if (time[0] == -1 || time[1] == -1) {
            // fall back to the hour of the first app run
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            // When initFirstRunAppTime never ran this is 0, so the hour is the epoch's hour in the
            // default time zone.
            calendar.setTimeInMillis(getFirstRunAppTime(pContext));
            time[0] = calendar.get(Calendar.HOUR_OF_DAY);
            time[1] = 0;
        }

        return time;
    }

    static public boolean isDownloadPromptPending(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // true both when unset and for a null context.
        return (lPref != null) ? lPref.getBoolean("pref_download_prompt_pending", true) : true;
    }

    /**
     * Stores the flag as given.
     */
    static public void setDownloadPromptPending(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_download_prompt_pending", var);
                edt.apply();
            }
        }
    }

    static public boolean isImagesVerified(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // false when unset.
        return (lPref != null) ? lPref.getBoolean("pref_images_verified", false) : false;
    }

    /**
     * Stores the flag as given.
     */
    static public void setImagesVerified(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_images_verified", var);
                edt.apply();
            }
        }
    }

    static public boolean isSoundsVerified(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // false when unset.
        return (lPref != null) ? lPref.getBoolean("pref_sounds_verified", false) : false;
    }

    /**
     * Stores the flag as given.
     */
    static public void setSoundsVerified(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_sounds_verified", var);
                edt.apply();
            }
        }
    }

    static public boolean isMigrationDone(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // false until setMigrationDone runs.
        return (lPref != null) ? lPref.getBoolean("pref_migration_done", false) : false;
    }

    /**
     * One-way: only true is written.
     */
    static public void setMigrationDone(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_migration_done", true);
                edt.apply();
            }
        }
    }

    /**
     * Whether the progress of the old app is still used as is (false once it has been migrated).
     */
    static public void setLegacyMode(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                // Stores the flag under "pref_legacy_mode".
                edt.putBoolean("pref_legacy_mode", var);
                edt.apply();
            }
        }
    }

    static public boolean isWebPageShown(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // false until markWebPageShown runs.
        return (lPref != null) ? lPref.getBoolean("pref_web_page_shown", false) : false;
    }

    /**
     * One-way: only true is written.
     */
    static public void markWebPageShown(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_web_page_shown", true);
                edt.apply();
            }
        }
    }

    static public boolean isUnsubscribeLogged(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // false until setUnsubscribeLogged runs.
        return (lPref != null) ? lPref.getBoolean("pref_unsubscribe_logged", false) : false;
    }

    /**
     * One-way: only true is written.
     */
    static public void setUnsubscribeLogged(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_unsubscribe_logged", true);
                edt.apply();
            }
        }
    }

    static public boolean isUnsubscribeCheckDisabled(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // false when unset.
        return (lPref != null) ? lPref.getBoolean("pref_unsubscribe_check_disabled", false) : false;
    }

    /**
     * The streak screen after the day's first finished session; on unless switched off.
     */
    static public boolean isStreakEnabled(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // A null context also gives true.
        return (lPref != null) ? lPref.getBoolean("pref_streak_screen_enabled", true) : true;
    }

    /**
     * Stores the flag under "pref_app_started".
     */
    static public void setAppStarted(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_app_started", var);
                edt.apply();
            }
        }
    }

    /**
     * Stores the flag under "pref_first_setup_started".
     */
    static public void setFirstSetupStarted(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_first_setup_started", var);
                edt.apply();
            }
        }
    }

    /**
     * Stores the flag under "pref_dashboard_opened".
     */
    static public void setDashboardOpened(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_dashboard_opened", var);
                edt.apply();
            }
        }
    }

    /**
     * Set when the screen has a display cutout the layout must keep clear of.
     */
    static public void setCutoutEnabled(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                // Stores the flag under "pref_cutout_enabled".
                edt.putBoolean("pref_cutout_enabled", var);
                edt.apply();
            }
        }
    }

    /**
     * Stores the flag under "pref_launch_flag".
     */
    static public void setLaunchFlag(Context pContext, boolean var) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_launch_flag", var);
                edt.apply();
            }
        }
    }

    /**
     * One-way: only true is written.
     */
    static public void markGamesClosed(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_games_closed", true);
                edt.apply();
            }
        }
    }

    /**
     * One-way: only true is written.
     */
    static public void markOpenedFromLink(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putBoolean("pref_opened_from_link", true);
                edt.apply();
            }
        }
    }

    static public long getOfferStartTime(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // 0 when unset.
        return (lPref != null) ? lPref.getLong("pref_offer_start_time", 0) : 0;
    }

    /**
     * Stores the start time as given.
     */
    static public void setOfferStartTime(Context pContext, long time) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putLong("pref_offer_start_time", time);
                edt.apply();
            }
        }
    }

    static public long getLastPaymentFailTime(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // 0 when no failure was recorded.
        return (lPref != null) ? lPref.getLong("pref_last_payment_fail_time", 0) : 0;
    }

    /**
     * Records the current time from AppUtils.
     */
    static public void savePaymentFailTime(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putLong("pref_last_payment_fail_time", AppUtils.currentTimeMillis());
                edt.apply();
            }
        }
    }

    /**
     * Records the current time from AppUtils under "pref_session_time".
     */
    static public void saveSessionTime(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putLong("pref_session_time", AppUtils.currentTimeMillis());
                edt.apply();
            }
        }
    }

    /**
     * Stores the caller's time, not the current time.
     */
    static public void saveTimestamp(Context pContext, long time) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putLong("pref_paywall_timestamp", time);
                edt.apply();
            }
        }
    }

    /**
     * Counters kept under a caller-chosen key, e.g. "vocabulary_end_game_premium".
     */
    static public int getCounter(Context pContext, String pKey) {
        SharedPreferences lPref = getPreferences(pContext);
        // Every counter key gets the "counter_" prefix, so callers pass only the suffix.
        return (lPref != null) ? lPref.getInt("counter_" + pKey, 0) : 0;
    }

    /**
     * Reads the stored count directly and writes it plus one.
     */
    static public void incrementCounter(Context pContext, String pKey) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("counter_" + pKey, lPref.getInt("counter_" + pKey, 0) + 1);
                edt.apply();
            }
        }
    }

    /**
     * Removes only the "counter_" key for pKey, so getCounter returns 0 afterwards; other keys
     * with the same suffix are untouched.
     */
    static public void resetKey(Context pContext, String pKey) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.remove("counter_" + pKey);
                edt.apply();
            }
        }
    }

    /**
     * Counts the openings of the main screen.
     */
    static public void registerLaunch(Context pContext) {
        // Stored as "counter_main_launch".
        incrementCounter(pContext, "main_launch");
    }

    /**
     * Stores the status as given.
     */
    static public void setPurchaseStatus(Context pContext, int status) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_purchase_status", status);
                edt.apply();
            }
        }
    }

    /**
     * The score the user gave in the last NPS survey (0 when never rated).
     */
    static public int getRatingValue(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // 0 when unset.
        return (lPref != null) ? lPref.getInt("pref_nps_rating", 0) : 0;
    }

    /**
     * Per-user key "pref_current_process_" plus the database name.
     */
    static public void setCurrentProcess(Context pContext, int process) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putInt("pref_current_process_" + getCurrentUserDb(pContext), process);
                edt.apply();
            }
        }
    }

    static public int getCurrentProcess(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // 0 when unset.
        return (lPref != null) ? lPref.getInt("pref_current_process_" + getCurrentUserDb(pContext), 0) : 0;
    }

    static public String getPendingDeepLink(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // "" when unset or for a null context.
        return (lPref != null) ? lPref.getString("pref_pending_deep_link", "") : "";
    }

    /**
     * The shared favourite of an opened link, kept as the saved favourite the favourites sync
     * (app.sync2.CloudSync.downloadFavorites) imports.
     */
    static public void setFavoriteId(Context pContext, String favId) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                // Same key as setSavedFavorite, so clearSavedFavorite also removes this value.
                edt.putString("saved_favorite", favId);
                edt.apply();
            }
        }
    }

    /**
     * The stage's game ids, stored as "id,id,...". Empty when none were stored.
     */
    static public ArrayList<Integer> getStageList(Context pContext, int stageId) {
        ArrayList<Integer> list = new ArrayList<>();
        SharedPreferences lPref = getPreferences(pContext);
        // A missing value reads "", which splits into one empty piece that the loop skips, so the
        // result is empty.
        String value = (lPref != null) ? lPref.getString("pref_stage_list_" + stageId, "") : "";

        // Example: "3, 5,,7" gives 3, 5 and 7; blank pieces are skipped, but non-numeric text
        // throws NumberFormatException.
        for (String id : value.split(",")) {
            if (!id.trim().isEmpty()) {
                list.add(Integer.parseInt(id.trim()));
            }
        }
        return list;
    }

    /**
     * The placement level recorded is the current course's.
     */
    static public boolean isPlacementLevelReady(Context pContext) {
        // With nothing stored, -1 is compared with the current course id.
        return getPlacementLevelReady(pContext) == AppUtils.getCurrentCourseId(pContext);
    }

    /**
     * Premium as the purchase store knows it for the current course.
     */
    static public boolean isPremiumUser(Context pContext) {
        // A null context gives false before the store is touched.
        return pContext != null && app.progress3.SettingsStore.getInstance(pContext).isPremium(AppUtils.getCurrentCourseId(pContext));
    }

    /**
     * Courses written right to left (Arabic, Hebrew).
     */
    static public boolean isRightToLeft(Context pContext) {
        // The language code comes from the current course id, not the user's interface language.
        String code = AppUtils.getLanguageCode(AppUtils.getCurrentCourseId(pContext));
        return code.equals("ar") || code.equals("he");
    }

    /**
     * The "no sound" warning may still be shown in this session (see setShowNoSoundPerSession).
     */
    static public boolean isSoundWarningEnabled(Context pContext) {
        SharedPreferences pref = getPreferences(pContext);
        // Reads the same key as consumeShowNoSoundPerSession without clearing it; a null context
        // gives true.
        return (pref == null) || pref.getBoolean("pref_show_no_sound_per_session", true);
    }

    static public boolean isUserConnected(Context pContext) {
        // Delegates to AppUtils; nothing is read from preferences here.
        return AppUtils.isSignedIn(pContext);
    }

    /**
     * The course's daily goal ("go") is set.
     */
    static public boolean isDailyGoalEnabled(Context pContext) {
        // getSettingByKey defaults "go" to 1, so this is true unless 0 or less was stored for the
        // course.
        return getSettingByKey(pContext, AppUtils.getCurrentCourseId(pContext), "go") > 0;
    }

    /**
     * The web page (news) dialog is switched on by the remote config's "AppValues" "webPage" flag.
     */
    static public boolean isWebPageEnabled(Context pContext) {
        String config = getRemoteConfigJson(pContext, "AppValues");

        if (config != null) {
            try {
                // Malformed JSON or a missing "webPage" key throws JSONException, which is caught
                // so the method returns false.
                return new org.json.JSONObject(config).getBoolean("webPage");
            } catch (org.json.JSONException ignored) {
            }
        }
        return false;
    }

    /**
     * Starts a new app session: the per-session flags are set again.
     */
    static public void initSessionData(Context pContext) {
        // Resets both per-session flags, each in its own editor.
        setShowNoSoundPerSession(pContext, true);
        enableLevelWarningSession(pContext);
    }

    /**
     * On the first start of a day, the daily counters start again.
     */
    static public void initDailyData(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            long today = AppUtils.getCurrentDayTime();

            // An unset day reads 0, so the first call on a fresh install also resets.
            if (lPref.getLong("pref_daily_data_day", 0) != today) {
                // The ad count is reset before the day is recorded, so a second call on the same
                // day skips the reset.
                resetShowAdCount(pContext);
                SharedPreferences.Editor edt = lPref.edit();

                if (edt != null) {
                    edt.putLong("pref_daily_data_day", today);
                    edt.apply();
                }
            }
        }
    }

    /**
     * Records the version code of the running app; getLastVersionCode returns the one recorded at
     * the previous launch until this runs.
     */
    static public void updateLaunchInfo(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                try {
                    // The long version code is cast to int, keeping only its lower 32 bits.
                    edt.putInt("pref_last_version_code", (int) androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(
                            pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0)));
                    // On any exception, for example an unknown package name, nothing is applied
                    // and the previous code stays.
                    edt.apply();
                } catch (Exception ignored) {
                }
            }
        }
    }

    static public int getLastVersionCode(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // 0 when no version was recorded.
        return (lPref != null) ? lPref.getInt("pref_last_version_code", 0) : 0;
    }

    /**
     * Counts the launches made while signed out (the count starts again once signed in).
     */
    static public void updateLoginReminder(Context pContext) {
        if (!AppUtils.isSignedIn(pContext)) {
            // Signed out: "counter_login_reminder" grows by one; signed in: the key is removed, so
            // it reads 0.
            incrementCounter(pContext, "login_reminder");
        } else {
            resetKey(pContext, "login_reminder");
        }
    }

    /**
     * All three databases (courses, words, phrases) are in place.
     */
    static public void markDatabasesReady(Context pContext) {
        // Three separate writes, each with its own apply.
        setCoursesDatabaseExists(pContext, true);
        setWordsDatabaseExists(pContext, true);
        setPhrasesDatabaseExists(pContext, true);
    }

    /**
     * Token keyed by product id.
     */
    static public void savePurchaseToken(Context pContext, String sku, String token) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                edt.putString("pref_purchase_token_" + sku, token);
                edt.apply();
            }
        }
    }

    static public String getPurchaseToken(Context pContext, String sku) {
        SharedPreferences lPref = getPreferences(pContext);
        // null when no token was stored.
        return (lPref != null) ? lPref.getString("pref_purchase_token_" + sku, null) : null;
    }

    /**
     * Records that the server confirmed the purchase of this product.
     */
    static public void markPurchaseValidated(Context pContext, String sku) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                // Keyed by product id; resetValidationState removes every key with this prefix.
                edt.putBoolean("pref_purchase_validated_" + sku, true);
                edt.apply();
            }
        }
    }

    /**
     * Forgets every earlier validation result, so each product must be confirmed again.
     */
    static public void resetValidationState(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor edt = lPref.edit();

            if (edt != null) {
                // Walks the keys from getAll and removes matches through the editor, so the map
                // being walked is not changed during the loop.
                for (String key : lPref.getAll().keySet()) {
                    if (key.startsWith("pref_purchase_validated_")) {
                        edt.remove(key);
                    }
                }
                // All removals commit together in one apply.
                edt.apply();
            }
        }
    }

    /**
     * Same copy-then-add rule as addUserPurchase, for the subscriptions seen in the purchase
     * history.
     */
    static public void addTrackedSku(Context pContext, String pSKU) {
        SharedPreferences lPref = getPreferences(pContext);

        if (lPref != null) {
            SharedPreferences.Editor editor = lPref.edit();
            // Copies before adding, as in addUserPurchase.
            Set<String> valuesSet = lPref.getStringSet("tracked_subscription_skus", null);

            Set<String> newValuesSet = new HashSet<>();
            if (valuesSet != null) {
                newValuesSet.addAll(valuesSet);
            }

            newValuesSet.add(pSKU);
            if (editor != null) {
                editor.putStringSet("tracked_subscription_skus", newValuesSet);
                editor.apply();
            }
        }
    }

    /**
     * The subscriptions seen in the purchase history; the returned set must not be modified.
     */
    static public Set<String> getActiveSubscriptionSkus(Context pContext) {
        SharedPreferences lPref = getPreferences(pContext);
        // null when nothing was stored or the context is null.
        return (lPref != null) ? lPref.getStringSet("tracked_subscription_skus", null) : null;
    }
}
