/*
 * Runs the review load off the main thread and returns the result on it. doInBackground either
 * hands off to ProgressTask or reads the Media table in three nested query levels, and
 * onPostExecute passes the ReviewResult to the callback. Set the callback before the task
 * finishes, or the result is dropped.
 */
package app.sync2;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import app.database.DatabaseManager;
import app.database.ProgressDatabaseHelper;
import app.model.FilterItem;
import app.model.ReviewResult;
import app.progress3.ProgressTask;
import app.util.AppUtils;

/**
 * Loads the alphabet course for review: one item per topic, its children the topic's letters,
 * each letter with the ids of its example words. Letters named in the saved rules come selected.
 * The words and phrases review (LevelFragment: params review app, app, subtopic) instead gets the
 * app's topics whose items match the subtopic (4 learning, 5 mistakes, 6 learned, 8 articles).
 */
public class LoadRulesTask extends AsyncTask<Integer, Void, ReviewResult> {

    public interface LoadRulesCallback {
        void onLoaded(ReviewResult result);
    }

    /**
     * If the application context has been collected, doInBackground returns null and the callback
     * receives null.
     */
    public final WeakReference<Context> contextRef;
    public final ArrayList<String> rules;
    public LoadRulesCallback callback;

    public LoadRulesTask(Context context, String[] rules) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        // A null rules array gives an empty list, so no letter starts selected.
        this.rules = rules != null ? new ArrayList<>(Arrays.asList(rules)) : new ArrayList<String>();
    }

    public void setCallback(LoadRulesCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the first two columns of each row as strings, so every query passed here must select
     * at least two columns. The result is empty when the cursor is null or has no rows.
     */
    public final ArrayList<String[]> queryRows(ProgressDatabaseHelper db, String query, String[] args) {
        ArrayList<String[]> rows = new ArrayList<>();
        Cursor cursor = db.query(query, args);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    rows.add(new String[]{cursor.getString(0), cursor.getString(1)});
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return rows;
    }

    @Override
    public ReviewResult doInBackground(Integer... params) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        // Any first parameter other than 1 takes the words and phrases branch, which also needs
        // params[1] (the app) and params[2] (the subtopic).
        if (params[0] != 1) {
            return new ReviewResult(new ProgressTask(context, AppUtils.getCurrentCourseId(context)).buildReviewGroups(params[1], AppUtils.getLevelIds(context, params[1]), params[2]));
        }
        ProgressDatabaseHelper db = DatabaseManager.getInstance(context);
        String languageId = String.valueOf(AppUtils.getCurrentCourseId(context));
        ArrayList<FilterItem> topics = new ArrayList<>();

        for (String[] topic : queryRows(db, "Select MediaID, InfoS1 from Media where LanguageID = ? and TypeID = 7 order by OrderID", new String[]{languageId})) {
            ArrayList<FilterItem> letters = new ArrayList<>();
            for (String[] letter : queryRows(db, "Select MediaID, InfoS1 from Media where LanguageID = ? and TypeID = 9 and ParentMediaID = ? order by OrderID", new String[]{languageId, topic[0]})) {
                ArrayList<String> wordIds = new ArrayList<>();
                // Takes the TypeID 14 rows two levels under the letter, through its TypeID 11
                // rows; this query has no language filter.
                for (String[] word : queryRows(db, "Select MediaID, InfoS1 from Media where TypeID = 14 and ParentMediaID in (Select MediaID from Media where TypeID = 11 and ParentMediaID = ?) order by OrderID", new String[]{letter[0]})) {
                    wordIds.add(word[0]);
                }
                FilterItem item = new FilterItem(Integer.parseInt(letter[0]), letter[1], 0, wordIds.size(), 0, wordIds);
                // With rules {"12", "40"}, the letter with MediaID "12" starts selected and "13"
                // does not.
                item.setSelected(rules.contains(letter[0]));
                letters.add(item);
            }
            topics.add(new FilterItem(Integer.parseInt(topic[0]), topic[1], 0, letters.size(), 0, false, letters));
        }
        return new ReviewResult(topics);
    }

    @Override
    public void onPostExecute(ReviewResult result) {
        if (callback != null) {
            callback.onLoaded(result);
        }
    }
}
