package com.norvotix.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.LocalServers;

/**
 * Starts the app as a user opens it, with Robolectric as the host: the launcher intent from the
 * manifest (or -Dlaunch.action / -Dlaunch.data, as a notification or a link would), then every
 * activity and service the app starts in turn, letting time pass as on a device. -Dlaunch.clicks
 * does what a user does, in order (comma-separated): a view id name or text:Label taps that view,
 * row:N taps row N of the list on screen, type:id=value types into a field, touch:id@x:y touches a
 * view at the fractions x, y of its size (a finished activity returns to the one under it); with
 * -Dlaunch.starts=2 the app is closed and opened again from the launcher, keeping its data.
 * The host grants the manifest's permissions and puts the device on -Dlaunch.network (wifi, mobile, none).
 * Each screen's visible texts and a PNG of its window go to target/app-screens/ (logcat too).
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.…=…]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    private File out;
    private int screen;

    @Test
    public void launch() throws Exception {
        LocalServers.start();
        Context context = ApplicationProvider.getApplicationContext();
        out = new File(System.getProperty("launch.out", "target/app-screens"));
        out.mkdirs();
        ShadowLog.stream = new PrintStream(new File(out, "logcat.txt"), "UTF-8");
        install(context, System.getProperty("launch.network", "wifi"));
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String action = System.getProperty("launch.action", "");
        String data = System.getProperty("launch.data", "");
        if (!action.isEmpty()) launcher.setAction(action);
        if (!data.isEmpty()) launcher.setData(Uri.parse(data));
        int seconds = Integer.parseInt(System.getProperty("launch.seconds", "10"));
        int starts = Integer.parseInt(System.getProperty("launch.starts", "1"));
        String clicks = System.getProperty("launch.clicks", "");

        for (int start = 1; start <= starts; start++) {
            Activity top = follow(new Intent(launcher), seconds);
            if (start == 1 && !clicks.isEmpty()) {
                for (String step : clicks.split(",")) {
                    step = step.trim();
                    View root = top.getWindow().getDecorView();
                    if (step.startsWith("type:")) {
                        String[] idValue = step.substring(5).split("=", 2);
                        View field = find(root, idValue[0], top);
                        if (field instanceof TextView) ((TextView) field).setText(idValue[1]);
                        else field = null;
                        if (!report(field, step)) break;
                    } else if (step.startsWith("row:")) {
                        RecyclerView list = (RecyclerView) first(root, RecyclerView.class);
                        RecyclerView.ViewHolder row = list == null ? null : list.findViewHolderForAdapterPosition(Integer.parseInt(step.substring(4)));
                        if (!report(row == null ? null : row.itemView, step)) break;
                        row.itemView.performClick();
                    } else if (step.startsWith("touch:")) {
                        // touch:id@x:y touches the view at the fractions x, y of its width and height.
                        String[] idAt = step.substring(6).split("[@:]");
                        View view = find(root, idAt[0], top);
                        if (!report(view, step)) break;
                        float x = view.getWidth() * Float.parseFloat(idAt[1]), y = view.getHeight() * Float.parseFloat(idAt[2]);
                        long now = android.os.SystemClock.uptimeMillis();
                        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
                    } else {
                        View view = find(root, step, top);
                        if (!report(view, step)) break;
                        // A touch on a view that takes no clicks goes to the clickable view around it.
                        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                        view.performClick();
                    }
                    run(2);
                    if (top.isFinishing() && open.size() > 1) {
                        // A finished activity closes and hands its result to the one under it, which comes back.
                        ActivityController<? extends Activity> closed = open.remove(open.size() - 1);
                        ActivityController<? extends Activity> under = open.get(open.size() - 1);
                        closed.pause().stop().destroy();
                        under.pause().stop();
                        shadowOf(under.get()).receiveResult(closed.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                        under.restart().resume();
                        top = under.get();
                        run(seconds);
                    }
                    Intent next = shadowOf(top).getNextStartedActivity();
                    top = next != null && next.getComponent() != null ? follow(next, seconds) : top;
                    write(top, "after-" + step.replaceAll("[^A-Za-z0-9_]", "-"));
                }
            }
            for (int i = open.size() - 1; i >= 0; i--) {
                open.get(i).pause().stop().destroy();
            }
            open.clear();
            run(1);
        }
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
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            open.add(controller);
            run(seconds);
            activity = controller.get();
            write(activity, "");
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Lets time pass on the main looper, starting the services the app starts as the system would. */
    private static void run(int seconds) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (service.getComponent() == null) continue;
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
            Thread.sleep(10);
        }
    }

    private static boolean report(View view, String step) {
        if (view == null) System.out.println("no view for step: " + step);
        return view != null;
    }

    private static View first(View view, Class<?> cls) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (cls.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(View view, String step, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (step.startsWith("text:")) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(step.substring(5))) {
                return view;
            }
        } else if (view.getId() == activity.getResources().getIdentifier(step, "id", activity.getPackageName())) {
            return view;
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
        View root = activity.getWindow().getDecorView().getRootView();
        try (PrintWriter w = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            w.println(activity.getClass().getName());
            if (activity instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (f.isVisible()) w.println("fragment: " + f.getClass().getName());
                }
            }
            texts(root, w);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
