package app.progress3;

import app.util.AppUtils;

/**
 * Spaced review of learned words (table type 2) and phrases (3): each correct review raises the
 * cycle, and cycle n waits INTERVAL_DAYS[n] days before the item is due again. Builds the progress
 * queries run on the user database; ids come in as the comma list the callers build.
 */
public class ReviewScheduler {

    public static final int[] INTERVAL_DAYS = {1, 1, 3, 7, 14, 30};

    public static final int[] WORD_GAMES = {208, 209, 212, 213, 214};
    public static final int[] PHRASE_GAMES = {302, 303, 304, 305, 306, 307, 308, 309, 310, 311};

    public static String getTableName(int tableType) {
        return tableType == 2 ? "progressWords" : "progressPhrases";
    }

    public static int intervalDays(int cycle) {
        return INTERVAL_DAYS[Math.max(0, Math.min(cycle, INTERVAL_DAYS.length - 1))];
    }

    /**
     * 0 while the item is not due yet, otherwise how many of its intervals have passed since the
     * last correct answer (at least 1).
     */
    public int calcReviewStage(int cycle, int daysSinceCorrect) {
        return daysSinceCorrect / intervalDays(cycle);
    }

    /**
     * When an item answered correctly at correctAnswerDate falls due in this cycle.
     */
    public long calcExpiration(int cycle, long correctAnswerDate) {
        return correctAnswerDate + intervalDays(cycle) * 86400000L;
    }

    /**
     * The stored row of one item in the column order ProgressTask reads: played, best, last, their
     * iteration counterparts, correct-answer date, cycle, state, expiration, session stamp,
     * session iterations, sync bits (kept in timestamp) and learnedDay.
     */
    public String buildProgressQuery(int languageId, int tableType, int wpId) {
        return "Select gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus, iterationsPlayedStatus, iterationsBestAnswerStatus, iterationsLastAnswerStatus, "
                + "activityCorrectAnswerDate, activityCycle, activityState, activityExpiration, sessionDayStamp, sessionIterationsPlayedStatus, timestamp, learnedDay from "
                + getTableName(tableType) + " where languageID = " + languageId + " and p_WP_ID = " + wpId;
    }

    /**
     * Counts the learned items among ids whose review is due now.
     */
    public String buildDueQuery(int languageId, int tableType, String ids) {
        return "Select count() from " + getTableName(tableType) + " where languageID = " + languageId + " and p_WP_ID in (" + ids + ") and activityState != 0 and activityExpiration <= " + AppUtils.currentTimeMillis();
    }

    /**
     * One column per game the settings allow, counting the items among ids with a correct answer
     * in that game (or, with iterations, in that game's review iterations); items marked known
     * count in every game. reducedMode and a locked course leave out the same games as
     * ProgressTask.maskBits. unknownCount is the number of those items not marked known, which
     * needs no column of its own here.
     */
    public String buildReviewQuery(int languageId, int tableType, String ids, boolean reducedMode, boolean unlocked, int unknownCount, boolean iterations) {
        String column = iterations ? "iterationsBestAnswerStatus" : "gamesBestAnswerStatus";
        StringBuilder query = new StringBuilder("Select ");
        boolean first = true;
        for (int game : tableType == 2 ? WORD_GAMES : PHRASE_GAMES) {
            if (!isGameAllowed(tableType, game, reducedMode, unlocked)) {
                continue;
            }
            if (!first) {
                query.append(", ");
            }
            query.append("SUM((").append(column).append(" & ").append(AppUtils.getGameBit(tableType, game)).append(") > 0 or isKnow = 1)");
            first = false;
        }
        query.append(" from ").append(getTableName(tableType)).append(" where languageID = ").append(languageId).append(" and p_WP_ID in (").append(ids).append(")");
        return query.toString();
    }

    public static boolean isGameAllowed(int tableType, int game, boolean reducedMode, boolean unlocked) {
        if (tableType == 2) {
            return !(reducedMode && (game == 212 || game == 213)) && !(!unlocked && game == 209);
        }
        return !(reducedMode && game >= 306 && game <= 311) && !(!unlocked && game >= 304 && game <= 309 && game != 307);
    }
}
