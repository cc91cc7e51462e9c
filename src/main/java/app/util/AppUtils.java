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
import java.util.ArrayList;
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

    /**
     * The user's own language (the spoken language chosen at the start), which a course other than
     * it is learned from.
     */
    public static int getDefaultLanguage(Context context) {
        return getNativeLanguageId(context);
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

    /**
     * The key the current user's data is kept under (the name of the user's database).
     */
    public static String getUserKey(Context context) {
        return AppPreferences.getCurrentUserDb(context);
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

    public static void tintIcon(Context context, View view, int type) {
        if (view instanceof ImageView) ((ImageView) view).setColorFilter(getTextTypeColor(context, type), PorterDuff.Mode.SRC_IN);
    }

    public static void applyTextType(Context context, TextView text, int type) {
        if (text != null) text.setTextColor(getTextTypeColor(context, type));
    }

    /**
     * Gives an image the text type colour (a text keeps its own, readable on its button) and dims
     * the view while pressed.
     */
    public static void applyClickEffect(Context context, final View view, int type) {
        if (view == null) return;
        if (view instanceof ImageView) {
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
     * Copies the image at path (a picked content Uri) into the app's files directory under the given name.
     */
    public static boolean saveImage(Context context, android.net.Uri path, String name) {
        try (InputStream in = context.getContentResolver().openInputStream(path);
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
     * Stores the profile picture as big.png in the app's files directory, where the profile
     * screens read it (avatar.jpg is the photo it was cut from).
     */
    public static boolean saveProfileBitmap(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) return false;
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "big.png"))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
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

    /**
     * The address of a call to one of the app's servers: the scheme and host of url are replaced by
     * the base address in the system property, when it is set (runs and tests point it at the
     * stand-ins on this machine).
     */
    public static String serverUrl(String property, String url) {
        String base = System.getProperty(property);
        if (base == null || base.isEmpty()) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }

    private static final String[] SUBSCRIPTION_SKUS = {
            "com.fel.one.subscription.1month", "com.fel.one.subscription.12month",
            "com.fel.all.subscription.1month", "com.fel.all.subscription.1month.trial",
            "com.fel.all.subscription.12month", "com.fel.all.subscription.12month.30off",
            "com.fel.all.subscription.12month.50off", "com.fel.all.subscription.6month", "com.fel.all.subscription.6month.50off"};
    private static final String[] IN_APP_SKUS = {
            "com.fel.one.premium.lifetime", "com.fel.premium.lifetime", "com.fel.premium.lifetime.30off", "com.fel.premium.lifetime.50off"};

    public static java.util.ArrayList<String> getSubscriptionSkus() {
        return new java.util.ArrayList<>(java.util.Arrays.asList(SUBSCRIPTION_SKUS));
    }

    /**
     * The lifetime products, which the purchase refresh loads (the game packages are asked by the
     * screens that sell them).
     */
    public static java.util.ArrayList<String> getInAppSkus(Context context) {
        return new java.util.ArrayList<>(java.util.Arrays.asList(IN_APP_SKUS));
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
                com.android.volley.Request.Method.POST, serverUrl("functions.base.url", SERVER_BASE_URL + "validate_purchase"), listener,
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

    private static com.android.volley.RequestQueue requestQueue;

    /**
     * The one request queue of the app's server calls, made with the application context.
     */
    private static synchronized com.android.volley.RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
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
     * The course comes with alphabet lessons when Courses.db holds its alphabet (a Media row of
     * type 5), as the alphabet tab, AbcActivity and RulesActivity read it.
     */
    public static boolean hasAlphabet(Context context, int courseId) {
        try (android.database.Cursor cursor = app.database.DatabaseManager.getInstance(context)
                .query("Select count(*) from Media where LanguageID = ? and TypeID = 5", new String[]{String.valueOf(courseId)})) {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            return false;
        }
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
     * Applies the appearance stored in the settings (0 light, 1 dark, else the system's) as the
     * app's night mode; the colours have their night values in values-night.
     */
    public static void applyAppearance(Context context) {
        int appearance = AppPreferences.getAppearanceState(context);
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(appearance == 1 ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                : appearance == 0 ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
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
     * Translations are hidden when the course setting "tr" (translation mode), as the settings
     * screen shows it, is 0.
     */
    public static boolean isTranslationHidden(Context context) {
        return AppPreferences.getSettings(context).resolveTransitionMode(context) == 0;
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
     * The words database (Words_N) whose translations a lesson shows: the user's language.
     */
    public static int getWordsLanguageId(Context context) {
        return getNativeLanguageId(context);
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

    /**
     * The current user's table in Subscriptions.db: "b_" and the user's database name without
     * ".db", other characters than letters, digits and _ as _ (the default user's is
     * "b_languages_user_data"). The database file name itself is no valid table name.
     */
    public static String getUserDatabaseName(Context context) {
        String userDb = AppPreferences.getCurrentUserDb(context);
        if (userDb.endsWith(".db")) userDb = userDb.substring(0, userDb.length() - 3);
        return "b_" + userDb.replaceAll("\\W", "_");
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

    // ---------------------------------------------------------------------------------------------
    // Feature switches and states

    /**
     * A flag of a remote config JSON section (see RemoteConfigHelper); def when it is not there.
     */
    private static boolean configFlag(Context context, String section, String key, boolean def) {
        String config = AppPreferences.getRemoteConfigJson(context, section);
        if (config == null) return def;
        try {
            return new org.json.JSONObject(config).optBoolean(key, def);
        } catch (org.json.JSONException e) {
            return def;
        }
    }

    /**
     * Bee rewards (shown as achievements) are switched off by the remote config ("endGame"
     * block, "hide_bees").
     */
    public static boolean isBeeRewardDisabled(Context context) {
        return new com.norvotix.utils.RemoteConfigHelper().getEndGameFlag(context, "hide_bees");
    }

    /**
     * The subtopic end screen continues to the next subtopic's games instead of the chooser
     * ("endGame" block, "alternate_continue").
     */
    public static boolean isAlternateContinue(Context context) {
        return new com.norvotix.utils.RemoteConfigHelper().getEndGameFlag(context, "alternate_continue");
    }

    /**
     * Every course the app offers has been added already.
     */
    public static boolean isAddCourseHidden(Context context) {
        return new app.progress3.LaunchCounter(context).getCourseIds().size() >= LANGUAGE_CODES.length - 2;
    }

    /**
     * The paywall leaves out its "all courses" row (Onboarding "hide_courses").
     */
    public static boolean shouldHideCourses(Context context) {
        return configFlag(context, "Onboarding", "hide_courses", false);
    }

    /** The tutorial scene of the alphabet introduction card. */
    public static final int ALPHABET_INTRO_SCENE = 3;

    public static boolean isAlphabetIntroShown(Context context) {
        return AppPreferences.isTutorialSceneShown(context, ALPHABET_INTRO_SCENE);
    }

    /**
     * The alphabet resources of the current course are downloaded (see ContentDownloadManager).
     */
    public static boolean isAlphabetReady(Context context) {
        return new File(context.getFilesDir(), "ImagesDirectory/" + getResourceFolder(1) + "Level_1.zip").exists();
    }

    /**
     * The alphabet download of the course has not produced its resources.
     */
    public static boolean hasDownloadError(Context context, int courseId) {
        return courseId == getCurrentCourseId(context) && !isAlphabetReady(context);
    }

    /**
     * The first placement level's resources are not on the device yet.
     */
    public static boolean needsPlacementResources(Context context) {
        return !new File(context.getFilesDir(), "ImagesDirectory/" + getResourceFolder(2) + "Level_1.zip").exists();
    }

    public static boolean isHandsFreeAvailable(Context context) {
        return AppPreferences.getHandsFreeHidden(context) == 0;
    }

    /**
     * The user has chosen the language they speak.
     */
    public static boolean isOnboardingComplete(Context context) {
        return AppPreferences.hasUserLanguageCode(context);
    }

    public static boolean needsOnboarding(Context context) {
        return !isOnboardingComplete(context);
    }

    /**
     * The app's (2 words, 3 phrases) language database of the course is on the device.
     */
    public static boolean isPageTypeAvailable(Context context, int appId, int courseId) {
        return new app.progress3.AvailabilityChecker(context).hasLanguageDatabases(appId, courseId);
    }

    public static boolean isWordsSearchAvailable(Context context) {
        return isPageTypeAvailable(context, 2, getCurrentCourseId(context));
    }

    public static boolean isPhrasesSearchAvailable(Context context) {
        return isPageTypeAvailable(context, 3, getCurrentCourseId(context));
    }

    public static boolean isReloadAllowed(Context context, int appId, int courseId) {
        return isPageTypeAvailable(context, appId, courseId);
    }

    /**
     * Pushes are not shown while the user has switched the app's notifications off.
     */
    public static boolean isPushBlocked(Context context) {
        return !androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Share and earn (AppValues "referral"); on unless switched off.
     */
    public static boolean isReferralEnabled(Context context) {
        return configFlag(context, "AppValues", "referral", true);
    }

    /**
     * The 20000-flowers screen (ResultTwentyKFragment) follows a game that earned flowers and
     * brought the total to 20000, unless the words were shuffled.
     */
    public static boolean isRewardAvailable(Context context, int flowerCount, boolean shuffleEnabled) {
        return flowerCount > 0 && !shuffleEnabled
                && flowerCount + new app.progress3.BeeRewardDisplay().getFlowerCounts(context)[0] >= 20000;
    }

    /**
     * Hands-free plays the learned words too unless its filter is set to new words only (0).
     */
    public static boolean shouldIncludeLearned(Context context, int wordType) {
        return AppPreferences.getHandsFreeFilter(context, getCurrentCourseId(context), wordType) != 0;
    }

    /**
     * The flowers screen follows a learning (not review) session that earned flowers.
     */
    public static boolean shouldShowFlowers(Context context, boolean isReview, int flowers) {
        return !isReview && flowers > 0;
    }

    public static boolean shouldShowPlacement(Context context) {
        return AppPreferences.isPlacementTestForCourse(context, getCurrentCourseId(context));
    }

    /**
     * The placement test opens while the course has no placement result yet.
     */
    public static boolean canShowPlacement(Context context) {
        return AppPreferences.getPlacementLevelReady(context) != getCurrentCourseId(context);
    }

    /**
     * Offers are shown only to users without premium for the current course.
     */
    public static boolean canShowOffers(Context context) {
        return !app.progress3.SettingsStore.getInstance(context).isPremium(getCurrentCourseId(context));
    }

    /**
     * Lifetime offers also need that no lifetime product was bought.
     */
    public static boolean canShowLifetimeOffers(Context context) {
        return canShowOffers(context) && !new notifications.RegionDetector(context).isPurchased();
    }

    /**
     * The trial of the course is running: its stored premium state is the trial code (1).
     */
    public static boolean isTrialActive(Context context, int appId) {
        return app.progress3.SettingsStore.getInstance(context).getSession(getCurrentCourseId(context)).getLevel() == 1;
    }

    /**
     * The store warning shows while a subscription's end is less than three days away.
     */
    public static boolean shouldShowStoreWarning(Context context, data.Session session) {
        if (session == null || session.getEndMillis() <= 0) return false;
        long left = session.getEndMillis() - currentTimeMillis();
        return left > 0 && left < 3 * DAY_MILLIS;
    }

    /**
     * Purchases of the old app (kept by the old billing library) are still honoured.
     */
    public static boolean isLegacyBillingEnabled(Context context) {
        java.util.Set<String> old = AppPreferences.getOldUserPurchases(context);
        return old != null && !old.isEmpty();
    }

    /**
     * The legacy purchases found no longer include a premium product, so the stored premium
     * state of the old purchase is reset.
     */
    public static boolean shouldResetPurchases(Context context) {
        java.util.Set<String> old = AppPreferences.getOldUserPurchases(context);
        if (old == null) return true;
        for (String sku : old) {
            if (isLifetimeSku(sku) || getSubscriptionType(sku) > 0) return false;
        }
        return true;
    }

    /**
     * Progress of the old app is waiting to be moved over.
     */
    public static boolean hasLegacyProgress(Context context) {
        return AppPreferences.needsRewriteProgress(context);
    }

    /**
     * Child-directed users get the shorter game lists.
     */
    public static boolean isLimitedGamesMode(Context context) {
        return AppPreferences.isTagForChildren(context);
    }

    public static int getStartupState(Context context) {
        return AppPreferences.isFirstApplicationStartUp(context) ? 0 : 1;
    }

    /**
     * The voice (speaker) of the course sounds, as LaunchCounter saved it; 1 by default.
     */
    public static int getVoiceType(Context context) {
        return context.getSharedPreferences("languages_user_voices", Context.MODE_PRIVATE)
                .getInt("primary_voice_" + AppPreferences.getCurrentUserDb(context), 1);
    }

    /**
     * The news page is due from the third session on.
     */
    public static boolean isWebPageDue(Context context) {
        return AppPreferences.getAppSessionCount(context) >= 3;
    }

    /**
     * Whether a study mode (1 learning, 2 review, 3 study) counts towards a table's progress; all do
     * unless switched off.
     */
    public static boolean isProgressEnabled(Context context, int mode, int tableId) {
        return prefBool(context, "progress_mode_" + tableId + "_" + mode, true);
    }

    /**
     * Words and phrases have alphabet (letters) and rules sections when the course has its own
     * alphabet; the second value is not needed for that.
     */
    public static boolean hasAlphabetSection(Context context, int firstDayOfWeek) {
        return hasAlphabet(context, getCurrentCourseId(context));
    }

    public static boolean hasRulesSection(Context context, int firstDayOfWeek) {
        return hasPhoneme(context);
    }

    /**
     * Progress rows (words, phrases, letters) or study time exist for the current course.
     */
    public static boolean hasUserProgress(Context context) {
        String[] args = {String.valueOf(getCurrentCourseId(context))};
        try (android.database.Cursor cursor = app.database.UserDataDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "Select (Select count(*) from progressWords where languageID = ?) + (Select count(*) from progressPhrases where languageID = ?)"
                        + " + (Select count(*) from progressAbc where languageID = ?) + (Select count(*) from inAppDuration where courseID = ?)",
                new String[]{args[0], args[0], args[0], args[0]})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * More notifications were published (remote config total) than the user has seen.
     */
    public static boolean hasNewNotifications(Context context) {
        return new com.norvotix.utils.RemoteConfigHelper().getAppNotificationTotal(context)
                > prefInt(context, "notifications_seen", 0);
    }

    /**
     * Marks all published notifications as seen and keeps the social items not yet done for the list.
     */
    public static void updateNotifications(Context context) {
        putPrefInt(context, "notifications_seen", new com.norvotix.utils.RemoteConfigHelper().getAppNotificationTotal(context));
        // The social pages not yet liked (7), shared (8) or followed (9) are offered in the list.
        int[][] social = {{7, AppPreferences.getNotificationEarningFbLike(context)},
                {8, AppPreferences.getNotificationEarningFbShare(context)}, {9, AppPreferences.getNotificationEarningInsFollow(context)}};
        for (int[] item : social) {
            if (item[1] == 0) showNotification(context, 1, item[0], 0, null, null);
        }
    }

    /**
     * Sets the daily and streak reminders again.
     */
    public static void initReminders(Context context) {
        notifications.NotificationScheduler scheduler = new notifications.NotificationScheduler();
        scheduler.scheduleDailyReminder(context);
        scheduler.rescheduleReminderStreak(context);
    }

    // ---------------------------------------------------------------------------------------------
    // Games (ids: 2xx words, 3xx phrases)

    /**
     * The circles of a words lesson, bits 0 to 7 of the status columns: ProgressTask counts a word
     * learned when all 255 hold a right answer. The spelling games 217 to 219 are circle 216's.
     */
    private static final int[] WORD_CIRCLES = {201, 202, 208, 209, 212, 213, 214, 216};

    /**
     * The bit of a game in the progress status columns: a words circle has its place in
     * WORD_CIRCLES; any other id, as a phrase game, is bit id % 100 (312 is bit 12).
     */
    public static int getGameBit(int tableType, int gameId) {
        int circle = tableType == 2 && gameId >= 217 && gameId <= 219 ? 216 : gameId;
        for (int i = 0; tableType == 2 && i < WORD_CIRCLES.length; i++) {
            if (WORD_CIRCLES[i] == circle) return 1 << i;
        }
        return 1 << (gameId % 100);
    }

    /**
     * Games answered by typing (spelling, fill in the blank).
     */
    public static boolean isTypingGame(int gameId) {
        return gameId == 216 || gameId == 217 || gameId == 307;
    }

    /**
     * Games that earn bees or flowers: every game except the vocabulary lists, the review, the
     * word list and the chooser screens.
     */
    public static boolean isScoredGame(int gameId) {
        return gameId > 201 && gameId != 202 && gameId != 301 && gameId != 306;
    }

    // ---------------------------------------------------------------------------------------------
    // Word and phrase texts (QuestionRecord: learnWord in the course language, nativeWord in the
    // user's language)

    /** The word in the course language. */
    public static String getWordText(app.model.QuestionRecord record) {
        return record != null ? record.learnWord : "";
    }

    public static String getLearnWord(app.model.QuestionRecord record) {
        return getWordText(record);
    }

    public static String getCourseText(app.model.QuestionRecord record) {
        return getWordText(record);
    }

    public static String primaryTextOf(app.model.QuestionRecord record) {
        return getWordText(record);
    }

    /** The word to write, in the course language. */
    public static String getCurrentWord(app.model.QuestionRecord record) {
        return getWordText(record);
    }

    /** The translation in the user's language. */
    public static String getNativeText(app.model.QuestionRecord record) {
        return record != null ? record.nativeWord : "";
    }

    public static String secondaryTextOf(app.model.QuestionRecord record) {
        return getNativeText(record);
    }

    /** The prompt above a question: the translation. */
    public static String getWordTitle(app.model.QuestionRecord record) {
        return getNativeText(record);
    }

    public static String getTitleValue(app.model.QuestionRecord record) {
        return getNativeText(record);
    }

    /** The word a vocabulary page explains, shown above it: the translation. */
    public static String getParentWord(app.model.QuestionRecord record) {
        return getNativeText(record);
    }

    /**
     * The hint reveals the whole word, in display form.
     */
    public static String getHintText(String word) {
        return formatText(word);
    }

    /**
     * The text with its first letter capitalised the way the language does it (e.g. Turkish
     * i becomes İ).
     */
    public static String getLocalizedWord(Context context, String text, int languageId) {
        if (text == null || text.isEmpty()) return text;
        Locale locale = new Locale(getLanguageCode(languageId));
        return text.substring(0, 1).toUpperCase(locale) + text.substring(1);
    }

    /**
     * A word for comparing answers: lower case in the language's own rules, without punctuation.
     */
    public static String normalizeWord(String word, int languageId) {
        if (word == null) return "";
        return word.toLowerCase(new Locale(getLanguageCode(languageId))).replaceAll("[\\p{P}\\p{S}]", "").trim();
    }

    /**
     * A phrase for comparing answers: lower case in the language's own rules and single spaces.
     */
    public static String normalizePhrase(Context context, String phrase, int languageId) {
        if (phrase == null) return "";
        return phrase.toLowerCase(new Locale(getLanguageCode(languageId))).replaceAll("\\s+", " ").trim();
    }

    /**
     * A phrase for display: join markers shown as spaces, single spaces.
     */
    public static String formatPhrase(Context context, String phrase, int languageId) {
        return formatText(phrase).replaceAll("\\s+", " ");
    }

    /**
     * Punctuation that is not a word of its own in a phrase game, with the language's own marks.
     */
    public static ArrayList<String> getPunctuationMarks(Context context, int languageId) {
        ArrayList<String> marks = new ArrayList<>(java.util.Arrays.asList(".", ",", "!", "?", ":", ";", "\u2026"));
        switch (getLanguageCode(languageId)) {
            case "es":
                marks.addAll(java.util.Arrays.asList("\u00bf", "\u00a1"));
                break;
            case "zh":
            case "ja":
                marks.addAll(java.util.Arrays.asList("\u3002", "\u3001", "\uff0c", "\uff01", "\uff1f"));
                break;
            case "ar":
                marks.addAll(java.util.Arrays.asList("\u060c", "\u061f", "\u061b"));
                break;
            case "el":
                marks.add(";");
                break;
        }
        return marks;
    }

    /**
     * Quotes, brackets and dashes, which are left out of phrase games as well.
     */
    public static ArrayList<String> getSpecialCharacters(Context context, int languageId) {
        ArrayList<String> chars = new ArrayList<>(java.util.Arrays.asList("\"", "(", ")", "-", "\u2013", "\u2014", "\u00ab", "\u00bb", "\u201c", "\u201d", "\u201e"));
        if ("fr".equals(getLanguageCode(languageId))) {
            chars.add("\u00a0");
        }
        return chars;
    }

    /**
     * A choice that is no word at all (empty, or only punctuation and digits) is never offered.
     */
    public static boolean isExcludedChoice(String choice) {
        return choice == null || choice.replaceAll("[\\p{P}\\p{S}\\p{N}\\s]", "").isEmpty();
    }

    /**
     * Words the speech results mask (remote config AppValues "mask_words" list).
     */
    public static ArrayList<String> getMaskWords(Context context) {
        ArrayList<String> words = new ArrayList<>();
        String config = AppPreferences.getRemoteConfigJson(context, "AppValues");
        if (config != null) {
            try {
                org.json.JSONArray list = new org.json.JSONObject(config).getJSONArray("mask_words");
                for (int i = 0; i < list.length(); i++) {
                    words.add(list.getString(i));
                }
            } catch (org.json.JSONException ignored) {
            }
        }
        return words;
    }

    // ---------------------------------------------------------------------------------------------
    // Course databases (FEL_Words.db for app 2, FEL_Phrases.db for app 3, Courses.db, and the
    // user's progress tables progressWords / progressPhrases)

    private static app.database.ProgressDatabaseHelper contentDatabase(Context context, int appId) {
        return appId == 3 ? app.database.DatabaseManager2.getInstance(context) : app.database.WordsDatabase.getInstance(context);
    }

    /**
     * The first column of the first row; null when there is none.
     */
    private static String queryString(app.database.ProgressDatabaseHelper database, String sql, String... args) {
        try (android.database.Cursor cursor = database.getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static int queryInt(app.database.ProgressDatabaseHelper database, String sql, String... args) {
        String value = queryString(database, sql, args);
        try {
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A column of the item's translation into the language (app 2 WordTranslations, app 3
     * PhraseTranslations).
     */
    private static String translationColumn(Context context, int appId, int itemId, int languageId, String column) {
        String table = appId == 3 ? "PhraseTranslations" : "WordTranslations";
        String idColumn = appId == 3 ? "PhraseID" : "WordID";
        // Each language's translations are a file of their own (Words_<id>.db, Phrases_<id>.db),
        // attached to the content database's connection under that name.
        String attached = (appId == 3 ? "Phrases_" : "Words_") + languageId;
        app.database.ProgressDatabaseHelper database = contentDatabase(context, appId);
        database.attachDatabase(context, attached);
        String value = null;
        android.database.Cursor cursor = database.query("Select " + column + " from " + attached + "." + table + " where " + idColumn
                + " = ? and LanguageID = ?", new String[]{String.valueOf(itemId), String.valueOf(languageId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }

    /** The item's text in the course language. */
    public static String getWordTextById(Context context, int appId, int itemId) {
        return translationColumn(context, appId, itemId, getCurrentCourseId(context), "LanguageTranslation");
    }

    public static String getWordText(Context context, int appId, int categoryId, int itemId) {
        return getWordTextById(context, appId, itemId);
    }

    /** The item's text in the user's language. */
    public static String secondaryTextById(Context context, int appId, int itemId) {
        return translationColumn(context, appId, itemId, getNativeLanguageId(context), "LanguageTranslation");
    }

    public static String getWordTranslation(Context context, int levelId, int appId, int itemId) {
        return secondaryTextById(context, appId, itemId);
    }

    /** A word's pronunciation (phoneme spelling) in the course language. */
    public static String getWordTranscription(Context context, int wordId) {
        return translationColumn(context, 2, wordId, getCurrentCourseId(context), "Phoneme");
    }

    /** A word as it is written in the course language. */
    public static String getWordOfSentence(Context context, int wordId) {
        return getWordTextById(context, 2, wordId);
    }

    /** A phrase's pronunciation in the course language. */
    public static String getTranscription(Context context, int phraseId) {
        return translationColumn(context, 3, phraseId, getCurrentCourseId(context), "Phoneme");
    }

    public static String getTransliteration(Context context, int phraseId) {
        return translationColumn(context, 3, phraseId, getCurrentCourseId(context), "Transliteration");
    }

    /**
     * A Courses.db media text in the user's language: "Info" is its InfoS1 column, "InfoShort"
     * InfoS2 (the short form).
     */
    public static String getLocalizedText(Context context, String key, int mediaId) {
        String column = key.equals("InfoShort") ? "InfoS2" : "InfoS1";
        String text = queryString(app.database.DatabaseManager.getInstance(context), "Select " + column
                + " from Media where MediaID = ? and LanguageID = ?", String.valueOf(mediaId), String.valueOf(getNativeLanguageId(context)));
        return text != null ? text : "";
    }

    /** The name of an alphabet phoneme (its Courses.db media entry). */
    public static String getPhonemeTitle(Context context, int phonemeId) {
        return getLocalizedText(context, "Info", phonemeId);
    }

    /**
     * The English names of a topic and a subtopic, as analytics reports them.
     */
    public static String[] getSubtopicNames(Context context, int appId, int topicId, int subtopicId) {
        app.database.ProgressDatabaseHelper database = contentDatabase(context, appId);
        String english = String.valueOf(ENGLISH_ID);
        return new String[]{
                queryString(database, "Select LanguageTranslation from TopicTranslations where TopicID = ? and LanguageID = ?", String.valueOf(topicId), english),
                queryString(database, "Select LanguageTranslation from SubtopicTranslations where SubtopicID = ? and LanguageID = ?", String.valueOf(subtopicId), english)};
    }

    /** The presentation column of GroupRelations. */
    public static String getPresentationColumn() {
        return "PresentationID";
    }

    /**
     * {items, items the user has studied} of a topic.
     */
    public static int[] getSubtopicCounts(Context context, int appType, int topicId) {
        ArrayList<String> ids = new ArrayList<>();
        try (android.database.Cursor cursor = contentDatabase(context, appType).getReadableDatabase().rawQuery(
                "Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where TopicID = ?)",
                new String[]{String.valueOf(topicId)})) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } catch (Exception ignored) {
        }
        int studied = 0;
        if (!ids.isEmpty()) {
            ArrayList<String> args = new ArrayList<>(ids);
            args.add(0, String.valueOf(getCurrentCourseId(context)));
            studied = queryInt(app.database.UserDataDatabase.getInstance(context), "Select count(*) from " + getProgressTableName(context, appType)
                    + " where languageID = ? and gamesPlayedStatus != 0 and p_WP_ID in (" + placeholders(ids.size()) + ")", args.toArray(new String[0]));
        }
        return new int[]{ids.size(), studied};
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * The app's levels that are on the device, as "1,2,3" for an SQL list ("0" when none).
     */
    public static String getLevelIds(Context context, int appId) {
        StringBuilder sb = new StringBuilder();
        for (app.progress3.AvailabilityChecker.Entry entry : new app.progress3.AvailabilityChecker(context).getEntries(getCurrentCourseId(context), appId)) {
            if (entry.getStatus() != 5) {
                sb.append(sb.length() == 0 ? "" : ",").append(entry.getLevelId());
            }
        }
        return sb.length() == 0 ? "0" : sb.toString();
    }

    /**
     * The level's header title: its number; for a game id (the placement's levels open a game),
     * the game's title.
     */
    public static String getLevelTitle(Context context, int appId, int levelId) {
        return levelId > 100 ? getGameTitle(context, appId, levelId) : String.valueOf(levelId);
    }

    private static String progressTable(int appId) {
        return appId == 3 ? "progressPhrases" : "progressWords";
    }

    /**
     * The item is marked as known (learned) in the user's progress.
     */
    public static boolean isLearned(Context context, int languageId, int appType, int itemId) {
        return queryInt(app.database.UserDataDatabase.getInstance(context), "Select isKnow from " + progressTable(appType)
                + " where languageID = ? and p_WP_ID = ?", String.valueOf(languageId), String.valueOf(itemId)) == 1;
    }

    /**
     * Marks the item as known or not; the progress row is created when there is none. True when
     * the stored state changed.
     */
    public static boolean setItemKnown(Context context, int languageId, int appId, int itemId, boolean known) {
        android.database.sqlite.SQLiteDatabase database = app.database.UserDataDatabase.getInstance(context).getWritableDatabase();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("isKnow", known ? 1 : 0);
        values.put("changed", 1);
        String[] args = {String.valueOf(languageId), String.valueOf(itemId)};
        int rows = database.update(progressTable(appId), values, "languageID = ? and p_WP_ID = ?", args);
        if (rows == 0) {
            values.put("languageID", languageId);
            values.put("p_WP_ID", itemId);
            return database.insert(progressTable(appId), null, values) != -1;
        }
        return rows > 0;
    }

    /**
     * Records an answer of a game (e.g. 212 for app 2) for an item: the game counts as played,
     * and its bit in the last (and, when right, best) answer status is set or cleared.
     */
    public static void saveAnswerState(Context context, int languageId, int gameId, int itemId, boolean correct) {
        int appId = gameId / 100;
        int bit = getGameBit(appId, gameId);
        android.database.sqlite.SQLiteDatabase database = app.database.UserDataDatabase.getInstance(context).getWritableDatabase();
        String table = progressTable(appId);
        String[] args = {String.valueOf(languageId), String.valueOf(itemId)};
        if (queryInt(app.database.UserDataDatabase.getInstance(context), "Select count(*) from " + table + " where languageID = ? and p_WP_ID = ?", args) == 0) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("languageID", languageId);
            values.put("p_WP_ID", itemId);
            values.put("changed", 1);
            database.insert(table, null, values);
        }
        if (correct) {
            database.execSQL("Update " + table + " set gamesPlayedStatus = gamesPlayedStatus | ?, gamesLastAnswerStatus = gamesLastAnswerStatus | ?,"
                            + " gamesBestAnswerStatus = gamesBestAnswerStatus | ?, sessionDayStamp = ?, changed = 1 where languageID = ? and p_WP_ID = ?",
                    new Object[]{bit, bit, bit, getCurrentDayTime(), languageId, itemId});
        } else {
            database.execSQL("Update " + table + " set gamesPlayedStatus = gamesPlayedStatus | ?, gamesLastAnswerStatus = gamesLastAnswerStatus & ~?,"
                            + " sessionDayStamp = ?, changed = 1 where languageID = ? and p_WP_ID = ?",
                    new Object[]{bit, bit, getCurrentDayTime(), languageId, itemId});
        }
    }

    /**
     * Scores an answer: {1, 0} for a right answer (result above 0), {0, 1} for a wrong one. The
     * answer is stored with the session's when the game ends (ProgressTask.saveProgress).
     */
    public static int[] computeScore(Context context, int appId, int circleId, int gameId, int itemId, String text, int result) {
        return result > 0 ? new int[]{1, 0} : new int[]{0, 1};
    }

    /**
     * Sets (value 1) or clears (0) a game's bit in the played status of every progress row of the
     * app for the current course.
     */
    public static void setProgressFlag(Context context, int appId, int game, int value) {
        int bit = 1 << game;
        app.database.UserDataDatabase.getInstance(context).getWritableDatabase().execSQL(
                "Update " + progressTable(appId) + " set gamesPlayedStatus = " + (value != 0 ? "gamesPlayedStatus | ?" : "gamesPlayedStatus & ~?")
                        + " where languageID = ?", new Object[]{bit, getCurrentCourseId(context)});
    }

    /**
     * Every item of the level has been played.
     */
    public static boolean isLevelCompleted(Context context, int courseId, int appId, int levelId) {
        ArrayList<String> ids = new ArrayList<>();
        try (android.database.Cursor cursor = contentDatabase(context, appId).getReadableDatabase().rawQuery(
                "Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID = ?)",
                new String[]{String.valueOf(levelId)})) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } catch (Exception ignored) {
        }
        if (ids.isEmpty()) return false;
        ArrayList<String> args = new ArrayList<>(ids);
        args.add(0, String.valueOf(courseId));
        return queryInt(app.database.UserDataDatabase.getInstance(context), "Select count(*) from " + progressTable(appId)
                + " where languageID = ? and gamesPlayedStatus != 0 and p_WP_ID in (" + placeholders(ids.size()) + ")",
                args.toArray(new String[0])) >= ids.size();
    }

    /**
     * The placement test placed the user above this level (see setPlacementLevel).
     */
    public static boolean isLevelSkipped(Context context, int courseId, int appId, int levelId) {
        return levelId <= prefInt(context, "placement_level_" + courseId, 0);
    }

    /**
     * Stores the level the placement test reached for the current course; with keep, a lower
     * result does not replace a higher one.
     */
    public static void setPlacementLevel(Context context, int level, boolean keep) {
        String key = "placement_level_" + getCurrentCourseId(context);
        if (!keep || level > prefInt(context, key, 0)) {
            putPrefInt(context, key, level);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Game lists

    private static final int[] WORD_GAMES = {201, 202, 208, 209, 212, 213, 214, 216};
    private static final int[] PHRASE_GAMES = {301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311};

    /**
     * The games of an app (2 words, 3 phrases).
     */
    public static ArrayList<Integer> getAvailableGames(int appType) {
        ArrayList<Integer> games = new ArrayList<>();
        for (int game : appType == 3 ? PHRASE_GAMES : WORD_GAMES) {
            games.add(game);
        }
        return games;
    }

    /**
     * 3 for the list games, whose screen plays all the items at once (match 209/304, word list
     * 306); 1 for the others, whose screen asks one item (one game per new item).
     */
    public static int getGameItemType(int appType, int gameId) {
        return gameId == 209 || gameId == 304 || gameId == 306 ? 3 : 1;
    }

    public static int getGameCategory(int circleGameId, int gameId) {
        return getGameItemType(circleGameId / 100, gameId);
    }

    /**
     * 1 when finishing the game counts towards the topic's progress.
     */
    public static int getGameState(int gameKind, int gameId) {
        return isScoredGame(gameId) ? 1 : 0;
    }

    /**
     * How the course courseId spells out the pronunciation of its words or phrases (appId): 5 when
     * it is written in a script of its own (transliteration and IPA), otherwise 3 (IPA only).
     */
    public static int getGameState(Context context, int appId, int courseId) {
        return hasAlphabet(context, courseId) ? 5 : 3;
    }

    /**
     * The game's name in English, for analytics.
     */
    public static String getGameName(Context context, int gameKind, int gameId) {
        switch (gameId) {
            case 201:
            case 301:
                return "Vocabulary";
            case 202:
                return "Review";
            case 208:
            case 302:
                return "Choose words";
            case 209:
            case 304:
                return "Match";
            case 212:
                return "Cards";
            case 213:
                return "Listen";
            case 214:
            case 303:
                return "Listen and choose";
            case 216:
                return "Mixed practice";
            case 217:
                return "Spelling";
            case 218:
                return "Pictures";
            case 219:
                return "Sentences";
            case 305:
                return "Read along";
            case 306:
                return "Word list";
            case 307:
                return "Fill in the blank";
            case 308:
                return "Translate";
            case 309:
                return "Phrases";
            case 310:
                return "Sounds";
            case 311:
                return "Quiz cards";
            default:
                return "Game " + gameId;
        }
    }

    public static String getGameTitle(Context context, int appType, int gameId) {
        return getGameName(context, appType, gameId);
    }

    /**
     * The games of an app as Achievement entries (app, game id, title). Typing games are left out
     * while words are shown transliterated (jump style 1), the vocabulary game when no item is left
     * to learn. Input circle 216 has the games 217 to 219; otherwise the second, fourth and fifth
     * values (profile, circle, game type) do not change which games an app has.
     */
    public static ArrayList<app.progress2.Achievement> getGames(Context context, int profile, int appType, int circle, int gameType, int jumpStyle, int unlearned) {
        ArrayList<app.progress2.Achievement> games = new ArrayList<>();
        for (int game : circle == 216 ? java.util.Arrays.asList(217, 218, 219) : getAvailableGames(appType)) {
            if (jumpStyle == 1 && isTypingGame(game)) continue;
            if (unlearned == 0 && (game == 201 || game == 301)) continue;
            games.add(new app.progress2.Achievement(appType, game, getGameTitle(context, appType, game)));
        }
        return games;
    }

    /**
     * The words and the phrases games together.
     */
    public static ArrayList<app.progress2.Achievement> getMixedGames(Context context, int profile, int circle, int gameType, int jumpStyle, int unlearned) {
        ArrayList<app.progress2.Achievement> games = getGames(context, profile, 2, circle, gameType, jumpStyle, unlearned);
        games.addAll(getGames(context, profile, 3, circle, gameType, jumpStyle, unlearned));
        return games;
    }

    public static int getGameProfile(Context context) {
        return AppPreferences.getUserDifficulty(context);
    }

    // ---------------------------------------------------------------------------------------------
    // Start-up, sessions and account state

    /**
     * First start: the native language is the device's and the course the app's own, unless the
     * user chose them already.
     */
    public static void initFirstStart(Context context) {
        if (!AppPreferences.hasUserLanguageCode(context)) {
            AppPreferences.setNativeLanguage(context, getDeviceNativeLanguage(context));
        }
        if (AppPreferences.getCurrentCourseCode(context) <= 0) {
            AppPreferences.setCurrentCourseCode(context, DEFAULT_COURSE_ID);
        }
    }

    /**
     * The start-up process (the course whose data is loaded first) for a language; the app's own
     * course when none was chosen.
     */
    public static int getProcessForLanguage(Context context, int languageId) {
        return languageId > 0 ? languageId : DEFAULT_COURSE_ID;
    }

    public static void prepareProcess(Context context, int process) {
        app.progress3.SettingsStore.getInstance(context).setCourseId(process > 0 ? process : getCurrentCourseId(context));
    }

    public static void refreshUserData(Context context) {
        app.progress3.SettingsStore.getInstance(context).loadData();
    }

    public static void refreshCourseData(Context context) {
        prepareProcess(context, getCurrentCourseId(context));
        refreshUserData(context);
    }

    /**
     * After a course change the course's reminders are scheduled again.
     */
    public static void onCourseChanged(Context context) {
        new notifications.NotificationScheduler().scheduleAllAlarms(context);
    }

    /**
     * Asks the open screens to reload everything.
     */
    public static void refreshAppState(Context context) {
        org.greenrobot.eventbus.EventBus.getDefault().post(new app.events.Progress(1));
    }

    public static void startSession(Context context) {
        AppPreferences.incrementGeneralSessionCount(context, "app");
    }

    /**
     * Opens the helper of a bundled database, so its version checks run before it is used.
     */
    public static void prepareDatabase(Context context, String name) {
        app.database.ProgressDatabaseHelper helper;
        switch (name) {
            case "FEL_Words.db":
                helper = app.database.WordsDatabase.getInstance(context);
                break;
            case "FEL_Phrases.db":
                helper = app.database.DatabaseManager2.getInstance(context);
                break;
            default:
                helper = app.database.LanguageDatabase.getInstance(context);
                break;
        }
        helper.ensureOpen();
    }

    /**
     * Closes the open course databases; they open again on their next use.
     */
    public static void clearCaches() {
        app.database.LanguageDatabase.closeInstance();
        app.database.DatabaseManager2.closeInstance();
    }

    /**
     * Empties the app's cache folder.
     */
    public static void cleanTempFiles(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    public static boolean isWordsDatabaseOutdated(Context context) {
        return !AppPreferences.isWordsLevelsDatabaseUpToDate(context);
    }

    /**
     * Content corrections are fetched on every start.
     */
    public static void checkContentUpdates(Context context) {
        ContentDownloadManager.getInstance(context, false).downloadPatches(1);
    }

    /**
     * The alphabet resources are downloaded again when they are older than the app expects.
     */
    public static void checkResourceUpdates(Context context) {
        ContentDownloadManager manager = ContentDownloadManager.getInstance(context, false);
        if (manager.shouldUpdateAlphabet()) {
            manager.downloadAlphabet();
        }
    }

    /**
     * A level archive is on the device: kind 111 is the image archive, 222 the sound archive of
     * the user's voice.
     */
    public static boolean isResourceAvailable(Context context, int appId, String fileName, int kind) {
        String path = kind == 222
                ? "SoundsDirectory/" + getResourceFolder(appId) + getVoiceType(context) + "/" + fileName
                : "ImagesDirectory/" + getResourceFolder(appId) + fileName;
        return new File(context.getFilesDir(), path).exists();
    }

    /**
     * Keeps the link the app was opened with, for the start-up to handle: the intent's data, or the
     * offer of a tapped push (its data come as extras, with the keys and values a link uses), whose
     * discount and time are recorded. A start without either keeps none.
     */
    public static void handleLaunchIntent(android.content.Intent intent, Context context) {
        if (intent == null) return;
        android.net.Uri link = intent.getData();
        if (link == null && intent.getExtras() != null) {
            android.net.Uri.Builder push = new android.net.Uri.Builder();
            for (String key : new String[]{"offer", "offer6month", "offer_lifetime"}) {
                Object extra = intent.getExtras().get(key);
                if (extra == null) continue;
                String value = String.valueOf(extra);
                push.appendQueryParameter(key, value);
                int discount = value.matches("[0-9]+") ? Integer.parseInt(value) : 0;
                AppPreferences.setOneSignal(context, key, discount);
                AppPreferences.setOneSignalDiscount(context, discount);
                AppPreferences.setOneSignalTimestamp(context, currentTimeMillis());
                link = push.build();
            }
        }
        AppPreferences.getPreferences(context).edit().putString("pref_pending_deep_link", link != null ? link.toString() : "").apply();
    }

    /**
     * Leaving an onboarding step (back, or the age step done) drops the account details of a
     * login that did not complete; a signed-in user keeps e-mail and names.
     */
    public static void clearLoginState(Context context) {
        if (isSignedIn(context)) return;
        AppPreferences.setUserMail(context, "");
        AppPreferences.setUserNormalName(context, "");
        AppPreferences.setUserNickName(context, "");
    }

    /**
     * After sign-out the default (signed-out) user database is used again.
     */
    public static void resetAppState(Context context) {
        AppPreferences.setCurrentUserDb(context, "languages_user_data");
        AppPreferences.clearFirebasePreferences(context);
    }

    public static void resetCourseData(Context context) {
        AppPreferences.resetDashTabs(context);
        refreshCourseData(context);
    }

    /**
     * After signing in both apps of the course are marked as not synchronised, so the next sync
     * uploads them.
     */
    public static void updateSyncState(Context context) {
        int courseId = getCurrentCourseId(context);
        AppPreferences.setSynchronizationStatus(context, courseId, 2, false);
        AppPreferences.setSynchronizationStatus(context, courseId, 3, false);
    }

    public static void markCloudEmpty(Context context) {
        putPrefBool(context, "cloud_empty_" + getCurrentCourseId(context), true);
    }

    public static void markCoursesChanged(Context context) {
        putPrefBool(context, "courses_changed", true);
    }

    public static void setNeedAddEarnings(Context context, boolean value) {
        putPrefBool(context, "need_add_earnings", value);
    }

    /**
     * Invites the user has made (friends who joined).
     */
    public static int getInviteCount(Context context) {
        return AppPreferences.getReferredCount(context);
    }

    /**
     * Bees earned offline for a level (1..3) of the current course, not yet uploaded.
     */
    public static int getPendingCount(Context context, int level) {
        return AppPreferences.getBeesTemp(context, getCurrentCourseId(context), level);
    }

    /**
     * The levels of an app of the course as LevelInfo (version 1, one item per level id).
     */
    public static levels.LevelInfo getLevelInfo(Context context, int appId, int courseId) {
        ArrayList<levels.LevelInfo.LevelItem> items = new ArrayList<>();
        for (app.progress3.AvailabilityChecker.Entry entry : new app.progress3.AvailabilityChecker(context).getEntries(courseId, appId)) {
            items.add(new levels.LevelInfo.LevelItem(entry.getLevelId()));
        }
        return items.isEmpty() ? null : new levels.LevelInfo(1, items);
    }

    public static app.database.ProgressDatabaseHelper getProgressDatabase(Context context, int appId) {
        return contentDatabase(context, appId);
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation and screens

    public static void replaceWithFragment(Context context, Fragment fragment) {
        if (context instanceof FragmentActivity) {
            removeFragment((FragmentActivity) context, fragment);
        }
    }

    /**
     * Onboarding moves on by closing the current step.
     */
    public static void openNextStep(FragmentActivity activity, Fragment fragment, boolean allowStateLoss) {
        removeFragment(activity, fragment, allowStateLoss);
    }

    /**
     * Remembers which screen the back button returns to.
     */
    public static void saveBackTarget(Context context, Fragment fragment) {
        android.content.SharedPreferences p = prefs(context);
        if (p != null && fragment != null) p.edit().putString("back_target", fragment.getTag()).apply();
    }

    public static void saveSearchText(Context context, EditText editText) {
        android.content.SharedPreferences p = prefs(context);
        if (p != null && editText != null) p.edit().putString("search_text", editText.getText().toString()).apply();
    }

    /**
     * A letter grid's cell width: the grid split into eight columns.
     */
    public static int getCellWidth(Context context, View grid) {
        int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
        return width / 8;
    }

    /**
     * Posts a notification (through NotificationPublisher) the given days later at hour:minute.
     */
    public static void scheduleNotification(Context context, int days, int hour, int minute, String title, String message) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        android.content.Intent intent = new android.content.Intent(context, com.norvotix.utils.NotificationPublisher.class);
        intent.putExtra(com.norvotix.utils.NotificationPublisher.TITLE, title);
        intent.putExtra(com.norvotix.utils.NotificationPublisher.MESSAGE, message);
        int requestCode = (title != null ? title.hashCode() : 0) & 0x7fff;
        android.app.PendingIntent pending = android.app.PendingIntent.getBroadcast(context, requestCode, intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        }
    }

    /**
     * The date the app was first run (today when unknown), shown as the start of the user's experience.
     */
    public static String formatExperience(Context context, int firstDayOfWeek) {
        long first = AppPreferences.getFirstRunAppTime(context);
        return formatDate(first > 0 ? first : currentTimeMillis(), "d MMMM yyyy");
    }

    /**
     * A word for a game button, in display form.
     */
    public static String formatWordText(Context context, int gameId, int jumpStyle, int stage, int lessonId, String text) {
        return formatText(text);
    }

    /**
     * How long the result stays before the next question: after the answer's sound (soundLength
     * ms, 0 when none plays), longer for longer texts and for a wrong answer (0).
     */
    public static long getResultDelay(Context context, long soundLength, String text, int answer) {
        long delay = soundLength + 600 + (text != null ? Math.min(text.length(), 40) * 25L : 0);
        return answer == 0 ? delay + 600 : delay;
    }

    /**
     * The topic and subtopic names of a finished game, for analytics.
     */
    public static String[] getLinkParts(Context context, int gameIndex, int topicId, int levelId) {
        return getSubtopicNames(context, gameIndex / 100, topicId, levelId);
    }

    // ---------------------------------------------------------------------------------------------
    // Profile look-up

    /**
     * Asks the app's server which account (level and label) an e-mail address belongs to.
     */
    public static void requestEmailProfile(Context context, final String email,
                                           com.android.volley.Response.Listener<String> listener,
                                           com.android.volley.Response.ErrorListener errorListener) {
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(
                com.android.volley.Request.Method.POST, serverUrl("functions.base.url", SERVER_BASE_URL + "get_profile"), listener, errorListener) {
            @Override
            protected java.util.Map<String, String> getParams() {
                java.util.Map<String, String> params = new java.util.HashMap<>();
                params.put("email", email);
                return params;
            }
        };
        getRequestQueue(context).add(request);
    }

    /**
     * Reads {"level": n, "label": "..."}; a response that is not such JSON gives the empty profile.
     */
    public static app.progress2.Profile parseProfile(String response) {
        app.progress2.Profile profile = new app.progress2.Profile();
        try {
            org.json.JSONObject json = new org.json.JSONObject(response);
            profile.setLevel(json.optInt("level", profile.getLevel()));
            profile.setLabel(json.optString("label", ""));
        } catch (Exception ignored) {
        }
        return profile;
    }

    // ---------------------------------------------------------------------------------------------
    // Word lists, levels and their resources

    /**
     * The selected item ids as numbers, each once, in their order.
     */
    public static ArrayList<Integer> buildWordList(int appId, String[] ids) {
        ArrayList<Integer> list = new ArrayList<>();
        if (ids == null) return list;
        for (String id : ids) {
            try {
                Integer value = Integer.valueOf(id.trim());
                if (!list.contains(value)) list.add(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return list;
    }

    /**
     * The items as {app, first id, last id} runs of consecutive ids, e.g. words 4, 5, 6 and 9
     * give {2, 4, 6} and {2, 9, 9}.
     */
    public static ArrayList<int[]> toRanges(java.util.List<app.model.WordItem> words) {
        ArrayList<int[]> ranges = new ArrayList<>();
        if (words == null) return ranges;
        ArrayList<app.model.WordItem> sorted = new ArrayList<>(words);
        java.util.Collections.sort(sorted, (a, b) -> a.getAppType() != b.getAppType()
                ? Integer.compare(a.getAppType(), b.getAppType()) : Integer.compare(a.getId(), b.getId()));
        for (app.model.WordItem word : sorted) {
            int[] last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
            if (last != null && last[0] == word.getAppType() && word.getId() <= last[2] + 1) {
                last[2] = Math.max(last[2], word.getId());
            } else {
                ranges.add(new int[]{word.getAppType(), word.getId(), word.getId()});
            }
        }
        return ranges;
    }

    /**
     * The levels ({app, level}) that hold the items of the runs (see toRanges).
     */
    public static ArrayList<int[]> getLessonRanges(Context context, int courseId, ArrayList<int[]> ranges) {
        ArrayList<int[]> levels = new ArrayList<>();
        if (ranges == null) return levels;
        for (int[] range : ranges) {
            try (android.database.Cursor cursor = contentDatabase(context, range[0]).getReadableDatabase().rawQuery(
                    "Select distinct g.LevelID from Groups as g Join GroupRelations as r on g.GroupID = r.GroupID where r.PresentationID between ? and ?",
                    new String[]{String.valueOf(range[1]), String.valueOf(range[2])})) {
                while (cursor.moveToNext()) {
                    int level = cursor.getInt(0);
                    boolean known = false;
                    for (int[] l : levels) {
                        if (l[0] == range[0] && l[1] == level) known = true;
                    }
                    if (!known) levels.add(new int[]{range[0], level});
                }
            } catch (Exception ignored) {
            }
        }
        return levels;
    }

    /**
     * Whether the resources of the items' levels are on the device: 0 all there, 1 some missing
     * (to be downloaded), 2 some missing while offline.
     */
    public static int checkResources(Context context, int courseId, ArrayList<int[]> ranges) {
        for (int[] level : getLessonRanges(context, courseId, ranges)) {
            if (!new File(context.getFilesDir(), "ImagesDirectory/" + getResourceFolder(level[0]) + "Level_" + level[1] + ".zip").exists()) {
                return isOnline(context) ? 1 : 2;
            }
        }
        return 0;
    }

    /**
     * Same check for the placement test; a missing resource gives 3 (the placement wait screen).
     */
    public static int checkPlacementResources(Context context, int gameId, int courseId, ArrayList<int[]> ranges) {
        int result = checkResources(context, courseId, ranges);
        return result == 1 ? 3 : result;
    }

    /**
     * The level the user chose last on the app's levels tab (setTabCode), else the app's first
     * level in the lessons; 0 when no level is in them.
     */
    public static int getTabCode(Context context, int appId) {
        int chosen = prefInt(context, "levels_tab_code_" + getCurrentCourseId(context) + "_" + appId, 0);
        if (chosen != 0) return chosen;
        for (app.progress3.AvailabilityChecker.Entry entry : new app.progress3.AvailabilityChecker(context).getEntries(getCurrentCourseId(context), appId)) {
            if (entry.getStatus() != 5) return entry.getLevelId();
        }
        return 0;
    }

    /**
     * Keeps the level chosen on the app's levels tab (0: none).
     */
    public static void setTabCode(Context context, int appId, int levelId) {
        putPrefInt(context, "levels_tab_code_" + getCurrentCourseId(context) + "_" + appId, levelId);
    }

    /**
     * The course's levels of the app, as its content database groups its lessons.
     */
    public static ArrayList<Integer> getCourseLevels(Context context, int appId) {
        ArrayList<Integer> levels = new ArrayList<>();
        try (android.database.Cursor cursor = contentDatabase(context, appId).query("Select distinct LevelID from Groups order by LevelID", null)) {
            while (cursor != null && cursor.moveToNext()) levels.add(cursor.getInt(0));
        } catch (Exception ignored) {
        }
        return levels;
    }

    /**
     * How many games the circle of the level offers.
     */
    public static int countSubGames(Context context, int circleId, int levelId, String title) {
        return getAvailableGames(circleId / 100).size();
    }

    /**
     * The topic an item (word or phrase) belongs to; the id itself when it is not found.
     */
    public static int resolveTopicId(Context context, int appId, int itemId) {
        String topic = queryString(contentDatabase(context, appId),
                "Select g.TopicID from Groups as g Join GroupRelations as r on g.GroupID = r.GroupID where r.PresentationID = ? limit 1",
                String.valueOf(itemId));
        return topic != null ? Integer.parseInt(topic) : itemId;
    }

    /**
     * An answer's translation into the language, shown under it on the end screen.
     */
    public static String getAnswerImage(Context context, int gameIndex, int languageId, int itemId) {
        return translationColumn(context, gameIndex / 100, itemId, languageId, "LanguageTranslation");
    }

    /**
     * An answer's transliteration in the language, shown with it.
     */
    public static String getAnswerAudio(Context context, int languageId, int gameIndex, int itemId) {
        return translationColumn(context, gameIndex / 100, itemId, languageId, "Transliteration");
    }

    /**
     * The letter a phoneme entry stands for: the first character of its text (' ' for none).
     */
    public static char parseLetter(String text) {
        return text != null && !text.isEmpty() ? text.charAt(0) : ' ';
    }

    // ---------------------------------------------------------------------------------------------
    // Account names

    /**
     * Keeps the signed-in user's display name as the user's name.
     */
    public static void setUserNormalName(Context context, Fragment fragment) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && user.getDisplayName() != null) {
            AppPreferences.setUserNormalName(context, user.getDisplayName());
        }
    }

    /**
     * A user without a nickname gets the name part of their e-mail address as one.
     */
    public static void requestNickName(Context context) {
        String mail = AppPreferences.getUserMail(context);
        if (mail != null && mail.contains("@")) {
            AppPreferences.setUserNickName(context, mail.substring(0, mail.indexOf('@')));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Search filter options (searchMode: 2 words, 3 phrases)

    /**
     * Options from a query giving {id, text}; both icons are the drawable named prefix + id.
     */
    private static ArrayList<data.FilterOption> queryOptions(Context context, app.database.ProgressDatabaseHelper database,
                                                            String sql, String iconPrefix, String... args) {
        ArrayList<data.FilterOption> options = new ArrayList<>();
        try (android.database.Cursor cursor = database.getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                int icon = iconPrefix != null ? getDrawableId(context, iconPrefix + id) : 0;
                options.add(new data.FilterOption(id, cursor.getString(1), icon != 0 ? icon : -1, icon != 0 ? icon : -1));
            }
        } catch (Exception ignored) {
        }
        return options;
    }

    /**
     * The topics of the app, named in the user's language, in their order.
     */
    public static ArrayList<data.FilterOption> getCategoryOptions(Context context, int searchMode) {
        return queryOptions(context, contentDatabase(context, searchMode),
                "Select t.TopicID, tr.LanguageTranslation from Topics as t Join TopicTranslations as tr on tr.TopicID = t.TopicID and tr.LanguageID = ? order by t.OrderID",
                searchMode == 2 ? "d_words_top_" : "d_ph_top_", String.valueOf(getNativeLanguageId(context)));
    }

    /**
     * The subtopics of the app, named in the user's language.
     */
    public static ArrayList<data.FilterOption> getSubcategoryOptions(Context context, int searchMode) {
        return queryOptions(context, contentDatabase(context, searchMode),
                "Select distinct g.SubtopicID, tr.LanguageTranslation from Groups as g Join SubtopicTranslations as tr on tr.SubtopicID = g.SubtopicID and tr.LanguageID = ?",
                searchMode == 2 ? "d_words_sub_" : "d_ph_sub_", String.valueOf(getNativeLanguageId(context)));
    }

    /**
     * The grammatical genders of the course language, named in the user's language.
     */
    public static ArrayList<data.FilterOption> getGenderOptions(Context context) {
        return queryOptions(context, contentDatabase(context, 2),
                "Select GenderID, LanguageTranslation from GenderTranslations where LanguageID = ? and GenderID != 0",
                null, String.valueOf(getNativeLanguageId(context)));
    }

    /**
     * The formality of phrases (the Informal column): 0 formal, 1 informal.
     */
    public static ArrayList<data.FilterOption> getFormalOptions(Context context) {
        ArrayList<data.FilterOption> options = new ArrayList<>();
        options.add(new data.FilterOption(0, context.getString(com.norvotix.turkish.R.string.vocabulary_phrase_description_formal), -1, -1));
        options.add(new data.FilterOption(1, context.getString(com.norvotix.turkish.R.string.vocabulary_phrase_description_informal), -1, -1));
        return options;
    }

    /**
     * The parts of speech of words, named in the user's language.
     */
    public static ArrayList<data.FilterOption> getExtraOptions(Context context) {
        return queryOptions(context, contentDatabase(context, 2),
                "Select PosID, LanguageTranslation from PosTranslations where LanguageID = ? and PosID != 0",
                null, String.valueOf(getNativeLanguageId(context)));
    }

    /**
     * What the results can hide: 1 the items marked as known, 2 the learned items (those with
     * progress).
     */
    public static ArrayList<data.FilterOption> getHideOptions(Context context) {
        ArrayList<data.FilterOption> options = new ArrayList<>();
        options.add(new data.FilterOption(1, context.getString(com.norvotix.turkish.R.string.search_filter_hide_known), -1, -1));
        options.add(new data.FilterOption(2, context.getString(com.norvotix.turkish.R.string.search_filter_hide_learned), -1, -1));
        return options;
    }

    /**
     * The level groups of the app in the current course (see LevelsState), named by number.
     */
    public static ArrayList<data.FilterOption> getGroupOptions(Context context, int searchMode) {
        return queryOptions(context, new app.progress3.AvailabilityChecker(context).database(),
                "Select distinct GroupID, GroupID from LevelsState where LanguageID = ? and AppID = ? order by GroupID",
                null, String.valueOf(getCurrentCourseId(context)), String.valueOf(searchMode));
    }

    /**
     * The levels of the given level groups, named by number.
     */
    public static ArrayList<data.FilterOption> getOptionsByIds(Context context, int searchMode, ArrayList<Integer> groupIds) {
        ArrayList<data.FilterOption> options = new ArrayList<>();
        if (groupIds == null || groupIds.isEmpty()) return options;
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(getCurrentCourseId(context)));
        args.add(String.valueOf(searchMode));
        for (Integer id : groupIds) {
            args.add(String.valueOf(id));
        }
        return queryOptions(context, new app.progress3.AvailabilityChecker(context).database(),
                "Select LevelID, LevelID from LevelsState where LanguageID = ? and AppID = ? and GroupID in (" + placeholders(groupIds.size()) + ") order by LevelID",
                null, args.toArray(new String[0]));
    }

    /**
     * The store's message for a subscription payment state: 4 (on hold) tells until when it
     * waits (the date, when known), any other problem (3, grace period) asks to fix the payment in
     * the store.
     */
    public static String getPaymentStatusMessage(Context context, int status, String date) {
        if (status == 4) {
            return context.getString(com.norvotix.turkish.R.string.store_courses_subscribe_message_pause_end_on, date != null ? date : "");
        }
        return context.getString(com.norvotix.turkish.R.string.dialog_store_manage_message);
    }

    /**
     * A right-to-left language, whose sort label is shown first.
     */
    public static boolean isSecondarySortFirst(Context context, int languageId) {
        String code = getLanguageCode(languageId);
        return code.equals("ar") || code.equals("he");
    }

    // ---------------------------------------------------------------------------------------------
    // Favorites (Favorites.db: the "favorites" list and one table per favorite)

    /**
     * The id of a favorite, from its title: a plain identifier, so it also names the favorite's
     * table. A list's fid (its entry's id, its table and documents, as sync hands it in) stays as is.
     */
    public static String getFavoriteFid(String title) {
        if (title != null && title.matches("fav_[0-9a-f]+")) return title;
        return "fav_" + Integer.toHexString(title != null ? title.hashCode() : 0);
    }

    public static String getFavoriteTableName(Context context, String title) {
        return getFavoriteFid(title);
    }

    /**
     * The favorite's list entry; its id is null when the favorite is not stored.
     */
    public static favorites.FavoriteEntry getFavoriteEntry(Context context, String title) {
        try (android.database.Cursor cursor = app.database.LocalDatabase.getInstance(context).rawQuery(
                "Select orderID, fid, type from favorites where fid = ?", new String[]{getFavoriteFid(title)})) {
            if (cursor != null && cursor.moveToFirst()) {
                return new favorites.FavoriteEntry(cursor.getInt(0), cursor.getString(1), cursor.getInt(2));
            }
        } catch (Exception ignored) {
        }
        return new favorites.FavoriteEntry(0, null, 0);
    }

    /**
     * The preferences key under which the image placement of a favorite's table is kept.
     */
    public static String getImagePlacement(String table) {
        return "image_placement_" + table;
    }

    /**
     * The favorites of the current course, in their order.
     */
    public static ArrayList<favorites.FavoriteEntry> getFavoriteEntries(Context context) {
        ArrayList<favorites.FavoriteEntry> entries = new ArrayList<>();
        try (android.database.Cursor cursor = app.database.LocalDatabase.getInstance(context).rawQuery(
                "Select orderID, fid, type from favorites where courseID = ? order by orderID", new String[]{String.valueOf(getCurrentCourseId(context))})) {
            while (cursor != null && cursor.moveToNext()) {
                entries.add(new favorites.FavoriteEntry(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
            }
        } catch (Exception ignored) {
        }
        return entries;
    }

    /**
     * Runs an id query and returns the ids joined by commas (the Item's name) and their number
     * (its weight).
     */
    private static app.progress2.Item queryIds(app.database.ProgressDatabaseHelper database, String sql) {
        StringBuilder ids = new StringBuilder();
        int count = 0;
        // On the helper's own connection, where the translation files are attached.
        try (android.database.Cursor cursor = database.query(sql)) {
            while (cursor.moveToNext()) {
                ids.append(count == 0 ? "" : ",").append(cursor.getString(0));
                count++;
            }
        } catch (Exception ignored) {
        }
        return new app.progress2.Item(ids.toString(), count);
    }

    /**
     * Ids from the user's progress tables.
     */
    public static app.progress2.Item queryItemIds(Context context, String sql) {
        return queryIds(app.database.UserDataDatabase.getInstance(context), sql);
    }

    /**
     * Ids from the app's (2 words, 3 phrases) content database.
     */
    public static app.progress2.Item queryWeightedItem(Context context, int tableId, String sql) {
        app.database.ProgressDatabaseHelper database = contentDatabase(context, tableId);
        // The translation files the query names (Words_<id>, Phrases_<id>) are attached first, as
        // translationColumn does.
        java.util.regex.Matcher attached = java.util.regex.Pattern.compile("\\b(Words|Phrases)_\\d+").matcher(sql);
        while (attached.find()) database.attachDatabase(context, attached.group());
        return queryIds(database, sql);
    }

    /**
     * The course words spelled like the given one when case is ignored (the same word written
     * with other capitals or as another entry), which must not be offered as wrong choices.
     */
    public static ArrayList<String> getSimilarWords(Context context, String word, int languageId) {
        ArrayList<String> words = new ArrayList<>();
        if (word == null) return words;
        app.database.ProgressDatabaseHelper database = contentDatabase(context, 2);
        String attached = "Words_" + languageId;
        database.attachDatabase(context, attached);
        try (android.database.Cursor cursor = database.query(
                "Select distinct LanguageTranslation from " + attached + ".WordTranslations where LanguageID = ? and LanguageTranslation = ? COLLATE NOCASE",
                new String[]{String.valueOf(languageId), word.trim()})) {
            while (cursor != null && cursor.moveToNext()) {
                words.add(cursor.getString(0));
            }
        } catch (Exception ignored) {
        }
        return words;
    }

    /**
     * The answers as they read without the ignored marks (e.g. "¿Qué?" also as "Qué").
     */
    public static ArrayList<String> getSimilarPhrases(Context context, String[] answers, ArrayList<String> ignore, int languageId) {
        ArrayList<String> phrases = new ArrayList<>();
        if (answers == null) return phrases;
        for (String answer : answers) {
            if (answer == null) continue;
            String stripped = answer;
            if (ignore != null) {
                for (String mark : ignore) {
                    stripped = stripped.replace(mark, "");
                }
            }
            stripped = stripped.replaceAll("\\s+", " ").trim();
            if (!stripped.isEmpty() && !phrases.contains(stripped)) {
                phrases.add(stripped);
            }
        }
        return phrases;
    }

    /**
     * The notifications kept for the notification screen: a JSON list under "stored_notifications"
     * of {type, id, time, title, message}. Empty when none are kept.
     */
    public static ArrayList<items.NotificationItem> getNotifications(Context context) {
        ArrayList<items.NotificationItem> list = new ArrayList<>();
        android.content.SharedPreferences p = prefs(context);
        String stored = p != null ? p.getString("stored_notifications", null) : null;
        if (stored == null) return list;
        try {
            org.json.JSONArray array = new org.json.JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                org.json.JSONObject item = array.getJSONObject(i);
                list.add(new items.NotificationItem(item.optInt("type"), item.optInt("id"), item.optLong("time"),
                        item.optString("title", null), item.optString("message", null)));
            }
        } catch (org.json.JSONException ignored) {
        }
        return list;
    }

    /**
     * Keeps a notification for the notification screen: its type, its id (the screen's action for
     * it), the time (now when 0), title and message. One kept before with the same type and id is
     * replaced.
     */
    public static void showNotification(Context context, int type, int id, long time, String title, String message) {
        ArrayList<items.NotificationItem> list = getNotifications(context);
        list.removeIf(item -> item.getType() == type && item.getId() == id);
        list.add(new items.NotificationItem(type, id, time > 0 ? time : currentTimeMillis(), title, message));
        saveNotifications(context, list);
    }

    /**
     * Drops the kept notification of that type and id (closed on the notification screen).
     */
    public static void removeNotification(Context context, int type, int id) {
        ArrayList<items.NotificationItem> list = getNotifications(context);
        if (list.removeIf(item -> item.getType() == type && item.getId() == id)) saveNotifications(context, list);
    }

    private static void saveNotifications(Context context, ArrayList<items.NotificationItem> list) {
        org.json.JSONArray array = new org.json.JSONArray();
        try {
            for (items.NotificationItem item : list) {
                array.put(new org.json.JSONObject().put("type", item.getType()).put("id", item.getId()).put("time", item.getTime())
                        .putOpt("title", item.getTitle()).putOpt("message", item.getMessage()));
            }
        } catch (org.json.JSONException ignored) {
        }
        android.content.SharedPreferences p = prefs(context);
        if (p != null) p.edit().putString("stored_notifications", array.toString()).apply();
    }

    /**
     * Fills the "what premium unlocks" lines of a store header or offer (the allCoursesTxt,
     * allWordsTxt and allSentencesTxt views it holds): all courses (only with showCourses and not
     * for a one-language product), the words and the phrases levels. Nothing is listed once a
     * lifetime product or a subscription was bought. The length in months does not change the
     * lines.
     */
    public static void bindStoreHeader(Context context, View header, boolean lifetimeBought, boolean subscriptionBought,
                                       int months, boolean showCourses, boolean oneLanguage) {
        if (context == null || header == null) return;
        boolean unlocked = lifetimeBought || subscriptionBought;
        setHeaderLine(header, com.norvotix.turkish.R.id.allCoursesTxt, unlocked || !showCourses || oneLanguage ? null
                : context.getString(com.norvotix.turkish.R.string.store_courses_unlock_all, String.valueOf(AppPreferences.getAvailableResource(context, "courses"))));
        setHeaderLine(header, com.norvotix.turkish.R.id.allWordsTxt, unlocked ? null
                : context.getString(com.norvotix.turkish.R.string.store_courses_unlock_words_levels, String.valueOf(AppPreferences.getAvailableResource(context, "words"))));
        setHeaderLine(header, com.norvotix.turkish.R.id.allSentencesTxt, unlocked ? null
                : context.getString(com.norvotix.turkish.R.string.store_courses_unlock_phrases_levels, String.valueOf(AppPreferences.getAvailableResource(context, "phrases"))));
    }

    private static void setHeaderLine(View header, int id, String text) {
        View view = header.findViewById(id);
        if (view instanceof TextView) {
            view.setVisibility(text != null ? View.VISIBLE : View.GONE);
            if (text != null) ((TextView) view).setText(text);
        }
    }

    /**
     * The table of the favorite with the given list id.
     */
    public static String getKeyFor(Context context, int favoriteId) {
        try (android.database.Cursor cursor = app.database.LocalDatabase.getInstance(context).rawQuery(
                "Select tableName from favorites where id = ?", new String[]{String.valueOf(favoriteId)})) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * After a new levels database arrived, the app's recorded level states are dropped, so they
     * are built again from the new levels.
     */
    public static void rebuildTable(Context context, int appId) {
        new app.progress3.AvailabilityChecker(context).database().getWritableDatabase()
                .delete("LevelsState", "AppID = ?", new String[]{String.valueOf(appId)});
    }

    /**
     * Records whether this start copied a new words database over the installed one (true) or kept
     * it (false). Kept apart from the copied flag, which stays true while the copy is on the device.
     */
    public static void updateWordsState(Context context, boolean updated) {
        AppPreferences.getPreferences(context).edit().putBoolean("pref_words_database_updated", updated).apply();
    }

    /**
     * The same for the phrases database.
     */
    public static void updatePhrasesState(Context context, boolean updated) {
        AppPreferences.getPreferences(context).edit().putBoolean("pref_phrases_database_updated", updated).apply();
    }
}
