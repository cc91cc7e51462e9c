package com.norvotix.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import stubs.server.LocalServers;

/**
 * Starts the app as a user opens it, with Robolectric as the host: the launcher intent from the
 * manifest (or -Dlaunch.action / -Dlaunch.data, as a notification or link would), then every
 * activity the app starts in turn, letting start-up run for -Dlaunch.seconds of simulated time.
 * Writes each screen's visible texts and a PNG of its window under target/app-screens/.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.action=..]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        LocalServers.start();
        Context context = ApplicationProvider.getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String action = System.getProperty("launch.action", "");
        String data = System.getProperty("launch.data", "");
        if (!action.isEmpty()) intent.setAction(action);
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        int seconds = Integer.parseInt(System.getProperty("launch.seconds", "10"));
        int starts = Integer.parseInt(System.getProperty("launch.starts", "1"));
        File out = new File(System.getProperty("launch.out", "target/app-screens"));
        out.mkdirs();
        ShadowLog.stream = new java.io.PrintStream(new File(out, "logcat.txt"), "UTF-8");
        int screen = 0;
        for (int start = 1; start <= starts; start++) {
            Intent next = new Intent(intent);
            while (next != null) {
                Class<?> cls = Class.forName(next.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity((Class<? extends Activity>) cls, next).setup();
                run(seconds);
                Activity activity = controller.get();
                screen++;
                write(activity, new File(out, String.format("%d-%d-%s", start, screen, cls.getSimpleName())));
                next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() == null) next = null;
                controller.pause().stop();
            }
        }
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

    private static void write(Activity activity, File base) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        try (PrintWriter w = new PrintWriter(base.getPath() + ".txt", "UTF-8")) {
            w.println(activity.getClass().getName());
            if (activity instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    w.println("fragment: " + f.getClass().getName() + " " + f.getTag());
                }
            }
            texts(root, w);
        }
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream f = new FileOutputStream(base.getPath() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("screen: " + base.getPath() + ".txt / .png");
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
