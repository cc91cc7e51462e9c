package resources.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import app.dashboard.FreshInstall;
import app.events.DownloadProgressEvent;
import app.util.ContentDownloadManager;
import app.vocabulary.ChooseWordsFragment;

/**
 * A game whose resources are not on the device yet (the placement test right after
 * install) shows the wait screen, which downloads them from the content server and then opens the
 * game; on mobile data it asks first, and declining closes the game.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceWaitTest {

    private static ActivityController<wpActivity> startPlacementGame(Application app) {
        Intent intent = new Intent(app, wpActivity.class);
        intent.putExtra("reviewAppID", 2);
        intent.putExtra("gameTypeFlag", 11);
        intent.putExtra("reviewType", 77);
        return Robolectric.buildActivity(wpActivity.class, intent).setup();
    }

    private static Fragment shownGame(wpActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContentFragments);
    }

    /** The wait screen downloads the first level, then the placement's first game opens. */
    @Test
    public void waitScreenDownloadsThenOpensTheGame() throws Exception {
        Application app = FreshInstall.prepare(true);
        ActivityController<wpActivity> game = startPlacementGame(app);
        assertTrue(shownGame(game.get()) instanceof ResourceWaitFragment);

        assertTrue(FreshInstall.waitFor(() -> shownGame(game.get()) instanceof ChooseWordsFragment, 20));
        assertTrue(new java.io.File(app.getFilesDir(), "ImagesDirectory/Words/Level_1.zip").isFile());
    }

    private final java.util.List<String> failedDownloads = new java.util.ArrayList<>();

    @Subscribe
    public void onDownload(DownloadProgressEvent event) {
        // The dashboard's download of the first words level and the wait screen's.
        if (event.getState() == 2 && (event.getTag().equals("2_2_1_1") || event.getTag().equals("favourite_progress"))) {
            failedDownloads.add(event.getTag());
        }
    }

    /**
     * Files that another download is already fetching (the app's first level) are waited for, then
     * the game opens; neither download fails for the other.
     */
    @Test
    public void waitScreenOpensTheGameWhenItsFilesWereAlreadyComing() throws Exception {
        Application app = FreshInstall.prepare(true);
        EventBus.getDefault().register(this);
        ContentDownloadManager.getInstance(app, false).startDownload(2);
        ActivityController<wpActivity> game = startPlacementGame(app);
        assertTrue(FreshInstall.waitFor(() -> shownGame(game.get()) instanceof ChooseWordsFragment, 20));
        assertEquals(java.util.Collections.emptyList(), failedDownloads);
    }

    /**
     * Over a slow connection the dashboard asks for the first level while the wait screen still
     * fetches it: once the wait screen's file is in (its end reaching the app late, as on a busy
     * device), the dashboard's download goes on with it instead of fetching it again over the
     * archive being unpacked, and the game opens.
     */
    @Test
    public void waitScreenUnpacksItsFileWhileAnotherDownloadWaitsForIt() throws Exception {
        Application app = FreshInstall.prepare(true);
        System.setProperty("content.delay.ms", "1000");
        // The downloader's word that a download has ended waits until late is counted down.
        CountDownLatch late = new CountDownLatch(1);
        MessageSnapshotGate gate = new MessageSnapshotGate();
        MessageSnapshotFlow.getImpl().setReceiver(snapshot -> {
            if (snapshot.getStatus() == FileDownloadStatus.completed) {
                try {
                    late.await();
                } catch (InterruptedException ignored) {
                }
            }
            gate.receive(snapshot);
        });
        try {
            ActivityController<wpActivity> game = startPlacementGame(app);
            View bar = game.get().findViewById(R.id.wait_progress_download);
            ContentDownloadManager.getInstance(app, false).startDownload(2);
            File archive = new File(app.getFilesDir(), "ImagesDirectory/Words/Level_1.zip");
            assertTrue(FreshInstall.waitFor(archive::exists, 20));
            // Time for the dashboard's next try, which would fetch the file again and drop the archive.
            FreshInstall.waitFor(() -> !archive.exists(), 3);
            late.countDown();

            assertTrue(FreshInstall.waitFor(() -> shownGame(game.get()) instanceof ChooseWordsFragment || "download_fail".equals(bar.getTag()), 30));
            assertTrue(shownGame(game.get()) instanceof ChooseWordsFragment);
        } finally {
            late.countDown();
            MessageSnapshotFlow.getImpl().setReceiver(gate);
            System.clearProperty("content.delay.ms");
        }
    }

    /** On mobile data the download waits for consent; declining leaves the game. */
    @Test
    public void mobileDataDownloadNeedsConsent() throws Exception {
        Application app = FreshInstall.prepare(false);
        ActivityController<wpActivity> game = startPlacementGame(app);
        FreshInstall.run(300);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.left_btn).performClick();
        FreshInstall.run(300);
        assertTrue(game.get().isFinishing());
    }

    /** On mobile data the user's consent lets the download run, and the game opens. */
    @Test
    public void mobileDataDownloadRunsAfterConsent() throws Exception {
        Application app = FreshInstall.prepare(false);
        ActivityController<wpActivity> game = startPlacementGame(app);
        FreshInstall.run(300);

        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        assertTrue(FreshInstall.waitFor(() -> shownGame(game.get()) instanceof ChooseWordsFragment, 20));
    }

    /** Offline the bar shows the failure; once the device is back on a network the download runs. */
    @Test
    public void offlineWaitRetriesWhenTheNetworkReturns() throws Exception {
        Application app = FreshInstall.prepare(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<wpActivity> game = startPlacementGame(app);
        FreshInstall.run(300);
        assertEquals("download_fail", game.get().findViewById(R.id.wait_progress_download).getTag());

        FreshInstall.network(app, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(FreshInstall.waitFor(() -> shownGame(game.get()) instanceof ChooseWordsFragment, 20));
    }
}
