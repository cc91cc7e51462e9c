/*
 * Saves finished game results into per-language progress tables and computes the statistics that
 * progress and review screens read from those tables. As an AsyncTask, doInBackground hands the
 * items list to the inner ProgressCalculator, which folds each CompletedGame into one progress
 * row: game bit masks, review cycle, expiration, session day and sync bits. onPostExecute then
 * resets the sync status for tables 2 and 3, starts a SyncTask for each, posts a MessageEvent and
 * notifies the listener. The other public methods run read-only queries for topic groups, battery
 * states, learned words and day counts. The flags that init sets (unlocked, reducedMode,
 * adultFiltered) decide which game bits count and which ids the queries include.
 */
package app.progress3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.norvotix.turkish.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.progress2.Achievement;
import app.progress2.Item;
import app.progress2.Settings2;
import app.events.MessageEvent;
import app.model.CompletedGame;
import app.util.AppPreferences;
import app.util.AppUtils;
import org.greenrobot.eventbus.EventBus;
import app.model.BatteryStateGroup;
import app.model.FilterItem;
import app.model.SubtopicGroup;
import app.model.TopicGroup;
import app.sync.SyncTask;
import app.sync2.CloudSync;
import app.sync2.FavoriteRepository;
import app.database.DatabaseManager;
import app.database.DatabaseManager2;
import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.database.WordsDatabase;
import app.model.WordProgress;
import app.events.ReloadEvent;

/**
 * Runs with no parameters and no result. The whole outcome is the rows written to the user
 * database, plus the events and sync runs started afterwards.
 */
public class ProgressTask extends AsyncTask<Void, Void, Void> {

    /**
     * unlocked starts true and notifyEvents starts true, so a task built without init keeps these
     * defaults. notifyEvents controls whether records that carry no session day stamp post a
     * ReloadEvent.
     */
    public boolean unlocked = true, reducedMode, adultFiltered = false, notifyEvents = true;
    public ArrayList<CompletedGame> items;
    public WeakReference<Context> contextRef;
    /**
     * mode 8 is the default. mode 10 switches saveProgress to updating favourite sync state and
     * starting a cloud sync. levelLimit and levelIds are read only in that mode.
     */
    public int languageId, appId, mode = 8, levelLimit;
    /**
     * Created lazily by getOrCreateCallbacks. A null value means no progress or finish callbacks
     * are sent.
     */
    public ListenerHolder callbacks;
    /**
     * Comma-separated level id list. It is pasted directly into SQL "in (...)" clauses, so it must
     * be a valid list of numbers.
     */
    public String levelIds;

    /**
     * These static accessors only read the task's fields. The inner ProgressCalculator uses them
     * to reach the outer state.
     */
    public static WeakReference getContext(ProgressTask progressTask) {
        return progressTask.contextRef;
    }

    public static boolean isAdultFiltered(ProgressTask progressTask) {
        return progressTask.adultFiltered;
    }

    public static boolean isUnlocked(ProgressTask progressTask) {
        return progressTask.unlocked;
    }

    public static boolean isReducedMode(ProgressTask progressTask) {
        return progressTask.reducedMode;
    }

    public static int getMode(ProgressTask progressTask) {
        return progressTask.mode;
    }

    public static String getLevelIds(ProgressTask progressTask) {
        return progressTask.levelIds;
    }

    public static int getLevelLimit(ProgressTask progressTask) {
        return progressTask.levelLimit;
    }

    /**
     * Delegates to maskBits. saveProgress uses it to mask both the all-games value and the stored
     * best-answer bits with the same rules.
     */
    public static int applyFilterMask(ProgressTask progressTask, int tableType, int flags) {
        return progressTask.maskBits(tableType, flags);
    }

    public static boolean isNotifyEvents(ProgressTask progressTask) {
        return progressTask.notifyEvents;
    }

    public static int getLanguageId(ProgressTask progressTask) {
        return progressTask.languageId;
    }

    public static ListenerHolder getCallbacks(ProgressTask progressTask) {
        return progressTask.callbacks;
    }

    public static int getAppId(ProgressTask progressTask) {
        return progressTask.appId;
    }

    /**
     * onProgress receives a whole percentage during saving. onFinished is called once from
     * onPostExecute.
     */
    public interface ProgressListener {
        void onFinished();
        void onProgress(int progress);
    }


    /**
     * Mutable box for the listener, so the listener can be set after the task has been created.
     */
    public static class ListenerHolder {
        public ProgressListener listener;

        public static ProgressListener getListener(ListenerHolder listenerHolder) {
            return listenerHolder.listener;
        }

        /**
         * Stores the listener and returns the same instance, so the call can be chained.
         */
        public static ProgressListener setListener(ListenerHolder listenerHolder, ProgressListener progressListener) {
            listenerHolder.listener = progressListener;
            return progressListener;
        }
    }

    /**
     *
     * @param context
     * @param languageId - current languageId to save/calculate progress
     * @param items - activities list to save
     * @param notifyEvents - whether reload events are posted for records without a session day stamp
     */
    public ProgressTask(Context context, int languageId, ArrayList<CompletedGame> items, boolean notifyEvents) {
        // This constructor does not call init. appId stays 0, unlocked stays true, reducedMode and
        // adultFiltered stay false, and mode stays 8.
        this.contextRef = new WeakReference<>(context);
        this.languageId = languageId;
        this.items = items;
        this.notifyEvents = notifyEvents;
    }

    /**
     * No items are set, so executing this task saves nothing. Use it for the query helpers only.
     */
    public ProgressTask(Context context, int languageId) {
        init(context, languageId);
    }

    /**
     * Fields are assigned before init, which only touches the context, language, appId and the
     * three flags, so these values are kept.
     */
    public ProgressTask(Context context, int languageId, ArrayList<CompletedGame> items, int mode, int levelLimit, String levelIds) {
        this.items = items;
        this.mode = mode;
        this.levelLimit = levelLimit;
        this.levelIds = levelIds;
        init(context, languageId);
    }

    public ProgressTask(Context context, int languageId, ArrayList<CompletedGame> items, int mode) {
        this.items = items;
        this.mode = mode;
        init(context, languageId);
    }

    /**
     * Reads the native language id and the settings. Returns this so construction can be chained.
     */
    public ProgressTask init(Context context, int languageId) {
        this.contextRef = new WeakReference<>(context);
        this.languageId = languageId;
        this.appId = AppUtils.getNativeLanguageId(context);
        Settings2 settings = AppPreferences.getSettings(context);
        // A words database that reports itself outdated locks the content. The other flags follow
        // from two setting values compared with 1.
        this.unlocked = !AppUtils.isWordsDatabaseOutdated(context);
        this.reducedMode = settings.getJumpStyle() == 1;
        this.adultFiltered = settings.getChannel() == 1;

        // When locked, reduced mode is switched off both in the saved settings (jump style 0) and
        // on this task, so later masking ignores it.
        if(!unlocked){
            settings.setJumpStyle(context, 0);
            reducedMode = false;
        }

        return this;
    }

    /**
     * Creates the holder on first use, so setting a listener before execute also enables
     * per-record onProgress calls.
     */
    public void setProgressListener(ProgressListener progressListener) {
        ListenerHolder.setListener(getOrCreateCallbacks(), progressListener);
    }

    /**
     * Runs on the worker thread. A null or empty items list makes saveProgress do nothing.
     */
    @Override
    public Void doInBackground(Void... params) {
        new ProgressCalculator().saveProgress(this.items);
        return null;
    }

    /**
     * Runs on the main thread after saving finishes. The context comes from a weak reference and
     * is read again for each call.
     */
    @Override
    public void onPostExecute(Void object) {
        // Status types 2 and 3 are set to false for this language before the two sync runs below
        // are started.
        AppPreferences.setSynchronizationStatus(contextRef.get(), languageId, 2, false);
        AppPreferences.setSynchronizationStatus(contextRef.get(), languageId, 3, false);
        // Each SyncTask receives the language id, a type (2 or 3) and the value 3 as its integer
        // parameters.
        new SyncTask(contextRef.get()).execute(new Integer[]{languageId, 2, 3});
        new SyncTask(contextRef.get()).execute(new Integer[]{languageId, 3, 3});
        // Posted on the default EventBus before the listener is notified.
        EventBus.getDefault().post(new MessageEvent(16));
        // Only the holder is checked for null. The listener inside it is called directly.
        if (this.callbacks != null) {
            ListenerHolder.getListener(this.callbacks).onFinished();
        }
    }

