package app.util;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.instacart.library.truetime.TrueTime;

import compat.DrawableLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's shared helpers: the current course and languages, time, network and sign-in state,
 * fragment removal, resource look-ups by name, text and price formatting, and small animations.
 */
public class AppUtils {

    /**
     * Language codes by language id (the id courses and native languages are stored under). Id 0
     * is "none". The course this app teaches is DEFAULT_COURSE_ID.
     */
    public static final String[] LANGUAGE_CODES = {"", "en", "tr", "es", "fr", "de", "it", "pt", "ru", "ar",
            "zh", "ja", "ko", "nl", "pl", "sv", "el", "he", "hi", "uk"};
    public static final int ENGLISH_ID = 1;
    public static final int DEFAULT_COURSE_ID = 2;

    /** Languages with an in-app keyboard for their own letters. */
    private static final String KEYBOARD_LANGUAGES = "tr,es,fr,de,it,pt,pl,sv,nl";

    public static final long DAY_MILLIS = 86400000L;

    // ---------------------------------------------------------------------------------------------
    // Course and languages

    /**
     * The course (learned language) the user has selected; the app's own course until one is.
     */
    public static int getCurrentCourseId(Context context) {
        int course = AppPreferences.getCurrentCourseCode(context);
        return course > 0 ? course : DEFAULT_COURSE_ID;
    }

    public static void setCurrentCourse(Context context, int courseId) {
        AppPreferences.setCurrentCourseCode(context, courseId);
    }

    public static int getDefaultLanguage(Context context) {
        return DEFAULT_COURSE_ID;
    }

    public static boolean isDefaultLanguage(Context context, int languageId) {
        return languageId == DEFAULT_COURSE_ID;
    }

    public static int getNativeLanguageId(Context context) {
        return AppPreferences.getNativeLanguageCode(context);
    }

    public static String getLanguageCode(int languageId) {
        return languageId > 0 && languageId < LANGUAGE_CODES.length ? LANGUAGE_CODES[languageId] : "en";
    }

