package app.progress3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.util.AppPreferences;

/**
 * What the user can spend: flowers, kept in the preferences, and the easy and smart hints of the
 * single row of the hints table in the user database.
 */
public class FlowerWallet {

    /**
     * {easy hints, smart hints}.
     */
    public int[] getHints(Context context) {
        int[] hints = new int[2];
        Cursor cursor = UserDataDatabase.getInstance(context).query("Select easyHints, smartHints from hints");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                hints[0] = cursor.getInt(0);
                hints[1] = cursor.getInt(1);
            }
            cursor.close();
        }
        return hints;
    }

    /**
     * Adds the changes (negative to spend) to the hint counts, none going below 0.
     */
    public void update(Context context, int easyHints, int smartHints) {
        int[] hints = getHints(context);
        ProgressDatabaseHelper db = UserDataDatabase.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("easyHints", Math.max(0, hints[0] + easyHints));
        values.put("smartHints", Math.max(0, hints[1] + smartHints));
        if (db.updateRows("hints", values, null, null) == 0) {
            values.put("crownHints", 0);
            db.insertRow("hints", null, values);
        }
    }

    /**
     * A bought package: its easy and its smart hints (the two counts of a hint pack).
     */
    public void addFlowers(Context context, int easyHints, int smartHints) {
        update(context, easyHints, smartHints);
    }

    /**
     * {flowers, easy hints, smart hints}.
     */
    public int[] getCounts(Context context) {
        int[] hints = getHints(context);
        return new int[]{AppPreferences.getFlowers(context), hints[0], hints[1]};
    }
}
