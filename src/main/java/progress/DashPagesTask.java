/*
 * Queries an app's distinct group topics in the background and turns each one that passes the
 * topic filter into an empty DashPage, handing the list to the listener on the main thread. The
 * caller sets the listener, then executes with course id and app id; only the app id, params[1],
 * is read. The context is held only as a weak reference to the application context, so a collected
 * context yields an empty list.
 */
package progress;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.database.DatabaseManager2;
import app.database.ProgressDatabaseHelper;
import app.database.WordsDatabase;
import app.model.DashPage;
import app.util.AppUtils;

/**
 * Loads the dashboard pages of an app (2 words, 3 phrases): one page per topic that has items in
 * the app's levels, limited to the given topic ids when there are any.
 */
public class DashPagesTask extends AsyncTask<Integer, Void, ArrayList<DashPage>> {

    public interface OnPagesLoadedListener {
        void onPagesLoaded(ArrayList<DashPage> listPages);
    }

    public final WeakReference<Context> contextRef;
    public final ArrayList<Integer> topicIds;
    public OnPagesLoadedListener listener;

    public DashPagesTask(Context context, ArrayList<Integer> topicIds) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.topicIds = topicIds;
    }

    public void setOnPagesLoadedListener(OnPagesLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * params: course id, app id.
     */
    @Override
    public ArrayList<DashPage> doInBackground(Integer... params) {
        ArrayList<DashPage> pages = new ArrayList<>();
        Context context = contextRef.get();
        if (context == null) {
            return pages;
        }
        int appId = params[1];
        // App 2 reads the words database; any other id reads DatabaseManager2.
        ProgressDatabaseHelper db = appId == 2 ? WordsDatabase.getInstance(context) : DatabaseManager2.getInstance(context);
        Cursor cursor = db.query("Select TopicID from Groups where LevelID in (" + AppUtils.getLevelIds(context, appId) + ") group by TopicID", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A null or empty topicIds admits every topic; with topicIds [4] and topics 3,
                    // 4 and 5, one page results.
                    if (topicIds == null || topicIds.isEmpty() || topicIds.contains(cursor.getInt(0))) {
                        pages.add(new DashPage());
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return pages;
    }

    @Override
    public void onPostExecute(ArrayList<DashPage> pages) {
        // Without a listener the loaded pages are dropped.
        if (listener != null) {
            listener.onPagesLoaded(pages);
        }
    }
}
