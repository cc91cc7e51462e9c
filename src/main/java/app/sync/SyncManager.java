/*
 * Links the learner data on the device to a signed-in Firebase account and pushes earnings, hints,
 * languages and settings to the Realtime Database under v1/users/<uid>. checkUserStatus decides
 * whether the account is new by reading its "cc" node. login then does one of three things: it
 * copies all device progress into the user database (replaceUserData), keeps only the course list
 * (replaceCourses), or syncs an existing account through loginAndSync. The two replace paths end
 * the same way: finishSync, uploadSettings, a sign-up log and refreshApp. Flower, bee and hint
 * deltas go through Firebase transactions, and each committed delta is taken back off the
 * temporary counters kept in AppPreferences. Most methods cast the Context to BaseSignInActivity,
 * so callers must pass that activity.
 */
package app.sync;

import android.content.Context;
import android.content.res.Resources;

import com.google.firebase.auth.FirebaseUser;

import app.database.ProgressDatabaseHelper;
import app.database.UserDataDatabase;
import app.events.Progress;
import app.progress2.Settings2;
import app.progress3.BeeRewardDisplay;
import app.progress3.FlowerWallet;
import app.signin.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.norvotix.activities.Application;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

import dialogs.MessageDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

/**
 * Declares no fields; the holder whose callback is signalled throughout is inherited.
 */
public class SyncManager extends CloudSync
{


