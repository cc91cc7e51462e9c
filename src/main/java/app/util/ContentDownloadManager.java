package app.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.events.DownloadProgressEvent;
import app.events.MessageEvent;
import app.events.ReloadEvent;
import app.progress3.AvailabilityChecker;
import app.progress3.SettingsStore;

/**
 * Downloads the course content through FileDownloader: each level of an app (1 alphabet, 2
 * words, 3 phrases) is an image archive and a sound archive for the user's voice, kept as
 * ImagesDirectory/&lt;folder&gt;Level_N.zip and SoundsDirectory/&lt;folder&gt;&lt;voice&gt;/Level_N.zip and
 * unpacked next to them; the words and phrases databases are downloaded the same way. Progress
 * is posted as DownloadProgressEvent under the tag "&lt;app&gt;_&lt;course&gt;_&lt;version&gt;_&lt;level&gt;"
 * (favourites: "favourite_progress"): state 3 with the percentage, then 1 done or 2 failed.
 */
public class ContentDownloadManager {

    /** The content server; every download address starts with it (system property content.base.url may point it elsewhere). */
    public static final String CONTENT_BASE_URL = "https://content.example/";

    /** The alphabet resources version the app expects (see shouldUpdateAlphabet): the one
     * AppPreferences.setAlphabetResourcesVersion writes once the alphabet is downloaded. */
    public static final int ALPHABET_VERSION = 2;

    public interface DoneCallback {
        void onDone();
    }

    private static ContentDownloadManager instance;

    private final Context context;
    /** The user agreed on a wait screen to download over mobile data (kept for the session). */
    private boolean mobileDataAllowed;
    /** Target paths of the files this manager's downloads are fetching or unpacking. */
    private final Set<String> filesUnderWay = Collections.synchronizedSet(new HashSet<>());

    private ContentDownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The callers pass their premium or favourite flag; it does not let a download use mobile
     * data: that takes the course's sync-on-mobile setting or the user's consent
     * (allowMobileData).
     */
    public static synchronized ContentDownloadManager getInstance(Context context, boolean premium) {
        if (instance == null) {
            instance = new ContentDownloadManager(context);
        }
        return instance;
    }

    /**
     * The user agreed to download over mobile data (the wait screens' prompt).
     */
    public void allowMobileData() {
        mobileDataAllowed = true;
    }

    private boolean onMobile() {
        return mobileDataAllowed || SettingsStore.getInstance(context).isSyncOnMobile(AppUtils.getCurrentCourseId(context));
    }

    public static String categoryName(int appId) {
        return appId == 1 ? "alphabet" : appId == 2 ? "words" : "phrases";
    }

    /**
     * Binds the download service ahead of the first download.
     */
    public void prepare(Activity activity) {
        FileDownloader.getImpl().bindService();
    }

    public void cancelAll() {
        FileDownloader.getImpl().pauseAll();
    }

    /**
     * Downloads the first level of the app for the current course, unless it is already there;
     * files another download brought (favourites, placement) without the level's row get it.
     */
    public void startDownload(int appId) {
        int courseId = AppUtils.getCurrentCourseId(context);
        if (!levelFile(appId, "ImagesDirectory", 1).exists()) {
            downloadLevel(appId, courseId, 1, 1);
        } else if (new AvailabilityChecker(context).getLevelState(courseId, appId, 1, 1, false) == 0) {
            levelReady(courseId, appId, 1, 1);
        } else if (appId == 2 && shouldUpdateAlphabet()) {
            EventBus.getDefault().post(new MessageEvent(MessageEvent.CONTENT_READY));
        }
    }

    public void downloadAlphabet() {
        downloadLevel(1, AppUtils.getCurrentCourseId(context), 1, 1);
    }

    /**
     * The alphabet resources on the device are older than the app expects.
     */
    public boolean shouldUpdateAlphabet() {
        return AppPreferences.getAlphabetResourcesVersion(context) < ALPHABET_VERSION;
    }

