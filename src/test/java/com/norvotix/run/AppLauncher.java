package com.norvotix.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.norvotix.turkish.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import stubs.server.LocalServers;

/**
 * Starts the app as a user opens it, with Robolectric as the host: the launcher intent from the
 * manifest (or -Dlaunch.action / -Dlaunch.data, as a notification or a link would), then every
 * activity and service the app starts in turn, letting time pass as on a device (the app's background work
 * ends before the host's clock moves, however busy the machine). -Dlaunch.clicks
 * does what a user does, in order (comma-separated): a view id name or text:Label taps that view,
 * row:N taps row N of the top list on screen (card N's button in a page of cards), swipe drags the top list or scroll view up by a third of its part on screen, back presses the Back key, type:id=value types into a field, network:wifi joins a network,
 * touch:id@x:y touches a view at the fractions x, y of its size, say:words says them to the speech recogniser listening
 * (the device then has a speech service; refused when none listens) (a finished activity returns to the one under it); with
 * -Dlaunch.starts=2 the app is closed and opened again from the launcher, keeping its data (-Dlaunch.clicks2: the taps then).
 * -Dlaunch.accounts=e-mail:password,... makes other users' accounts first ({uid:e-mail} in launch.data
 * names one); the Realtime Database stand-in's tree is copied to the output at the end.
 * -Dlaunch.prices=sku=9.99,... gives products the store details (US dollars) Play gave on an earlier start;
 * -Dlaunch.push=key=value,... opens the app from a tapped push with that data.
 * The host grants the manifest's permissions and puts the device on -Dlaunch.network (wifi, mobile, none);
 * its media player knows the length of the app's sound files, as a device's does.
 * Each screen's visible texts and a PNG of its windows (the activity's and the dialogs shown on it)
 * go to target/app-screens/ (logcat too); taps land on the top window, a dialog when one is shown, and reach
 * only a view shown on screen (one off screen, hidden or covered is refused, named). The app's
 * services are bound as on a device (a hands-free session plays through its player).
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.…=…]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = MediaSessionHost.class)
public class AppLauncher {

    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    /** The open activities another one covers: stopped, as a device stops them, until they come back. */
    private final java.util.Set<ActivityController<? extends Activity>> covered = new java.util.HashSet<>();
    private File out;
    private int screen;

    @Test
    public void launch() throws Exception {
        LocalServers.start();
        Context context = ApplicationProvider.getApplicationContext();
        out = new File(System.getProperty("launch.out", "target/app-screens"));
        out.mkdirs();
        // A device turned to landscape or set to Dark: launch.qualifiers=+land (or +night).
        String qualifiers = System.getProperty("launch.qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        ShadowLog.stream = new PrintStream(new File(out, "logcat.txt"), "UTF-8");
        install(context, System.getProperty("launch.network", "wifi"));
        // As a device does, a bindService (a MediaBrowser's connect, ...) creates the app's service and hands on its onBind.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowMediaPlayer.setMediaInfoProvider(source -> soundInfo(context, source));
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String action = System.getProperty("launch.action", "");
        String data = System.getProperty("launch.data", "");
        // Other users' accounts (the inviter of a link, ...), made before the start: -Dlaunch.accounts=e-mail:password,...;
        // {uid:e-mail} in launch.data stands for that account's user id.
        for (String account : System.getProperty("launch.accounts", "").split(",")) {
            if (account.isEmpty()) continue;
            String[] emailPassword = account.split(":", 2);
            com.google.firebase.auth.FirebaseAuth auth = com.google.firebase.auth.FirebaseAuth.getInstance();
            auth.createUserWithEmailAndPassword(emailPassword[0], emailPassword[1]);
            data = data.replace("{uid:" + emailPassword[0] + "}", auth.getCurrentUser().getUid());
            auth.signOut();
        }
        // Store details of products, as Play gave them on an earlier start: -Dlaunch.prices=sku=9.99,...
        ArrayList<app.billing.ProductInfo> subscriptions = new ArrayList<>();
        for (String entry : System.getProperty("launch.prices", "").split(",")) {
            if (entry.isEmpty()) continue;
            String[] skuPrice = entry.split("=", 2);
            int months = app.util.AppUtils.getSubscriptionType(skuPrice[0]);
            com.android.billingclient.api.SkuDetails details = new com.android.billingclient.api.SkuDetails("{\"productId\":\"" + skuPrice[0]
                    + "\",\"type\":\"" + (months > 0 ? "subs" : "inapp") + "\",\"price\":\"$" + skuPrice[1] + "\",\"price_amount_micros\":"
                    + Math.round(Double.parseDouble(skuPrice[1]) * 1000000) + ",\"price_currency_code\":\"USD\",\"title\":\"Premium\",\"description\":\"\""
                    + (months > 0 ? ",\"subscriptionPeriod\":\"P" + (months % 12 == 0 ? months / 12 + "Y" : months + "M") + "\"" : "") + "}");
            if (months > 0) subscriptions.add(new app.billing.ProductInfo(0, skuPrice[0], details, 1, months, 0L, 0L, 0, null, false));
            else app.progress3.SettingsStore.getInstance(context).saveProduct(new app.progress2.Product(0, skuPrice[0], details, null, false, false));
        }
        app.progress3.SettingsStore.getInstance(context).saveSubscriptions(subscriptions);
        if (!action.isEmpty()) launcher.setAction(action);
        if (!data.isEmpty()) launcher.setData(Uri.parse(data));
        // A push with this data (-Dlaunch.push=offer=50,...) arrives through the OneSignal stand-in; the app is opened by
        // tapping its notification.
        String push = System.getProperty("launch.push", "");
        if (!push.isEmpty()) {
            org.json.JSONObject pushData = new org.json.JSONObject();
            for (String entry : push.split(",")) pushData.put(entry.split("=", 2)[0], entry.split("=", 2)[1]);
            com.onesignal.OneSignal.receiveNotification(context, "Push", push, pushData);
            List<android.app.Notification> shown = shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            if (shown.isEmpty()) System.out.println("push not shown: " + push);
            else launcher = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
        }
        int seconds = Integer.parseInt(System.getProperty("launch.seconds", "10"));
        int starts = Integer.parseInt(System.getProperty("launch.starts", "1"));
        // Taps after the first start (launch.clicks) and after the second (launch.clicks2).
        String clicks = System.getProperty("launch.clicks", ""), clicks2 = System.getProperty("launch.clicks2", "");
        // A say: step needs a device with a speech service, as the app looks one up.
        if ((clicks + clicks2).contains("say:")) {
            android.content.pm.ResolveInfo speech = new android.content.pm.ResolveInfo();
            speech.serviceInfo = new android.content.pm.ServiceInfo();
            speech.serviceInfo.packageName = "com.example.speech";
            speech.serviceInfo.name = "com.example.speech.Recognizer";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(android.speech.RecognitionService.SERVICE_INTERFACE), speech);
        }

        Intent answered = null;
        for (int start = 1; start <= starts; start++) {
            Activity top = follow(new Intent(launcher), seconds);
            String steps = start == 1 ? clicks : start == 2 ? clicks2 : "";
            if (!steps.isEmpty()) {
                for (String click : steps.split(",")) {
                    String step = click.trim();
                    final Activity shown = top;
                    if (step.startsWith("type:")) {
                        String[] idValue = step.substring(5).split("=", 2);
                        View field = onTop(shown, root -> find(root, idValue[0], shown));
                        if (field instanceof TextView) ((TextView) field).setText(idValue[1]);
                        else field = null;
                        if (!report(field, step)) break;
                    } else if (step.startsWith("network:")) {
                        // The device joins a network (network:wifi or network:mobile), as the system announces it.
                        install(top.getApplication(), step.substring(8));
                        top.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                    } else if (step.equals("back")) {
                        // The device's Back key, to the top window: its focused view first, then the dialog or activity.
                        View window = windows(shown).get(windows(shown).size() - 1);
                        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                        window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                    } else if (step.equals("swipe")) {
                        // A finger drags up across the part of the top list or scroll view shown on screen, showing what lies below.
                        View list = onTop(shown, root -> first(root, RecyclerView.class, androidx.core.widget.NestedScrollView.class, android.widget.ScrollView.class));
                        if (!report(list, step)) break;
                        drag(list);
                    } else if (step.startsWith("row:")) {
                        RecyclerView list = (RecyclerView) onTop(shown, root -> first(root, RecyclerView.class));
                        int n = Integer.parseInt(step.substring(4));
                        // A row the list has not laid out (far below the part shown): the user scrolls the list to it first.
                        if (list != null && list.findViewHolderForAdapterPosition(n) == null) {
                            list.scrollToPosition(n);
                            run(1);
                        }
                        View row = list == null ? null : row(list, n);
                        if (!report(row, step)) break;
                        // As a user scrolls the row into view (clear of the edges by a row's height) before tapping it.
                        int h = row.getHeight();
                        row.requestRectangleOnScreen(new Rect(0, -h, row.getWidth(), 2 * h), true);
                        run(1);
                        if (!shown(row)) hidden = row;
                        if (!report(hidden == null ? row : null, step)) break;
                        row.performClick();
                    } else if (step.startsWith("say:")) {
                        // The user says the words to the speech recogniser listening: started, not destroyed, not answered yet.
                        android.speech.SpeechRecognizer recognizer = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
                        org.robolectric.shadows.ShadowSpeechRecognizer listening = recognizer == null ? null : org.robolectric.shadow.api.Shadow.extract(recognizer);
                        Intent asked = listening == null || listening.isDestroyed() ? null : listening.getLastRecognizerIntent();
                        if (asked == null || asked == answered) {
                            System.out.println("no speech recogniser listening for step: " + step);
                            break;
                        }
                        answered = asked;
                        android.os.Bundle heard = new android.os.Bundle();
                        heard.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(step.substring(4))));
                        listening.triggerOnReadyForSpeech(new android.os.Bundle());
                        run(1);
                        listening.triggerOnResults(heard);
                    } else if (step.startsWith("touch:")) {
                        // touch:id@x:y touches the view at the fractions x, y of its width and height.
                        String[] idAt = step.substring(6).split("[@:]");
                        View view = onTop(shown, root -> find(root, idAt[0], shown));
                        if (!report(view, step)) break;
                        touch(view, view.getWidth() * Float.parseFloat(idAt[1]), view.getHeight() * Float.parseFloat(idAt[2]));
                    } else {
                        View view = onTop(shown, root -> find(root, step, shown));
                        if (!report(view, step)) break;
                        // A touch that the view under it does not take goes to the first ancestor that takes touches,
                        // or, for a word drawn over a button (a label over its image button), to that button.
                        View target = view, under = under(view);
                        while (!touchable(target) && target.getParent() instanceof View) target = (View) target.getParent();
                        if (!touchable(view) && under != null && over(view, under)) target = under;
                        // One that takes touches but no clicks (a slider, a list, a game's word): the finger touches the view.
                        if (!target.isClickable()) touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
                        // A disabled view takes the touch and does nothing.
                        else if (target.isEnabled()) target.performClick();
                    }
                    run(2);
                    // A finished activity under the top one is destroyed, as a device does.
                    for (int i = open.size() - 2; i >= 0; i--) {
                        if (open.get(i).get().isFinishing()) {
                            covered.remove(open.get(i));
                            open.remove(i).destroy();
                        }
                    }
                    if (top.isFinishing() && open.size() > 1) top = back(top);
                    Intent next = shadowOf(top).getNextStartedActivity();
                    // An intent the system would answer (share chooser, browser, ...): what it carries.
                    if (next != null && next.getComponent() == null) System.out.println("started: " + next.getAction() + " "
                            + (next.hasExtra(Intent.EXTRA_INTENT) ? ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras() : next.getExtras()));
                    top = next != null && next.getComponent() != null ? follow(next, seconds) : top;
                    write(top, "after-" + step.replaceAll("[^A-Za-z0-9_]", "-"));
                }
            }
            for (int i = open.size() - 1; i >= 0; i--) {
                (covered.contains(open.get(i)) ? open.get(i) : open.get(i).pause().stop()).destroy();
            }
            open.clear();
            covered.clear();
            run(1);
        }
        // The Realtime Database stand-in's tree as the app left it.
        File tree = new File(context.getFilesDir(), "firebase-database.json");
        if (tree.exists()) java.nio.file.Files.copy(tree.toPath(), new File(out, tree.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** As a device does at install: grants the manifest's permissions; puts the device on a network. */
    private static void install(Context context, String network) throws Exception {
        String[] permissions = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf((Application) context).grantPermissions(permissions);
        if (network.equals("none")) return;
        boolean wifi = network.equals("wifi");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Starts the activity an intent names, and in turn each one it starts; returns the last. */
    private Activity follow(Intent intent, int seconds) throws Exception {
        Activity activity = null;
        while (intent != null && intent.getComponent() != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!open.isEmpty() && covered.add(open.get(open.size() - 1))) open.get(open.size() - 1).pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            open.add(controller);
            run(seconds);
            activity = controller.get();
            write(activity, "");
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * A finished activity gives way to the one under it, which gets its result as on a device
     * when it was started for one.
     */
    private Activity back(Activity finished) throws Exception {
        open.remove(open.size() - 1).pause().stop().destroy();
        ActivityController<? extends Activity> controller = open.get(open.size() - 1);
        Activity below = controller.get();
        // It comes back (restarted, its result, resumed) unless it is finishing too.
        boolean back = !below.isFinishing() && covered.remove(controller);
        if (back) controller.restart();
        try {
            shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // started without asking for a result
        }
        if (back) controller.resume();
        run(2);
        return below;
    }

    /**
     * Lets time pass on the main looper, starting the services the app starts as the system would; before each
     * move of the clock and at the end, the app's background work ends first (settle), as a device keeps pace.
     */
    private static void run(int seconds) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        for (int i = 0; i < seconds * 10; i++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (service.getComponent() == null) continue;
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
        }
        settle();
    }

    /**
     * Waits in real time, without moving the host's clock, until no thread is at the app's work and the main looper
     * has run what is due (two checks in a row, at most 2 minutes): however busy the machine, the app's background
     * work (its AsyncTasks and other executors, its threads, the database copy) is as far as on an idle one.
     */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        for (int quiet = 0; quiet < 2; Thread.sleep(5)) {
            boolean busy = Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> busy(e.getKey(), e.getValue()));
            if (System.currentTimeMillis() > end) {
                System.out.println("still at work after 2 minutes: " + Thread.getAllStackTraces().entrySet().stream()
                        .filter(e -> busy(e.getKey(), e.getValue())).map(e -> e.getKey().getName()).collect(java.util.stream.Collectors.toList()));
                return;
            }
            boolean due = !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy || due ? 0 : quiet + 1;
            if (due) shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static final java.util.Map<String, Boolean> APP_CODE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * At the app's work: a pool's worker running a task (not waiting for one), or a thread running, not waiting,
     * in code the app ships (its own and its libraries', built into target/classes).
     */
    private static boolean busy(Thread thread, StackTraceElement[] stack) {
        if (thread == Thread.currentThread()) return false;
        boolean worker = false, app = false;
        for (StackTraceElement frame : stack) {
            String cls = frame.getClassName();
            if (cls.equals("java.util.concurrent.ThreadPoolExecutor") && frame.getMethodName().equals("getTask")) return false;
            worker |= cls.equals("java.util.concurrent.ThreadPoolExecutor") && frame.getMethodName().equals("runWorker");
            app |= APP_CODE.computeIfAbsent(cls, c -> new File("target/classes/" + c.replace('.', '/') + ".class").exists());
        }
        return worker || app && thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TIMED_WAITING;
    }

    /**
     * As a device answers a player's data source: the app's sounds (files under its files dir, its res/raw)
     * have the length their data gives; any other source is unknown to it.
     */
    private static ShadowMediaPlayer.MediaInfo soundInfo(Context context, DataSource source) {
        try {
            List<File> files = new ArrayList<>();
            listFiles(context.getFilesDir(), files);
            for (File file : files) {
                if (source.equals(DataSource.toDataSource(Uri.fromFile(file).toString()))
                        || source.equals(DataSource.toDataSource(file.getPath()))) {
                    return mediaInfo(Files.readAllBytes(file.toPath()));
                }
            }
            String base = "android.resource://" + context.getPackageName() + "/";
            for (Field raw : R.raw.class.getFields()) {
                int id = raw.getInt(null);
                if (source.equals(DataSource.toDataSource(base + id)) || source.equals(DataSource.toDataSource(base + "raw/" + raw.getName()))) {
                    try (InputStream in = context.getResources().openRawResource(id)) {
                        return mediaInfo(in.readAllBytes());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void listFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) listFiles(child, files);
            else files.add(child);
        }
    }

    /** The length of a WAV/AU/AIFF from its format, of an MP3 from its MPEG audio frames; null for other data. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(byte[] data) {
        double seconds = 0;
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            seconds = in.getFrameLength() / in.getFormat().getFrameRate();
        } catch (Exception notSampled) {
            int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
            int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
            int i = 0;
            if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
                i = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
            }
            // Layer III frames: 11 sync bits, version (3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5), layer bits 01.
            while (i + 4 <= data.length && (data[i] & 0xff) == 0xff && (data[i + 1] & 0xe6) == 0xe2) {
                int version = (data[i + 1] >> 3) & 3;
                int bitrate = (version == 3 ? mpeg1 : mpeg2)[(data[i + 2] >> 4) & 15] * 1000;
                int sampleRate = new int[]{44100, 48000, 32000, 0}[(data[i + 2] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                if (version == 1 || bitrate == 0 || sampleRate == 0) break;
                int samples = version == 3 ? 1152 : 576;
                seconds += (double) samples / sampleRate;
                i += samples / 8 * bitrate / sampleRate + ((data[i + 2] >> 1) & 1);
            }
        }
        return seconds > 0 ? new ShadowMediaPlayer.MediaInfo((int) Math.round(seconds * 1000), 0) : null;
    }

    /** The windows on an activity, bottom to top: its own, then each dialog shown on it. */
    private static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView().getRootView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            View window = dialog.getWindow().getDecorView();
            if (dialog.isShowing() && owner == activity && !windows.contains(window)) windows.add(window);
        }
        return windows;
    }

    /** What a tap can reach: the top window, and those under it while the ones above let touches through. */
    private static View onTop(Activity activity, Function<View, View> lookup) {
        List<View> windows = windows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            int flags = ((WindowManager.LayoutParams) windows.get(i).getLayoutParams()).flags;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;
            View found = lookup.apply(windows.get(i));
            if (found != null || (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0) return found;
        }
        return null;
    }

    private static boolean report(View view, String step) {
        if (view == null) System.out.println("no view for step: " + step + (hidden == null ? "" : " (" + name(hidden)
                + " is not shown on screen: scroll its list with row:N, or open its page by its tab)"));
        hidden = null;
        return view != null;
    }

    /** A view a step named that a finger cannot reach: off screen, on a pager's other page, covered. */
    private static View hidden;

    private static String name(View view) {
        String id = "";
        try {
            id = " " + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            // a view without an id, or with one made at run time
        }
        return view.getClass().getSimpleName() + id + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "");
    }

    /** A finger at x, y of the view: the touch goes through its window, as a device's does. */
    private static void touch(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
    }

    /**
     * A finger drags up over the part of the view shown in its window (visible rect) by a third of its height from
     * near its bottom, and rests before it lifts (no fling): a card or row that passes is shown alone at some swipe.
     */
    private static void drag(View view) {
        Rect shownPart = new Rect();
        view.getGlobalVisibleRect(shownPart);
        float x = shownPart.exactCenterX(), y = shownPart.top + shownPart.height() * 5 / 6f, dy = shownPart.height() / 3f;
        long now = android.os.SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, y - dy * i / 10, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 500, android.view.MotionEvent.ACTION_MOVE, x, y - dy, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 520, android.view.MotionEvent.ACTION_UP, x, y - dy, 0));
    }

    /**
     * Shown as a finger finds it: inside its window, and at its centre the top view that takes touches is
     * itself, inside it or around it (its row, its button).
     */
    private static boolean shown(View view) {
        Rect r = new Rect();
        if (!view.getGlobalVisibleRect(r)) return false;
        View top = under(view);
        return top == null || within(top, view) || within(view, top) || !touchable(view) && over(view, top);
    }

    /**
     * Row n of the list; in a list with a row taller than its part on screen (a page of cards, as the store's), card n
     * of that row, by its button: the buttons whose id repeats in the row (each card's), in order.
     */
    private static View row(RecyclerView list, int n) {
        Rect shownPart = new Rect();
        list.getGlobalVisibleRect(shownPart);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<View> buttons = new ArrayList<>(), cards = new ArrayList<>();
            if (list.getChildAt(i).getHeight() > shownPart.height()) buttons(list.getChildAt(i), buttons);
            for (View b : buttons) if (b.getId() != View.NO_ID && buttons.stream().filter(o -> o.getId() == b.getId()).count() > 1) cards.add(b);
            if (cards.size() > 1) return n < cards.size() ? cards.get(n) : null;
        }
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(n);
        return holder == null ? null : holder.itemView;
    }

    /** The shown views inside that take clicks (not those inside them), in order. */
    private static void buttons(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.isClickable()) found.add(view);
        for (int i = 0; !view.isClickable() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
    }

    /** The top view that takes a touch at the centre of the view's part on screen (null: none, or not on screen). */
    private static View under(View view) {
        Rect r = new Rect();
        return view.getGlobalVisibleRect(r) ? hit(view.getRootView(), r.centerX(), r.centerY()) : null;
    }

    /** Drawn over the other view: at their common parent its branch comes later, or higher (Z). */
    private static boolean over(View view, View other) {
        for (View v = view; v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
            ViewGroup parent = (ViewGroup) v.getParent();
            View o = other;
            while (o.getParent() instanceof View && o.getParent() != parent) o = (View) o.getParent();
            if (o.getParent() == parent) return v.getZ() != o.getZ() ? v.getZ() > o.getZ() : parent.indexOfChild(v) > parent.indexOfChild(o);
        }
        return false;
    }

    /** The top-most visible view at a window point that takes the touch. */
    private static View hit(View view, int x, int y) {
        Rect r = new Rect();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(r) || !r.contains(x, y)) return null;
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = hit(((ViewGroup) view).getChildAt(i), x, y);
            if (found != null) return found;
        }
        return touchable(view) ? view : null;
    }

    /**
     * Takes a touch as on a device: it is clickable or long-clickable, listens to touches, or handles them
     * itself (a list, a pager, a scroll view, a slider).
     */
    private static boolean touchable(View v) {
        return v.isClickable() || v.isLongClickable() || shadowOf(v).getOnTouchListener() != null || v instanceof RecyclerView
                || v instanceof androidx.viewpager.widget.ViewPager || v instanceof androidx.core.widget.NestedScrollView
                || v instanceof android.widget.ScrollView || v instanceof android.widget.AbsListView || v instanceof android.widget.AbsSeekBar;
    }

    private static boolean within(View outer, View inner) {
        for (Object v = inner; v instanceof View; v = ((View) v).getParent()) {
            if (v == outer) return true;
        }
        return false;
    }

    /** The top-most view of one of the classes on screen, not covered (later children are drawn over earlier ones). */
    private static View first(View view, Class<?>... cls) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (java.util.Arrays.stream(cls).anyMatch(c -> c.isInstance(view))) return shown(view) ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = first(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The top-most view a step names that is shown on screen; one not shown is kept to be named. */
    private static View find(View view, String step, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (step.startsWith("text:") ? view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(step.substring(5))
                : view.getId() == activity.getResources().getIdentifier(step, "id", activity.getPackageName())) {
            if (shown(view)) return view;
            if (hidden == null) hidden = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), step, activity);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void write(Activity activity, String label) throws Exception {
        screen++;
        String name = screen + "-" + activity.getClass().getSimpleName() + (label.isEmpty() ? "" : "-" + label);
        List<View> windows = windows(activity);
        View root = windows.get(0);
        try (PrintWriter w = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            w.println(activity.getClass().getName());
            if (activity instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (f.isVisible()) w.println("fragment: " + f.getClass().getName());
                }
            }
            texts(root, w);
            for (View dialog : windows.subList(1, windows.size())) {
                w.println("dialog:");
                texts(dialog, w);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (View dialog : windows.subList(1, windows.size())) {
            // Placed as the window manager places it: by its gravity (centred when it names none) and offset.
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) dialog.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            Rect frame = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, dialog.getWidth(), dialog.getHeight(),
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream f = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("screen: " + new File(out, name).getPath() + ".txt / .png");
    }

    private static void texts(View view, PrintWriter w) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            w.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), w);
        }
    }
}
