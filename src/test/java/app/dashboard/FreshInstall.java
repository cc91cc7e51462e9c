package app.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.instacart.library.truetime.TrueTime;
import com.liulishuo.filedownloader.FileDownloadList;
import com.liulishuo.filedownloader.FileDownloadMessageStation;
import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.liulishuo.filedownloader.FileDownloader;
import com.norvotix.activities.MainActivity;
import com.norvotix.activities.SplashActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.progress2.Settings2;
import app.progress3.LaunchCounter;
import app.util.AppPreferences;
import stubs.server.LocalServers;

/**
 * A device right after install and onboarding, for the dashboard-side tests: the local content
 * stand-in runs, the device is on Wi-Fi (or mobile data), SplashActivity's DatabaseTask has copied
 * the bundled databases (the splash runs until it shows the intro), and the choices onboarding
 * writes are stored through the app's own setters (English speaker, the Turkish course, age 12,
 * the child channel); then the first start is over. Static state a new process would not have
 * (singletons bound to an earlier test's files, the event bus, a signed-in user) is dropped first.
 */
public final class FreshInstall {

    /** Classes whose static instance fields a fresh process starts without. */
    private static final String[] SINGLETONS = {
            "app.database.WordsDatabase", "app.database.LocalDatabase", "app.database.DatabaseManager2",
            "app.database.LanguageDatabase", "app.database.UserDataDatabase", "app.database.SubscriptionDatabase",
            "app.progress3.SettingsStore", "app.util.ContentDownloadManager", "app.util.GameSessionManager",
            "com.norvotix.utils.BillingManager", "billing.PremiumState", "config.ConfigManager",
            "app.auth.AuthIntentHandler", "com.google.firebase.database.FirebaseDatabase",
            "com.google.firebase.firestore.FirebaseFirestore", "com.google.firebase.functions.FirebaseFunctions",
            "com.google.firebase.analytics.FirebaseAnalytics"};

    private FreshInstall() {
    }

    /**
     * Drops the static state a new process starts without, so each test begins as after a fresh
     * start whatever ran before it in the same JVM: the app's and stand-ins' singletons (bound to an
     * earlier test's application and files), the signed-in users, the event bus, and the
     * downloader's tasks and message queues (Robolectric clears the main looper between tests, which
     * would leave both the bus and the downloader waiting for messages that never come), the
     * local servers and TrueTime's sync.
     * Every test class calls this before its test.
     */
    public static void resetProcess() throws Exception {
        // An earlier test's background work (the app's AsyncTasks: progress saves, loaders) ends
        // first: running on past the reset, it would open a database singleton on that test's files.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 10_000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        for (String name : SINGLETONS) {
            Class<?> cls = Class.forName(name);
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == cls) {
                    field.setAccessible(true);
                    // An open database of an earlier test is closed, as the other test classes did.
                    if (field.get(null) instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) field.get(null)).close();
                    field.set(null, null);
                }
            }
        }
        // The stand-ins of the app's servers and the system properties pointing the app at them:
        // a test that needs them starts them anew (with empty state), the others run without.
        LocalServers.stop();
        // TrueTime's sync: its time runs on from the looper's clock, which each test starts anew.
        Field synced = TrueTime.class.getDeclaredField("cachedElapsed");
        synced.setAccessible(true);
        synced.set(TrueTime.build(), -1L);
        dropNightMode();
        setStatic("app.util.Analytics", "firebaseAnalytics", null);
        setStatic("app.util.ActivityRegistry", "locale", null);
        clearStatic("com.google.firebase.auth.FirebaseAuth", "instances");
        // The Remote Config stand-in's active values: a new process has fetched none yet.
        Field active = FirebaseRemoteConfig.class.getDeclaredField("activeValues");
        active.setAccessible(true);
        ((java.util.Map<?, ?>) active.get(FirebaseRemoteConfig.getInstance())).clear();
        // A new process has an empty event bus: no sticky events, no subscribers left from
        // screens of earlier tests.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // The downloader: earlier tests' tasks are forgotten (their late messages are dropped),
        // its service side stops them, and the next download binds the service anew.
        Field list = FileDownloadList.class.getDeclaredField("mList");
        list.setAccessible(true);
        ((java.util.List<?>) list.get(FileDownloadList.getImpl())).clear();
        FileDownloadMessageStation station = FileDownloadMessageStation.getImpl();
        Field queueLock = FileDownloadMessageStation.class.getDeclaredField("queueLock");
        queueLock.setAccessible(true);
        // Under the station's own lock: an earlier test's download thread may be handing it messages.
        synchronized (queueLock.get(station)) {
            for (String queue : new String[]{"waitingQueue", "disposingList"}) {
                Field field = FileDownloadMessageStation.class.getDeclaredField(queue);
                field.setAccessible(true);
                ((java.util.Collection<?>) field.get(station)).clear();
            }
        }
        if (FileDownloader.getImpl().isServiceConnected()) {
            FileDownloadServiceProxy.getImpl().pauseAllTasks();
            FileDownloadServiceProxy.getConnectionListener().onDisconnected();
        }
    }

    /**
     * AppCompat's process-wide night mode and its list of live activities, which a change of that
     * mode recreates: a new process has neither. Dropped before each test, and after one that
     * chose Dark, so that no later change of the mode recreates this test's activities.
     */
    public static void dropNightMode() throws Exception {
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        setStatic(AppCompatDelegate.class.getName(), "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    private static void setStatic(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void clearStatic(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        ((java.util.Map<?, ?>) field.get(null)).clear();
    }

    /** As the host: the network permissions granted and the device connected over Wi-Fi or mobile data. */
    public static void network(Application app, boolean wifi) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    public static Application prepare(boolean wifi) throws Exception {
        resetProcess();
        FirebaseAuth.getInstance().signOut();
        LocalServers.start();

        Application app = ApplicationProvider.getApplicationContext();
        network(app, wifi);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> splash.get().getSupportFragmentManager().findFragmentByTag("first_start_up_fragment") != null, 20);
        splash.pause().stop().destroy();

        AppPreferences.setNativeLanguage(app, 1);
        LaunchCounter launchCounter = new LaunchCounter(app);
        launchCounter.setCourseId(2);
        launchCounter.setCourseSelected(2);
        AppPreferences.setUserAge(app, 12);
        Settings2 settings = AppPreferences.getSettings(app);
        settings.setChannel(app, 1);
        AppPreferences.clearFirstApplicationStartUp(app);
        return app;
    }

    /** MainActivity as the splash starts it, run until its delayed start-up work is done. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        run(3500);
        return main;
    }

    /**
     * Lets time pass on the main looper in 100 ms steps, starting the services the app starts (the
     * downloader's) as the system would.
     */
    @SuppressWarnings("unchecked")
    public static void run(long millis) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (service.getComponent() == null) continue;
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
            Thread.sleep(10);
        }
    }

    /** Runs the looper until the condition holds, at most the given seconds of real time. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(100);
        }
        return true;
    }

    /** The value at a path of the Realtime Database stand-in (null when there is none). */
    public static Object read(String path) {
        Object[] value = {null};
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference(path)
                .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return value[0];
    }

    /** Taps the label's view, or the first ancestor of it that takes clicks (the row or button it lies in). */
    public static void tapText(View root, String text) {
        View view = findText(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** The first visible view under root that is, or holds, a TextView showing text. */
    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