    /**
     * Downloads the image and sound archives of one level and unpacks them.
     */
    public void downloadLevel(final int appId, final int courseId, final int version, final int level) {
        String tag = appId + "_" + courseId + "_" + version + "_" + level;
        ArrayList<String[]> files = new ArrayList<>();
        addLevel(files, appId, courseId, version, level);
        // Once both archives are in place the level is on the device: it gets its LevelsState row
        // (state 2, in use), which AvailabilityChecker.isAvailable looks for before a game opens,
        // and the app's dashboard reloads with it.
        downloadAll(files, tag, new DoneCallback() {
            @Override
            public void onDone() {
                levelReady(courseId, appId, version, level);
            }
        });
    }

    private void levelReady(int courseId, int appId, int version, int level) {
        new AvailabilityChecker(context).setLevelState(courseId, appId, version, level, 2);
        // The tab's built flag is cleared first, or a dashboard already built (without
        // this level) ignores the reload.
        AppPreferences.disableDashTabApp(context, appId);
        EventBus.getDefault().post(new ReloadEvent(appId, 101));
        // The alphabet's files are current once downloaded; until then the words' content being
        // ready is MainActivity's cue (CONTENT_READY) to download them.
        if (appId == 1) {
            AppPreferences.setAlphabetResourcesVersion(context);
        } else if (appId == 2 && shouldUpdateAlphabet()) {
            EventBus.getDefault().post(new MessageEvent(MessageEvent.CONTENT_READY));
        }
    }

    /**
     * Downloads the levels ({app, level} pairs) the favourites need.
     */
    public void downloadFavouriteLevels(int courseId, ArrayList<int[]> levels) {
        ArrayList<String[]> files = new ArrayList<>();
        if (levels != null) {
            for (int[] level : levels) {
                addLevel(files, level[0], courseId, 1, level[1]);
            }
        }
        downloadAll(files, "favourite_progress", null);
    }

    /**
     * Downloads the first words and phrases levels, which the favourites screens show.
     */
    public void downloadFavouriteResources() {
        final int courseId = AppUtils.getCurrentCourseId(context);
        ArrayList<String[]> files = new ArrayList<>();
        addLevel(files, 2, courseId, 1, 1);
        addLevel(files, 3, courseId, 1, 1);
        downloadAll(files, "favourite_progress", new DoneCallback() {
            @Override
            public void onDone() {
                levelReady(courseId, 2, 1, 1);
                levelReady(courseId, 3, 1, 1);
            }
        });
    }

    /**
     * Downloads the app's language database (FEL_Words.db or FEL_Phrases.db) of the current course
     * into the databases folder. False when no download could start (offline, or only mobile data
     * while it is not allowed); otherwise the callback runs once the file is in place.
     */
    public boolean downloadLanguageData(int appId, DoneCallback callback) {
        if (!canDownload()) return false;
        String name = appId == 2 ? "FEL_Words.db" : "FEL_Phrases.db";
        ArrayList<String[]> files = new ArrayList<>();
        files.add(new String[]{AppUtils.serverUrl("content.base.url", CONTENT_BASE_URL + "databases/" + AppUtils.getCurrentCourseId(context) + "/" + name),
                context.getDatabasePath(name).getAbsolutePath(), null});
        downloadAll(files, "database_" + appId, callback);
        return true;
    }

    /**
     * Downloads the content corrections (patch file) of the given version for the current course
     * into files/patches.
     */
    public void downloadPatches(int version) {
        int courseId = AppUtils.getCurrentCourseId(context);
        ArrayList<String[]> files = new ArrayList<>();
        files.add(new String[]{AppUtils.serverUrl("content.base.url", CONTENT_BASE_URL + "patches/" + courseId + "/patch_" + version + ".json"),
                new File(context.getFilesDir(), "patches/" + courseId + ".json").getAbsolutePath(), null});
        downloadAll(files, "patches_" + version, null);
    }

    /**
     * Saves the signed-in user's profile photo as big.png in the files directory.
     */
    public void downloadBigImage(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Uri photo = user != null ? user.getPhotoUrl() : null;
        if (photo == null) return;
        ArrayList<String[]> files = new ArrayList<>();
        files.add(new String[]{photo.toString(), new File(this.context.getFilesDir(), "big.png").getAbsolutePath(), null});
        downloadAll(files, "big_image", null);
    }

