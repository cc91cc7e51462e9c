/*
 * Keeps local progress, earnings, hints and settings in step with the signed-in user's cloud
 * record. Each download reads from the same child paths that an upload here writes. Progress,
 * earnings and settings downloads are incremental: they read children ordered by ed, starting from
 * a stamp kept in AppPreferences under "cp", "gd" or "cg". Progress and earnings raise their own
 * stamp as they apply entries, while the settings stamp is saved by the listeners that run after a
 * settings upload completes. Reward and user-data listeners stay attached and are held in static
 * fields so that a later call can detach them. syncAll ties the steps together, and loginAndSync
 * runs it after a LoginTask.
 */
package app.sync;

import auth.User;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.collections.IntArrayUtils;
import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.events.MessageEvent;
import app.progress2.Settings2;
import app.progress2.Step;
import app.progress3.LaunchCounter;
import app.progress3.SettingsStore;
import app.progress3.StreakRepository;
import app.signin.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.norvotix.activities.Application;
import com.norvotix.activities.MainActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.greenrobot.eventbus.EventBus;

/**
 * Syncs this user's progress, settings, hints and earnings with Firebase Realtime Database under
 * v1/users/<uid>. Most methods cast the Context to BaseSignInActivity to get the user, so a
 * different Context throws ClassCastException. They return without doing anything when no user is
 * signed in, and most also return when offline.
 */
public abstract class CloudSync {

    /**
     * Created lazily by getHolder. loginAndSync reads this field directly and reports nothing
     * while it is still null, so setCallback must run first for results to reach a caller.
     */
    public ListenerHolder holder;

    /**
     * Shared by every instance. downloadRewards detaches this pair before attaching a new
     * listener, so repeated calls do not pile up persistent listeners on cg/rf.
     */
    private static DatabaseReference rewardsRef;
    private static ValueEventListener rewardsListener;
    /**
     * The user node whose ex, ea and bo children carry the three listeners below.
     * downloadUserSettings removes all three from it before attaching fresh ones to the current
     * user's node.
     */
    private static DatabaseReference userSettingsRef;
    private static ValueEventListener exListener;
    private static ValueEventListener eaListener;
    private static ValueEventListener boListener;

    /**
     * Receives the outcome of loginAndSync after syncAll has been started: false from LoginTask's
     * onDone path, and the task's own flag from onResult.
     */
    public interface SyncCallback {
        boolean onResult(boolean result);
    }

    /**
     * Reads cg/ct once, the node uploadCountry writes, and calls AppUtils.markCloudEmpty when
     * nothing is stored there.
     */
    public void verifyCountry(final Context context){
        User user = ((BaseSignInActivity)context).getCurrentUser();

        if(user == null || !AppUtils.isOnline(context))
            return;

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try{
                    // A value that is not a map throws ClassCastException, which is swallowed, so
                    // only an absent node marks the cloud as empty.
                    HashMap<String, String>value = (HashMap<String, String>)dataSnapshot.getValue();
                    if(value == null)
                    {
                        AppUtils.markCloudEmpty(context);
                    }
                }
                catch (Exception ignored){}
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = firebaseDatabase.getReference("v1").child("users").child(user.getUid()).child("cg").child("ct");
        // This is a single-value read, so the listener fires once and is then removed.
        ref.getRef().addListenerForSingleValueEvent(postListener);
    }

    /**
     * Returns true when the four user tables hold at least one row between them. When the query
     * gives no row, it is true only if the default flower count preference is positive.
     */
    public boolean hasLocalProgress(Context context){
        int numberOfItems = 0;

        Cursor cursor;

        // The subquery yields one row per row of Courses, and each row holds the same sum of four
        // table counts, so the first row gives the total. Example: 3 progressAbc, 0 progressWords,
        // 2 progressPhrases and 0 earnings rows give 5. An empty Courses table yields no rows and
        // falls through to the flower check.
        cursor = UserDataDatabase.getLanguagesInstance(context).query("Select a+b+c+d as state from (Select (Select count(*)from   progressAbc) AS a,(Select count(*)from   progressWords) AS b, (Select count(*)from   progressPhrases) AS c, (Select count(*)from   earnings) AS d from  Courses)");

        if(cursor != null){
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                numberOfItems = cursor.getInt(0);
                cursor.close();
                // A non-empty result decides the answer here, even when the sum is zero.
                return numberOfItems > 0;
            }
            else{
                cursor.close();
            }
        }

