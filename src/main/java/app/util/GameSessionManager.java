package app.util;

import android.content.Context;

import java.util.ArrayList;

/**
 * The placement test session (game type 11): it walks through the placement levels (words, then
 * phrases) and keeps every answer. A level counts as passed when at least PASS_PERCENT of its
 * answers were right; the test goes on to the next level only after a passed one.
 */
public class GameSessionManager {
    private static final int PASS_PERCENT = 70;
    /**
     * The placement levels in order: {app id (2 words, 3 phrases), game id (the fragment
     * wpActivity.openNextLevel opens: 208 / 302 choose-the-word), stage (the course data's
     * levels 1 and 2)}.
     */
    private static final int[][] LEVELS = {{2, 208, 1}, {2, 208, 2}, {3, 302, 1}, {3, 302, 2}};

    private static GameSessionManager instance;

    /** Answers of the session, each {app id, item id, result, level index}. */
    private final ArrayList<int[]> answers = new ArrayList<>();
    private int levelIndex;
    private int passedLevels;

    public static synchronized GameSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new GameSessionManager();
        }
        return instance;
    }

    /**
     * Starts a new placement test at its first level.
     */
    public void resetSession(Context context) {
        answers.clear();
        levelIndex = 0;
        passedLevels = 0;
    }

    public void saveAnswer(int appId, int itemId, int result) {
        answers.add(new int[]{appId, itemId, result, levelIndex});
    }

    /**
     * Scores the current level; when it was passed and another level follows, moves to that one
     * and returns true.
     */
    public boolean hasNextLevel() {
        int total = 0;
        int right = 0;

        for (int[] answer : answers) {
            if (answer[3] == levelIndex) {
                total++;
                if (answer[2] > 0) right++;
            }
        }

        boolean passed = total > 0 && right * 100 >= total * PASS_PERCENT;
        if (passed) {
            passedLevels = levelIndex + 1;
        }
        if (passed && levelIndex + 1 < LEVELS.length) {
            levelIndex++;
            return true;
        }
        return false;
    }

    /**
     * How many levels were passed in a row.
     */
    public int getResultCount() {
        return passedLevels;
    }

    public int getAppId() {
        return LEVELS[levelIndex][0];
    }

    public int getGameId() {
        return LEVELS[levelIndex][1];
    }

    /**
     * The stage of the current level when it belongs to the given app; the first stage otherwise.
     */
    public int getStageId(int appId) {
        return LEVELS[levelIndex][0] == appId ? LEVELS[levelIndex][2] : 1;
    }

    /**
     * The ids of the app's items answered with the given result (1 right, 0 wrong).
     */
    public ArrayList<Integer> getWords(int appId, int result) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int[] answer : answers) {
            if (answer[0] == appId && (answer[2] > 0 ? 1 : 0) == result && !ids.contains(answer[1])) {
                ids.add(answer[1]);
            }
        }
        return ids;
    }

    /**
     * Up to limit ids of the app's items answered wrongly.
     */
    public ArrayList<Integer> getWeakWordIds(int appId, int limit) {
        ArrayList<Integer> ids = getWords(appId, 0);
        return new ArrayList<>(ids.subList(0, Math.min(limit, ids.size())));
    }

    /**
     * Up to count ids of the app's items answered in this session, most recent first.
     */
    public ArrayList<Integer> getItemIds(int appId, int count) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = answers.size() - 1; i >= 0 && ids.size() < count; i--) {
            int[] answer = answers.get(i);
            if (answer[0] == appId && !ids.contains(answer[1])) {
                ids.add(answer[1]);
            }
        }
        return ids;
    }
}