    private boolean canDownload() {
        int connection = AppUtils.getConnectionType(context);
        return connection == 2 || (connection == 1 && onMobile());
    }

    private File levelFile(int appId, String directory, int level) {
        String folder = AppUtils.getResourceFolder(appId)
                + (directory.equals("SoundsDirectory") ? AppUtils.getVoiceType(context) + "/" : "");
        return new File(context.getFilesDir(), directory + "/" + folder + "Level_" + level + ".zip");
    }

    /**
     * Adds the level's two archives as {address, target path, folder to unpack into}.
     */
    private void addLevel(ArrayList<String[]> files, int appId, int courseId, int version, int level) {
        for (String directory : new String[]{"ImagesDirectory", "SoundsDirectory"}) {
            File target = levelFile(appId, directory, level);
            String voice = directory.equals("SoundsDirectory") ? AppUtils.getVoiceType(context) + "/" : "";
            files.add(new String[]{AppUtils.serverUrl("content.base.url", CONTENT_BASE_URL + (directory.equals("ImagesDirectory") ? "images/" : "sounds/")
                    + courseId + "/" + categoryName(appId) + "/" + voice + "Level_" + level + ".zip?v=" + version),
                    target.getAbsolutePath(), target.getParent()});
        }
    }

    /**
     * Downloads the files one after another, posting the overall progress under the tag. Any
     * failure ends the run with state 2.
     */
    private void downloadAll(final ArrayList<String[]> files, final String tag, final DoneCallback callback) {
        if (files.isEmpty() || !canDownload()) {
            EventBus.getDefault().post(new DownloadProgressEvent(tag, 2, 0));
            return;
        }
        downloadNext(files, 0, tag, callback);
    }

    private void downloadNext(final ArrayList<String[]> files, final int index, final String tag, final DoneCallback callback) {
        if (index >= files.size()) {
            // The callback runs first, so what it records is in place when "done" is posted.
            if (callback != null) {
                callback.onDone();
            }
            EventBus.getDefault().post(new DownloadProgressEvent(tag, 1, 100));
            return;
        }

        final String[] file = files.get(index);
        // Another download of this manager is fetching the same file: started again, the
        // downloader fails one of the two, so this one waits for that file instead.
        if (filesUnderWay.contains(file[1])) {
            awaitFile(files, index, tag, callback);
            return;
        }
        AppUtils.prepareDirectory(file[1]);
        filesUnderWay.add(file[1]);
        FileDownloader.getImpl().create(file[0])
                .setPath(file[1])
                .setWifiRequired(!onMobile())
                .setForceReDownload(true)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        if (totalBytes > 0) {
                            int percent = (int) ((index + soFarBytes / (float) totalBytes) * 100 / files.size());
                            EventBus.getDefault().post(new DownloadProgressEvent(tag, 3, percent));
                        }
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) throws Throwable {
                        if (file[2] != null) {
                            unzip(new File(file[1]), new File(file[2]));
                        }
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        filesUnderWay.remove(file[1]);
                        downloadNext(files, index + 1, tag, callback);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        filesUnderWay.remove(file[1]);
                        EventBus.getDefault().post(new DownloadProgressEvent(tag, 2, 0));
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        filesUnderWay.remove(file[1]);
                        EventBus.getDefault().post(new DownloadProgressEvent(tag, 2, 0));
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        // The same file is already on its way (another screen's download).
                        filesUnderWay.remove(file[1]);
                        awaitFile(files, index, tag, callback);
                    }
                })
                .start();
    }

    /**
     * Waits until no download of this manager fetches or unpacks the chain's file any more (its
     * archive is unpacked then), then goes on with the file that download brought, or fetches it
     * when it is still missing.
     */
    private void awaitFile(final ArrayList<String[]> files, final int index, final String tag, final DoneCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            String path = files.get(index)[1];
            if (filesUnderWay.contains(path)) {
                awaitFile(files, index, tag, callback);
            } else {
                downloadNext(files, new File(path).exists() ? index + 1 : index, tag, callback);
            }
        }, 500);
    }

    /**
     * Unpacks the archive into the folder.
     */
    private static void unzip(File archive, File folder) throws Exception {
        try (ZipFile zip = new ZipFile(archive)) {
            for (java.util.Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        os.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
