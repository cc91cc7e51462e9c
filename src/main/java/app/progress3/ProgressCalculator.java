package app.progress3;

import android.content.Context;

import app.util.AppUtils;

/**
 * Dashboard progress of one subtopic, computed like ProgressTask computes it after a game.
 */
public class ProgressCalculator {

    /**
     * {column average, due-weighted average, due ratio} over the subtopic's items in the levels
     * of the app; all 0 when it has none.
     */
    public float[] getSubtopicProgress(Context context, int languageId, int appType, int topicId, int subtopicId) {
        ProgressTask task = new ProgressTask(context, languageId);
        return task.new ProgressCalculator().computeSyncProgress(appType, topicId, subtopicId, AppUtils.getLevelIds(context, appType));
    }
}