    /**
     * Returns the progress value stored in totalProgress for this course/app pair. Returns 0 when
     * there is no row, the cursor is null, or the query throws.
     */
    public final float getProgress(int course, int app) {
        float result = 0.0f;
        try {
            Cursor cursor = UserDataDatabase.getInstance(contextRef.get()).query("Select progress from totalProgress where course = " + course + " and app = " + app);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getFloat(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Clears game bits from flags that are not playable under the current flags. tableType 2 uses
     * games 209, 212 and 213; other table types use the 304 to 311 set. Both the reduced and
     * locked masks can apply at once.
     */
    public final int maskBits(int tableType, int flags) {
        // For example, with reducedMode true and unlocked true on table 2, only the bits of games
        // 212 and 213 are cleared. The bit for 209 stays set.
        if (tableType == 2) {
            if (this.reducedMode) {
                flags = (flags & ~AppUtils.getGameBit(tableType, 212)) & ~AppUtils.getGameBit(tableType, 213);
            }
            if (!this.unlocked) {
                flags = flags & ~AppUtils.getGameBit(tableType, 209);
            }
        } else {
            if (this.reducedMode) {
                flags = (((((flags
                        & ~AppUtils.getGameBit(tableType, 306))
                        & ~AppUtils.getGameBit(tableType, 311))
                        & ~AppUtils.getGameBit(tableType, 308))
                        & ~AppUtils.getGameBit(tableType, 309))
                        & ~AppUtils.getGameBit(tableType, 307))
                        & ~AppUtils.getGameBit(tableType, 310);
            }
            if (!this.unlocked) {
                flags = (((flags
                        & ~AppUtils.getGameBit(tableType, 304))
                        & ~AppUtils.getGameBit(tableType, 306))
                        & ~AppUtils.getGameBit(tableType, 305)
                        & ~AppUtils.getGameBit(tableType, 309))
                        & ~AppUtils.getGameBit(tableType, 308);
            }
        }
        // In the default mode, when countSameTypeItems returns exactly 1, the first game of the
        // table's set is also masked out. A return of -1 (no items) leaves flags unchanged.
        if (this.mode == 8 && countSameTypeItems() == 1) {
            return flags & ~AppUtils.getGameBit(tableType, tableType == 2 ? 209 : 304);
        }
        return flags;
    }

    /**
     * Counts items whose alt game id equals the first item's game id. When the first game id is
     * 216 or 312, every item counts. For example, three items starting with game 216 give 3.
     */
    public final int countSameTypeItems() {
        // -1 means there are no items. maskBits treats this the same as any count other than 1.
        if (this.items == null || this.items.isEmpty()) {
            return -1;
        }
        int count = 0;
        int gameId = this.items.get(0).getGameId();
        for (CompletedGame activity : this.items) {
            // The first item matches itself only when its own alt id equals its game id.
            if (activity.getAltGameId() == gameId || gameId == 216 || gameId == 312) {
                count++;
            }
        }
        return count;
    }


    /**
     * Returns the review stage of the last row that has a non-zero correct-answer date. Returns 0
     * when there is no such row or the query fails.
     */
    public final int scoreActivity(int tableId, int p_WP_ID) {
        int stage = 0;

        try{
            long current = AppUtils.currentTimeMillis();
            String query = "Select activityCorrectAnswerDate, activityCycle " +
                    "from " + ReviewScheduler.getTableName(tableId) +
                    " where languageID = " + languageId +
                    " and p_WP_ID = " + p_WP_ID;
            Cursor cursor = UserDataDatabase.getInstance(contextRef.get()).query(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // A date of 0 means the item has never been answered correctly, so no
                        // stage is computed and the earlier result stays.
                        if (cursor.getLong(0) != 0) {
                            ReviewScheduler scheduler = new ReviewScheduler();
                            long activityTimestamp = current - cursor.getLong(0);
                            // Whole days, truncated. 36 hours elapsed gives 1 day, and 23 hours
                            // gives 0.
                            long daysInActivity = activityTimestamp / (1000 * 60 * 60 * 24);
                            stage = (int) scheduler.calcReviewStage(cursor.getInt(1), (int)daysInActivity);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

        }catch (Exception e){

        }

        return stage;

    }

    /**
     * Averages every column of the first row returned by the review query. The stage score is
     * looked up only when that average reaches 1.
     */
    public WordProgress computeStats(int p_WP_ID, int tableId) {
        float result = 0;
        WordProgress wordProgress = new WordProgress(0, 0);
        try{

            String text = new ReviewScheduler().buildReviewQuery(languageId, tableId, String.valueOf(p_WP_ID), reducedMode, unlocked, 1, false);
            Cursor cursor = UserDataDatabase.getInstance(contextRef.get()).query(text);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The number of columns is decided by ReviewScheduler.buildReviewQuery. Each
                    // column adds equally to the average.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        result += cursor.getFloat(i);
                    }
                    // Rows after the first are ignored. For example, columns 1, 1 and 0.5 give an
                    // average of 0.833.
                    wordProgress.setAverage(result / (float) cursor.getColumnCount());
                }
                cursor.close();
            }

            // Below 1, the score stays at the 0 set by the WordProgress constructor.
            if(wordProgress.getAverage() >= 1){
                wordProgress.setScore(scoreActivity(tableId, p_WP_ID));
            }


        }catch (Exception e){

        }


        return wordProgress;
    }

    /**
     * Returns an Item whose name is the id list and whose weight comes from queryWeightedItem. The
     * list holds in-review ids that also belong to a group on one of levelIds.
     */
    public final Item buildPresentationQuery(int tableId, String levelIds) {
        // An id is in review when its state is non-zero, its cycle is positive, and it is not
        // marked known.
        String presQuery = "Select p_WP_ID from " + ReviewScheduler.getTableName(tableId) + " where languageID = " + languageId + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
        Item wpIds = AppUtils.queryItemIds(contextRef.get(), presQuery);
        String tableName = tableId == 2 ? "Words" : "Phrases";
        String idColumn = tableId == 2 ? "WordID" : "PhraseID";
        // Walks from content ids through Presentations, GroupRelations and Groups, so only ids
        // with a presentation in a group on the given levels remain.
        String text = "Select " + idColumn + " from " + tableName + " where " + idColumn
                + " in (Select " + idColumn + " from Presentations where " + "PresentationID"
                + " in (Select " + "PresentationID" + " from " + "GroupRelations" + " where " + "PresentationID"
                + " in (Select " + "PresentationID" + " from " + "Presentations" + " where " + idColumn
                + " in (" + wpIds.getName() + ")) and " + "GroupID" + " in (Select " + "GroupID" + " from "
                + "Groups" + " where " + "LevelID" + " in (" + levelIds + "))))";
        // The callers use the name in an "in (...)" clause and the weight as the denominator of
        // their ratios.
        return AppUtils.queryWeightedItem(contextRef.get(), tableId, text);
    }

    /**
     * Returns the share of the level's in-review ids whose stage is 0. Returns -1 when the weight
     * is 0 or any step throws.
     */
    public float getLearnedRatio(int tableId, String levelIds) {
        float foreignPresentation = 0.0f;
        try {
            String query;
            Item item = buildPresentationQuery(tableId, levelIds);
            // Both the second query and the division need a positive weight. Otherwise control
            // falls through to -1.
            if (item.getWeight() > 0) {
                query = "Select p_WP_ID, activityCorrectAnswerDate, activityCycle from " + ReviewScheduler.getTableName(tableId) + " where languageID = " + languageId + " and p_WP_ID in (" + item.getName() + ")";
                Cursor cursor = UserDataDatabase.getInstance(contextRef.get()).query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        long current = AppUtils.currentTimeMillis();
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            if (cursor.getInt(1) != 0) {
                                ReviewScheduler scheduler = new ReviewScheduler();
                                long activityTimestamp = current - cursor.getLong(1);
                                long daysInActivity = activityTimestamp / (1000 * 60 * 60 * 24);
                                int stage = (int) scheduler.calcReviewStage(cursor.getInt(2), (int) daysInActivity);
                                StringBuilder append = new StringBuilder().append(current).append(" ").append(cursor.getLong(1)).append("  ").append(daysInActivity).append(" ").append(stage);
                                // For example, with weight 4 and one row at stage 0, the method
                                // returns 0.25.
                                if (stage == 0) {
                                    foreignPresentation += 1.0f;
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
            if (item.getWeight() > 0.0f) {
                return foreignPresentation / item.getWeight();
            }
        } catch (Exception e) {
        }
        // Reached when the weight is not positive or an exception is caught.
        return -1.0f;
    }

    /**
     * Returns the existing holder or creates and stores one, so repeated calls share the same
     * holder.
     */
    public final ListenerHolder getOrCreateCallbacks() {
        if (this.callbacks != null) {
            return this.callbacks;
        }
        ListenerHolder listenerHolder = new ListenerHolder();
        this.callbacks = listenerHolder;
        return listenerHolder;
    }

    /**
     * Sorts the level's in-review ids into four groups by review stage. Empty groups are left out.
     * The result is ordered from stage 1 to stage 4.
     */
    public ArrayList<BatteryStateGroup> buildBatteryStates(int tableId, String levelIds) {
        long current = AppUtils.currentTimeMillis();
        ArrayList<BatteryStateGroup> states = new ArrayList<>();
        ArrayList<String> discharged = new ArrayList<>();
        ArrayList<String> halfCharged = new ArrayList<>();
        ArrayList<String> mostlyCharged = new ArrayList<>();
        ArrayList<String> fullCharged = new ArrayList<>();
        ProgressDatabaseHelper database = UserDataDatabase.getInstance(contextRef.get());
        Item item = buildPresentationQuery(tableId, levelIds);
        try {
            String query = "Select p_WP_ID, activityCorrectAnswerDate, activityCycle, activityState from " + ReviewScheduler.getTableName(tableId) + " where languageID = " + languageId + " and p_WP_ID in (" + item.getName() + ")";
            Cursor cursor = database.query(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Rows with no correct-answer date or with state 2 are skipped.
                        if (!(cursor.getInt(1) == 0 || cursor.getInt(3) == 2)) {
                            ReviewScheduler reviewScheduler = new ReviewScheduler();
                            long activityCorrectAnswerDate = cursor.getLong(1);
                            int activityCycle = cursor.getInt(2);
                            long daysInActivity = (current - activityCorrectAnswerDate) / 86400000;
                            int stage = (int) reviewScheduler.calcReviewStage(activityCycle, (int) daysInActivity);
                            StringBuilder append = new StringBuilder().append(current).append(" ").append(activityCorrectAnswerDate).append(" ").append(activityCycle).append(" ").append(daysInActivity).append(" ").append(stage);
                            // Stages outside 1 to 4 are not placed in any group.
                            switch (stage) {
                                case 1:
                                    discharged.add(cursor.getString(0));
                                    break;
                                case 2:
                                    halfCharged.add(cursor.getString(0));
                                    break;
                                case 3:
                                    mostlyCharged.add(cursor.getString(0));
                                    break;
                                case 4:
                                    fullCharged.add(cursor.getString(0));
                                    break;
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ignored){}
        // Group ids 3, 4 and 5 use the same format string with "1", "2" and "3" as the argument.
        // Stage 4 uses a separate string under id 6.
        if (discharged.size() > 0) {
            states.add(new BatteryStateGroup(3, contextRef.get().getResources().getString(R.string.battery_state_passive, "1"), discharged, false));
        }
        if (halfCharged.size() > 0) {
            states.add(new BatteryStateGroup(4, contextRef.get().getResources().getString(R.string.battery_state_passive, "2"), halfCharged, false));
        }
        if (mostlyCharged.size() > 0) {
            states.add(new BatteryStateGroup(5, contextRef.get().getResources().getString(R.string.battery_state_passive, "3"), mostlyCharged, false));
        }
        if (fullCharged.size() > 0) {
            states.add(new BatteryStateGroup(6, contextRef.get().getResources().getString(R.string.battery_state_passive_discharged), fullCharged, false));
        }
        return states;
    }

    /**
     * Builds an expandable topic-to-subtopic tree of ids for one review filter. filterType 8 keeps
     * words that have a non-empty prefix, 4 and 5 keep rows missing an answer bit for some game,
     * and other values use in-review rows.
     */
    public ArrayList<FilterItem> buildReviewGroups(int tableId, String levelIds, int filterType) {
        ArrayList<FilterItem> groups = new ArrayList<>();
        Settings2 settings = AppPreferences.getSettings(contextRef.get());
        // The game list depends on the table, the filter and the current jump style. Its stars
        // values are turned into game bits in the checks below.
        ArrayList<Achievement> achievements = AppUtils.getGames(contextRef.get(), AppUtils.getNativeLanguageId(contextRef.get()), tableId, 9, filterType, settings.getJumpStyle(), 3);
        try {
            ArrayList<TopicGroup> topics = loadTopics(tableId, levelIds);
            for (TopicGroup topic : topics) {
                int topicCount = 0;
                ArrayList<FilterItem> children = new ArrayList<>();
                for (SubtopicGroup subtopic : topic.getSubtopics()) {
                    if (!subtopic.getItems().isEmpty()) {
                        String[] strIds = new String[subtopic.getItems().size()];
                        // Arrays.toString gives "[a, b]". Replacing the brackets gives "(a, b)",
                        // which the queries and loadWordIds use as an SQL list.
                        String wpIds = Arrays.toString((String[]) subtopic.getItems().toArray(strIds));
                        wpIds = wpIds.replace("[", "(").replace("]", ")");
                        // Words with a prefix are taken from the content database, not from
                        // progress rows.
                        if (filterType == 8) {
                            ArrayList<String> words = loadWordIds(wpIds);
                            if (!words.isEmpty()) {
                                topicCount += words.size();
                                children.add(new FilterItem(subtopic.getId(), subtopic.getName(), subtopic.getIconRes(), words.size(), 0, words));
                            }
                        } else {
                            ArrayList<String> wpIdsList;
                            String query;
                            ProgressDatabaseHelper database = UserDataDatabase.getInstance(contextRef.get());
                            // filterType 4: rows that were never started (state 0, cycle 0) and
                            // are not known.
                            if (filterType == 4) {
                                query = "Select p_WP_ID, gamesBestAnswerStatus, gamesLastAnswerStatus from " + ReviewScheduler.getTableName(tableId) + " where languageID = " + languageId + " and p_WP_ID in " + wpIds + " and activityState == 0 and activityCycle == 0 and isKnow != 1";
                            } else if (filterType == 5) {
                                // filterType 5: rows where at least one played game is not among
                                // the last answer bits.
                                query = "Select p_WP_ID, gamesBestAnswerStatus, gamesLastAnswerStatus from " + ReviewScheduler.getTableName(tableId) + " where languageID = " + languageId + " and p_WP_ID in " + wpIds + " and (gamesPlayedStatus - gamesLastAnswerStatus) > 0 and isKnow != 1";
                            } else {
                                // Any other filter: in-review rows. Only the id column is
                                // selected.
                                query = "Select p_WP_ID from " + ReviewScheduler.getTableName(tableId) + " where languageID = " + languageId + " and p_WP_ID in " + wpIds + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
                            }
                            new StringBuilder().append(tableId).append(" ").append(query);
                            Cursor cursor = database.query(query);
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    wpIdsList = new ArrayList<>();
                                    cursor.moveToFirst();
                                    while (!cursor.isAfterLast()) {
                                        // Filter 6 keeps every row. Filters 4 and 5 keep a row
                                        // when any game has its bit clear in the best-answer or
                                        // last-answer mask.
                                        if (filterType != 6) {
                                            int bestAnswer = cursor.getInt(1);
                                            int lastAnswer = cursor.getInt(2);
                                            for (Achievement badge : achievements) {
                                                int gameId = AppUtils.getGameBit(tableId, badge.getStars());
                                                // For example, with filter 4, a best mask of 0b0101
                                                // and a game bit of 0b0010, fail is true and the row
                                                // is kept.
                                                boolean fail = filterType == 4 && (bestAnswer & gameId) == 0;
                                                boolean last = filterType == 5 && (lastAnswer & gameId) == 0;
                                                // toString never returns null, so fail or last
                                                // decides the branch. break stops after the first
                                                // matching game, so each row is added once.
                                                if (new StringBuilder().append("wp: ").append(cursor.getInt(0)).append(", game: ").append(badge.getStars()).append(", bit: ").append(gameId).append(", c1: ").append(fail).append(", c2: ").append(last).append(", best: ").append(bestAnswer).append(", last: ").append(lastAnswer).toString() != null && (fail || last)) {
                                                    wpIdsList.add(cursor.getString(0));
                                                    break;
                                                }
                                            }
                                        } else {
                                            wpIdsList.add(cursor.getString(0));
                                        }
                                        cursor.moveToNext();
                                    }
                                    if (!wpIdsList.isEmpty()) {
                                        topicCount += wpIdsList.size();
                                        children.add(new FilterItem(subtopic.getId(), subtopic.getName(), subtopic.getIconRes(), wpIdsList.size(), 0, wpIdsList));
                                    }
                                }
                                cursor.close();
                            }
                        }
                    }
                }
                if (!children.isEmpty()) {
                    groups.add(new FilterItem(topic.getId(), topic.getName(), topic.getIconRes(), topicCount, 0, false, children));
                }
            }
        } catch (Exception e) {
        }
        // When the tree holds exactly one topic with one subtopic, it starts expanded and both
        // levels get state 1.
        if (groups.size() == 1 && groups.get(0).getChildren().size() == 1) {
            groups.get(0).setExpanded(true);
            groups.get(0).setState(1);
            ((FilterItem) groups.get(0).getChildren().get(0)).setState(1);
        }
        return groups;
    }


    /**
     * Loads each topic name in the native language. Each topic gets its subtopics on levelIds, and
     * each subtopic gets its list of presentation content ids. Topics without subtopics are
     * dropped; subtopics with empty lists are kept.
     */
    public final ArrayList<TopicGroup> loadTopics(int tableId, String levelIds) {
        ArrayList<TopicGroup> groups = new ArrayList<>();
        String wpField = tableId == 2 ? "WordID" : "PhraseID";
        int nativeLanguageId = AppUtils.getNativeLanguageId(contextRef.get());
        // Topics are deduplicated by TopicID before the join with translations.
        String text = "Select a.TopicID, b.LanguageTranslation from (Select TopicID from Topics group by TopicID) as a Join TopicTranslations as b on b.TopicID = a.TopicID and LanguageID = " + nativeLanguageId;
        ProgressDatabaseHelper database = AppUtils.getProgressDatabase(contextRef.get(), tableId);
        Cursor cursor = database.query(text);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int topicId = cursor.getInt(0);
                    String topicName = cursor.getString(1);
                    // The icon is found by resource name, for example "d_words_top_3" for topic 3
                    // of table 2 and "d_ph_top_3" otherwise.
                    int topicIcon = AppUtils.getDrawableId(contextRef.get(), "d_" + (tableId == 2 ? "words" : "ph") + "_top_" + topicId);
                    ArrayList<SubtopicGroup> subtopics = new ArrayList<>();

                    // Only subtopics that have a group on one of levelIds and a translation in the
                    // native language are listed.
                    Cursor cursor1 = database.query("Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in (" + levelIds + ") group by SubtopicID) as sub Join SubtopicTranslations as tr on LanguageID = " + nativeLanguageId + " and sub.SubtopicID = tr.SubtopicID");
                    if (cursor1 != null) {
                        if (cursor1.getCount() > 0) {
                            cursor1.moveToFirst();
                            while (!cursor1.isAfterLast()) {
                                int subtopicId = cursor1.getInt(0);
                                String subtopicName = cursor1.getString(1);
                                int subtopicIcon = AppUtils.getDrawableId(contextRef.get(), "d_" + (tableId == 2 ? "words" : "ph") + "_sub_" + subtopicId);
                                ArrayList<String> presIds = new ArrayList<>();
                                // A presentation counts when its group matches the level list, the
                                // topic and the subtopic.
                                Cursor cursor2 = database.query("Select " + wpField + " from Presentations where PresentationID in (Select " + AppUtils.getPresentationColumn() + " from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levelIds + ") and TopicID = " + topicId + " and SubtopicID = " + subtopicId + "))");
                                if (cursor2 != null) {
                                    if (cursor2.getCount() > 0) {
                                        cursor2.moveToFirst();
                                        while (!cursor2.isAfterLast()) {
                                            presIds.add(cursor2.getString(0));
                                            cursor2.moveToNext();
                                        }
                                    }
                                    cursor2.close();
                                }
                                subtopics.add(new SubtopicGroup(subtopicId, subtopicName, subtopicIcon, presIds));
                                cursor1.moveToNext();
                            }
                        }
                        cursor1.close();
                    }
                    // A topic whose subtopic query returned no rows is not added to the result.
                    if (!subtopics.isEmpty()) {
                        groups.add(new TopicGroup(topicId, topicName, topicIcon, subtopics));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return groups;
    }

    /**
     * Returns the progress ids of one table that were learned inside a time window and belong to
     * one of levelIds. The window is chosen by type. Type 8 accepts any non-zero learned day.
     */
    public ArrayList<String> findLearnedWords(int tableId, int type, String levelIds) {
        // The calendar starts at AppUtils.getCurrentDayTime(), and the cases below move it back.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(AppUtils.getCurrentDayTime());
        ArrayList<String> result = new ArrayList<>();
        long endTime = AppUtils.currentTimeMillis();
        try {
            // Calendar field 5 is DAY_OF_MONTH, 4 is WEEK_OF_MONTH and 2 is MONTH. So types 2 to 7
            // go back 3 days, 1 week, 2 weeks, 1 month, 3 months and 6 months. Type 1 keeps the
            // starting time.
            switch (type) {
                case 1:
                    calendar.setTimeInMillis(AppUtils.getCurrentDayTime());
                    break;
                case 2:
                    calendar.add(5, -3);
                    break;
                case 3:
                    calendar.add(4, -1);
                    break;
                case 4:
                    calendar.add(4, -2);
                    break;
                case 5:
                    calendar.add(2, -1);
                    break;
                case 6:
                    calendar.add(2, -3);
                    break;
                case 7:
                    calendar.add(2, -6);
                    break;
            }
            long startTime = calendar.getTimeInMillis();
            // The window is [startTime, now). Only in-review rows that are not known are included.
            String query = "Select p_WP_ID from " + ReviewScheduler.getTableName(tableId) +
                    " where " + "languageID" + " = " + languageId + " and " +
                    (type == 8 ? "learnedDay != 0 " : "learnedDay >= " + startTime + " and learnedDay < " + endTime)
                    + " and " + "activityState" + " != " + 0 + " and " + "activityCycle" + " > 0 and " + "isKnow" + " != 1";
            new StringBuilder().append(type).append(" ").append(tableId).append(" query1. ").append(query);
            ProgressDatabaseHelper database = UserDataDatabase.getInstance(contextRef.get());
            Cursor cursor = database.query(query);
            String pIds = "";
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Builds "a, b, c" by adding ", " after every row except the last.
                        pIds = pIds + cursor.getString(0);
                        if (!cursor.isLast()) {
                            pIds = pIds + ", ";
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            // An empty first list skips both later steps and returns an empty result.
            if (!pIds.isEmpty()) {
                String wordsQuery = (tableId == 2) ? "WordID" : "PhraseID";
                query = "SELECT " + wordsQuery + " FROM (Groups INNER JOIN GroupRelations ON Groups.GroupID = GroupRelations.GroupID) INNER JOIN Presentations ON GroupRelations.PresentationID = Presentations.PresentationID WHERE (((" + wordsQuery + ") In (" + pIds + ")) AND ((LevelID) In (" + levelIds + ")));";
                new StringBuilder().append(tableId).append(" query2. ").append(query);
                // Level membership is checked in the content database: WordsDatabase for table 2,
                // DatabaseManager2 otherwise.
                cursor = (tableId == 2 ? WordsDatabase.getInstance(contextRef.get()) : DatabaseManager2.getInstance(contextRef.get())).query(query);
                pIds = "";
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            pIds = pIds + cursor.getString(0);
                            if (!cursor.isLast()) {
                                pIds = pIds + ", ";
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                // The final query runs against the progress table again, so only ids that have a
                // row for this language are returned.
                if (!pIds.isEmpty()) {
                    query = "Select p_WP_ID from " + ReviewScheduler.getTableName(tableId) + " where languageID = " + languageId + " and p_WP_ID in (" + pIds + ")";
                    new StringBuilder().append(tableId).append(" query3. ").append(query);
                    cursor = database.query(query);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                result.add(cursor.getString(0));
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Averages the three stored progress values over the modes that are enabled for the table. The
     * sum is divided only when it is positive.
     */
    public float averageProgress(int tableId) {
        float normal = getProgress(tableId, 1);
        float reverse = getProgress(tableId, 2);
        float studyMode = getProgress(tableId, 3);
        float result = 0;
        // count starts at 1 for the normal mode and is set to 0 when that mode is disabled. The
        // other two modes add 1 each.
        int count = 1;
        if(AppUtils.isProgressEnabled(contextRef.get(), 1, tableId)){
            result += normal;
        }else{
            count = 0;
        }
        if(AppUtils.isProgressEnabled(contextRef.get(), 2, tableId)){
            result += reverse;
            count++;
        }
        if(AppUtils.isProgressEnabled(contextRef.get(), 3, tableId)){
            result += studyMode;
            count++;
        }

        // For example, normal 0.6 and reverse 0.2 with study mode disabled give 0.8 / 2 = 0.4.
        // With every mode disabled, the sum stays 0 and no division by 0 happens.
        if(result > 0){
            result = result / (float)count;
        }

        new StringBuilder().append("progressAlphabet normal: ").append(tableId).append(" ").append(normal).append(" ").append(reverse).append(" ").append(studyMode).append(" ").append(result);
        return result;
    }

    /**
     * Returns {distinct learned days, learned items} for one table and this language. The query
     * groups by item and orders by learned day, so rows from the same day are adjacent.
     */
    public int[] countLearnedDays(int tableType) {
        int[] result = new int[2];
        try {
            ProgressDatabaseHelper learnDatabase = UserDataDatabase.getInstance(contextRef.get());
            // The content database with this name is attached around the query and detached
            // afterwards, because the joined Groups and Presentations tables come from it.
            String subDatabase = "FEL_" + (tableType == 2 ? "Words" : "Phrases");
            String query = "SELECT learnedDay    FROM Groups AS g    LEFT JOIN GroupRelations AS gr ON g.GroupID = gr.GroupID    LEFT JOIN Presentations AS p ON p.PresentationID = gr.PresentationID    LEFT JOIN " +
                    (tableType == 2 ? "progressWords" : "progressPhrases") + " AS i ON i.p_WP_ID = p." +
                    (tableType == 2 ? "WordID" : "PhraseID") + "    WHERE languageID = " + languageId + " and activityState != 0 AND activityCycle != 0    and learnedDay != 0 group by p_WP_ID    ORDER BY learnedDay ASC";
            new StringBuilder().append("1: ").append(query);
            learnDatabase.attachDatabase(contextRef.get(), subDatabase);
            Cursor cursor = learnDatabase.query(query);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // result[1] is the number of grouped rows, meaning items with a non-zero
                    // learned day.
                    result[1] = cursor.getCount();
                    long buffer = 0;
                    long timestamp = 0;
                    Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    try {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            timestamp = cursor.getLong(0);
                            // Formatting to yyyy-MM-dd and parsing it back drops the time of day.
                            // Timestamps from the same calendar day then compare equal.
                            String time = timeFormatter.format(new Date(timestamp));
                            calendar.setTime(timeFormatter.parse(time));
                            long savedTime = calendar.getTimeInMillis();
                            // A new day is counted whenever the truncated day changes. For
                            // example, days A, A, B give 2.
                            if (buffer != savedTime) {
                                result[0] = result[0] + 1;
                            }
                            buffer = savedTime;
                            cursor.moveToNext();
                        }
                    } catch (Exception e) {
                    }
                }
                cursor.close();
            }
            learnDatabase.detachDatabase(contextRef.get(), subDatabase);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns {days, completed subtopics} for one game. A subtopic counts as completed when its
     * summed progress is at least 1. Days counts the distinct calendar days of those completions
     * in time order.
     */
    public int[] countProgressDays(int gameId) {
        int days = 0;
        int games = 0;
        long timestamp;
        ProgressDatabaseHelper progressDatabase = UserDataDatabase.getInstance(contextRef.get());
        // Collects child media ids of this language's type-5 media whose InfoN1 equals gameId.
        // These ids are used as the TopicID list in progressAbc.
        Cursor cursor = DatabaseManager.getInstance(contextRef.get()).query("Select MediaID from Media where ParentMediaID in (Select MediaID from Media where languageID = " + languageId + " and TypeID = " + 5 + " and InfoN1 = " + gameId + ")");
        String ids = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ids = ids + cursor.getString(0);
                    if (!cursor.isLast()) {
                        ids = ids + ", ";
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // Rows are grouped by subtopic and ordered by DataTime, so equal days follow each other
        // for the day counter below.
        cursor = progressDatabase.query("SELECT SubtopicID, SUM(Progress), DataTime from progressAbc where languageID = " + languageId + " and DataTime > 0 and TopicID in (" + ids + ") group by SubtopicID order by DataTime ASC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                timestamp = 0;
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Subtopics with summed progress below 1 add nothing to days or games.
                        if (cursor.getFloat(1) >= 1) {
                            String time = timeFormatter.format(new Date(cursor.getLong(2)));
                            calendar.setTime(timeFormatter.parse(time));
                            long savedTime = calendar.getTimeInMillis();
                            // For example, completions on days A, A, B give days 2 and games 3.
                            if (timestamp != savedTime) {
                                days++;
                            }
                            games++;
                            timestamp = savedTime;
                        }
                        cursor.moveToNext();
                    }
                } catch (Exception e) {
                }
            }
            cursor.close();
        }
        return new int[]{days, games};
    }

    /**
     * Returns the ids from presIds whose translation in the current course has a non-empty Prefix.
     * presIds must already be wrapped in parentheses, because the query adds none.
     */
    public final ArrayList<String> loadWordIds(String presIds) {
        ArrayList<String> wpIds = new ArrayList<>();
        ProgressDatabaseHelper wordsDatabase = WordsDatabase.getInstance(contextRef.get());
        // The database named "Words_" plus the course id is attached under that same name and
        // queried through it.
        String subDatabase = "Words_" + AppUtils.getCurrentCourseId(contextRef.get());
        wordsDatabase.attachDatabase(contextRef.get(), subDatabase);
        String query = "Select WordID from " + subDatabase + ".WordTranslations where LanguageID = " + AppUtils.getCurrentCourseId(contextRef.get()) + " and WordID in " + presIds + " and length(Prefix) > 0";
        new StringBuilder().append(presIds).append(" | ").append(query);
        Cursor cursor = wordsDatabase.query(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    wpIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return wpIds;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        cancel(true);
    }

    /**
     * Inner class, so each method reads the enclosing task's languageId, appId, contextRef and
     * flags. It inherits calcReviewStage and the query builders from ReviewScheduler.
     */
    public class ProgressCalculator extends ReviewScheduler {

        /**
         * Counts the rows for presIds that are not marked known, across all languages. Returns 0
         * on error or when there is no row.
         */
        public final int countUnknown(int tableType, ProgressDatabaseHelper database, String presIds) {
            int count = 0;
            try {
                String query = "Select Count(p_WP_ID) from " + ReviewScheduler.getTableName(tableType) + " where isKnow != 1 and p_WP_ID in (" + presIds + ")";
                Cursor cursor = database.query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        count = cursor.getInt(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }
            return count;
        }

        /**
         * Returns averageRatio scaled by the share of due ids. The query must return the
         * correct-answer date, cycle and state, in that order.
         */
        public final float weightedDueRatio(ProgressDatabaseHelper database, String query, float totalWeight, float averageRatio) {
            try {
                Cursor cursor = database.query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        // Ids that have no row count as due from the start. For example, weight 10
                        // with 4 rows gives a starting value of 6.
                        float dueCount = totalWeight - (float) cursor.getCount();
                        long currentTime = AppUtils.currentTimeMillis();
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            int daysSinceReview = (int) ((currentTime - cursor.getLong(0)) / 86400000);
                            int stage = (int) calcReviewStage(cursor.getInt(1), daysSinceReview);
                            // A row is also due at stage 0 or in state 2. Continuing the example,
                            // one such row gives 7 and the result averageRatio × 0.7.
                            if (stage == 0 || cursor.getInt(2) == 2) {
                                dueCount += 1.0f;
                            }
                            cursor.moveToNext();
                        }
                        cursor.close();
                        return averageRatio * (dueCount / totalWeight);
                    }
                    cursor.close();
                    // An empty result leaves the ratio unchanged, while a null cursor or an
                    // exception gives 0.
                    return averageRatio;
                }
            } catch (Exception ignored) {
            }
            return 0.0f;
        }

        /**
         * Returns the share of ids marked known for this language. When knownPresIds is null, it
         * first builds the subtopic's id list and weight and replaces the totalWeight argument
         * with that weight.
         */
        public final float ratioKnown(int tableType, ProgressDatabaseHelper database, String levelIds, int topicId, int subtopicId, float totalWeight, String knownPresIds) {
            if (database == null) {
                database = UserDataDatabase.getInstance(contextRef.get());
            }
            float averageKnown = 0.0f;
            try {
                if (knownPresIds == null) {
                    String text;
                    // Only ids that have a translation in the appId database count, and the adult
                    // filter can remove more ids.
                    String foreignLang = tableType == 2 ? "Words_" + appId + ".WordTranslations" : "Phrases_" + appId + ".PhraseTranslations";
                    String wpField = tableType == 2 ? "WordID" : "PhraseID";
                    text = "Select a." + wpField + " from (Select " + wpField + " from Presentations where PresentationID in (Select " + AppUtils.getPresentationColumn() + " from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levelIds + ") and TopicID = " + topicId + " and SubtopicID = " + subtopicId + "))) as a Join " + foreignLang + " as b on b." + wpField + " = a." + wpField + (ProgressTask.isAdultFiltered(ProgressTask.this) ?
                            " AND a." + wpField + " in (Select " + wpField + " from " + (tableType == 2 ? "Words" : "Phrases") + " where " + wpField + " = a." + wpField + " and Adult != 1)"
                            : "");
                    Item knownItem = AppUtils.queryWeightedItem(contextRef.get(), tableType, text);
                    // The weight computed here replaces the value passed in. A weight of 0 makes
                    // the division below give NaN or infinity, which is not checked.
                    totalWeight = knownItem.getWeight();
                    knownPresIds = knownItem.getName();
                    new StringBuilder().append("roeuihvujrkevr").append(tableType);
                }
                String text = "Select count() from " + ReviewScheduler.getTableName(tableType) + " where languageID = " + ProgressTask.this.languageId + " and p_WP_ID in(" + knownPresIds + ")" + " and " + "isKnow" + " = " + 1 + " ";
                Cursor cursor = database.query(text);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // For example, 3 known rows out of a weight of 12 give 0.25.
                        averageKnown = ((float) cursor.getInt(0)) / totalWeight;
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }
            return averageKnown;
        }

        /**
         * Returns the first column of the first row divided by totalWeight, or 0 when there is no
         * row or an error occurs.
         */
        public final float firstColumnRatio(ProgressDatabaseHelper database, String query, float totalWeight) {
            float ratio = 0.0F;
            try {
                Cursor cursor = database.query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        ratio = cursor.getFloat(0) / totalWeight;
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }
            return ratio;
        }

        /**
         * Divides each column of the first row by totalWeight and averages the results. For
         * example, columns 3 and 6 with weight 6 give (0.5 + 1) / 2 = 0.75.
         */
        public final float averageColumns(ProgressDatabaseHelper database, String query, float totalWeight) {
            float total2 = 0;
            try {
                Cursor cursor = database.query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int columns = cursor.getColumnCount();
                        float sum = 0;
                        for (int col = 0; col < columns; col++) {
                            sum += cursor.getFloat(col) / totalWeight;
                        }
                        total2 = sum / (float) columns;
                    } else {
                        Log.e("djfkbnaskoireun", "cursor.getCount() < 0");
                    }
                    cursor.close();
                } else {
                    Log.e("djfkbnaskoireun", "cursor == null");
                }
            } catch (Exception e) {
                Log.e("djfkbnaskoireun", e.getMessage() + "");
            }
            // A zero result is logged together with the query that produced it.
            if (total2 == 0.0f) {
                Log.e("djfkbnaskoireun", query);
            }
            return total2;
        }

        /**
         * Returns the share of a subtopic's not-known ids whose best-answer mask contains the bit
         * of gameId. Returns 0 when no unknown ids remain or any step fails.
         */
        public float gameScore(int tableId, int topicId, int subtopicId, int gameId, String levelIds) {
            float ratio = 0;
            String fromTable, idColoumn;
            try {
                fromTable = tableId == 2 ? "Words_" + appId + ".WordTranslations" : "Phrases_" + appId + ".PhraseTranslations";
                idColoumn = tableId == 2 ? "WordID" : "PhraseID";
                String allIdsQuery = "Select a." + idColoumn + " from (Select " + idColoumn + " from Presentations where PresentationID in (Select " + AppUtils.getPresentationColumn() + " from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levelIds + ") and TopicID = " + topicId + " and SubtopicID = " + subtopicId + "))) as a Join " + fromTable + " as b on b." + idColoumn + " = a." + idColoumn + (ProgressTask.isAdultFiltered(ProgressTask.this) ?
                        " AND a." + idColoumn + " in (Select " + idColoumn + " from " + (tableId == 2 ? "Words" : "Phrases") + " where " + idColoumn + " = a." + idColoumn + " and Adult != 1)"
                        : "");
                new StringBuilder().append("roeuihvujrkevr").append(tableId);
                Item allIds = AppUtils.queryWeightedItem(contextRef.get(), tableId, allIdsQuery);
                float countWp = allIds.getWeight();
                String allIdsStr = allIds.getName();

                ProgressDatabaseHelper database = UserDataDatabase.getInstance(contextRef.get());
                int gameBit = AppUtils.getGameBit(tableId, gameId);
                // The id list is passed in, so ratioKnown reuses this weight instead of building
                // its own.
                float knownPart = ratioKnown(tableId, database, levelIds, topicId, subtopicId, countWp, String.valueOf(allIdsStr));
                // For example, 10 ids with known share 0.2 give round(0.8 × 10) = 8 unknown ids.
                float countUnknownWp = Math.round((1 - knownPart) * countWp);
                new StringBuilder().append(allIds.getWeight()).append(" ").append(countUnknownWp).append("  ").append(knownPart);

                // The boolean test adds 1 per row that has the bit set, so SUM counts those rows.
                // Continuing the example, 4 such rows give 4 / 8 = 0.5.
                String query = "Select SUM((gamesBestAnswerStatus & " + gameBit + ") > 0) as g  from " + ReviewScheduler.getTableName(tableId) + " where languageID = " + languageId + " and p_WP_ID in(" + allIdsStr + ") and isKnow != 1";
                Cursor cursor = database.query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        if (countUnknownWp > 0) {
                            ratio = ((float) cursor.getFloat(0)) / countUnknownWp;
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }
            return ratio;
        }

        /**
         * Keeps the stored session stamp within the same day and replaces it with the current time
         * once a full day has passed since that day started.
         */
        public final long refreshSessionDay(long oldSessionDayStamp) {
            long todayStart = AppUtils.getDayStart(oldSessionDayStamp);
            long timeFromSessionStart = AppUtils.currentTimeMillis() - todayStart;
            // For example, a stamp at 23:00 yesterday starts its day at 00:00 yesterday. At 08:00
            // today, 32 hours have passed, which is 1 day, so the current time is returned.
            long daysFromSessionStart = timeFromSessionStart / (24 * 60 * 60 * 1000);

            new StringBuilder().append(daysFromSessionStart).append(" ").append(oldSessionDayStamp).append(" ").append(AppUtils.currentTimeMillis()).append(" ").append(timeFromSessionStart);
            return daysFromSessionStart >= 1 ? AppUtils.currentTimeMillis() : oldSessionDayStamp;
        }

        /**
         * Folds each record into its progress row. Indexes are dropped before the loop and
         * recreated for both tables after it. Records are processed in order, because a record's
         * session stamp carries over to the records after it.
         */
        public void saveProgress(ArrayList<CompletedGame> items) {
            if (items != null && !items.isEmpty()) {
                long currentTime = AppUtils.currentTimeMillis();
                FavoriteRepository favoriteRepository = new FavoriteRepository(contextRef.get());
                ProgressDatabaseHelper database = UserDataDatabase.getInstance(contextRef.get());
                // execSqlSafely is used so that a missing index does not stop the save.
                database.execSqlSafely("DROP index wpIndex");
                database.execSqlSafely("DROP index langIndex");
                database.execSqlSafely("DROP index bestIndex");
                database.execSqlSafely("DROP index actStateIndex");
                for (int index = 0; index < items.size(); index++) {
                    CompletedGame record = items.get(index);
                    int tableType = record.getTableType();
                    int wpId = record.getItemId();
                    // In mode 10, only the favourite sync state is written, and no progress row is
                    // touched.
                    if (getMode(ProgressTask.this) == 10) {
                        favoriteRepository.setFavoriteSyncState(getLevelIds(ProgressTask.this), tableType, getLevelLimit(ProgressTask.this), wpId, record.getSyncAction() != 0);
                    } else {
                        // a record's own session day stamp is kept for the records that follow it
                        if (record.getSessionDayStamp() > 0) {
                            currentTime = record.getSessionDayStamp();
                        }
                        long sessionDayStamp = currentTime;

                        // gameBit marks the game in the games masks. altGameBit, from the alt game
                        // id, marks it in the iterations masks.
                        int gameBit = AppUtils.getGameBit(tableType, record.getGameId());
                        int altGameBit = AppUtils.getGameBit(tableType, record.getAltGameId());
                        // 255 and 4095 have 8 and 12 low bits set. Masking them gives the set of
                        // games that must all be answered correctly before review scheduling
                        // applies.
                        int maxGamesAllowed = applyFilterMask(ProgressTask.this, tableType, tableType == 2 ? 255 : 4095);
                        // A ReloadEvent with code 102 goes out only for records without their own
                        // stamp, and only when notifyEvents is on.
                        if(record.getSessionDayStamp() <= 0 && isNotifyEvents(ProgressTask.this)) {
                            EventBus.getDefault().post(new ReloadEvent(tableType, 102, wpId));
                        }

                        long rActivityCorrectAnswerDate = 0;
                        int rActivityState = 0, rActivityCycle = 0;
                        long rActivityExpiration = 0, rSessionDayStamp = 0, rLearnedDay = 0;
                        int rGamesPlayedStatus = 0, rGamesBestAnswerStatus = 0, rGamesLastAnswerStatus = 0, rSessionGamesPlayedStatus = 0;
                        int rIterationsBestAnswerStatus = 0, rIterationsLastAnswerStatus = 0, rSyncBit = 0, rChanged = -1, rIterationsPlayedStatus = 0, rCorrectness = 0;
                        // rChanged -1 means "leave the changed column as it is" on update. The
                        // defaults below are the values a new row is inserted with.
                        int rMode = 1; // by default insert
                        // The column order read below is: played, best, last, iterations played,
                        // best and last, correct date, cycle, state, expiration, session stamp,
                        // session iterations, sync bits, and learned day.
                        Cursor cursor = database.query(buildProgressQuery(languageId, tableType, wpId));
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                // A null played mask is treated as no row, so the record is
                                // inserted.
                                if (cursor.getString(0) != null) {
                                    rMode = 2;
                                    // The played masks always gain this game's bits, whether the
                                    // answer was right or wrong.
                                    rGamesPlayedStatus = cursor.getInt(0) | gameBit;
                                    rIterationsPlayedStatus = cursor.getInt(3) | altGameBit;
                                    rActivityCorrectAnswerDate = cursor.getLong(6);
                                    rActivityCycle = cursor.getInt(7);
                                    rActivityState = cursor.getInt(8);
                                    // A stored expiration of 0 is replaced with the session stamp.
                                    rActivityExpiration = (long) (cursor.getLong(9) == 0 ? sessionDayStamp : cursor.getLong(9));
                                    rSessionDayStamp = refreshSessionDay(cursor.getLong(10));
                                    // When the session day has moved on, the session iterations
                                    // mask restarts with only this game.
                                    if (rSessionDayStamp != cursor.getLong(10)) {
                                        rSessionGamesPlayedStatus = altGameBit;
                                    } else {
                                        rSessionGamesPlayedStatus = cursor.getInt(11) | altGameBit;
                                    }
                                    rSyncBit = cursor.getInt(12);
                                    rLearnedDay = cursor.getLong(13);
                                    new StringBuilder().append("getSyncBit: ").append(tableType).append(" ").append(wpId).append(" ").append(record.getAltGameId()).append(" ").append(altGameBit).append(" ").append(rSyncBit);

                                    // A non-zero sync action counts as a correct answer. Its game
                                    // bits are added to both the best and last masks.
                                    if (record.getSyncAction() != 0) {
                                        rGamesBestAnswerStatus = cursor.getInt(1) | gameBit;
                                        rGamesLastAnswerStatus = cursor.getInt(2) | gameBit;
                                        rIterationsBestAnswerStatus = cursor.getInt(4) | altGameBit;
                                        rIterationsLastAnswerStatus = cursor.getInt(5) | altGameBit;

                                        rCorrectness = 1;
                                        // The game appears in the best mask for the first time, so
                                        // the row is flagged changed and the game's sync bit is
                                        // set.
                                        if ((cursor.getInt(1) & gameBit) == 0) {
                                            rChanged = 1;
                                            rSyncBit = rSyncBit | gameBit;
                                        }

                                        new StringBuilder().append("changeSyncBit: ").append(wpId).append(" ").append(rSyncBit).append(" ").append(rGamesLastAnswerStatus).append(" ").append(rIterationsLastAnswerStatus);
                                    } else {
                                        // A wrong answer keeps the best masks and clears only this
                                        // game's bit from the last masks. rChanged stays -1.
                                        rGamesBestAnswerStatus = cursor.getInt(1);
                                        rGamesLastAnswerStatus = cursor.getInt(2) & ~gameBit;
                                        rIterationsBestAnswerStatus = cursor.getInt(4);
                                        rIterationsLastAnswerStatus = cursor.getInt(5) & ~altGameBit;
                                        rCorrectness = 0;
                                    }

                                    // The best mask is masked the same way as maxGamesAllowed.
                                    // Equality means every playable game has been answered
                                    // correctly at least once.
                                    int dbGamesMask = applyFilterMask(ProgressTask.this, tableType, rGamesBestAnswerStatus);
                                    new StringBuilder().append("gameExist: ").append(record.getLevelStatus()).append(" ").append(cursor.getInt(1)).append(" ").append(gameBit).append(" ").append(rGamesBestAnswerStatus).append(" ").append(dbGamesMask).append(" ").append(maxGamesAllowed);
                                    if (maxGamesAllowed == dbGamesMask) {
                                        int recordedActivityState = cursor.getInt(8);
                                        new StringBuilder().append(record.getLevelStatus()).append(" ").append(recordedActivityState).append(" ").append(rActivityState).append(" ").append(rActivityCycle);

                                        // The stage uses whole days between this session's stamp
                                        // and the last correct-answer date.
                                        int scheduledStage = calcReviewStage(rActivityCycle, (int) ((sessionDayStamp - rActivityCorrectAnswerDate) / (24 * 60 * 60 * 1000)));
                                        if (record.getSyncAction() == 2 || record.getSyncAction() == 1) {
                                            // The cycle advances on the first pass (cycle 0) or
                                            // when the item is due and below cycle 5. For example,
                                            // cycle 2 at stage 1 becomes cycle 3 with state 1.
                                            if (rActivityCycle == 0 || (scheduledStage > 0 && rActivityCycle < 5)) {

                                                // The new correct-answer date comes from the
                                                // record's own stamp when it has one, otherwise from
                                                // the current time.
                                                rActivityCorrectAnswerDate = record.getSessionDayStamp() > 0 ? record.getSessionDayStamp() : AppUtils.currentTimeMillis();
                                                rActivityCycle++;
                                                if ((AppUtils.getGameBit(tableType, 411) & rSyncBit) == 0) {
                                                    rSyncBit = rSyncBit | AppUtils.getGameBit(tableType, 411);
                                                }
                                                // State 2 is kept once it is reached. Reaching cycle
                                                // 5 sets state 2, and state 2 in turn fixes the
                                                // cycle at 5.
                                                rActivityState = (recordedActivityState == 2) ? 2 : 1;
                                                if (rActivityCycle == 5) {
                                                    rActivityState = 2;
                                                }
                                                if (rActivityState == 2) {
                                                    rActivityCycle = 5;
                                                }
                                                rActivityExpiration = calcExpiration(rActivityCycle, rActivityCorrectAnswerDate);
                                                // The first move out of state 0 records the learned
                                                // day and sets the sync bit of game 412.
                                                if (recordedActivityState == 0) {
                                                    rSyncBit = rSyncBit | AppUtils.getGameBit(tableType, 412);
                                                    rLearnedDay = rActivityCorrectAnswerDate;
                                                }
                                                rChanged = 1;
                                            }
                                        } else if (scheduledStage > 0) {
                                            // Any other sync action on a due item resets the cycle
                                            // to 1. The expiration is computed from the old
                                            // correct-answer date.
                                            if ((AppUtils.getGameBit(tableType, 411) & rSyncBit) == 0) {
                                                rSyncBit = rSyncBit | AppUtils.getGameBit(tableType, 411);
                                            }
                                            rActivityExpiration = calcExpiration(1, rActivityCorrectAnswerDate);
                                            rActivityCycle = 1;

                                            rChanged = 1;
                                        }

                                        new StringBuilder().append("ofter-actualBatteryPassivity:").append(scheduledStage).append(" rActivityCycle:").append(rActivityCycle).append(" rActivityState:").append(rActivityState).append(" state:").append(recordedActivityState);
                                    }
                                    rMode = 2;
                                }
                            }
                            cursor.close();
                        }
                        new StringBuilder().append(" beforeSave: ").append(ReviewScheduler.getTableName(tableType)).append(" ").append(languageId).append(" ").append(wpId).append(" ").append(rSyncBit).append(" ").append(rActivityState).append(" ").append(rActivityCycle).append(" rChanged: ").append(rChanged).append(" ").append(rMode).append(" ").append(rGamesLastAnswerStatus).append(" ").append(rIterationsLastAnswerStatus);

                        // rMode 1 inserts a new row. rMode 2 updates the existing row.
                        switch (rMode) {
                            case 1: {
                                // A correct first answer sets each mask to just this game's bit
                                // and marks the row changed. A wrong one leaves the masks at 0.
                                if (record.getSyncAction() != 0) {
                                    rGamesPlayedStatus = rGamesBestAnswerStatus = rGamesLastAnswerStatus = gameBit;
                                    rIterationsPlayedStatus = rIterationsBestAnswerStatus = rIterationsLastAnswerStatus = altGameBit;
                                    rSyncBit = rSyncBit | gameBit;
                                    rCorrectness = 1;
                                    rChanged = 1;
                                }

                                new StringBuilder().append("when Insert: ").append(wpId).append(" rSyncBit: ").append(rSyncBit).append(" ").append(rChanged);
                                ContentValues data = new ContentValues();
                                data.put("p_WP_ID", wpId);
                                data.put("languageID", languageId);
                                // gamesPlayedStatus and iterationsPlayedStatus are written from
                                // the bits directly, so a wrong first answer still records the
                                // game as played.
                                data.put("gamesPlayedStatus", gameBit);
                                data.put("gamesBestAnswerStatus", rGamesBestAnswerStatus);
                                data.put("gamesLastAnswerStatus", rGamesLastAnswerStatus);
                                data.put("iterationsPlayedStatus", altGameBit);
                                data.put("iterationsBestAnswerStatus", rIterationsBestAnswerStatus);
                                data.put("iterationsLastAnswerStatus", rIterationsLastAnswerStatus);
                                data.put("answers", 1);
                                data.put("correctness", rCorrectness);
                                data.put("activityState", rActivityState);
                                data.put("activityCorrectAnswerDate", rActivityCorrectAnswerDate);
                                data.put("activityCycle", rActivityCycle);
                                data.put("activityExpiration", rActivityExpiration);
                                data.put("sessionDayStamp", sessionDayStamp);
                                data.put("sessionIterationsPlayedStatus", altGameBit);
                                data.put("sessionOptions", 0);
                                data.put("views", 1);
                                // A new row with no detected change (a wrong answer) starts
                                // unchanged: the column is NOT NULL without a default.
                                data.put("changed", rChanged != -1 ? rChanged : 0);
                                data.put("timestamp", rSyncBit);
                                data.put("learnedDay", rLearnedDay);
                                database.insertRow(ReviewScheduler.getTableName(tableType), "", data);
                                break;
                            }
                            case 2: {
                                // The answers and views counters grow by 1, and correctness grows
                                // by rCorrectness. changed is written only when rChanged is set,
                                // and learnedDay only when it is non-zero.
                                database.execSqlSafely("update " + ReviewScheduler.getTableName(tableType) + " set " + "gamesPlayedStatus" +
                                        " = " + rGamesPlayedStatus + ", " + "gamesBestAnswerStatus" + " = " + rGamesBestAnswerStatus + ", " + "gamesLastAnswerStatus" + " = " + rGamesLastAnswerStatus + ", " + "iterationsPlayedStatus" + " = " + rIterationsPlayedStatus + ", " + "iterationsBestAnswerStatus" + " = " + rIterationsBestAnswerStatus + ", " + "iterationsLastAnswerStatus" + " = " + rIterationsLastAnswerStatus + ", " + "answers" + " = " + "answers" + " + " + 1 + ", " + "correctness" + " = " + "correctness" + " + " + rCorrectness + ", " + "activityState" + " = " + rActivityState + ", " + "activityCorrectAnswerDate" + " = " + rActivityCorrectAnswerDate + ", " + "activityCycle" + " = " + rActivityCycle + ", " + "activityExpiration" + " = " + rActivityExpiration + ", " + "sessionDayStamp" + " = " + rSessionDayStamp + ", " + "sessionIterationsPlayedStatus" + " = " + rSessionGamesPlayedStatus + ", " + "views" + " = " + "views" + " + " + 1 + ", " + (rChanged == -1 ? "" : "changed = " + rChanged + ", ") + (rLearnedDay == 0 ? "" : "learnedDay = " + rLearnedDay + ", ") + "timestamp" + " = " + rSyncBit + " where " + "languageID" + " = " + languageId + " and " + "p_WP_ID" + " = " + wpId);
                                break;
                            }
                        }
                        if (getCallbacks(ProgressTask.this) != null) {
                            // The percentage is computed before the record counts as done. With 4
                            // items, the reported values are 0, 25, 50 and 75.
                            float progress = ((float) index / ((float) items.size())) * 100;
                            new StringBuilder().append("progress: ").append(progress);
                            ListenerHolder.getListener(getCallbacks(ProgressTask.this)).onProgress(Math.round(progress));
                        }
                    }
                }
                // The same three indexes are rebuilt on both table types, whatever tables the
                // records touched.
                database.execSqlSafely("create index wpIndex on " + ReviewScheduler.getTableName(2) + " (" + "p_WP_ID" + ")");
                database.execSqlSafely("create index bestIndex on " + ReviewScheduler.getTableName(2) + " (" + "gamesBestAnswerStatus" + ")");
                database.execSqlSafely("create index actStateIndex on " + ReviewScheduler.getTableName(2) + " (" + "activityState" + ")");
                database.execSqlSafely("create index wpIndex on " + ReviewScheduler.getTableName(3) + " (" + "p_WP_ID" + ")");
                database.execSqlSafely("create index bestIndex on " + ReviewScheduler.getTableName(3) + " (" + "gamesBestAnswerStatus" + ")");
                database.execSqlSafely("create index actStateIndex on " + ReviewScheduler.getTableName(3) + " (" + "activityState" + ")");
                // The cloud sync starts only in mode 10, after the indexes are back.
                if (getMode(ProgressTask.this) == 10) {
                    new CloudSync(contextRef.get()).startSync();
                }
            }
        }

        /**
         * Returns {average review progress, the same scaled by due share, due ratio} for one
         * subtopic. The array stays all zeros when the subtopic has no eligible ids or an error is
         * caught.
         */
        public float[] computeSyncProgress(int tableId, int topicId, int subtopicId, String levelIds) {
            float[] result = new float[3];
            try {
                // Eligible ids must have a translation in the appId database and pass the adult
                // filter when it is on. The query reads the PresentationID column directly.
                String foreignLang = (tableId == 2) ? "Words_" + appId + ".WordTranslations" : "Phrases_" + appId + ".PhraseTranslations",
                        wpField = (tableId == 2) ? "WordID" : "PhraseID",
                        allIdsQuery = new StringBuilder().append("Select a.").append(wpField).append(" from (Select ").append(wpField).append(" from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (").append(levelIds).append(") and TopicID = ").append(topicId).append(" and SubtopicID = ").append(subtopicId).append("))) as a Join ").append(foreignLang).append(" as b on b.").append(wpField).append(" = a.").append(wpField).append((isAdultFiltered(ProgressTask.this)) ? " AND a." + wpField + " in (Select " + wpField + " from " + ((tableId == 2) ? "Words" : "Phrases") + " where " + wpField + " = a." + wpField + " and Adult != 1)" : "").toString();

                new StringBuilder().append("oerihnvjkerrev").append(tableId);
                Item item = AppUtils.queryWeightedItem(contextRef.get(), tableId, allIdsQuery);
                if (item.getWeight() > 0) {
                    ProgressDatabaseHelper buildReviewQuery = UserDataDatabase.getInstance(contextRef.get());
                    String dueDateQuery = buildDueQuery(languageId, tableId, item.getName());
                    // result[2] is the first column of the due query divided by the id weight.
                    result[2] = firstColumnRatio(buildReviewQuery, dueDateQuery, item.getWeight());
                    // When unlocked, the number of ids not marked known is passed to the review
                    // query builder. When locked, 0 is passed.
                    int rIterationsBuffer = isUnlocked(ProgressTask.this) ? countUnknown(tableId, buildReviewQuery, item.getName()) : 0;
                    // result[0] averages the review query's columns, each divided by the weight.
                    // The reduced and unlocked flags decide which columns the query builds.
                    result[0] = averageColumns(buildReviewQuery, buildReviewQuery(languageId, tableId, item.getName(), isReducedMode(ProgressTask.this), isUnlocked(ProgressTask.this), rIterationsBuffer, false), item.getWeight());
                    if (result[0] > 0) {
                        String activityQuery = "SELECT activityCorrectAnswerDate, activityCycle, activityState from " + ReviewScheduler.getTableName(tableId) + " where p_WP_ID in(" + item.getName() + ") and languageID = " + languageId + " and " + "activityState" + " != " + 0;
                        dueDateQuery = activityQuery;
                        // result[1] scales result[0] by the share of ids that are due or have no
                        // row. It is computed only when result[0] is positive.
                        result[1] = weightedDueRatio(buildReviewQuery, activityQuery, item.getWeight(), result[0]);
                        new StringBuilder().append("oerihnvjkerrev").append(tableId);
                        new StringBuilder().append(result[0]).append(" ").append(result[1]).append(" ").append(result[2]).append(" ").append(dueDateQuery);
                    } else {
                        result[0] = 0.0F;
                        result[1] = 0.0F;
                        new StringBuilder().append("oerihnvjkerrev").append(tableId);
                        new StringBuilder().append(result[0]).append(" ").append(result[1]).append(" ").append(result[2]);
                    }
                } else {
                    Log.e ("djfkbnaskoireun", "countWp <= 0");
                }
            } catch (Exception e) {
                Log.e ("oerihnvjkerrev" + tableId, e.getMessage() + "");
            }
            return result;
        }
    }
}