    public static int getLanguageIdForCode(String code) {
        for (int i = 1; i < LANGUAGE_CODES.length; i++) {
            if (LANGUAGE_CODES[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The device language as a language id; English when the app has no such language.
     */
    public static int getDeviceNativeLanguage(Context context) {
        int id = getLanguageIdForCode(Locale.getDefault().getLanguage());
        return (id != 0 && id != DEFAULT_COURSE_ID) ? id : ENGLISH_ID;
    }

    public static Locale getLocale(Context context) {
        return new Locale(getLanguageCode(getNativeLanguageId(context)));
    }

    public static String getLocaleCode(Context context) {
        return getLanguageCode(getNativeLanguageId(context));
    }

    /**
     * The language's name in the user's native language.
     */
    public static String getLanguageName(Context context, int languageId) {
        String name = new Locale(getLanguageCode(languageId)).getDisplayLanguage(getLocale(context));
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(getLocale(context)) + name.substring(1);
    }

    /**
     * The language's English name, cut to maxLength characters (for analytics properties).
     */
    public static String getLanguageLabel(Context context, int languageId, int maxLength) {
        String name = new Locale(getLanguageCode(languageId)).getDisplayLanguage(Locale.ENGLISH);
        return name.length() > maxLength ? name.substring(0, maxLength) : name;
    }

    public static boolean isKeyboardSupported(String keyboardCode) {
        return keyboardCode != null && !keyboardCode.isEmpty() && KEYBOARD_LANGUAGES.contains(keyboardCode);
    }

    public static boolean isKeyboardSupported(int languageId) {
        return isKeyboardSupported(getLanguageCode(languageId));
    }

    public static String getKeyboardCode(Context context) {
        return getLanguageCode(getCurrentCourseId(context));
    }

    /**
     * Makes the language the app's locale: the default locale and the application resources'
     * configuration.
     */
    public static void applyNativeLanguage(Context context, Integer languageId) {
        if (context == null || languageId == null) return;
        Locale locale = new Locale(getLanguageCode(languageId));
        Locale.setDefault(locale);
        Resources resources = context.getApplicationContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Applies the language's locale to the activity's resources and returns the configuration.
     */
    public static Configuration applyLocale(Activity activity, int languageId) {
        Locale locale = new Locale(getLanguageCode(languageId));
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return configuration;
    }

    public static Configuration applyLocale(Activity activity) {
        return applyLocale(activity, getNativeLanguageId(activity));
    }

    public static Context createLocaleContext(Context context, int languageId) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(getLanguageCode(languageId)));
        return context.createConfigurationContext(configuration);
    }

    /**
     * Makes the context's locale the default one as well, and returns the context.
     */
    public static Context ensureLocaleContext(Context localeContext) {
        Locale.setDefault(androidx.core.os.ConfigurationCompat.getLocales(localeContext.getResources().getConfiguration()).get(0));
        return localeContext;
    }

    // ---------------------------------------------------------------------------------------------
    // Time

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The synced server time; the device time while no sync has succeeded.
     */
    public static long getServerTime() {
        return TrueTime.isInitialized() ? TrueTime.now().getTime() : System.currentTimeMillis();
    }

    /**
     * Device time is used until the server time has been synced.
     */
    public static boolean useDeviceTime(Context context) {
        return !TrueTime.isInitialized();
    }

    /**
     * Midnight (local time) of the given moment.
     */
    public static long getDayStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Midnight (local time) of today.
     */
    public static long getCurrentDayTime() {
        return getDayStart(currentTimeMillis());
    }

    /**
     * Days since the epoch, counted in local time.
     */
    public static int toDayIndex(long time) {
        return (int) ((time + TimeZone.getDefault().getOffset(time)) / DAY_MILLIS);
    }

    /**
     * Local midnight of a day index from toDayIndex.
     */
    public static long dayIndexToMillis(int dayIndex) {
        long utc = dayIndex * DAY_MILLIS;
        return utc - TimeZone.getDefault().getOffset(utc);
    }

    public static String formatDate(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static TimeZone getTimeZone(Context context) {
        return TimeZone.getDefault();
    }

    // ---------------------------------------------------------------------------------------------
    // Network and sign-in

    /**
     * 0 = no connection, 1 = mobile data (callers ask before downloading on it), 2 = Wi-Fi or
     * another non-cellular network.
     */
    public static int getConnectionType(Context context) {
        if (context == null) return 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            android.net.NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return 0;
            return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
        }
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return 0;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 2;
    }

    public static boolean isOnline(Context context) {
        return getConnectionType(context) != 0;
    }

    /**
     * Signed in with an account (an anonymous session does not count).
     */
    public static boolean isSignedIn(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null && !user.isAnonymous();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // ---------------------------------------------------------------------------------------------
    // Fragments and screens

    public static void removeFragment(FragmentActivity activity, Fragment fragment) {
        removeFragment(activity, fragment, false);
    }

    /**
     * Removes the fragment; with allowStateLoss the removal also happens after the state was saved.
     */
    public static void removeFragment(FragmentActivity activity, Fragment fragment, boolean allowStateLoss) {
        if (activity == null || fragment == null || !fragment.isAdded()) return;
        FragmentManager manager = activity.getSupportFragmentManager();
        if (allowStateLoss) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        } else if (!manager.isStateSaved()) {
            manager.beginTransaction().remove(fragment).commit();
        }
    }

    public static void removeFragmentByTag(FragmentActivity activity, String tag, boolean allowStateLoss) {
        if (activity == null) return;
        removeFragment(activity, activity.getSupportFragmentManager().findFragmentByTag(tag), allowStateLoss);
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    public static void showToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showAlertDialog(Activity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(DrawableLoader.getColor(activity, colorRes));
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isWideLayout(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
     */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static int[] getViewLocation(Context context, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    public static float pxToSp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Resources by name and colours

    public static int getDrawableId(Context context, String name) {
        return context == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The colour of a text type: R.color.text_type_N_color.
     */
    public static int getTextTypeColor(Context context, int type) {
        int id = context.getResources().getIdentifier("text_type_" + type + "_color", "color", context.getPackageName());
        return id != 0 ? DrawableLoader.getColor(context, id) : 0xFF000000;
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), color);
        }
    }

    /**
     * Tints the drawable with the first text type colour.
     */
    public static void tintIcon(Context context, Drawable drawable) {
        tintDrawable(drawable, getTextTypeColor(context, 1));
    }

    public static void tintIcon(Context context, ImageView image, int type) {
        if (image != null) image.setColorFilter(getTextTypeColor(context, type), PorterDuff.Mode.SRC_IN);
    }

    public static void applyTextType(Context context, TextView text, int type) {
        if (text != null) text.setTextColor(getTextTypeColor(context, type));
    }

    /**
     * Gives the view the text type colour and dims it while pressed.
     */
    public static void applyClickEffect(Context context, final View view, int type) {
        if (view == null) return;
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(getTextTypeColor(context, type));
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(getTextTypeColor(context, type), PorterDuff.Mode.SRC_IN);
        }
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    break;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1.0f);
                    break;
            }
            return false;
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Text

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (html == null) html = "";
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    /**
     * Text for display: surrounding spaces dropped and the word-join markers ("_") shown as spaces.
     */
    public static String formatText(String text) {
        return text == null ? "" : text.replace('_', ' ').trim();
    }

    /**
     * Puts the value in place of the text's placeholder ("%s", "{0}" or "#").
     */
    public static String formatPlaceholder(String text, String value) {
        if (text == null) return null;
        if (text.contains("%s")) return text.replace("%s", value);
        if (text.contains("{0}")) return text.replace("{0}", value);
        return text.replace("#", value);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static float roundFloat(float value, int decimals) {
        float factor = (float) Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    // ---------------------------------------------------------------------------------------------
    // Prices

    public static long getPriceAmount(Context context, SkuDetails details) {
        return details != null ? details.getPriceAmountMicros() : 0;
    }

    /**
     * The price without an introductory offer.
     */
    public static long getFullPriceMicros(Context context, SkuDetails details) {
        if (details == null) return 0;
        long original = details.getOriginalPriceAmountMicros();
        return original > 0 ? original : details.getPriceAmountMicros();
    }

    public static String getPriceText(Context context, SkuDetails details) {
        return details != null ? details.getPrice() : "";
    }

    public static String getFullPriceText(Context context, SkuDetails details) {
        if (details == null) return "";
        return formatPrice(context, details.getPriceCurrencyCode(), getFullPriceMicros(context, details));
    }

    public static String formatPrice(Context context, String currencyCode, long priceMicros) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        try {
            format.setCurrency(Currency.getInstance(currencyCode));
        } catch (Exception ignored) {
        }
        return format.format(priceMicros / 1000000.0);
    }

    /**
     * The price divided over the given number of months.
     */
    public static String formatPrice(Context context, String currencyCode, long priceMicros, int months) {
        return formatPrice(context, currencyCode, months > 1 ? priceMicros / months : priceMicros);
    }

    /**
     * How much cheaper per month the second product is than the first, in whole percent.
     */
    public static int getDiscountPercent(SkuDetails regular, SkuDetails offer) {
        if (regular == null || offer == null) return 0;
        double regularMonthly = monthly(regular);
        double offerMonthly = monthly(offer);
        if (regularMonthly <= 0) return 0;
        return (int) Math.round(100 - offerMonthly * 100 / regularMonthly);
    }

    public static int getDiscountPercent(Context context, SkuDetails regular, SkuDetails offer) {
        return getDiscountPercent(regular, offer);
    }

    /**
     * Percent saved on the discounted price against the original one.
     */
    public static int getSubscriptionDiscountPercent(Context context, SkuDetails original, SkuDetails discount) {
        if (original == null || discount == null || original.getPriceAmountMicros() <= 0) return 0;
        return (int) Math.round(100 - discount.getPriceAmountMicros() * 100.0 / original.getPriceAmountMicros());
    }

    private static double monthly(SkuDetails details) {
        int months = periodMonths(details.getSubscriptionPeriod());
        return details.getPriceAmountMicros() / (double) (months > 0 ? months : 1);
    }

    /**
     * Months in an ISO-8601 period such as "P1M", "P6M" or "P1Y" (0 when there is none).
     */
    public static int periodMonths(String period) {
        if (period == null || period.length() < 3) return 0;
        try {
            int count = Integer.parseInt(period.substring(1, period.length() - 1));
            switch (period.charAt(period.length() - 1)) {
                case 'Y':
                    return count * 12;
                case 'M':
                    return count;
                case 'W':
                    return count >= 4 ? count / 4 : 0;
                default:
                    return 0;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Animations

    /**
     * Fades the image from one alpha to another; with reverse it fades back afterwards.
     */
    public static void animateImageAlpha(final ImageView image, final float from, float to, boolean reverse) {
        if (image == null) return;
        image.setAlpha(from);
        image.animate().alpha(to).setDuration(300)
                .withEndAction(reverse ? () -> image.animate().alpha(from).setDuration(300).start() : null).start();
    }

    public static void animateTextColor(TextView text, int from, int to) {
        if (text == null) return;
        ObjectAnimator animator = ObjectAnimator.ofInt(text, "textColor", from, to);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Moves the bar smoothly to the given progress (0..100).
     */
    public static void animateProgress(ProgressBar progressBar, float progress) {
        if (progressBar == null) return;
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), Math.round(progress));
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Fades the text out, swaps it and fades it back in, each half taking the given time.
     */
    public static void animateText(final TextView text, final String newText, final long duration) {
        if (text == null) return;
        text.animate().alpha(0f).setDuration(duration).withEndAction(() -> {
            text.setText(newText);
            text.animate().alpha(1f).setDuration(duration).start();
        }).start();
    }

    /**
     * Cross-fades the view's background from one drawable to another.
     */
    public static void animateBackground(Context context, View view, int fromRes, int toRes, int duration) {
        if (context == null || view == null) return;
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                DrawableLoader.getDrawable(context, fromRes), DrawableLoader.getDrawable(context, toRes)});
        view.setBackground(transition);
        transition.startTransition(duration);
    }

    /**
     * Cross-fades to the active background, then on to the inactive one.
     */
    public static void animateBackgroundToInactive(Context context, final View view, int fromRes, final int activeRes, final int inactiveRes, final int duration) {
        if (context == null || view == null) return;
        animateBackground(context, view, fromRes, activeRes, duration);
        view.postDelayed(() -> animateBackground(context, view, activeRes, inactiveRes, duration), duration);
    }

    /**
     * Shows the drag background that marks a wrong drop, then fades back to the default one.
     */
    public static void animateDragBack(Context context, View view, int defaultRes, int wrongRes, int duration) {
        if (context == null || view == null) return;
        animateBackground(context, view, wrongRes, defaultRes, duration);
    }

    /**
     * Cross-fades the dragged item's background to the given one; the last two values are the
     * fade time and, when positive, a delay before it starts.
     */
    public static void animateDragItem(Context context, final View view, int fromRes, final int toRes, int duration, int delay) {
        if (context == null || view == null) return;
        if (delay > 0) {
            view.postDelayed(() -> animateBackground(context, view, fromRes, toRes, duration), delay);
        } else {
            animateBackground(context, view, fromRes, toRes, duration);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Files

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Makes sure the directory of a file path exists.
     */
    public static void prepareDirectory(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Copies the image at path into the app's files directory under the given name.
     */
    public static boolean saveImage(Context context, String path, String name) {
        try (InputStream in = new java.io.FileInputStream(path);
             OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the profile picture as avatar.jpg in the app's files directory.
     */
    public static boolean saveProfileBitmap(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) return false;
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "avatar.jpg"))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes the stored profile picture; mode 1 decodes it at half size. Null when there is none.
     */
    public static Bitmap loadProfileBitmap(int mode, String path) {
        if (!fileExists(path)) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = mode == 1 ? 2 : 1;
        return BitmapFactory.decodeFile(path, options);
    }

    // ---------------------------------------------------------------------------------------------
    // Products (SKU ids: com.fel.{one|all}.subscription.<N>month[.offer], *.premium.lifetime*,
    // com.fel.all.gamepackage<N>)

    /** The host of the app's own server functions (purchase validation, profiles). */
    public static final String SERVER_BASE_URL = "https://functions.example/";

    private static final String[] SUBSCRIPTION_SKUS = {
            "com.fel.one.subscription.1month", "com.fel.one.subscription.12month",
            "com.fel.all.subscription.1month", "com.fel.all.subscription.1month.trial",
            "com.fel.all.subscription.12month", "com.fel.all.subscription.12month.30off",
            "com.fel.all.subscription.12month.50off", "com.fel.all.subscription.6month.50off"};
    private static final String[] IN_APP_SKUS = {
            "com.fel.one.premium.lifetime", "com.fel.premium.lifetime.30off", "com.fel.premium.lifetime.50off"};
    private static final String[] GAME_PACKAGE_SKUS = {
            "com.fel.all.gamepackage", "com.fel.all.gamepackage1", "com.fel.all.gamepackage2",
            "com.fel.all.gamepackage3", "com.fel.all.gamepackage4"};

    public static java.util.ArrayList<String> getSubscriptionSkus() {
        return new java.util.ArrayList<>(java.util.Arrays.asList(SUBSCRIPTION_SKUS));
    }

    /**
     * The one-time products: the lifetime ones and the game packages.
     */
    public static java.util.ArrayList<String> getInAppSkus(Context context) {
        java.util.ArrayList<String> skus = new java.util.ArrayList<>(java.util.Arrays.asList(IN_APP_SKUS));
        skus.addAll(java.util.Arrays.asList(GAME_PACKAGE_SKUS));
        return skus;
    }

    /**
     * Purchases whose state is followed after buying: the subscriptions and lifetime products.
     */
    public static java.util.ArrayList<String> getTrackedSkus() {
        java.util.ArrayList<String> skus = getSubscriptionSkus();
        skus.addAll(java.util.Arrays.asList(IN_APP_SKUS));
        return skus;
    }

    /**
     * Subscriptions an upgrade to which keeps the remaining time (prorated): the yearly ones.
     */
    public static java.util.ArrayList<String> getTimeProrationSkus() {
        java.util.ArrayList<String> skus = new java.util.ArrayList<>();
        for (String sku : SUBSCRIPTION_SKUS) {
            if (sku.contains(".12month")) skus.add(sku);
        }
        return skus;
    }

    public static boolean isGamePackageSku(String sku) {
        return sku != null && sku.startsWith("com.fel.all.gamepackage");
    }

    /**
     * Products that are used up when bought (game packages, bought again and again).
     */
    public static boolean isConsumableSku(String sku) {
        return isGamePackageSku(sku);
    }

    public static boolean isLifetimeSku(String sku) {
        return sku != null && sku.contains(".lifetime");
    }

    /**
     * A product for one course (language) only.
     */
    public static boolean isLanguageSku(String sku) {
        return sku != null && sku.startsWith("com.fel.one.");
    }

    /**
     * The subscription length in months from the product id (0 for products without one).
     */
    public static int getSubscriptionType(String sku) {
        if (sku == null) return 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\.(\\d+)month").matcher(sku);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * The obfuscated profile id sent with a purchase: the course it is for, for one-course
     * products; empty otherwise. parseLanguageId reads it back from the purchase.
     */
    public static String getProfileId(Context context, String sku) {
        return isLanguageSku(sku) ? String.valueOf(getCurrentCourseId(context)) : "";
    }

    public static int parseLanguageId(String profileId) {
        try {
            return profileId != null ? Integer.parseInt(profileId.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Asks the app's server whether the purchase (product id and purchase token) is genuine. The
     * listener gets the server's answer; any error or refusal goes to the error listener.
     */
    public static void validatePurchase(Context context, final String sku, final String token,
                                        com.android.volley.Response.Listener<String> listener,
                                        com.android.volley.Response.ErrorListener errorListener) {
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(
                com.android.volley.Request.Method.POST, SERVER_BASE_URL + "validate_purchase", listener,
                errorListener != null ? errorListener : error -> { }) {
            @Override
            protected java.util.Map<String, String> getParams() {
                java.util.Map<String, String> params = new java.util.HashMap<>();
                params.put("packageName", context.getPackageName());
                params.put("productId", sku);
                params.put("token", token);
                return params;
            }
        };
        com.android.volley.toolbox.Volley.newRequestQueue(context.getApplicationContext()).add(request);
    }

    /**
     * Server-side validation is used whenever the device is online; offline, only the stored
     * purchase signature is checked.
     */
    public static boolean isValidationEnabled(Context context) {
        return isOnline(context);
    }

    // ---------------------------------------------------------------------------------------------
    // Settings and state kept in the preferences

    private static android.content.SharedPreferences prefs(Context context) {
        return AppPreferences.getPreferences(context);
    }

    private static int prefInt(Context context, String key, int def) {
        android.content.SharedPreferences p = prefs(context);
        return p != null ? p.getInt(key, def) : def;
    }

    private static void putPrefInt(Context context, String key, int value) {
        android.content.SharedPreferences p = prefs(context);
        if (p != null) p.edit().putInt(key, value).apply();
    }

    private static boolean prefBool(Context context, String key, boolean def) {
        android.content.SharedPreferences p = prefs(context);
        return p != null ? p.getBoolean(key, def) : def;
    }

    private static void putPrefBool(Context context, String key, boolean value) {
        android.content.SharedPreferences p = prefs(context);
        if (p != null) p.edit().putBoolean(key, value).apply();
    }

    /**
     * The dashboard tab last selected for the current course (1 alphabet, 2 words, 3 phrases).
     */
    public static int getSelectedDashTab(Context context) {
        return prefInt(context, "dash_tab_" + getCurrentCourseId(context), isFirstDashTabHidden(context) ? 2 : 1);
    }

    public static void setSelectedDashTab(Context context, int tab) {
        putPrefInt(context, "dash_tab_" + getCurrentCourseId(context), tab);
    }

    /**
     * The alphabet tab is left out for courses whose script needs no alphabet lessons.
     */
    public static boolean isFirstDashTabHidden(Context context) {
        return !hasAlphabet(context, getCurrentCourseId(context));
    }

    /**
     * Courses written in a script of their own (not the Latin one) come with alphabet lessons.
     */
    public static boolean hasAlphabet(Context context, int courseId) {
        String code = getLanguageCode(courseId);
        return "ar,ru,el,he,hi,uk,zh,ja,ko".contains(code);
    }

    /**
     * Letters (the alphabet's own lessons) exist for the course when its alphabet does.
     */
    public static boolean hasLetters(Context context, int courseId) {
        return hasAlphabet(context, courseId);
    }

    public static boolean isSyncAllowed(Context context) {
        return isSignedIn(context) && isOnline(context);
    }

    /**
     * 0 = no cloud sync (not signed in), 1 = sync on Wi-Fi only, 2 = sync on any connection.
     */
    public static int getSyncMode(Context context) {
        if (!isSignedIn(context)) return 0;
        return prefBool(context, "sync_on_mobile", true) ? 2 : 1;
    }

    /**
     * The app (tab) a full synchronisation starts with: the one last used.
     */
    public static int getSyncStartDay(Context context) {
        int app = AppPreferences.getLastApp(context);
        return app > 0 ? app : 2;
    }

    public static boolean isWifiOnlyMode(Context context) {
        return getSyncMode(context) == 1;
    }

    /**
     * Sharing (end-game share button, Facebook share offer) needs an app that can share text.
     */
    public static int getShareMode(Context context) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain");
        return intent.resolveActivity(context.getPackageManager()) != null ? 1 : 0;
    }

    public static int getFbShareState(Context context) {
        return getShareMode(context);
    }

    /**
     * 0 once the user data of the old app has been migrated (nothing left to tell about).
     */
    public static int getMigrationState(Context context) {
        return AppPreferences.isNeedToUploadOldAppData(context) ? 1 : 0;
    }

    public static boolean isOldAppUser(Context context) {
        return AppPreferences.needsSynchroniseOldApp(context) || AppPreferences.isNeedToUploadOldAppData(context);
    }

    public static boolean isLegacyUser(Context context) {
        return isOldAppUser(context);
    }

    /**
     * Restoring purchases is offered to signed-in users.
     */
    public static boolean isRestoreAvailable(Context context) {
        return isSignedIn(context);
    }

    /**
     * Night-mode aware theme for lists: android.R.style.Theme_DeviceDefault variants.
     */
    public static int getThemeId(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? android.R.style.Theme_DeviceDefault : android.R.style.Theme_DeviceDefault_Light;
    }

    /**
     * A key for the current screen layout (width class and orientation); it changes when the
     * course list has to be laid out again.
     */
    public static Integer getLayoutKey(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.screenWidthDp / 100 * 10 + configuration.orientation;
    }

    /**
     * 1 = portrait, 2 = landscape.
     */
    public static Integer getScreenMode(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static boolean isTransitionSupported(Context context) {
        return !isAnimationDisabled();
    }

    /**
     * True when the system animator scale is 0 (animations switched off in the device settings).
     */
    public static boolean isAnimationDisabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Short waits between game steps while system animations are off.
     */
    public static boolean isFastMode() {
        return isAnimationDisabled();
    }

    public static boolean useShortAnimation(Context context) {
        return !AppPreferences.isAppAnimationsEnabled(context);
    }

    /**
     * Running under a test harness or the monkey: nothing is recorded as real study time.
     */
    public static boolean isDemoMode() {
        return ActivityManager.isUserAMonkey()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ActivityManager.isRunningInUserTestHarness());
    }

    public static boolean isDebugMode(Context context) {
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Sounds can be heard: the media volume is not 0.
     */
    public static boolean isSoundsEnabled(Context context) {
        android.media.AudioManager audio = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio == null || audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) > 0;
    }

    /**
     * Users in the EU (by the device region), who get the withdrawal information in the store.
     */
    public static boolean isEuUser(Context context) {
        String country = androidx.core.os.ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).getCountry();
        return "AT,BE,BG,HR,CY,CZ,DK,EE,FI,FR,DE,GR,HU,IE,IT,LV,LT,LU,MT,NL,PL,PT,RO,SK,SI,ES,SE".contains(country) && !country.isEmpty();
    }

    /**
     * Redeeming promo codes is possible only through the Play Store app.
     */
    public static boolean isRedeemEnabled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Google Play Games sign-in needs Google Play services.
     */
    public static boolean isPlayGamesUnavailable(Context context) {
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                != com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    public static boolean isPlayGamesUnsupported(Context context) {
        return isPlayGamesUnavailable(context);
    }

    public static String getSignUpMethod(Context context) {
        switch (AppPreferences.getUserSignInType(context)) {
            case 0:
                return "email";
            case 1:
                return "google";
            case 2:
                return "facebook";
            default:
                return "none";
        }
    }

    /**
     * Hints and the in-game keyboard: the words' own title line is hidden while translations are.
     */
    public static boolean isTitleHidden(Context context) {
        return isTranslationHidden(context);
    }

    /**
     * Translations are hidden when the course setting "tr" (translation mode) is 0.
     */
    public static boolean isTranslationHidden(Context context) {
        return AppPreferences.getSettingByKey(context, getCurrentCourseId(context), "tr") == 0;
    }

    public static boolean hideWordText(Context context) {
        return isTranslationHidden(context);
    }

    public static boolean hasTranslation(Context context) {
        return getCurrentCourseId(context) != getNativeLanguageId(context);
    }

    /**
     * Articles (grammatical gender markers) exist in courses whose nouns carry them.
     */
    public static boolean isArticlesEnabled(int courseId) {
        return "de,fr,es,it,pt,nl,el,ar,he,sv".contains(getLanguageCode(courseId));
    }

    public static boolean hasArticles(Context context) {
        return isArticlesEnabled(getCurrentCourseId(context));
    }

    /**
     * Phonetic (phoneme) lessons come with courses that have an alphabet of their own.
     */
    public static boolean hasPhoneme(Context context) {
        return hasAlphabet(context, getCurrentCourseId(context));
    }

    /**
     * Stress marks are shown for languages with a movable stress.
     */
    public static boolean hasStressMarks(Context context) {
        return "ru,uk,el,es,it,pt".contains(getLanguageCode(getCurrentCourseId(context)));
    }

    /**
     * Speaking practice needs a speech recogniser on the device.
     */
    public static boolean isJustToSpeakUnavailable(Context context) {
        return !android.speech.SpeechRecognizer.isRecognitionAvailable(context);
    }

    public static boolean isAlphabetReviewEnabled(Context context, int courseId) {
        return hasAlphabet(context, courseId);
    }

    public static boolean isAlphabetRulesEnabled(Context context, int courseId) {
        return hasAlphabet(context, courseId);
    }

    public static boolean isSpaceSeparated(Context context, int languageId) {
        return !"zh,ja".contains(getLanguageCode(languageId));
    }

    /**
     * Resets every tutorial: the per-screen counts and, with scenes set, the shown scenes too.
     */
    public static void resetTutorial(Context context, boolean scenes) {
        AppPreferences.clearTutorialState(context);
        if (scenes) {
            for (int scene = 0; scene <= 10; scene++) {
                AppPreferences.setTutorialScene(context, scene, false);
            }
        }
    }

    public static String getTranslationTitle(Context context) {
        return getLanguageName(context, getNativeLanguageId(context));
    }

    public static int getFirstDayOfWeek(Context context) {
        return new com.norvotix.utils.RemoteConfigHelper().getStartWeekDay(context);
    }

    /**
     * The ids under which the words and phrases databases keep the course language.
     */
    public static int getWordsLanguageId(Context context) {
        return getCurrentCourseId(context);
    }

    public static int getPlacementLanguageId(Context context) {
        return getCurrentCourseId(context);
    }

    public static String getFacebookPageUrl(Context context) {
        return "https://www.facebook.com/" + context.getPackageName();
    }

    /**
     * Opens the share sheet with the app's store link.
     */
    public static void openFacebookShare(Activity activity) {
        if (activity == null) return;
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(android.content.Intent.createChooser(intent, null));
    }

    public static String getUserDatabaseName(Context context) {
        return AppPreferences.getCurrentUserDb(context);
    }

    public static boolean usesLocalUserSettings(Context context) {
        return !isSignedIn(context);
    }

    public static void clearNotifications(Context context) {
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
    }

    /**
     * The progress table of an app: 2 words, 3 phrases (1 is the alphabet).
     */
    public static String getProgressTableName(Context context, int appId) {
        return appId == 2 ? "progressWords" : appId == 3 ? "progressPhrases" : "progressAbc";
    }

    /**
     * The folder (inside ImagesDirectory / SoundsDirectory) of an app's resources.
     */
    public static String getResourceFolder(int appId) {
        return appId == 2 ? "Words/" : appId == 3 ? "Phrases/" : "Alphabet/";
    }

    /**
     * An icon given either as a resource id in text form or as a drawable name.
     */
    public static int getIconResource(Context context, String icon) {
        try {
            return Integer.parseInt(icon);
        } catch (NumberFormatException e) {
            return getDrawableId(context, icon);
        }
    }
}
