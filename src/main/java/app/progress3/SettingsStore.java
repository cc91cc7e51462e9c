package app.progress3;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.anjlab.android.iab.v3.PurchaseData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.billing.ProductInfo;
import app.database.LocalDatabase;
import app.database.SubscriptionDatabase;
import app.progress2.Product;
import app.util.AppUtils;
import data.Session;

/**
 * Premium state per course, kept in the current user's table of Subscriptions.db. Each row is one
 * product: LanguageID is the course it unlocks (0 = all courses), id the sku, type 1 for a
 * subscription and 0 for an in-app product, period the months, skuDetails the store's JSON,
 * state the paid code (0 none, 1 subscription, 3 course package, 5 lifetime). Only saved
 * purchases set a paid code, so nothing is premium until a purchase is stored. Course settings
 * that are not purchases live in the preference file "course_settings".
 */
public class SettingsStore {

    public static SettingsStore instance;

    public final Context context;
    public SubscriptionDatabase database;
    public Product storeProduct;
    public Product onboardingProduct;
    public int courseId = -1;

    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context.getApplicationContext());
        }
        return instance;
    }

    public SettingsStore(Context context) {
        this.context = context;
        loadData();
    }

    /**
     * Picks up the current user's table; SubscriptionDatabase is reinitialised on user changes.
     */
    public void loadData() {
        database = SubscriptionDatabase.getInstance(context);
    }

    public final String table() {
        return SubscriptionDatabase.userDatabaseName;
    }

    public static boolean isPaidCode(int code) {
        return code == 1 || code == 3 || code == 4 || code == 5 || code == 7;
    }

    /**
     * Months named in a sku such as "com.fel.all.subscription.12month"; 0 when none.
     */
    public static int parseMonths(String sku) {
        Matcher matcher = Pattern.compile("(\\d+)month").matcher(sku);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /**
     * One {code, months, courseId} entry per stored product that unlocks the course, all-courses
     * products included.
     */
    public ArrayList<int[]> getSubscriptions(int courseId) {
        ArrayList<int[]> entries = new ArrayList<>();
        Cursor cursor = database.query("Select state, period, LanguageID from " + table() + " where LanguageID = ? or LanguageID = 0", new String[]{String.valueOf(courseId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    entries.add(new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)});
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return entries;
    }

    public boolean isPremium(int courseId) {
        for (int[] entry : getSubscriptions(courseId)) {
            if (isPaidCode(entry[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the current user owns any paid product. The argument names that user.
     */
    public boolean hasPremiumAccess(String userKey) {
        boolean paid = false;
        Cursor cursor = database.query("Select state from " + table());
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast() && !paid) {
                    paid = isPaidCode(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return paid;
    }

    public boolean hasActiveSubscription(int courseId) {
        for (int[] entry : getSubscriptions(courseId)) {
            if (entry[0] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The course's premium state as a Session: level is the highest paid code (0 when none),
     * order the months of that product, count the number of stored products.
     */
    public Session getSession(int courseId) {
        ArrayList<int[]> entries = getSubscriptions(courseId);
        Session session = new Session(courseId, null, 0, null, 0L, entries.size(), 0L, 0, 0);
        for (int[] entry : entries) {
            if (isPaidCode(entry[0]) && entry[0] >= session.getLevel()) {
                session.setLevel(entry[0]);
                session.setOrder(entry[1]);
            }
        }
        return session;
    }

    /**
     * The current course's premium code, for logs.
     */
    public int getStoreStatus() {
        return getSession(courseId != -1 ? courseId : AppUtils.getCurrentCourseId(context)).getLevel();
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    /**
     * Sets the paid code of the course's products (of one sku when sku is not null).
     */
    public void setCourseState(int courseId, String sku, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        if (sku == null) {
            database.updateRows(table(), values, "LanguageID = ?", new String[]{String.valueOf(courseId)});
        } else {
            database.updateRows(table(), values, "LanguageID = ? and id = ?", new String[]{String.valueOf(courseId), sku});
        }
    }

    public void resetLanguageData(int courseId) {
        database.deleteRows(table(), "LanguageID = ? and type = 0", new String[]{String.valueOf(courseId)});
    }

    /**
     * Sets the purchase token of the in-app rows of sku (all in-app rows when sku is null); a null
     * token also clears their paid code.
     */
    public void updatePurchase(String sku, String purchaseToken) {
        ContentValues values = new ContentValues();
        values.put("purchaseToken", purchaseToken);
        if (purchaseToken == null) {
            values.put("state", 0);
        }
        if (sku == null) {
            database.updateRows(table(), values, "type = 0", null);
        } else {
            database.updateRows(table(), values, "type = 0 and id = ?", new String[]{sku});
        }
    }

    public void clearLifetimePurchase() {
        database.deleteRows(table(), "state = 5", null);
    }

    /**
     * Writes one row per sku, replacing an earlier row of the same sku and course.
     */
    public final void saveRow(int languageId, String sku, int type, int period, String skuDetails, String purchaseToken, boolean renew, int state) {
        database.deleteRows(table(), "LanguageID = ? and id = ?", new String[]{String.valueOf(languageId), sku});
        ContentValues values = new ContentValues();
        values.put("LanguageID", languageId);
        values.put("id", sku);
        values.put("type", type);
        values.put("period", period);
        values.put("skuDetails", skuDetails != null ? skuDetails : "");
        values.put("purchaseToken", purchaseToken);
        values.put("renew", renew ? 1 : 0);
        values.put("state", state);
        database.insertRow(table(), null, values);
    }

    /**
     * A verified store purchase. Subscriptions get code 1, the lifetime products 5 and other in-app
     * products (course packages) 3; a language sku unlocks the current course, any other sku all
     * courses.
     */
    public void savePurchase(Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            boolean subscription = sku.contains(".subscription.");
            int code = subscription ? 1 : sku.contains(".lifetime") ? 5 : 3;
            int languageId = AppUtils.isLanguageSku(sku) ? AppUtils.getCurrentCourseId(context) : 0;
            saveRow(languageId, sku, subscription ? 1 : 0, parseMonths(sku), null, purchase.getPurchaseToken(), purchase.isAutoRenewing(), code);
        }
    }

    /**
     * A purchase restored from the older in-app billing library, saved like savePurchase.
     */
    public void saveLegacyPurchase(PurchaseData purchase) {
        String sku = purchase.productId;
        boolean subscription = sku.contains(".subscription.");
        int code = subscription ? 1 : sku.contains(".lifetime") ? 5 : 3;
        int languageId = AppUtils.isLanguageSku(sku) ? AppUtils.getCurrentCourseId(context) : 0;
        saveRow(languageId, sku, subscription ? 1 : 0, parseMonths(sku), null, purchase.purchaseToken, purchase.autoRenewing, code);
    }

    /**
     * Keeps a loaded in-app product: the lifetime product for the store, a course package for the
     * onboarding paywall. Its store details are saved unpaid unless the product is owned.
     */
    public void saveProduct(Product product) {
        if (product == null) {
            return;
        }
        if (product.getSku().contains(".lifetime")) {
            storeProduct = product;
        } else {
            onboardingProduct = product;
        }
        int code = product.owned ? (product.getSku().contains(".lifetime") ? 5 : 3) : 0;
        saveRow(product.getType(), product.getSku(), 0, 0, product.getDetails() != null ? product.getDetails().getOriginalJson() : null, null, false, code);
    }

    public Product getStoreProduct() {
        return storeProduct;
    }

    public Product getOnboardingProduct() {
        return onboardingProduct;
    }

    /**
     * Stores the store details and token of each subscription; the paid code stays as saved by
     * savePurchase.
     */
    public void saveSubscriptions(ArrayList<ProductInfo> productInfos) {
        for (ProductInfo info : productInfos) {
            if (info == null || info.getSkuDetails() == null) {
                continue;
            }
            int state = 0;
            Cursor cursor = database.query("Select state from " + table() + " where id = ?", new String[]{info.getSku()});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    state = cursor.getInt(0);
                }
                cursor.close();
            }
            saveRow(info.getLanguageId(), info.getSku(), 1, parseMonths(info.getSku()), info.getSkuDetails().getOriginalJson(), info.getPurchaseToken(), false, state);
        }
    }

    /**
     * The stored products of these skus that have store details, in the order of skus.
     */
    public ArrayList<ProductInfo> getSubscriptions(List<String> skus) {
        ArrayList<ProductInfo> infos = new ArrayList<>();
        for (String sku : skus) {
            ProductInfo info = findProductInfo(context, sku);
            if (info != null) {
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Null when the product's store details were never saved.
     */
    public ProductInfo findProductInfo(Context context, String sku) {
        ProductInfo info = null;
        Cursor cursor = database.query("Select LanguageID, id, type, period, skuDetails, purchaseToken, renew, state from " + table()
                + " where id = ? and skuDetails != ''", new String[]{sku});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                try {
                    info = new ProductInfo(cursor.getInt(0), cursor.getString(1), new SkuDetails(cursor.getString(4)), cursor.getInt(2),
                            cursor.getInt(3), 0L, 0L, cursor.getInt(7), cursor.getString(5), cursor.getInt(6) == 1);
                } catch (Exception ignored) {
                }
            }
            cursor.close();
        }
        return info;
    }

    /**
     * The paid subscription unlocking the course (0 = an all-courses one), or an empty entry for
     * the course when there is none.
     */
    public ProductInfo getActiveSubscription(int courseId) {
        Cursor cursor = database.query("Select id from " + table() + " where type = 1 and state = 1 and LanguageID = ?", new String[]{String.valueOf(courseId)});
        ProductInfo info = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                info = findProductInfo(context, cursor.getString(0));
            }
            cursor.close();
        }
        return info != null ? info : new ProductInfo(courseId, "", null, 1, 0, 0L, 0L, 0, null, false);
    }

    public SharedPreferences settings() {
        return context.getSharedPreferences("course_settings", Context.MODE_PRIVATE);
    }

    /**
     * key null is the course's plain sync-on-mobile flag.
     */
    public void saveSyncSettings(int courseId, String key, int value) {
        settings().edit().putInt("sync_" + courseId + (key == null ? "" : "_" + key), value).apply();
    }

    public boolean isSyncOnMobile(int courseId) {
        return settings().getInt("sync_" + courseId, 0) != 0;
    }

    public boolean isDownloadOnWifi(int courseId) {
        return !isSyncOnMobile(courseId);
    }

    public boolean isAutoOpenKeyboard(int courseId) {
        return settings().getInt("keyboard_" + courseId, 1) != 0;
    }

    public boolean isArticleMasculine(int courseId) {
        return settings().getInt("article_" + courseId, 1) != 0;
    }

    /**
     * True when the store offers only all-courses products, i.e. no one-language product's store
     * details were loaded.
     */
    public boolean isAllLanguagesOnly() {
        Cursor cursor = database.query("Select id from " + table() + " where id like ? and skuDetails != ''", new String[]{"com.fel.one.%"});
        boolean none = cursor == null || cursor.getCount() == 0;
        if (cursor != null) cursor.close();
        return none;
    }

    /**
     * Review rules saved for the review app (the selected letters of the alphabet review).
     */
    public String[] getAppSettings(int appId) {
        String rules = settings().getString("rules_" + AppUtils.getCurrentCourseId(context) + "_" + appId, "");
        return rules.isEmpty() ? new String[0] : rules.split(",");
    }

    public boolean hasFavorites(int courseId) {
        boolean found = false;
        Cursor cursor = LocalDatabase.getInstance(context).rawQuery("Select id from favorites where courseID = ? limit 1", new String[]{String.valueOf(courseId)});
        if (cursor != null) {
            found = cursor.getCount() > 0;
            cursor.close();
        }
        return found;
    }
}