    /**
     * Does nothing unless languages_user_data.db exists in the app's databases directory. Any
     * exception thrown while it runs is caught and dropped, so callers never see it. The email
     * parameter receives the Firebase uid from checkUserStatus.
     */
    public final void login(Context context, String email, boolean newUser, int typeOnLogin)
    {
        try
        {
            // getDatabasePath("A") is used only to locate the databases directory. The file
            // checked has the same name as the schema that both replace paths attach.
            if (new File(context.getDatabasePath("A").getParent() + "//" + "languages_user_data.db").exists())
            {
                // True when the "cc" node was absent, or when checkUserStatus skipped the server
                // check.
                if (newUser)
                {
                    // The four notification earning counters are zeroed before any data moves into
                    // the new account.
                    AppPreferences.setNotificationEarningFbLike(context, 0);
                    AppPreferences.setNotificationEarningFbShare(context, 0);
                    AppPreferences.setNotificationEarningInsFollow(context, 0);
                    AppPreferences.setNotificationEarningInsShare(context, 0);

                    // The returned instance is discarded; the call only makes sure the user
                    // database exists before hasLocalProgress runs.
                    UserDataDatabase.getInstance(context);

                    // Three outcomes. An old-app user with a pending upload is merged without
                    // being asked. Another user with local progress is asked first. A user with no
                    // progress gets only the course list.
                    if (hasLocalProgress(context))
                    {
                        if (AppUtils.isOldAppUser(context) && AppPreferences.isNeedToUploadOldAppData(context))
                        {
                            replaceUserData(context, email, typeOnLogin);
                        }
                        else
                        {
                            // The priority flag is set before the dialog is shown.
                            AppPreferences.setDialogPriorityState(context, true);
                            MessageDialog messageDialog = new MessageDialog(context);
                            Resources resources = context.getResources();
                            // The left button carries the "no" label and the right button the
                            // "yes" label; the listener below maps them in that order.
                            messageDialog.showSimple(resources.getString(R.string.firebase_synchronization_dialog_title), resources.getString(R.string.firebase_synchronization_dialog_message), resources.getString(R.string.button_no), resources.getString(R.string.button_yes), true);

                            messageDialog.setListeners(new MessageDialog.ButtonListener()
                            {
                                @Override
                                public boolean onLeftClick()
                                {
                                    // "No" brings over only the Courses table, with new-user hint
                                    // counts.
                                    replaceCourses(context, email);
                                    return false;
                                }

                                @Override
                                public boolean onRightClick()
                                {
                                    // "Yes" copies every progress table and re-uploads earnings
                                    // and hints.
                                    replaceUserData(context, email, typeOnLogin);
                                    return false;
                                }
                            });
                        }
                    }
                    else
                    {
                        replaceCourses(context, email);
                    }
                }
                else
                {
                    // Only login types 1 and 4 clear the need-add-earnings flag.
                    if (typeOnLogin == 1 || typeOnLogin == 4)
                    {
                        AppUtils.setNeedAddEarnings(context, false);
                    }

                    // Has an effect only when the user is not yet signed in; see initUserDatabase.
                    initUserDatabase(context, email);

                    // Only a positive stored age is uploaded, under key "ua".
                    if (AppPreferences.getUserAge(context) > 0)
                    {
                        uploadSimpleSetting(context, "ua", AppPreferences.getUserAge(context));
                    }


                    AppPreferences.setHotOffer(context, 0L);

                    new StringBuilder().append("login 1: ").append(typeOnLogin);


                    // Zeroes the stored "ac" and "tr" timestamps. insertCurrentNativeLanguage
                    // later stores the server's "tr" edit time in this same slot.
                    AppPreferences.setCnlTimestamp(context, "ac", 0L);
                    AppPreferences.setCnlTimestamp(context, "tr", 0L);

                    loginAndSync(context, typeOnLogin);

                    // Only type 4 also schedules a notification, after loginAndSync has been
                    // started.
                    if(typeOnLogin == 4)
                    {
                        AppUtils.scheduleNotification(context, 2, 12, 0, context.getString(R.string.d_s_t_t), context.getString(R.string.d_s_t_m));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            new StringBuilder().append(" ").append(ex.getMessage());
        }
    }

    /**
     * When the user is not signed in, it reports false to the holder callback. When the user is
     * signed in but getCurrentUser returns null, nothing further happens and the callback is not
     * called.
     */
    public void checkUserStatus(Context context, boolean newUser, int typeOnLogin)
    {
        if (AppUtils.isSignedIn(context))
        {
            FirebaseUser firebaseUser = ((BaseSignInActivity) context).getCurrentUser();
            final Application application = (Application) ((BaseSignInActivity) context).getApplication();
            if (application != null) application.logDataSyncStart();
            if (firebaseUser != null)
            {
                new StringBuilder().append("isNewUser: ").append(newUser).append(" ").append(typeOnLogin).append(" ").append(firebaseUser.getUid());

                // The server is read only when the caller says the account is not new and there is
                // no pending old-app upload. For example, an old-app user with a pending upload
                // goes straight to login with newUser true, whatever the server holds.
                if (!newUser && (!AppUtils.isOldAppUser(context) || !AppPreferences.isNeedToUploadOldAppData(context)))
                {
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference("v1")
                            .child("users").child(firebaseUser.getUid()).child("is").child("cc");

                    ref.getRef().addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot snapshot)
                        {
                            new StringBuilder().append("isNewUser: check ").append(snapshot.getValue() == null);
                            // A null value at v1/users/<uid>/is/cc marks the account as new.
                            login(context, firebaseUser.getUid(), snapshot.getValue() == null, typeOnLogin);
                        }

                        @Override
                        public void onCancelled(DatabaseError error)
                        {
                            new StringBuilder().append("getUserSettings: onCancelled ").append(error.getCode()).append(" ").append(error.getMessage());

                            // If the read fails, login is never called; the callback gets false.
                            if (holder != null && holder.callback != null)
                            {
                                holder.callback.onResult(false);
                            }
                        }
                    });
                }
                else
                {
                    login(context, firebaseUser.getUid(), true, typeOnLogin);
                }
            }
        }
        else
        {
            if (holder != null && holder.callback != null)
            {
                holder.callback.onResult(false);
            }
        }
    }

