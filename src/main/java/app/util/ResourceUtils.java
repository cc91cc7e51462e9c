package app.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Where the downloaded course media live: sounds in SoundsDirectory/&lt;app folder&gt;&lt;voice&gt;/&lt;id&gt;.mp3,
 * images in ImagesDirectory/&lt;app folder&gt;/&lt;name&gt;.png (app folders from AppUtils.getResourceFolder;
 * app 1 is the alphabet, 2 words, 3 phrases).
 */
public class ResourceUtils {

    public static File getSoundFile(Context context, int appId, int id) {
        return new File(context.getFilesDir(), "SoundsDirectory/" + AppUtils.getResourceFolder(appId)
                + AppUtils.getVoiceType(context) + "/" + id + ".mp3");
    }

    /**
     * A sound to play: a named sound bundled with the app (res/raw) when constantName is given,
     * otherwise the downloaded sound of the item. Null when there is none.
     */
    public static Uri getPlaybackUri(Context context, int langId, int mode, String constantName, int id) {
        if (context == null) return null;
        if (constantName != null) {
            int resId = context.getResources().getIdentifier(constantName, "raw", context.getPackageName());
            return resId != 0 ? Uri.parse("android.resource://" + context.getPackageName() + "/" + resId) : null;
        }
        File file = getSoundFile(context, mode, id);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /**
     * The item's downloaded sound, looked for among the words and then the phrases.
     */
    public static Uri getResourceUri(Context context, int langId, int id) {
        Uri uri = getPlaybackUri(context, langId, 2, null, id);
        return uri != null ? uri : getPlaybackUri(context, langId, 3, null, id);
    }

    /**
     * The downloaded image's path, or null when it has not been downloaded.
     */
    public static String getMediaPath(Context context, int appId, String image) {
        if (context == null || image == null || image.isEmpty()) return null;
        File file = new File(context.getFilesDir(), "ImagesDirectory/" + AppUtils.getResourceFolder(appId) + image
                + (image.contains(".") ? "" : ".png"));
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * The stroke shapes of the alphabet letters (a JSON file that comes with the alphabet images).
     */
    public static String getShapeDataPath(Context context) {
        return new File(context.getFilesDir(), "ImagesDirectory/" + AppUtils.getResourceFolder(1) + "shapes.json").getAbsolutePath();
    }

    /**
     * Deletes the files with the given ending in the directory and all directories below it.
     */
    public static void deleteFiles(String directory, String ending) {
        File[] files = new File(directory).listFiles();
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                deleteFiles(file.getAbsolutePath(), ending);
            } else if (file.getName().endsWith(ending)) {
                file.delete();
            }
        }
    }
}
