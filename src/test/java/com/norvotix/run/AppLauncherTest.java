package com.norvotix.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.dashboard.FreshInstall;

/** The start command (issue #37): its steps as a user's on a device, however fast the machine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = MediaSessionHost.class)
public class AppLauncherTest {

    /** Background work of 3 s of real time (a database copy on a busy machine) ends before the host's clock moves its 5 s. */
    @Test
    public void hostClockWaitsForBackgroundWork() throws Exception {
        FreshInstall.resetProcess();
        long[] doneAt = {Long.MAX_VALUE};
        new Handler(Looper.getMainLooper()).post(() -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
            doneAt[0] = SystemClock.uptimeMillis();
        }));
        launch("", "launch.seconds=5");
        assertTrue(SystemClock.uptimeMillis() - doneAt[0] >= 5000);
    }

    @Test
    public void swipeScrollsTheProgressPage() throws Exception {
        FreshInstall.prepare(true);
        File out = launch("dash_menu_review,progressTabBtn,swipe");
        assertFalse(Arrays.equals(Files.readAllBytes(file(out, "after-progressTabBtn.png").toPath()), Files.readAllBytes(file(out, "after-swipe.png").toPath())));
    }

    @Test
    public void wordOverItsImageButtonTakesTheTap() throws Exception {
        FreshInstall.prepare(true);
        assertTrue(screen(launch("dash_menu_review,progressTabBtn,text:I have an account,type:email_edit_text=ana@mail.example,type:password_edit_text=secret12,"
                + "sign_in_button,profile_user_edit,user_avatar_front,edit_profile_take,capture_button,text:Clear", "launch.accounts=ana@mail.example:secret12"),
                "after-text-Clear.txt").contains("dialog:"));
    }

    @Test
    public void storeCardTappedByRow() throws Exception {
        FreshInstall.prepare(true);
        assertTrue(screen(launch("dash_menu_more,text:Store,row:0", "launch.prices=com.fel.all.subscription.12month=59.99,com.fel.all.subscription.1month=9.99"),
                "after-row-0.txt").contains("dialog:"));
    }

    @Test
    public void sayRefusedWhenNothingListens() throws Exception {
        FreshInstall.prepare(true);
        File out = launch("text:Words,text:Greetings,vocabulary_mic_btn,say:merhaba,vocabulary_mic_btn,say:merhaba");
        assertEquals(1, out.list((dir, name) -> name.endsWith("after-say-merhaba.txt")).length);
    }

    /** Runs the start command with these clicks and -D options (key=value); returns its output folder. */
    private static File launch(String clicks, String... options) throws Exception {
        File out = Files.createTempDirectory("app-screens").toFile();
        System.setProperty("launch.out", out.getPath());
        System.setProperty("launch.clicks", clicks);
        for (String option : options) System.setProperty(option.split("=", 2)[0], option.split("=", 2)[1]);
        try {
            new AppLauncher().launch();
        } finally {
            for (String option : options) System.clearProperty(option.split("=", 2)[0]);
            System.clearProperty("launch.clicks");
            System.clearProperty("launch.out");
            System.clearProperty("robolectric.bindRealServices");
        }
        return out;
    }

    private static File file(File out, String suffix) {
        File[] found = out.listFiles((dir, name) -> name.endsWith(suffix));
        return found.length == 0 ? new File(out, suffix) : found[0];
    }

    private static String screen(File out, String suffix) throws Exception {
        return file(out, suffix).exists() ? new String(Files.readAllBytes(file(out, suffix).toPath()), "UTF-8") : "";
    }
}
