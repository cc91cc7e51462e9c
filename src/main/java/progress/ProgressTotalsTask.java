/*
 * Counts in the background how much of one course is done and delivers a ProgressTotals to the
 * listener on the main thread. doInBackground takes the course id as its first parameter, counts
 * the alphabet's letters in the content database and the completed ones in the user database, then
 * calls itemProgress for words (app 2) and phrases (app 3). count is the shared helper: it reads
 * the first column of the first row and gives 0 for a null or empty cursor. A collected context
 * gives null, which onPostExecute does not pass on.
 */
package progress;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import app.database.DatabaseManager;
import app.database.DatabaseManager2;
import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.database.WordsDatabase;
import app.model.ProgressTotals;
import app.util.AppUtils;

/**
 * Overall progress of a course per app: the alphabet as the share of its letters completed
 * (progressAbc), words and phrases as {share learned, learned, total} over the items of the
 * app's levels, learned items being those with an active review state in the given tables.
 */
public class ProgressTotalsTask extends AsyncTask<Integer, Void, ProgressTotals> {

    public interface OnTotalsLoadedListener {
        void onTotalsLoaded(ProgressTotals totals);
    }

    public final WeakReference<Context> contextRef;
    public final String wordsTable, phrasesTable;
    public OnTotalsLoadedListener listener;

    public ProgressTotalsTask(Context context, String wordsTable, String phrasesTable) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.wordsTable = wordsTable;
        this.phrasesTable = phrasesTable;
    }

    public void setOnTotalsLoadedListener(OnTotalsLoadedListener listener) {
        this.listener = listener;
    }

    public static int count(ProgressDatabaseHelper db, String query, String[] args) {
        int count = 0;
        Cursor cursor = db.query(query, args);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first row is read, which suits the single-row count queries used here.
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public final float[] itemProgress(Context context, int courseId, int appId, String table) {
        // App 2 reads the words database and counts WordID; any other app reads DatabaseManager2
        // and counts PhraseID.
        ProgressDatabaseHelper content = appId == 2 ? WordsDatabase.getInstance(context) : DatabaseManager2.getInstance(context);
        String idColumn = appId == 2 ? "WordID" : "PhraseID";
        int total = count(content, "Select count(distinct " + idColumn + ") from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in "
                + "(Select GroupID from Groups where LevelID in (" + AppUtils.getLevelIds(context, appId) + ")))", null);
        // Learned items are counted per course only, not limited to the app's levels, so learned
        // can exceed total.
        int learned = count(UserDataDatabase.getInstance(context), "Select count(distinct p_WP_ID) from " + table + " where languageID = ? and activityState != 0",
                new String[]{String.valueOf(courseId)});
        // With learned 30 and total 120 the result is {0.25, 30, 120}; learned 130 caps the share
        // at 1; a total of 0 gives a share of 0 while keeping both counts.
        return new float[]{total > 0 ? Math.min(1f, learned / (float) total) : 0f, learned, total};
    }

    @Override
    public ProgressTotals doInBackground(Integer... courseId) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        String course = String.valueOf(courseId[0]);
        int letters = count(DatabaseManager.getInstance(context), "Select count() from Media where TypeID = 9 and ParentMediaID in (Select MediaID from Media where TypeID = 7 and LanguageID = ?)", new String[]{course});
        // A letter counts as done once the Progress of its rows sums to at least 1, for example
        // two rows of 0.5.
        int lettersDone = count(UserDataDatabase.getInstance(context), "Select count() from (Select SubtopicID from progressAbc where languageID = ? group by SubtopicID having SUM(Progress) >= 1)", new String[]{course});
        // As for words and phrases, the share is capped at 1 and is 0 when the course has no
        // letters.
        float alphabet = letters > 0 ? Math.min(1f, lettersDone / (float) letters) : 0f;

        return new ProgressTotals(alphabet, itemProgress(context, courseId[0], 2, wordsTable), itemProgress(context, courseId[0], 3, phrasesTable));
    }

    @Override
    public void onPostExecute(ProgressTotals totals) {
        if (listener != null && totals != null) {
            listener.onTotalsLoaded(totals);
        }
    }
}