    /**
     * Writes "tr/id" and "tr/ed" in one updateChildren call, so both paths change together.
     * ServerValue.TIMESTAMP is only a placeholder that the server resolves. For that reason, once
     * the write completes, the node is read back to get the real time. onComplete fires on failure
     * as well as success, so the read-back happens either way.
     */
    public void insertCurrentNativeLanguage(final Context context, final int nativeId)
    {
        FirebaseUser firebaseUser = ((BaseSignInActivity) context).getCurrentUser();
        if (firebaseUser != null && AppUtils.isSignedIn(context))
        {
            new StringBuilder().append("insertCurrentNativeLanguage: ").append(nativeId);
            final FirebaseDatabase firebase = FirebaseDatabase.getInstance();

            final DatabaseReference ref = firebase.getReference("v1")
                    .child("users").child(firebaseUser.getUid()).child("is").child("cc");
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("/tr/id/", nativeId);
            updateMap.put("/tr/ed/", ServerValue.TIMESTAMP);
            ref.updateChildren(updateMap).addOnCompleteListener(new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(Task<Void> task)
                {
                    firebase
                            .getReference("v1")
                            .child("users").child(firebaseUser.getUid()).child("is").child("cc")
                            .addListenerForSingleValueEvent(new ValueEventListener()
                            {
                                @Override
                                public void onCancelled(DatabaseError error)
                                {
                                    new StringBuilder().append("getUserSettings: onCancelled ").append(error.getCode()).append(" ").append(error.getMessage());
                                }

                                @Override
                                public void onDataChange(DataSnapshot snapshot)
                                {
                                    // The timestamp is stored only if the user is still signed in
                                    // and the "tr" child exists.
                                    if (AppUtils.isSignedIn(context) && snapshot.getValue() != null && snapshot.child("tr").getValue() != null)
                                    {
                                        long ts = Long.parseLong(String.valueOf(snapshot.child("tr").child("ed").getValue()));
                                        AppPreferences.setCnlTimestamp(context, "tr", ts);
                                    }
                                }
                            });
                }
            });
        }
    }


    /**
     * Settings and the current course id are captured first, so the values written back below are
     * the ones in effect before the merge.
     */
    public final void replaceUserData(Context context, String userName, int typeOnLogin)
    {
        Settings2 currentSettings = AppPreferences.getSettings(context);
        int currentScene = AppUtils.getCurrentCourseId(context);

        initUserDatabase(context, userName);

        ProgressDatabaseHelper databaseHelper = UserDataDatabase.getInstance(context);

        // The device data is attached as schema languages_user_data. Each INSERT ... SELECT * then
        // copies rows positionally, so the column layout of each table must match on both sides.
        databaseHelper.attachDatabase(context, "languages_user_data");

        // userSettings is dropped, not copied; the settings are rewritten later from the captured
        // Settings2.
        databaseHelper.execSqlSafely("DROP TABLE userSettings");
        //copying all data
        databaseHelper.execSqlSafely("INSERT INTO Notifications SELECT * FROM languages_user_data.Notifications");

        databaseHelper.execSqlSafely("INSERT INTO alphabetWordsState SELECT * FROM languages_user_data.alphabetWordsState");
        databaseHelper.execSqlSafely("INSERT INTO alphabetWrongExceptions SELECT * FROM languages_user_data.alphabetWrongExceptions");
        databaseHelper.execSqlSafely("INSERT INTO progressAbc SELECT * FROM languages_user_data.progressAbc");
        databaseHelper.execSqlSafely("INSERT INTO progressWords SELECT * FROM languages_user_data.progressWords");
        databaseHelper.execSqlSafely("INSERT INTO progressPhrases SELECT * FROM languages_user_data.progressPhrases");
        databaseHelper.execSqlSafely("INSERT INTO levelProgress SELECT * FROM languages_user_data.levelProgress");
        databaseHelper.execSqlSafely("INSERT INTO totalProgress SELECT * FROM languages_user_data.totalProgress");
        databaseHelper.execSqlSafely("INSERT INTO earnings SELECT * FROM languages_user_data.earnings");
        databaseHelper.execSqlSafely("INSERT INTO hints SELECT * FROM languages_user_data.hints");
        databaseHelper.execSqlSafely("INSERT INTO Courses SELECT * FROM languages_user_data.Courses");
        databaseHelper.execSqlSafely("INSERT INTO inAppDuration SELECT * FROM languages_user_data.inAppDuration");

        // Detached only after every copy has run.
        databaseHelper.detachDatabase(context, "languages_user_data");

        // The progress just copied is cleared from the languages database. Courses keeps only the
        // current course: with currentScene 3, every row whose LanguageID is not 3 is deleted.
        // Notifications is left untouched.
        ProgressDatabaseHelper languagesDatabase = UserDataDatabase.getLanguagesInstance(context);

        //clear old data
        languagesDatabase.execSqlSafely("DELETE FROM alphabetWordsState");
        languagesDatabase.execSqlSafely("DELETE FROM alphabetWrongExceptions");
        languagesDatabase.execSqlSafely("DELETE FROM progressAbc");
        languagesDatabase.execSqlSafely("DELETE FROM progressWords");
        languagesDatabase.execSqlSafely("DELETE FROM progressPhrases");
        languagesDatabase.execSqlSafely("DELETE FROM levelProgress");
        languagesDatabase.execSqlSafely("DELETE FROM totalProgress");
        languagesDatabase.execSqlSafely("DELETE FROM earnings");
        languagesDatabase.execSqlSafely("DELETE FROM hints");
        languagesDatabase.execSqlSafely("DELETE FROM Courses where LanguageID != " + currentScene);
        languagesDatabase.execSqlSafely("DELETE FROM inAppDuration");

        // Global keys hold app-wide values. Per-scene keys are stored under currentScene only, so
        // other courses keep their own settings.
        AppPreferences.putGlobalSetting(context, "so", 1);
        AppPreferences.putGlobalSetting(context, "sr", currentSettings.getSpeedRatio());
        AppPreferences.putGlobalSetting(context, "ch", currentSettings.getChannel());
        AppPreferences.putSettingForScene(context, currentScene, "la", currentSettings.getLayoutMode());
        AppPreferences.putSettingForScene(context, currentScene, "js", currentSettings.getJumpStyle());
        AppPreferences.putSettingForScene(context, currentScene, "sm", currentSettings.getScreenMode());
        AppPreferences.putSettingForScene(context, currentScene, "tr", currentSettings.resolveTransitionMode(context));
        AppPreferences.putSettingForScene(context, currentScene, "kb", currentSettings.getKeyboardMode());

        AppPreferences.putGlobalSetting(context, "fs", currentSettings.getFileSize());
        AppPreferences.putGlobalSetting(context, "dp", currentSettings.getDisplayPosition());

        // Old-app users have their flowers, bees and hints staged in the temporary counters
        // instead of being written to the server here.
        if (AppUtils.isOldAppUser(context) && AppPreferences.isNeedToUploadOldAppData(context))
        {
            BeeRewardDisplay beeRewardDisplay = new BeeRewardDisplay();

            int flowers = AppPreferences.getDefaultUserFlowers(context);

            // Index 1 of each getBeeCounts result is taken for lessons 1, 2 and 3. A lesson is
            // staged only if its count is positive.
            int beeCount1 = beeRewardDisplay.getBeeCounts(context, currentScene, 1)[1];
            int beeCount2 = beeRewardDisplay.getBeeCounts(context, currentScene, 2)[1];
            int beeCount3 = beeRewardDisplay.getBeeCounts(context, currentScene, 3)[1];

            AppPreferences.addFlowersTemp(context, flowers);

            if (beeCount1 > 0) {
                AppPreferences.addBeesTemp(context, currentScene, 1, beeCount1);
            }
            if (beeCount2 > 0) {
                AppPreferences.addBeesTemp(context, currentScene, 2, beeCount2);
            }
            if (beeCount3 > 0) {
                AppPreferences.addBeesTemp(context, currentScene, 3, beeCount3);
            }

            int[] defaultHints = new RemoteConfigHelper().getNewUserHintCounts(context);
            int[] remainingHints = new FlowerWallet().getHints(context);
            // Each hint type keeps the larger of the new-user default and the wallet count. With
            // defaults {5,2} and wallet {1,4}, 5 and 4 are staged.
            AppPreferences.addHintsTemp(context, 1, Math.max(defaultHints[0], remainingHints[0]));
            AppPreferences.addHintsTemp(context, 2, Math.max(defaultHints[1], remainingHints[1]));
        }
        else
        {
            //set default flowers
            AppPreferences.setFlowers(context, AppPreferences.getDefaultUserFlowers(context));

            // Otherwise, flowers are reset to the default and pushed to the server directly, and
            // the wallet's hint counts overwrite the remote ones.
            uploadUserEarnings(context);

            int[] remainingHints = new FlowerWallet().getHints(context);
            updateHints(context, remainingHints[0], remainingHints[1]);
        }

        //clear earnings temporal data
        AppPreferences.resetFlowers(context);

        // Order matters here. finishSync uploads the courses and languages, then settings are
        // uploaded and loginAndSync runs. Only after that is the old-app flag cleared, so that
        // neither login nor this method takes the old-app branch again.
        finishSync(context);

        uploadSettings(context);

        loginAndSync(context, typeOnLogin);

        if (context instanceof BaseSignInActivity)
        {
            ((BaseSignInActivity) context).logSignUp();
        }

        refreshApp(context);

        AppPreferences.setNeedToUploadOldAppData(context, false);
    }


    /**
     * Copies only Courses, deleting the existing rows first so the copy does not collide with
     * them. Hints are set to the remote-config new-user counts. Unlike replaceUserData, this path
     * does not call loginAndSync.
     */
    public final void replaceCourses(Context context, String userName)
    {
        initUserDatabase(context, userName);

        int[] newUserHints = new RemoteConfigHelper().getNewUserHintCounts(context);

        ProgressDatabaseHelper databaseHelper = UserDataDatabase.getInstance(context);

        databaseHelper.attachDatabase(context, "languages_user_data");

        databaseHelper.execSqlSafely("DELETE FROM Courses");
        databaseHelper.execSqlSafely("INSERT INTO Courses SELECT * FROM languages_user_data.Courses");

        databaseHelper.detachDatabase(context, "languages_user_data");

        updateHints(context, newUserHints[0], newUserHints[1]);
        finishSync(context);
        uploadSettings(context);

        if (context instanceof BaseSignInActivity)
        {
            ((BaseSignInActivity) context).logSignUp();
        }

        refreshApp(context);
    }

    /**
     * Zeroes bo/fh/1 and bo/fh/2. The need-reset flag is cleared only when the write succeeds, so
     * a failed write leaves it set. The local free hints are reset in every case, even when signed
     * out.
     */
    public void clearHintsFlags(Context context)
    {
        FirebaseUser firebaseUser = ((BaseSignInActivity) context).getCurrentUser();
        if (firebaseUser != null && AppUtils.isSignedIn(context))
        {
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference("v1")
                    .child("users").child(firebaseUser.getUid()).child("bo").child("fh");
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("/1/", 0);
            updateMap.put("/2/", 0);
            ref.updateChildren(updateMap).addOnSuccessListener(new OnSuccessListener<Void>()
            {
                @Override
                public void onSuccess(Void aVoid)
                {
                    AppPreferences.setNeedResetFreeHints(context, false);
                }
            });
        }

        AppPreferences.resetFreeHints(context);
    }




    /**
     * Acts only when not signed in. It releases the current database instance before pointing the
     * current-user database at userName, so the next getInstance opens the new one. When already
     * signed in, nothing changes.
     */
    public final void initUserDatabase(Context context, String userName)
    {
        if (!AppUtils.isSignedIn(context))
        {
            UserDataDatabase databaseHelper = UserDataDatabase.getInstance(context);
            databaseHelper.release();

            AppPreferences.setCurrentUserDb(context, userName);
            AppPreferences.setUserAccess(context);
        }
    }

    /**
     * Plain updates, not transactions. ea/fl is overwritten with the local flower count, then
     * ex/<scene>/<lesson>/be is written once per bee reward. No completion is awaited.
     */
    public final void uploadUserEarnings(Context context)
    {
        FirebaseUser firebaseUser = ((BaseSignInActivity) context).getCurrentUser();
        if (firebaseUser != null && AppUtils.isSignedIn(context))
        {
            final FirebaseDatabase firebase = FirebaseDatabase.getInstance();
            Map<String, Object> updateMap;
            DatabaseReference ref = firebase.getReference("v1")
                    .child("users").child(firebaseUser.getUid()).child("ea");
            updateMap = new HashMap<>();
            updateMap.put("/fl/", AppPreferences.getFlowers(context));
            ref.updateChildren(updateMap);

            ref = firebase.getReference("v1")
                    .child("users").child(firebaseUser.getUid()).child("ex");

            for (BeeRewardDisplay.BeeReward beeReward : new BeeRewardDisplay().getBeeRewards(context))
            {
                new StringBuilder().append(beeReward.getScene()).append(" ").append(beeReward.getBees());
                updateMap = new HashMap<>();
                updateMap.put("/" + beeReward.getScene() + "/" + beeReward.getLesson() + "/be/", beeReward.getBees());
                ref.updateChildren(updateMap);
            }
        }
    }

    /**
     * Overwrites both remote hint counts with absolute values. In contrast, uploadUserHints adds
     * deltas.
     */
    public final void updateHints(Context context, final int hint1, final int hint2)
    {
        FirebaseUser firebaseUser = ((BaseSignInActivity) context).getCurrentUser();
        if (firebaseUser != null && AppUtils.isSignedIn(context))
        {
            final FirebaseDatabase firebase = FirebaseDatabase.getInstance();
            new StringBuilder().append("updateHints 1 ").append(hint1);
            new StringBuilder().append("updateHints 2 ").append(hint2);
            DatabaseReference ref = firebase.getReference("v1")
                    .child("users").child(firebaseUser.getUid()).child("bo").child("hi");
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("/1/", hint1);
            updateMap.put("/2/", hint2);
            ref.updateChildren(updateMap);
        }
    }

    /**
     * Runs only when signed in. It uploads the selected courses and the current and native
     * languages, signals false to the holder callback, then posts a Progress(1) event on the
     * default EventBus.
     */
    public final void finishSync(Context context)
    {
        if (AppUtils.isSignedIn(context))
        {
            uploadSelectedCourses(context);
            UsersManager usersManager = new UsersManager(context);
            usersManager.updateCurrentLanguage(context, AppUtils.getCurrentCourseId(context));

            insertCurrentNativeLanguage(context, AppUtils.getNativeLanguageId(context));

            if (holder != null && holder.callback != null)
            {
                holder.callback.onResult(false);
            }

            org.greenrobot.eventbus.EventBus.getDefault().post(new Progress(1));
        }
    }

    /**
     * Starts up to two transactions: flowers at ea/fl and bees at ex/<scene>/<lesson>/be. A zero
     * amount is skipped, so with flowers 0 and bees 2 only the bee node changes.
     */
    public void addEarnings(final Context context, final int scene, final int lesson, final int flowers, final int bees)
    {
        FirebaseUser firebaseUser = ((BaseSignInActivity) context).getCurrentUser();
        if (firebaseUser != null && AppUtils.isSignedIn(context))
        {
            final FirebaseDatabase firebase = FirebaseDatabase.getInstance();

            for (int i = 0; i < 2; i++)
            {
                if ((i == 0 && flowers != 0) || (i == 1 && bees != 0))
                {
                    final String oneCodeEarn = (i == 0) ? "fl" : "be";
                    final int oneEarn = (i == 0) ? flowers : bees;

                    DatabaseReference ref = oneCodeEarn.equalsIgnoreCase("fl")
                            ? firebase.getReference("v1")
                            .child("users").child(firebaseUser.getUid()).child("ea").child("fl")
                            : firebase.getReference("v1")
                            .child("users").child(firebaseUser.getUid()).child("ex").child(String.valueOf(scene)).child(String.valueOf(lesson)).child("be");

                    // Firebase may run doTransaction more than once, the first time with no cached
                    // value. A missing value is treated as 0.
                    ref.runTransaction(new Transaction.Handler()
                    {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData)
                        {
                            new StringBuilder().append(oneCodeEarn).append(" doTransaction: mutableDataEarnings ").append(mutableData.toString());
                            int lastValue = 0;
                            if (mutableData.getValue() != null)
                            {
                                // String.valueOf lets a Long or a String from the server parse the
                                // same way.
                                lastValue = Integer.parseInt(String.valueOf(mutableData.getValue()));
                                new StringBuilder().append(oneCodeEarn).append(" doTransaction: lastValue ").append(lastValue).append(" ").append(oneEarn);
                            }

                            // the remote total never drops below zero
                            mutableData.setValue(((lastValue + oneEarn) >= 0) ? (lastValue + oneEarn) : 0);
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot)
                        {
                            // b is true only when the transaction committed. The temporary counter
                            // is then moved back by the full delta, even when the clamp stored
                            // less. A delta of 7 adds -7, and a delta of -3 adds 3.
                            if (b)
                            {

                                // If the user signed out while the transaction ran, the local
                                // counters are left as they are.
                                if (AppUtils.isSignedIn(context))
                                {
                                    if (oneCodeEarn.equalsIgnoreCase("fl"))
                                    {
                                        AppPreferences.addFlowersTemp(context, oneEarn > 0? -oneEarn : Math.abs(oneEarn));
                                    }
                                    else
                                    {
                                        AppPreferences.addBeesTemp(context, scene, lesson, -oneEarn);
                                    }
                                }
                            }
                            else
                            {
                                if (databaseError != null)
                                {
                                    new StringBuilder().append(oneCodeEarn).append(" doTransaction: databaseError ").append(databaseError.getMessage());
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The wallet hint counts are read once, before the loop. Each nonzero delta then runs a
     * transaction on bo/hi/<index>, index 1 for hint1 and 2 for hint2.
     */
    public void uploadUserHints(final Context context, final int hint1, final int hint2)
    {
        FirebaseUser firebaseUser = ((BaseSignInActivity) context).getCurrentUser();
        if (firebaseUser != null && AppUtils.isSignedIn(context))
        {
            final FirebaseDatabase firebase = FirebaseDatabase.getInstance();

            int[] hints = new FlowerWallet().getHints(context);

            for (int i = 0; i < 2; i++)
            {
                if ((i == 0 && hint1 != 0) || (i == 1 && hint2 != 0))
                {
                    final int hintIndex = (i == 0) ? 1 : 2;
                    final int hintValue = (i == 0) ? hint1 : hint2;

                    new StringBuilder().append("uploadUserHints ").append(hintIndex).append(" ").append(hintValue);

                    final int[] defaultHints = hints;
                    firebase.getReference("v1")
                            .child("users").child(firebaseUser.getUid())
                            .child("bo").child("hi").child(String.valueOf(hintIndex))
                            .runTransaction(new Transaction.Handler()
                            {
                                @Override
                                public Transaction.Result doTransaction(MutableData mutableData)
                                {
                                    new StringBuilder().append(hintIndex).append(" doTransaction: mutableDataHints ").append(mutableData.toString());
                                    int newValue;
                                    int lastValue = 0;
                                    if (mutableData.getValue() != null)
                                    {
                                        lastValue = Integer.parseInt(String.valueOf(mutableData.getValue()));

                                        // Example: remote 4 with hint1 -1 gives 3.
                                        newValue = lastValue + hintValue;
                                    }
                                    else
                                    {
                                        // no remote value yet: start from the local hint counts
                                        newValue = (hintIndex == 1) ? defaultHints[0] : defaultHints[1];
                                    }

                                    new StringBuilder().append(hintIndex).append(" doTransaction: lastValue ").append(lastValue).append(" ").append(hintValue).append(" newValue: ").append(newValue);

                                    mutableData.setValue(newValue);
                                    return Transaction.success(mutableData);
                                }

                                @Override
                                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot)
                                {
                                    // On commit, the temporary hint counter is moved back by the
                                    // delta, as addEarnings does for flowers.
                                    if (b)
                                    {
                                        if (AppUtils.isSignedIn(context))
                                        {
                                            new StringBuilder().append(hintIndex).append(" onComplete: value ").append(hintValue);
                                            AppPreferences.addHintsTemp(context, hintIndex, hintValue > 0? -hintValue : Math.abs(hintValue));
                                        }
                                    }
                                    else
                                    {
                                        if (databaseError != null)
                                        {
                                            new StringBuilder().append(hintIndex).append(" doTransaction: databaseError ").append(databaseError.getMessage());
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }
}