        // Reached only when the cursor is null or Courses has no rows.
        return AppPreferences.getDefaultUserFlowers(context) > 0;

    }

    /**
     * Issues every download and upload step of a sync. The Firebase calls are asynchronous, so
     * this order is the order in which requests are sent, not the order in which they finish, and
     * refreshApp can log the end of the sync before the reads return. Both branches fetch course
     * progress and earnings: modes 2 and 4 do it inside startSynchronization, and other modes do
     * it directly.
     */
    public final void syncAll(Context context, int from){
        downloadRewards(context);
        downloadUserSettings(context);
        // Sends hint and earning counts that are held locally in AppPreferences temp values.
        flushPendingUpdates(context);
        downloadSettings(context);

        uploadLastSync(context);
        refreshApp(context);

        // modes 4 and 2 synchronize the whole current course
        if(from == 4 || from == 2) {
            int courseId = AppUtils.getCurrentCourseId(context);

            // Resets the stored synchronization status of slots 1 to 3 of the current course to
            // false before the transfer starts.
            AppPreferences.setSynchronizationStatus(context, courseId, 1, false);
            AppPreferences.setSynchronizationStatus(context, courseId, 2, false);
            AppPreferences.setSynchronizationStatus(context, courseId, 3, false);

            // The value from AppUtils.getSyncStartDay becomes the app argument.
            // startSynchronization transfers that app first and, in mode 4, also transfers
            // whichever of 2 and 3 it is not.
            int app = AppUtils.getSyncStartDay(context);

            startSynchronization(context, app, from, 2);
        }
        else{
            downloadCourseProgress(context);
            downloadEarnings(context);
        }
    }

    /**
     * Pushes counts that were collected locally while waiting to be sent. Hint counts go through
     * SyncManager.uploadUserHints, and earning counts for the current course go through
     * SyncManager.addEarnings. Each group is sent only when it is non-zero.
     */
    public final void flushPendingUpdates(Context context){
        int pendingEasy = AppPreferences.getHintsTemp(context, 1);
        int pendingSmart = AppPreferences.getHintsTemp(context, 2);

        // If either hint type is non-zero, both counts are sent together; for example, 0 easy and
        // 2 smart still calls uploadUserHints with 0 and 2.
        if(pendingEasy != 0 || pendingSmart != 0){
            if(context instanceof BaseSignInActivity){
                SyncManager syncManager = new SyncManager();
                syncManager.uploadUserHints(context, pendingEasy, pendingSmart);
            }
        }

        int pendingFlowersDay = AppPreferences.getFlowersTemp(context);
        int pendingBeeLvl1 = AppPreferences.getBeesTemp(context, AppUtils.getCurrentCourseId(context), 1);
        int pendingBeeLvl2 = AppPreferences.getBeesTemp(context, AppUtils.getCurrentCourseId(context), 2);
        int pendingBeeLvl3 = AppPreferences.getBeesTemp(context, AppUtils.getCurrentCourseId(context), 3);

        // Flowers are sent only together with level 1. Example: 4 pending flowers and 0 level-1
        // bees give addEarnings(course, 1, 4, 0).
        if(pendingFlowersDay != 0 || pendingBeeLvl1 != 0){
            if(context instanceof BaseSignInActivity){
                SyncManager syncManager = new SyncManager();
                syncManager.addEarnings(context, AppUtils.getCurrentCourseId(context), 1, pendingFlowersDay, pendingBeeLvl1);
            }
        }

        // Levels 2 and 3 are sent as separate calls with a flower count of 0.
        if(pendingBeeLvl2 != 0){
            SyncManager syncManager = new SyncManager();
            syncManager.addEarnings(context, AppUtils.getCurrentCourseId(context), 2, 0, pendingBeeLvl2);
        }

        if(pendingBeeLvl3 != 0){
            SyncManager syncManager = new SyncManager();
            syncManager.addEarnings(context, AppUtils.getCurrentCourseId(context), 3, 0, pendingBeeLvl3);
        }
    }

    /**
     * Fetches progress and earnings, then starts DownloadManager transfers for the current course
     * and passes the priority through. One CourseTransferListener serves every transfer started
     * here, so in mode 4 it sees both app 2 and app 3 finish and can show the completion dialog
     * once.
     */
    public void startSynchronization(final Context context, final int app, final int from, final int priority){
        final int courseId = AppUtils.getCurrentCourseId(context);

        downloadCourseProgress(context);
        downloadEarnings(context);

        DownloadManager dwManager = new DownloadManager();
        dwManager.setProgressCallback(new CourseTransferListener(this, courseId, from, context));
        dwManager.startSync(context, courseId, app, priority);
        // Mode 4 transfers the other of apps 2 and 3 through the same listener too.
        for (int other = 2; from == 4 && other <= 3; other++) {
            // Example: app 2 starts app 3 here, and app 3 starts app 2. Any other app value starts
            // both.
            if (other != app)
                dwManager.startSync(context, courseId, other, priority);
        }

    }

    /**
     * Applies progress entries from is/cp that are newer than the stored "cp" stamp.
     * uploadCourseProgress writes these entries with keys of the form course_app, each holding pr
     * and ed. Each complete entry is written to the totalProgress table on a background thread.
     * The online check runs only inside the callback, so a result that arrives while offline is
     * dropped without applying anything.
     */
    public final void downloadCourseProgress(final Context context){
        User user = ((BaseSignInActivity)context).getCurrentUser();

        if(user == null)
            return;

        // Captured before the query. The callback compares entries against this value and raises
        // the stored stamp.
        final long lastTimestamp = AppPreferences.getCnlTimestamp(context, "cp");

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = firebaseDatabase.getReference("v1").child("users").child(user.getUid()).child("is").child("cp");

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Tracks the largest ed applied so far, and the stored stamp is raised only when
                // an entry is newer. Example: a stored stamp of 100 and entries with ed 120 and
                // 150 leave 150 stored.
                long maxTimestamp = lastTimestamp;
                if(!AppUtils.isOnline(context))
                    return;

                if(dataSnapshot.getValue() != null){
                    for(final DataSnapshot dataItem : dataSnapshot.getChildren()){
                        final String key = dataItem.getKey();
                        if(key != null)
                        {
                            // Keys must be two integers joined by an underscore, so "5_2" gives
                            // course 5 and app 2. Any other form throws out of the callback.
                            StringTokenizer st = new StringTokenizer(key, "_");
                            int course = Integer.parseInt(st.nextToken());
                            int app = Integer.parseInt(st.nextToken());
                            float progress = 0;
                            long timestamp = 0;

                            // Entries that lack pr or ed are skipped and do not move the stamp.
                            if(dataItem.child("pr").getValue() != null && dataItem.child("ed").getValue() != null)
                            {
                                progress = Float.parseFloat(String.valueOf(dataItem.child("pr").getValue()));
                                // The direct cast relies on Firebase returning whole numbers as
                                // Long.
                                timestamp = (long) dataItem.child("ed").getValue();

                                if(maxTimestamp < timestamp){
                                    maxTimestamp = timestamp;
                                    AppPreferences.setCnlTimestamp(context, "cp", timestamp);
                                }

                                saveTotalProgress(context, course, app, progress, timestamp);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // Ordered by ed and starting one past the stored stamp, so entries already applied at
        // exactly that stamp are not fetched again. Example: a stored 1000 fetches from 1001
        // onward.
        ref.orderByChild("ed").startAt(lastTimestamp + 1).addListenerForSingleValueEvent(postListener);
    }

    /**
     * Applies daily earning entries from an/gd that are newer than the stored "gd" stamp, and
     * hands them to StreakRepository.saveEntries as one batch. Keys are a course id and a yy:M:d
     * date joined by an underscore, as EarningsUploadThread writes them, and du holds seconds.
     */
    public void downloadEarnings(final Context context){
        User user = ((BaseSignInActivity)context).getCurrentUser();

        if(user == null)
            return;

        final long lastTimestamp = AppPreferences.getCnlTimestamp(context, "gd");
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = firebaseDatabase.getReference("v1").child("users").child(user.getUid()).child("an").child("gd");

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(!AppUtils.isOnline(context))
                    return;

                long maxTimestamp = lastTimestamp;

                if(dataSnapshot.getValue() != null){
                    ArrayList<long[]> flowers = new ArrayList<>();
                    // Parses the date part of the key in the default locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yy:M:d", Locale.getDefault());
                    Calendar day = Calendar.getInstance(AppUtils.getTimeZone(context));

                    for(final DataSnapshot dataItem : dataSnapshot.getChildren()){
                        String key = dataItem.getKey();
                        if(key != null)
                        {
                            StringTokenizer st = new StringTokenizer(key, "_");
                            int course = Integer.parseInt(st.nextToken());

                            // A date that fails to parse skips only that entry. The course id is
                            // parsed before this try, so a bad course id throws out of the
                            // callback.
                            try {
                                String dateKey = String.valueOf(st.nextToken());
                                day.setTime(dateFormat.parse(dateKey));
                                // The parsed date becomes the day index that StreakRepository
                                // stores. EarningsUploadThread turns it back into the same key
                                // with AppUtils.dayIndexToMillis.
                                int durationDays = AppUtils.toDayIndex(day.getTimeInMillis());
                                long durationSeconds = 0;
                                if(dataItem.child("du").getValue() != null && dataItem.child("ed").getValue() != null)
                                {
                                    // Seconds from the cloud are stored as milliseconds, so du 90
                                    // becomes 90000. This reverses the division by 1000 on upload.
                                    durationSeconds = (long) Long.parseLong(String.valueOf(dataItem.child("du").getValue())) * 1000L;
                                    long timestamp = (long) Long.parseLong(String.valueOf(dataItem.child("ed").getValue()));

                                    if(maxTimestamp < timestamp){
                                        maxTimestamp = timestamp;
                                        AppPreferences.setCnlTimestamp(context, "gd", timestamp);
                                    }

                                    // The layout {course, day index, duration ms} matches what
                                    // EarningsUploadThread reads from getPendingEntries.
                                    flowers.add(new long[]{course, durationDays, durationSeconds});

                                }
                            }
                            catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    // Runs whenever the node has any value, even if every entry was skipped and
                    // the list is empty.
                    new StreakRepository().saveEntries(context, flowers);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        ref.orderByChild("ed").startAt(lastTimestamp + 1).addListenerForSingleValueEvent(postListener);
    }

    /**
     * Applies cloud settings from cg to Settings2 and AppPreferences, then refreshes the screen.
     * Global settings sit at <key>/st and per-course ones at <key>/<course>/st, with min and max
     * speed under sr/<course>/2 and sr/<course>/3. Each setting is applied only when its node is
     * present, so absent values keep their local state.
     */
    public void downloadSettings(final Context context){
        User user = ((BaseSignInActivity)context).getCurrentUser();

        if(user == null)
            return;

        final int courseId = AppUtils.getCurrentCourseId(context);

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = firebaseDatabase.getReference("v1").child("users").child(user.getUid()).child("cg");
        final Settings2 appSettings = AppPreferences.getSettings(context);

        // The "cg" stamp is saved by TimestampReadListener and TimestampValueListener after
        // settings uploads.
        long timestamp = AppPreferences.getCnlTimestamp(context, "cg");

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(!AppUtils.isOnline(context))
                    return;

                if(dataSnapshot.getValue() != null){
                    if(dataSnapshot.child("fs").child("st").getValue() != null)
                        appSettings.setFileSize(context, (long)Long.parseLong(String.valueOf(dataSnapshot.child("fs").child("st").getValue())));

                    // Speed values are rounded to one decimal with AppUtils.roundFloat, as
                    // uploadSettings does when writing the ratio.
                    if(dataSnapshot.child("sr").child("st").getValue() != null)
                        appSettings.setSpeedRatio(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(dataSnapshot.child("sr").child("st").getValue())), 1));

                    if(dataSnapshot.child("sr").child(String.valueOf(courseId)).child(String.valueOf(2)).child("st").getValue() != null)
                        appSettings.setMinSpeed(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(dataSnapshot.child("sr").child(String.valueOf(courseId)).child(String.valueOf(2)).child("st").getValue())), 1));

                    if(dataSnapshot.child("sr").child(String.valueOf(courseId)).child(String.valueOf(3)).child("st").getValue() != null)
                        appSettings.setMaxSpeed(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(dataSnapshot.child("sr").child(String.valueOf(courseId)).child(String.valueOf(3)).child("st").getValue())), 1));

                    if(dataSnapshot.child("go").child(String.valueOf(courseId)).child("st").getValue() != null)
                        appSettings.setGoalCount(context, Integer.parseInt(String.valueOf(dataSnapshot.child("go").child(String.valueOf(courseId)).child("st").getValue())));

                    if(dataSnapshot.child("go").child(String.valueOf(courseId)).child("rs").getValue() != null)
                        appSettings.setRotation(context, Integer.parseInt(String.valueOf(dataSnapshot.child("go").child(String.valueOf(courseId)).child("rs").getValue())));

                    if(dataSnapshot.child("go").child(String.valueOf(courseId)).child("t").getValue() != null){
                        // Targets arrive as a list and are turned into an int array, the reverse
                        // of IntArrayUtils.toList in uploadSettings.
                        ArrayList<Integer> serverTargets = (ArrayList<Integer>) dataSnapshot.child("go").child(String.valueOf(courseId)).child("t").getValue();

                        if(serverTargets != null){
                            int[] targets = IntArrayUtils.toIntArray(serverTargets);
                            appSettings.setTargets(context, targets);
                        }
                    }

                    if(dataSnapshot.child("ch").child("st").getValue() != null)
                        appSettings.setChannel(context, Integer.parseInt(String.valueOf(dataSnapshot.child("ch").child("st").getValue())));

                    if(dataSnapshot.child("la").child(String.valueOf(courseId)).child("st").getValue() != null)
                        appSettings.setLayoutMode(context, Integer.parseInt(String.valueOf(dataSnapshot.child("la").child(String.valueOf(courseId)).child("st").getValue())));

                    if(dataSnapshot.child("js").child(String.valueOf(courseId)).child("st").getValue() != null)
                        appSettings.setJumpStyle(context, Integer.parseInt(String.valueOf(dataSnapshot.child("js").child(String.valueOf(courseId)).child("st").getValue())));

                    if(dataSnapshot.child("sm").child(String.valueOf(courseId)).child("st").getValue() != null)
                        appSettings.setScreenMode(context, Integer.parseInt(String.valueOf(dataSnapshot.child("sm").child(String.valueOf(courseId)).child("st").getValue())));

                    if(dataSnapshot.child("tr").child(String.valueOf(courseId)).child("st").getValue() != null)
                        appSettings.setTransitionMode(context, Integer.parseInt(String.valueOf(dataSnapshot.child("tr").child(String.valueOf(courseId)).child("st").getValue())));

                    if(dataSnapshot.child("kb").child(String.valueOf(courseId)).child("st").getValue() != null)
                        appSettings.setKeyboardMode(context, Integer.parseInt(String.valueOf(dataSnapshot.child("kb").child(String.valueOf(courseId)).child("st").getValue())));

                    if(dataSnapshot.child("sf").child(String.valueOf(courseId)).child("st").getValue() != null)
                        appSettings.setSoundFxLevel(context, Integer.parseInt(String.valueOf(dataSnapshot.child("sf").child(String.valueOf(courseId)).child("st").getValue())));

                    if(dataSnapshot.child("ts").child("st").getValue() != null)
                        AppPreferences.setTextFontDimension(context, Integer.parseInt(String.valueOf(dataSnapshot.child("ts").child("st").getValue())));

                    if(dataSnapshot.child("dp").child("st").getValue() != null)
                        appSettings.setDisplayPosition(context, Integer.parseInt(String.valueOf(dataSnapshot.child("dp").child("st").getValue())));

                    if(dataSnapshot.child("ua").child("st").getValue() != null)
                        AppPreferences.setUserAge(context, Integer.parseInt(String.valueOf(dataSnapshot.child("ua").child("st").getValue())));

                    if(dataSnapshot.child("np").child("st").getValue() != null)
                        AppPreferences.setShowSurvey(context, Integer.parseInt(String.valueOf(dataSnapshot.child("np").child("st").getValue())));

                    //earning notifications settings:
                    if(dataSnapshot.child("fl").child("st").getValue() != null)
                        AppPreferences.setNotificationEarningFbLike(context, Integer.parseInt(String.valueOf(dataSnapshot.child("fl").child("st").getValue())));
                    if(dataSnapshot.child("fh").child("st").getValue() != null)
                        AppPreferences.setNotificationEarningFbShare(context, Integer.parseInt(String.valueOf(dataSnapshot.child("fh").child("st").getValue())));
                    if(dataSnapshot.child("il").child("st").getValue() != null)
                        AppPreferences.setNotificationEarningInsFollow(context, Integer.parseInt(String.valueOf(dataSnapshot.child("il").child("st").getValue())));
                    if(dataSnapshot.child("ih").child("st").getValue() != null)
                        AppPreferences.setNotificationEarningInsShare(context, Integer.parseInt(String.valueOf(dataSnapshot.child("ih").child("st").getValue())));

                    // An up value of 1 resets the current course's state in SettingsStore, then
                    // writes 0 back so that the reset runs once rather than on every sync.
                    if(dataSnapshot.child("up").child("st").getValue() != null){
                        int createUpdateCourse = Integer.parseInt(String.valueOf(dataSnapshot.child("up").child("st").getValue()));

                        if(createUpdateCourse == 1){
                            SettingsStore store = SettingsStore.getInstance(context);

                            int currentCourse = AppUtils.getCurrentCourseId(context);
                            store.setCourseState(currentCourse, null, 0);
                            uploadSimpleSetting(context, "up", 0);
                        }
                    }

                    // ir stores a course-wide value at f and per-app, per-part values at
                    // <app>/<part>. These are the same paths uploadSetting builds for the key ir.
                    if(dataSnapshot.child("ir").child(String.valueOf(courseId)).child("f").getValue() != null)
                        appSettings.saveIntegerPreference(context, courseId, Integer.parseInt(String.valueOf(dataSnapshot.child("ir").child(String.valueOf(courseId)).child("f").getValue())));

                    if(dataSnapshot.child("ir").child(String.valueOf(courseId)).child("2").child("1").getValue() != null)
                        appSettings.saveRangeIr(context, courseId, 2, 1,  Integer.parseInt(String.valueOf(dataSnapshot.child("ir").child(String.valueOf(courseId)).child("2").child("1").getValue())));

                    if(dataSnapshot.child("ir").child(String.valueOf(courseId)).child("2").child("2").getValue() != null)
                        appSettings.saveRangeIr(context, courseId, 2, 2,  Integer.parseInt(String.valueOf(dataSnapshot.child("ir").child(String.valueOf(courseId)).child("2").child("2").getValue())));

                    if(dataSnapshot.child("ir").child(String.valueOf(courseId)).child("3").child("1").getValue() != null)
                        appSettings.saveRangeIr(context, courseId, 3, 1,  Integer.parseInt(String.valueOf(dataSnapshot.child("ir").child(String.valueOf(courseId)).child("3").child("1").getValue())));

                    if(dataSnapshot.child("ir").child(String.valueOf(courseId)).child("3").child("2").getValue() != null)
                        appSettings.saveRangeIr(context, courseId, 3, 2,  Integer.parseInt(String.valueOf(dataSnapshot.child("ir").child(String.valueOf(courseId)).child("3").child("2").getValue())));


                    // Runs only when the snapshot has a value, after all the settings above have
                    // been applied.
                    if(context instanceof MainActivity) {
                        ((MainActivity) context).refreshDashboard();
                    }
                    else{
                        AppUtils.refreshAppState(context);
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // Filters the setting groups under cg by their ed, starting at the stored stamp itself, so
        // groups stamped exactly at that time are fetched and applied again.
        ref.orderByChild("ed").startAt(timestamp).addListenerForSingleValueEvent(postListener);
    }

    /**
     * Keeps a persistent listener on cg/rf. rt is the number of referrals and rv is how many of
     * them this client has already counted. The gap between them is added to the local referred
     * count, rv is raised to rt, and a Step(17) event is posted. On every change, the local total
     * is set to rt.
     */
    public final void downloadRewards(final Context context){
        User user = ((BaseSignInActivity)context).getCurrentUser();

        if(user == null)
            return;

        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("v1").child("users").child(user.getUid()).child("cg").child("rf");
        // Only one rf listener stays attached across instances, because the previous one is
        // removed before the new reference and listener replace it.
        if(rewardsRef != null && rewardsListener != null)
            rewardsRef.removeEventListener(rewardsListener);
        rewardsRef = ref;
        rewardsListener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Changes that arrive while offline are ignored. The listener stays attached and
                // applies the next change.
                if(!AppUtils.isOnline(context))
                    return;

                if(dataSnapshot.getValue() != null){
                    int referredTotal = 0;
                    if(dataSnapshot.child("rt").getValue() != null){
                        referredTotal = Integer.parseInt(String.valueOf(dataSnapshot.child("rt").getValue()));
                    }

                    int referredVerified = 0;
                    if(dataSnapshot.child("rv").getValue() != null)
                        referredVerified = Integer.parseInt(String.valueOf(dataSnapshot.child("rv").getValue()));

                    //Server has more confirmations now, than client
                    if(referredTotal > referredVerified){
                        // Example: rt 5 and rv 3 add 2 referrals and write rv 5. That write fires
                        // this listener again with rt equal to rv, which only stores the total.
                        int newRewards = referredTotal - referredVerified;
                        AppPreferences.addReferredCount(context, newRewards);

                        Map<String, Object> refMap = new HashMap<>();
                        refMap.put("/rv/", referredTotal);
                        ref.updateChildren(refMap);

                        EventBus.getDefault().post(new Step(17));
                    }
                    AppPreferences.setReferredTotalCount(context, referredTotal);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Returns the holder and creates it on first use; setCallback goes through here.
     */
    public final ListenerHolder getHolder() {
        if (holder != null) {
            return holder;
        }

        return holder = new ListenerHolder();
    }

    /**
     * Wraps the callback so that loginAndSync's anonymous listener can find it through the holder
     * field.
     */
    public static class ListenerHolder{
        public SyncCallback callback;
    }

    public void setCallback(SyncCallback callback) {
        getHolder().callback = callback;
    }

    /**
     * Runs LoginTask with code. Whichever of its callbacks fires, it starts syncAll with code as
     * the mode and then reports to the registered callback. A code of 2 or 4 therefore leads to
     * the full course transfer in syncAll.
     */
    public void loginAndSync(final Context context, final int code){
        if(((BaseSignInActivity)context).getCurrentUser() == null)
            return;

        if(!AppUtils.isOnline(context))
            return;

        LoginTask loginTask = new LoginTask(context);
        loginTask.setListener(new LoginTask.Callback() {
            @Override
            public void onDone() {
                syncAll(context, code);
                // onDone always reports false, while onResult passes on the task's flag.
                if(holder != null && holder.callback != null) {
                    holder.callback.onResult(false);
                }
            }

            @Override
            public void onResult(boolean isDone) {
                syncAll(context, code);
                if(holder != null && holder.callback != null) {
                    holder.callback.onResult(isDone);
                }
            }
        });

        loginTask.execute(code);
    }

    /**
     * Writes the server's current time to an/ls. updateChildren leaves the other children of an
     * untouched.
     */
    public void uploadLastSync(Context context){
        User user = ((BaseSignInActivity)context).getCurrentUser();
        if(user == null)
            return;

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = firebaseDatabase.getReference("v1").child("users").child(user.getUid()).child("an");

        Map<String, Object> map = new HashMap<>();
        // ServerValue.TIMESTAMP is replaced by the server's clock when the write is applied.
        map.put("/ls/", ServerValue.TIMESTAMP);
        ref.updateChildren(map);
    }

    /**
     * Logs the end of a data sync on the Application, and skips any other Context type. The
     * application object must be the app's Application class, or the cast throws.
     */
    public void refreshApp(Context context){
        if(context instanceof BaseSignInActivity){
            Application app = (Application) (((BaseSignInActivity)context).getApplication());
            if(app != null)
                app.logDataSyncEnd();
        }
    }

    /**
     * Uploads the current settings to cg in one multi-path update, pairing each group with an ed
     * server stamp. Per-course values go under the current course id, while the ed stamps sit at
     * group level and are shared by all courses. When the update completes,
     * ConfirmTimestampListener reads a stamp back into the "cg" preference.
     */
    public void uploadSettings(final Context context){
        User user = ((BaseSignInActivity)context).getCurrentUser();
        if(user == null)
            return;

        if(!AppUtils.isOnline(context))
            return;

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference ref = firebaseDatabase.getReference("v1").child("users").child(user.getUid()).child("cg");

        Settings2 appSettings = AppPreferences.getSettings(context);

        // Formats the ratio in the default locale with at most three decimals, so 1.23456 becomes
        // 1.235. The text is passed to the completion listener.
        NumberFormat df = NumberFormat.getNumberInstance();
        df.setMaximumFractionDigits(3);
        final String formatSpeedRatio = df.format(appSettings.getSpeedRatio());

        int userAge = AppPreferences.getUserAge(context);
        int course = AppUtils.getCurrentCourseId(context);

        Map<String, Object> map = new HashMap<>();
        // Rounded to one decimal, which matches how downloadSettings rounds it.
        map.put("/sr/st/", AppUtils.roundFloat(appSettings.getSpeedRatio(), 1));
        map.put("/sr/" + course + "/" + "2/st/", appSettings.getMinSpeed());
        map.put("/sr/" + course + "/" + "3/st/", appSettings.getMaxSpeed());
        map.put("/sr/ed/", ServerValue.TIMESTAMP);

        map.put("/go/" + course + "/st/", appSettings.getGoalCount());
        map.put("/go/" + course + "/rs/", appSettings.getRotation());
        // Sent as a list, since the Firebase client stores Lists but not primitive arrays.
        ArrayList<Integer> serverTargets = IntArrayUtils.toList(appSettings.getTargets());

        map.put("/go/" + course + "/t/", serverTargets);

        // One go/ed stamp covers the goal, rotation and targets of every course.
        map.put("/go/ed/", ServerValue.TIMESTAMP);

        map.put("/ch/st/", appSettings.getChannel());
        map.put("/ch/ed/", ServerValue.TIMESTAMP);

        map.put("/la/"+ course + "/st/", appSettings.getLayoutMode());
        map.put("/la/ed/", ServerValue.TIMESTAMP);

        map.put("/js/" + course + "/st/", appSettings.getJumpStyle());
        map.put("/js/ed/", ServerValue.TIMESTAMP);

        map.put("/sm/" + course + "/st/", appSettings.getScreenMode());
        map.put("/sm/ed/", ServerValue.TIMESTAMP);

        map.put("/tr/" + course + "/st/", appSettings.resolveTransitionMode(context));
        map.put("/tr/ed/", ServerValue.TIMESTAMP);

        map.put("/kb/" + course + "/st/", appSettings.getKeyboardMode());
        map.put("/kb/ed/", ServerValue.TIMESTAMP);

        map.put("/ts/st/", AppPreferences.getTextFontDimension(context));
        map.put("/ts/ed/", ServerValue.TIMESTAMP);

        map.put("/dp/st/", appSettings.getDisplayPosition());
        map.put("/dp/ed/", ServerValue.TIMESTAMP);

        map.put("/ua/st/", userAge);
        map.put("/ua/ed/", ServerValue.TIMESTAMP);

        map.put("/np/st/", AppPreferences.getShowSurvey(context));
        map.put("/np/ed/", ServerValue.TIMESTAMP);

        // The completion listener runs whether or not the write succeeded.
        ref.updateChildren(map).addOnCompleteListener(new ConfirmTimestampListener(this, formatSpeedRatio, context, ref));
    }

    /**
     * Writes the country prefix to cg/ct with a server stamp; verifyCountry reads this node.
     */
    public void uploadCountry(final Context context, final String countryPrefix){
        User user = ((BaseSignInActivity)context).getCurrentUser();
        if(user == null)
            return;

        if(!AppUtils.isOnline(context))
            return;

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = firebaseDatabase.getReference("v1").child("users").child(user.getUid()).child("cg");

        Map<String, Object> map = new HashMap<>();
        map.put("/ct/country/", countryPrefix);
        map.put("/ct/ed/", ServerValue.TIMESTAMP);

        ref.updateChildren(map);

    }

    /**
     * Writes one progress value under is/cp/<course>_<app>. For example, course 5 and app 2 give
     * the key 5_2, which downloadCourseProgress splits back. Returns before any work when offline
     * or when progress is not above zero; NaN also fails the > test, so it is skipped.
     */
    public void uploadCourseProgress(final Context context, final int course, final int app, final float progress){
        if(!(progress > 0.0F) || !AppUtils.isOnline(context))
            return;

        NumberFormat df = NumberFormat.getNumberInstance();
        df.setMaximumFractionDigits(3);

        User user = ((BaseSignInActivity)context).getCurrentUser();
        if(user == null)
            return;

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference ref = firebaseDatabase.getReference("v1").child("users").child(user.getUid()).child("is").child("cp");

        String key = course + "_" + app;

        Map<String, Object> map = new HashMap<>();
        map.put("/" + key + "/pr/", progress);
        map.put("/" + key + "/ed/", ServerValue.TIMESTAMP);

        ref.updateChildren(map);
    }

    /**
     * Marks each course from LaunchCounter as selected under is/cs, with st 1 and an ed stamp.
     */
    public void uploadSelectedCourses(Context context){
        User user = ((BaseSignInActivity)context).getCurrentUser();
        if(user == null)
            return;

        if(!AppUtils.isOnline(context))
            return;

        LaunchCounter launchCounter = new LaunchCounter(context);
        ArrayList<Integer> courses = launchCounter.getCourseIds();

        // An empty launch history falls back to the current course, so at least one course is
        // marked.
        if(courses.isEmpty()){
            int currentCourseId = AppUtils.getCurrentCourseId(context);
            courses.add(currentCourseId);
        }

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = firebaseDatabase.getReference("v1").child("users").child(user.getUid()).child("is").child("cs");

        Map<String, Object> map = new HashMap<>();

        for(Integer c: courses){
            map.put("/" + c + "/st/", 1);
            map.put("/" + c + "/ed/", ServerValue.TIMESTAMP);
        }

        ref.updateChildren(map);

    }

    /**
     * Upserts one row of totalProgress on a new thread: it updates the row matching course and
     * app, then inserts when no row matched. Each call starts its own thread.
     */
    public void saveTotalProgress(final Context context, final int courseId, final int app, final float totalProgress, final long timestamp){

        Thread newTh = new Thread(){

            @Override
            public void run(){
                ProgressDatabaseHelper userDataDatabase = UserDataDatabase.getInstance(context);
                ContentValues values = new ContentValues();
                values.put("course", courseId);
                values.put("app", app);
                values.put("progress", totalProgress);
                values.put("timestamp", timestamp);
                int result = userDataDatabase.updateRows("totalProgress", values, "course = ? AND app = ? ", new String[]{String.valueOf(courseId), String.valueOf(app)});

                if(result == 0)
                    userDataDatabase.insertRow("totalProgress", null, values);

            }
        };

        newTh.start();
    }

    /**
     * Uploading and confirming pending earnings runs on EarningsUploadThread.
     */
    public void startEarningsUpload(final Context context, final int courseId){
        new EarningsUploadThread(this, context, courseId).start();
    }

    /**
     * Sends a global setting, with app and part both 0.
     */
    public void uploadSimpleSetting(Context context, final String key, Object value){
        uploadSetting(context, key, 0,0, value);
    }

    /**
     * Sends a setting for one app, with part 0.
     */
    public void uploadSettingAt(Context context, final String key, final int app, Object value){
        uploadSetting(context, key, app,0, value);
    }

    /**
     * Writes one setting to cg at a path chosen by key and adds its ed stamp. After the write
     * completes, it reads cg back so that TimestampReadListener can store the stamp. Example: key
     * kb, course 5 and value 1 write /kb/5/st = 1 plus /kb/ed. Key ir with app 3 and part 2 writes
     * to /ir/5/3/2.
     */
    public void uploadSetting(final Context context, final String key, final int app, final int part, final Object value){
        User user = ((BaseSignInActivity)context).getCurrentUser();
        if(user == null)
            return;

        if(!AppUtils.isOnline(context))
            return;

        // Per-course paths use the course that is current at call time.
        final int course = AppUtils.getCurrentCourseId(context);

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference ref = firebaseDatabase.getReference("v1").child("users").child(user.getUid()).child("cg");

        Map<String, Object> map = new HashMap<>();
        switch (key){
            // Targets are written only for int[] values. Any other value leaves just the go/ed
            // stamp in the map.
            case "t":{
                if(value instanceof int[]){
                    int course1 = AppUtils.getCurrentCourseId(context);

                    ArrayList<Integer> serverTargets = IntArrayUtils.toList((int[])value);
                    map.put("/go/" + course1 + "/t", serverTargets);
                }
                break;
            }
            case "go":
            case "rs":
            case "la":
            case "js":
            case "sm":
            case "tr":
            case "kb":
            case "sf":
            {

                // rs sits beside the goal under go/<course>, not under a node of its own.
                if (key.equals("rs")) {
                    map.put("/go/" + AppUtils.getCurrentCourseId(context) + "/rs/", value);
                } else {
                    map.put("/" + key + "/" + course + "/st/", value);
                }
                break;
            }
            case "ir":{
                if(app == 0)
                    map.put("/" + key + "/" + course + "/f/", value);
                else
                    map.put("/" + key + "/" + course + "/" + app + "/" + part + "/", value);
                break;
            }
            // Other keys are global. Except for fs, whose value is written as given, the value
            // must be an Integer, because it is cast to int and any other type throws
            // ClassCastException.
            default: {
                // sr with app 2 or 3 writes the per-course min or max speed. Other app values
                // write the global ratio.
                if(key.equalsIgnoreCase("sr")){
                    if(app == 2 || app == 3)
                        map.put("/" + key + "/" + course + "/" + app + "/st/", value);
                    else
                        map.put("/" + key + "/st/", value);
                }
                else
                    map.put("/" + key + "/st/", key.equalsIgnoreCase("fs") ? value : (int) value);
                break;
            }
        }

        // The ed stamp goes under the go group for "rs" and "t", and under the key's own node
        // otherwise.
        map.put("/" + (key.equals("rs") || key.equals("t") ? "go" : key) + "/ed/", ServerValue.TIMESTAMP);

        // TimestampUploadListener runs once the write completes, whether it succeeded or not.
        ref.updateChildren(map).addOnCompleteListener(new TimestampUploadListener(this, value, context, ref));

    }

    /**
     * Attaches three persistent listeners under the user's node. ex fills the earnings table with
     * bee counts per course and app, ea sets the flower count, and bo stores hint counts in the
     * hints table and free-hint records in preferences. Each applied change posts MessageEvent(6),
     * and listeners from an earlier call are removed first.
     */
    public void downloadUserSettings(final Context context) {
        User user = ((BaseSignInActivity)context).getCurrentUser();
        if(user == null)
            return;

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        final DatabaseReference userRef = firebaseDatabase.getReference("v1").child("users").child(user.getUid());

        if(userSettingsRef != null) {
            userSettingsRef.child("ex").removeEventListener(exListener);
            userSettingsRef.child("ea").removeEventListener(eaListener);
            userSettingsRef.child("bo").removeEventListener(boListener);
        }
        // Saved before the listeners attach, so the next call can remove them from this node.
        userSettingsRef = userRef;

        //getExercise:
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(!AppUtils.isOnline(context))
                    return;

                if(dataSnapshot.getKey() != null && dataSnapshot.getValue() != null){
                    ProgressDatabaseHelper userDataDatabase = UserDataDatabase.getInstance(context);

                    // Children are course ids, each holding app ids that carry a be count. Every
                    // key must parse as an integer.
                    for(DataSnapshot courseData : dataSnapshot.getChildren()){
                        int course = 0;
                        if(courseData.getKey() != null){
                            course = Integer.parseInt(courseData.getKey());

                            for(DataSnapshot appData : courseData.getChildren()){
                                if(appData.getKey() == null)
                                    continue;

                                // Every app node needs a numeric be, because an absent one parses
                                // the text "null" and throws.
                                int bees = Integer.parseInt(String.valueOf(dataSnapshot.child(courseData.getKey()).child(appData.getKey()).child("be").getValue()));

                                // Negative counts are skipped and leave the stored row unchanged.
                                if(bees < 0){
                                    continue;
                                }

                                int app = Integer.parseInt(appData.getKey());

                                ContentValues insertValues = new ContentValues();
                                insertValues.put("courseID", course);
                                insertValues.put("appID", app);
                                insertValues.put("bees", bees);

                                // Upsert: updates the row for the course and app, and inserts when
                                // none matched. Example: course 5, app 2 and be 7 set bees to 7 in
                                // that row.
                                int result = userDataDatabase.updateRows("earnings", insertValues, "courseID = ?  AND appID = ?", new String[]{String.valueOf(course), String.valueOf(app)});

                                if(result == 0){

                                    userDataDatabase.insertRow("earnings", null, insertValues);
                                }

                                // Posted once for each app row written.
                                EventBus.getDefault().post(new MessageEvent(6));
                            }
                        }
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // The returned listener is kept so the next call can remove it.
        exListener = userRef.child("ex").addValueEventListener(valueEventListener);

        //getEarnings:
        ValueEventListener valueEventListener1 = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(!AppUtils.isOnline(context))
                    return;

                // An absent ea node leaves fl at 0, which still resets the stored flowers to 0. A
                // present node must carry a numeric fl.
                int fl = 0;
                if(dataSnapshot.getValue() != null)
                    fl = Integer.parseInt(String.valueOf(dataSnapshot.child("fl").getValue()));

                // Negative flower counts are ignored.
                if(fl >= 0){
                    AppPreferences.setFlowers(context, fl);
                    EventBus.getDefault().post(new MessageEvent(6));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        eaListener = userRef.child("ea").addValueEventListener(valueEventListener1);

        //getHints:
        ValueEventListener valueEventListener4 = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(!AppUtils.isOnline(context))
                    return;

                ProgressDatabaseHelper userDataDatabase = UserDataDatabase.getInstance(context);

                if(dataSnapshot.getValue() != null){

                    // Hint counts default to 0 when hi/1 or hi/2 is absent.
                    int easyHints = 0;
                    if(dataSnapshot.child("hi").child(String.valueOf(1)).getValue() != null)
                        easyHints = Integer.parseInt(String.valueOf(dataSnapshot.child("hi").child(String.valueOf(1)).getValue()));

                    int smartHints = 0;
                    if(dataSnapshot.child("hi").child(String.valueOf(2)).getValue() != null)
                        smartHints = Integer.parseInt(String.valueOf(dataSnapshot.child("hi").child(String.valueOf(2)).getValue()));

                    // Free-hint records from fh are taken only when no reset of free hints is
                    // pending. Only positive values replace the local ones.
                    if(!AppPreferences.isNeedResetFreeHints(context)){
                        int loadedEasyRecord = 0;
                        if(dataSnapshot.child("fh").child(String.valueOf(1)).getValue() != null)
                            loadedEasyRecord = Integer.parseInt(String.valueOf(dataSnapshot.child("fh").child(String.valueOf(1)).getValue()));

                        int loadedSmartRecord = 0;
                        if(dataSnapshot.child("fh").child(String.valueOf(2)).getValue() != null)
                            loadedSmartRecord = Integer.parseInt(String.valueOf(dataSnapshot.child("fh").child(String.valueOf(2)).getValue()));

                        if (loadedEasyRecord > 0) {
                            AppPreferences.setFreeHints(context, 1, loadedEasyRecord);
                        }

                        if (loadedSmartRecord > 0) {
                            AppPreferences.setFreeHints(context, 2, loadedSmartRecord);
                        }
                    }

                    ContentValues insertValues = new ContentValues();
                    insertValues.put("easyHints", easyHints);
                    insertValues.put("smartHints", smartHints);
                    insertValues.put("crownHints", 0);

                    // With no where clause, every row of hints is updated, and an insert happens
                    // only when no row was updated. Crown hints are always written as 0.
                    int result = userDataDatabase.updateRows("hints", insertValues, null, null);

                    if(result == 0)
                        userDataDatabase.insertRow("hints", null, insertValues);

                    EventBus.getDefault().post(new MessageEvent(6));

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        boListener = userRef.child("bo").addValueEventListener(valueEventListener4);

    }
}
