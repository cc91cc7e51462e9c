/*
 * Syncs favorites and their per-item progress between the local database and Firestore as an
 * AsyncTask whose work goes on in Firestore callbacks. Uploading walks the entry list by index.
 * uploadFavorite writes a favorite's tags and items, uploadProgress writes answered progress, and
 * advanceUpload moves to the next index or, after the last, to downloadFavoriteList. That fetches
 * favorites changed since the stored time and rebuilds local tables via downloadFavorite and
 * downloadProgress. finishSync reports the shared succeeded flag, and chainStarted decides whether
 * onPostExecute or the chain's end reports it. downloadFavorites separately imports a favorite
 * named in preferences, guarded by downloading.
 */
package app.sync2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import app.database.LocalDatabase;
import app.events.Progress;
import app.progress2.Step;
import app.progress3.LaunchCounter;
import app.progress3.SettingsStore;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.auth.FirebaseUser;

import com.norvotix.turkish.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import dialogs.InfoDialog;
import dialogs.LoadingDialog;
import dialogs.MessageDialog;

import app.events.DataChangedEvent;
import favorites.FavoriteEntry;
import favorites.ProgressRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import com.google.firebase.Timestamp;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.SetOptions;

public class CloudSync extends AsyncTask<String, Void, Void> {

    /**
     * Held weakly, so this task does not keep the Context from being collected; the code calls
     * get() where it needs the Context and casts it to Activity for UI work.
     */
    public WeakReference<Context> contextRef;
    /**
     * Local store that gives the progress records to upload, saves downloaded favorites, groups
     * and items, and answers the online check used by downloadFavorites.
     */
    public FavoriteRepository progressStore;
    /**
     * Created lazily by getCallbacks; finishSync reads the callback inside it at report time, so
     * it stays null when no callback was ever set.
     */
    public CallbackHolder callbacks;

    /**
     * Course id read once at construction; upload and download steps compare it with the current
     * course and stop when it no longer matches, so a course switch during a run ends the chain.
     */
    public int languageId;
    /**
     * Starts false, and the only line that sets it true is in downloadFavorite's successful read;
     * failure paths set it false, so a run that uploads but finds nothing newer to download
     * reports false.
     */
    public boolean succeeded; //flag is defined as successfully finished last sync
    /**
     * Set only once a saved favorite name is found; it is cleared on the ending paths, several of
     * which wait for the user to answer or close a dialog.
     */
    public boolean downloading; // guards against starting the saved favorite download twice
    public boolean chainStarted; // the run goes on in Firestore callbacks, and finishSync reports at their end

    /**
     * The context must be an Activity (a game screen as well as a sign-in one), since it is cast to
     * one for runOnUiThread.
     */
    public CloudSync(Context context) {
        contextRef = new WeakReference<>(context);
        progressStore = new FavoriteRepository(context);
        languageId = AppUtils.getCurrentCourseId(context);
    }

    @Override
    public void onPostExecute(Void aStatus) {
        // onPostExecute runs on the main thread after doInBackground returns. When a chain was
        // started its callbacks call finishSync themselves, so reporting here as well would report
        // twice; only runs that started no chain report here.
        if (!chainStarted) {
            finishSync();
        }
    }

    /**
     * Reports the run's result to the completion callback: from onPostExecute when the run ended
     * in doInBackground, else where the chain of Firestore callbacks ends.
     */
    public final void finishSync() {
        // With no holder or no callback nothing happens; otherwise the callback gets whatever
        // succeeded holds at this moment.
        if (callbacks != null && CallbackHolder.getCallback(callbacks) != null) {
            CallbackHolder.getCallback(callbacks).onResult(succeeded);
        }
    }

    /**
     * Receives the value of succeeded when finishSync reports.
     */
    public interface SyncCallback {
        void onResult(boolean status);
    }

    /**
     * Runs on a worker thread. The sync goes ahead only when the user is signed in to the app and
     * to Firebase, the course is premium and the sync mode is not 0. It then uploads either one
     * favorite, named by the optional argument, or every local entry, and in both cases the
     * download follows the upload.
     */
    @Override
    public Void doInBackground(String... favorite) {
        FirebaseUser fAuser = FirebaseAuth.getInstance().getCurrentUser();
        if (AppUtils.isSignedIn(contextRef.get()) && fAuser != null
                && SettingsStore.getInstance(contextRef.get()).isPremium(languageId) && AppUtils.getSyncMode(contextRef.get()) != 0) {
            // startSyncWithId passes exactly one name, startSync passes none.
            if (favorite.length > 0) {
                FavoriteEntry fe = AppUtils.getFavoriteEntry(contextRef.get(), favorite[0]);
                // An entry whose id is null is not uploaded and the run counts as failed.
                if (fe.getId() != null) {
                    ArrayList<FavoriteEntry> entry = new ArrayList<>();
                    entry.add(fe);
                    // Set before the first Firestore call so that onPostExecute leaves the report
                    // to the chain.
                    chainStarted = true;
                    uploadFavorite(entry, 0);
                } else {
                    succeeded = false;
                }
            } else {
                ArrayList<FavoriteEntry> entries = AppUtils.getFavoriteEntries(contextRef.get());
                chainStarted = true;
                // With no local entries there is nothing to upload, so the chain begins at the
                // download step with no created name.
                if (!entries.isEmpty()) {
                    uploadFavorite(entries, 0);
                } else {
                    downloadFavoriteList(null);
                }
            }
        } else {
            // Not eligible: the run reports failure from onPostExecute, yet downloadFavorites
            // still runs, and it makes its own sign-in check, offering a login dialog when signed
            // out.
            succeeded = false;
            downloadFavorites();
        }
        return null;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    /**
     * Removes a favorite locally, then remotely, and does nothing unless its local table exists.
     * The remote steps are not awaited and report to no callback. After the user's favorite
     * document is deleted, the progress document is kept and only marked deleted, a marker that
     * uploadProgress sets back to false when it next uploads progress for the same id.
     */
    public void deleteFavorite(String fTitle) {
        final String favoriteID = AppUtils.getFavoriteFid(fTitle);
        final LocalDatabase db = LocalDatabase.getInstance(contextRef.get());
        if (db.tableExists(fTitle)) {
            db.delete("favorites", "fid = ? ", new String[]{favoriteID});
            db.clearTable(fTitle);
            // Signed out: only the local copy is removed.
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                final FirebaseFirestore db_firebase = FirebaseFirestore.getInstance();
                db_firebase.collection("app").document("c_v1").collection("u").document(user.getUid())
                        .collection("f").document(favoriteID).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        //when success mark deletion in progress collection
                        Map<String, Object> progressList = new HashMap<>();
                        // Merge keeps the progress fields already in the document and only adds
                        // the marker.
                        progressList.put("deleted", true);
                        db_firebase.collection("app").document("c_v1").collection("u").document(user.getUid())
                                .collection("p").document(favoriteID).set(progressList, SetOptions.merge());
                    }
                });
            }
        }
    }

    /**
     * Stores the callback in the holder from getCallbacks; finishSync reads it when the run ends,
     * so set it before starting.
     */
    public void setCompletionCallback(SyncCallback callback) {
        CallbackHolder.setCallback(getCallbacks(), callback);
    }

    //download the saved favorite
    public void downloadFavorites() {
        // The guard stops a second call from starting a parallel import while reads or dialogs
        // from the first are pending; it is set only when preferences hold a favorite name.
        if (downloading) {
            return;
        }
        // The saved name is used as a document id in the c_v1/f collection, not under the user's
        // own document.
        final String tableName = AppPreferences.getSavedFavorite(contextRef.get());
        if (tableName != null) {
            downloading = true;
        } else {
            return;
        }
        // Signed out: the login dialog at the end of this method is shown instead.
        if (AppUtils.isSignedIn(contextRef.get())) {
            // Offline: the guard is reset, the saved name cleared and a message shown, whose
            // dismissal resets the guard again.
            if (progressStore.isOnline()) {
                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Sync turned off or no Firebase user: the saved name is dropped without any
                // dialog.
                if (AppUtils.getSyncMode(contextRef.get()) != 0 && user != null) {
                    FirebaseFirestore localDbCloud = FirebaseFirestore.getInstance();
                    localDbCloud.collection("app").document("c_v1")
                            .collection("f").document(tableName).get().addOnFailureListener(new OnFailureListener(){
                        @Override
                        public void onFailure(Exception e) {
                            // A failed read drops the saved name, so later calls will not retry
                            // this import.
                            downloading = false;
                            AppPreferences.clearSavedFavorite(contextRef.get());
                            new StringBuilder().append("download onFailure: ").append(e.getMessage());
                        }
                    }).addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            // Sync mode is checked again since the setting may have changed while
                            // the read was in flight.
                            if (AppUtils.getSyncMode(contextRef.get()) != 0) {
                                if (documentSnapshot != null) {
                                    Map<String, Object> doc = documentSnapshot.getData();
                                    if (doc != null) {
                                        for (String key : doc.keySet()) {
                                            if (key.contains("language_id")) {
                                                // Firestore numbers arrive as Long, so the value
                                                // goes through String.valueOf and parseInt; a
                                                // non-numeric value or one beyond the int range
                                                // throws NumberFormatException.
                                                final int favoriteCourseID = Integer.parseInt(String.valueOf(doc.get(key)));
                                                // isPremium must hold for the favorite's course;
                                                // otherwise the subscribe dialog further down is
                                                // shown.
                                                boolean isCourseAvailable = SettingsStore.getInstance(contextRef.get()).isPremium(favoriteCourseID);
                                                if (isCourseAvailable) {
                                                    // The boolean result picks the path: true ends the
                                                    // import with a message, false asks the user whether
                                                    // to switch to the course and activate the favorite.
                                                    boolean isFavoriteDownloaded = progressStore.activateCourse(user.getUid(), favoriteCourseID, tableName);
                                                    if (isFavoriteDownloaded) {
                                                        AppPreferences.clearSavedFavorite(contextRef.get());
                                                        ProgressRecord record = progressStore.findProgressRecord(favoriteCourseID, tableName);
                                                        // With no matching record no message is shown, so
                                                        // the guard is reset here; when a message is shown,
                                                        // showMessage resets the guard on dismiss.
                                                        if(record != null) {
                                                            final String courseName = AppUtils.getLanguageName(contextRef.get(), favoriteCourseID);
                                                            showMessage(contextRef.get().getResources().getString(R.string.fa_sh_di_ex, record.getTitle(), courseName));
                                                        } else {
                                                            downloading = false;
                                                            AppPreferences.clearSavedFavorite(contextRef.get());
                                                        }
                                                    } else {
                                                        ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Dialogs go through runOnUiThread because
                                                                // downloadFavorites can be reached from
                                                                // doInBackground on a worker thread.
                                                                final LaunchCounter launchCounter = new LaunchCounter(contextRef.get());
                                                                boolean wasFreeActivation = launchCounter.getCourseIds().contains(favoriteCourseID);
                                                                // Whether the course id is in LaunchCounter's course
                                                                // list picks which of two message strings is shown.
                                                                int textResource = wasFreeActivation ? R.string.fa_sh_di_ac_1 : R.string.fa_sh_di_ac_2;
                                                                final String courseName = AppUtils.getLanguageName(contextRef.get(), favoriteCourseID);
                                                                final String message = contextRef.get().getResources().getString(textResource, courseName);
                                                                final MessageDialog dialog = new MessageDialog(contextRef.get());
                                                                final String no = contextRef.get().getResources().getString(R.string.button_no);
                                                                final String yes = contextRef.get().getResources().getString(R.string.button_yes);
                                                                dialog.showWithImage(contextRef.get().getString(R.string.fa_sh_di_ta), message, no, yes, true, R.drawable.shared_gr);
                                                                dialog.setListeners(new MessageDialog.ButtonListener() {
                                                                    @Override
                                                                    public boolean onLeftClick() {
                                                                        // The left button is No: the import is abandoned and
                                                                        // the saved name cleared.
                                                                        downloading = false;
                                                                        AppPreferences.clearSavedFavorite(contextRef.get());
                                                                        return false;
                                                                    }

                                                                    @Override
                                                                    public boolean onRightClick() {
                                                                        // The loading dialog stays up until the inner sync
                                                                        // started by activateCourse reports and dismisses
                                                                        // it.
                                                                        final LoadingDialog loadingDialog = new LoadingDialog();
                                                                        loadingDialog.show(contextRef.get());
                                                                        // This local shadows the field and holds the course
                                                                        // that is current now, not the one captured at
                                                                        // construction.
                                                                        int languageId = AppUtils.getCurrentCourseId(contextRef.get());
                                                                        // When the favorite belongs to another course, the
                                                                        // app switches to it first and posts Step(9) and
                                                                        // Progress(1) for listeners.
                                                                        if (languageId != favoriteCourseID) {
                                                                            launchCounter.setCourseId(favoriteCourseID);
                                                                            launchCounter.setCourseSelected(favoriteCourseID);
                                                                            SettingsStore.getInstance(contextRef.get());
                                                                            AppUtils.setCurrentCourse(contextRef.get(), favoriteCourseID);
                                                                            AppUtils.refreshCourseData(contextRef.get());
                                                                            org.greenrobot.eventbus.EventBus.getDefault().post(new Step(9));

                                                                            org.greenrobot.eventbus.EventBus.getDefault().post(new Progress(1));
                                                                            AppUtils.onCourseChanged(contextRef.get());
                                                                        }
                                                                        // When favorites need no sync, a full sync on a new
                                                                        // instance runs first and activation waits for its
                                                                        // callback, whatever its result; otherwise
                                                                        // activation starts at once. A new instance is
                                                                        // needed because an AsyncTask can execute only once.
                                                                        if (!AppPreferences.needsSyncFavorites(contextRef.get())) {
                                                                            final CloudSync sync = new CloudSync(contextRef.get());
                                                                            sync.setCompletionCallback(new CloudSync.SyncCallback() {
                                                                                @Override
                                                                                public void onResult(boolean status) {
                                                                                    activateCourse(loadingDialog, user.getUid(), favoriteCourseID, tableName);
                                                                                }
                                                                            });
                                                                            sync.startSync();
                                                                        } else {
                                                                            activateCourse(loadingDialog, user.getUid(), favoriteCourseID, tableName);
                                                                        }
                                                                        // The saved name is cleared at once, before
                                                                        // activation finishes; downloading stays set until
                                                                        // activateCourse's callback resets it.
                                                                        AppPreferences.clearSavedFavorite(contextRef.get());
                                                                        return false;
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    //if course is not available
                                                    ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The left button offers subscribing and the right
                                                            // one cancels the import.
                                                            final MessageDialog dialog = new MessageDialog(contextRef.get());
                                                            String title = contextRef.get().getResources().getString(R.string.fa_sh_di_ta);
                                                            String hint = contextRef.get().getResources().getString(R.string.fa_sh_di_pu);
                                                            String left = contextRef.get().getResources().getString(R.string.store_courses_subscribe_title);
                                                            String right = contextRef.get().getResources().getString(R.string.store_hints_by_dialog_cancel_btn);
                                                            dialog.showSimple(title, hint, left, right, true);
                                                            dialog.setListeners(new MessageDialog.ButtonListener() {
                                                                @Override
                                                                public boolean onLeftClick() {
                                                                    // The saved name is kept here, so a later
                                                                    // downloadFavorites call reads it again; Step(3) is
                                                                    // posted for listeners.
                                                                    downloading = false;
                                                                    org.greenrobot.eventbus.EventBus.getDefault().post(new Step(3));
                                                                    return false;
                                                                }

                                                                @Override
                                                                public boolean onRightClick() {
                                                                    downloading = false;
                                                                    AppPreferences.clearSavedFavorite(contextRef.get());
                                                                    return false;
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            } else if (!doc.containsKey("language_id")) {
                                                // Reached for each key when the document has no
                                                // language_id field at all, so the import is
                                                // dropped.
                                                downloading = false;
                                                AppPreferences.clearSavedFavorite(contextRef.get());
                                            }
                                        }
                                    }
                                } else {
                                    // A null snapshot shows a message, and the guard is reset when
                                    // that message is dismissed.
                                    final String hint = contextRef.get().getResources().getString(R.string.fa_sh_di_un);
                                    showMessage(hint);
                                }
                            } else {
                                // Sync turned off while the read was in flight: the import is
                                // dropped.
                                downloading = false;
                                AppPreferences.clearSavedFavorite(contextRef.get());
                            }
                        }
                    });
                } else {
                    downloading = false;
                    AppPreferences.clearSavedFavorite(contextRef.get());
                }
            } else {
                downloading = false;
                AppPreferences.clearSavedFavorite(contextRef.get());
                final String hint = contextRef.get().getResources().getString(R.string.fa_sh_di_ma);
                showMessage(hint);
            }
        } else {
            ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final MessageDialog dialog = new MessageDialog(contextRef.get());
                    final String title = contextRef.get().getResources().getString(R.string.fa_sh_di_ta);
                    final String hint = contextRef.get().getResources().getString(R.string.fa_sh_di_lo);
                    final String left = contextRef.get().getResources().getString(R.string.go_to_login_button);
                    final String right = contextRef.get().getResources().getString(R.string.dialog_register_button_later);
                    dialog.showSimple(title, hint, left, right, true);
                    dialog.setListeners(new MessageDialog.ButtonListener() {
                        @Override
                        public boolean onLeftClick() {
                            // Login keeps the saved name, so a later downloadFavorites call can
                            // read it again after signing in; Step(18) is posted for listeners.
                            downloading = false;
                            org.greenrobot.eventbus.EventBus.getDefault().post(new Step(18));
                            return false;
                        }

                        @Override
                        public boolean onRightClick() {
                            downloading = false;
                            AppPreferences.clearSavedFavorite(contextRef.get());
                            return false;
                        }
                    });
                }
            });
        }
    }

    /**
     * AsyncTask.execute throws when called a second time on one instance, so each sync here is
     * started on a new CloudSync.
     */
    public void startSync() {
        execute();
    }

    /**
     * The argument names one favorite for doInBackground to upload before the download step.
     */
    public void startSyncWithId(String favoriteID) {
        execute(favoriteID);
    }

    /**
     * Creates the holder on first use and returns the same instance on later calls.
     */
    public final CallbackHolder getCallbacks() {
        if (callbacks != null) {
            return callbacks;
        }
        callbacks = new CallbackHolder();
        return callbacks;
    }

    /**
     * Mutable box for the completion callback, read and written here through its two static
     * helpers.
     */
    public static class CallbackHolder {

        public SyncCallback callback;

        public CallbackHolder() {
        }

        public static SyncCallback getCallback(CallbackHolder callbackHolder) {
            return callbackHolder.callback;
        }

        /**
         * Returns the callback it has just stored.
         */
        public static SyncCallback setCallback(CallbackHolder callbackHolder, SyncCallback callback) {
            callbackHolder.callback = callback;
            return callbackHolder.callback;
        }
    }

    /**
     * Uploads entries[index] in two writes and then hands on to uploadProgress; index must lie
     * within the list. The first write merges order, type, course and a server timestamp into the
     * user's f document, and the second merges the item groups into the c_v1/f document with the
     * same id. A changed course, a missing user or a failed first write ends the run with failure.
     */
    public final void uploadFavorite(final ArrayList<FavoriteEntry> entries, final int index) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (languageId == AppUtils.getCurrentCourseId(contextRef.get()) && user != null) {
            // The entry id gives the Firestore document id through getFavoriteFid and is also
            // passed as the table name in later steps.
            final FavoriteEntry entry = entries.get(index);
            final String favoriteID = AppUtils.getFavoriteFid(entry.getId());
            final FirebaseFirestore db_firebase = FirebaseFirestore.getInstance();

            // Records for this entry in the run's course; they feed the items map here and
            // loadProgressMap in uploadProgress.
            final ArrayList<ProgressRecord> itemsToUpload = progressStore.getProgressRecords(contextRef.get(), entry.getId(), languageId);
            final Map<String, Object> itemsMap = buildItemsMap(itemsToUpload);
            new StringBuilder().append("items to upload: ").append(itemsMap.toString());
            // Games are added only when the change flag is set and the list is not empty.
            boolean games_changed = AppPreferences.isFavoriteGamesChanged(contextRef.get(), entry.getId());
            if (games_changed) {
                List<Integer> games = AppPreferences.getFavoriteGames(contextRef.get(), entry.getId());
                if (!games.isEmpty()) {
                    itemsMap.put("games", games);
                }
            }
            //sending order, type and timestamp to favorites table
            Map<String, Object> favoriteTags = new HashMap<>();
            // A server timestamp, so downloadFavoriteList's last_change filter compares times set
            // by the server.
            favoriteTags.put("last_change", FieldValue.serverTimestamp());
            favoriteTags.put("order", entry.getOrder());
            favoriteTags.put("language_id", languageId);
            favoriteTags.put("type", entry.getType());
            new StringBuilder().append("favoriteID: ").append(favoriteID);
            db_firebase.collection("app").document("c_v1")
                    .collection("u").document(user.getUid()).collection("f").document(favoriteID).set(favoriteTags, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // With nothing to write, or for a type 3 favorite, the shared c_v1/f
                            // document is left alone and only progress follows.
                            if (itemsMap.isEmpty() || entry.getType() == 3) {
                                uploadProgress(entries, index, itemsToUpload);
                            } else {
                                // The shared document also records the uploader's uid and the
                                // course, which downloadFavorites reads back through its
                                // language_id key.
                                itemsMap.put("uid", user.getUid());
                                itemsMap.put("language_id", languageId);
                                //mark date for certain favorite
                                itemsMap.put("last_change", FieldValue.serverTimestamp());
                                db_firebase.collection("app").document("c_v1")
                                        .collection("f").document(favoriteID).set(itemsMap, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // onComplete runs for success and failure alike, so the
                                        // failure report lives here, and the onFailure listener
                                        // below only sets the flag, which keeps the run from
                                        // reporting twice.
                                        if (task.isSuccessful()) {
                                            new StringBuilder().append("2: ").append(task.getResult()).append(" ");
                                            uploadProgress(entries, index, itemsToUpload);
                                        } else {
                                            new StringBuilder().append("3: ").append(task.getException()).append("");
                                            succeeded = false;
                                            finishSync();
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        succeeded = false;
                                    }
                                });
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A failed write of the tags ends the run before any items or progress are
                    // sent.
                    succeeded = false;
                    finishSync();
                }
            });
        } else {
            // Course switched or user signed out: the run ends with failure and nothing is
            // written.
            succeeded = false;
            finishSync();
        }
    }

    /**
     * Uploads the answered progress for entries[index] into the user's p document with the
     * favorite's id, then calls advanceUpload. The local table is read under the entry id used as
     * a table name. Empty progress skips the write and goes straight on.
     */
    public final void uploadProgress(final ArrayList<FavoriteEntry> entries, final int index, final ArrayList<ProgressRecord> itemsToUpload) {
        final FirebaseUser fAuser = FirebaseAuth.getInstance().getCurrentUser();
        if (languageId == AppUtils.getCurrentCourseId(contextRef.get()) && fAuser != null) {
            final Context context = contextRef.get();
            final String favoriteTitle = entries.get(index).getId();
            final String favoriteID = AppUtils.getFavoriteFid(favoriteTitle);
            final FirebaseFirestore db_firebase = FirebaseFirestore.getInstance();
            final Map<String, Object> progress = loadProgressMap(context, favoriteTitle, itemsToUpload);
            new StringBuilder().append("progress ").append(progress.toString());
            if (!progress.isEmpty()) {
                // Clears a deleted marker that deleteFavorite may have left for the same id.
                progress.put("deleted", false);
                db_firebase.collection("app").document("c_v1")
                        .collection("u").document(fAuser.getUid()).collection("p").document(favoriteID).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        // A failed read, or task.getResult() being null, ends the chain without advancing.
                        if (task.isSuccessful() && task.getResult() != null) {
                            new StringBuilder().append("onComplete: ").append(task.getResult()).append(" ");
                            final DocumentSnapshot document = task.getResult();
                            if (document.getData() != null) {
                                //update document
                                DocumentReference docRef = document.getReference();
                                new StringBuilder().append(document.getId()).append(" ").append(document.getData()).append(" ").append(document.getReference().getPath());
                                docRef.set(progress, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // An unsuccessful completion does not advance; the
                                        // onFailure listener below ends the run instead.
                                        if (task.isSuccessful()) {
                                            advanceUpload(entries, index, favoriteID);
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        succeeded = false;
                                        finishSync();
                                    }
                                });

                            } else {
                                //create document
                                DocumentReference docRef = document.getReference();
                                docRef.set(progress, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            new StringBuilder().append("new progress uploaded! ").append(task.getResult());
                                            advanceUpload(entries, index, favoriteID);
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        succeeded = false;
                                        finishSync();
                                    }
                                });
                            }
                        } else {
                            new StringBuilder().append("1: ").append(task.getException()).append("");
                            succeeded = false;
                            finishSync();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The onComplete above already reports a failed read, so only the flag is
                        // set here.
                        new StringBuilder().append(e.getMessage()).append("");
                        succeeded = false;
                    }
                });
            } else {
                // No answered items: the chain moves on without a write.
                advanceUpload(entries, index, favoriteID);
            }
        } else {
            succeeded = false;
            finishSync();
        }
    }

    /**
     * Moves the upload chain forward. After the last entry it starts the download and passes that
     * entry's id as created, which downloadFavorite uses as the table name when a read returns no
     * snapshot. With 3 entries, index 0 leads to uploadFavorite(1), index 1 to uploadFavorite(2),
     * and index 2 to downloadFavoriteList.
     */
    public final void advanceUpload(ArrayList<FavoriteEntry> entries, int index, String favoriteID) {
        if (index == entries.size() - 1) {
            downloadFavoriteList(entries.get(index).getId());
        } else {
            uploadFavorite(entries, index + 1);
        }
    }

    /**
     * Fetches the user's favorite documents for the run's course whose last_change is later than
     * the stored time, and starts downloadFavorite for each. created is passed through to
     * downloadFavorite unchanged.
     */
    public final void downloadFavoriteList(final String created) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (languageId == AppUtils.getCurrentCourseId(contextRef.get()) &&
                AppUtils.getSyncMode(contextRef.get()) != 0 && user != null) {
            FirebaseFirestore db_firebase = FirebaseFirestore.getInstance();
            // The stored time is epoch milliseconds; a stored 0 builds a Timestamp at the epoch,
            // so every favorite of the course with a last_change qualifies.
            db_firebase.collection("app").document("c_v1")
                    .collection("u").document(user.getUid()).collection("f")
                    .whereGreaterThan("last_change", new Timestamp(new Date(AppPreferences.getFavoritesLastChanges(contextRef.get()))))
                    .whereEqualTo("language_id", languageId)
                    .get().addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    new StringBuilder().append("download onFailure: ").append(e.getMessage());
                    succeeded = false;
                    finishSync();
                }
            }).addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                    // Sync mode is checked again after the query returns, and a disabled setting
                    // ends the run with failure.
                    if (AppUtils.getSyncMode(contextRef.get()) != 0) {
                        new StringBuilder().append("onSuccess download: ").append(AppPreferences.getFavoritesLastChanges(contextRef.get()));
                        // On a first sync (no stored time) with no remote favorites, the favorites
                        // are marked synced and the change event is posted here. When a stored
                        // time exists and nothing newer is found, the run ends.
                        if (AppPreferences.getFavoritesLastChanges(contextRef.get()) <= 0 && queryDocumentSnapshots.getDocuments().isEmpty()) {
                            progressStore.setSyncFlag(1);
                            if (!AppPreferences.needsSyncFavorites(contextRef.get())) {
                                AppPreferences.setFavoritesSynced(contextRef.get(), true);
                            }
                            org.greenrobot.eventbus.EventBus.getDefault().post(new DataChangedEvent(2));
                            finishSync();
                        } else if (queryDocumentSnapshots.getDocuments().isEmpty()) {
                            finishSync();
                        } else {
                            // The calls run one after another, each starting its own reads. Only
                            // the call for the final document gets lastTable true, so only that
                            // chain reports and runs the closing steps in downloadProgress.
                            // Documents without data are skipped.
                            for (int m = 0; m < queryDocumentSnapshots.getDocuments().size(); m++) {
                                DocumentSnapshot document = queryDocumentSnapshots.getDocuments().get(m);
                                if (document != null && document.getData() != null) {
                                    new StringBuilder().append("list of favorites downloaded: ").append(document.getData());
                                    //Create local table to store favorites progress entries
                                    downloadFavorite(created, document, m == queryDocumentSnapshots.getDocuments().size() - 1);
                                }
                            }
                        }
                    } else {
                        succeeded = false;
                        finishSync();
                    }
                }
            });
        } else {
            succeeded = false;
            finishSync();
        }
    }

    /**
     * Reads one favorite's order, type and course from the user's document and records its
     * last_change as the new stored time. It then reads the c_v1/f document of the same id for the
     * items and hands on to downloadProgress. On a changed course, a missing user or sync turned
     * off it stops, reporting only when it carries lastTable so the run still ends.
     */
    public void downloadFavorite(final String created, final DocumentSnapshot docFavorite, final boolean lastTable) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (languageId != AppUtils.getCurrentCourseId(contextRef.get()) || user == null
                || AppUtils.getSyncMode(contextRef.get()) == 0) {
            if (lastTable) {
                finishSync();
            }
            return;
        }
        final String favoriteTitle = docFavorite.getId();
        final Map<String, Object> items = docFavorite.getData(); // 1> get favorite items list
        if (items != null) {
            // Firestore numbers arrive as Long, hence String.valueOf and parseInt; a missing field
            // yields the text "null" and parseInt throws.
            final int favoriteOrder = Integer.parseInt(String.valueOf(items.get("order")));
            final int favoriteType = Integer.parseInt(String.valueOf(items.get("type")));
            final int courseID = Integer.parseInt(String.valueOf(items.get("language_id")));
            final Timestamp timestamp = (Timestamp) items.get("last_change"); // 2> get last change timestamp
            if (timestamp != null) {
                // This runs synchronously for each document inside the list loop, so after the
                // loop the stored time is that of the last document handled. The next
                // downloadFavoriteList asks only for changes after it; a null timestamp leaves the
                // stored time as it was.
                AppPreferences.setFavoritesLastChanges(contextRef.get(), timestamp.toDate().getTime());
            }
            FirebaseFirestore db_firebase = FirebaseFirestore.getInstance();
            db_firebase.collection("app").document("c_v1")
                    .collection("f").document(favoriteTitle).get().addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    new StringBuilder().append("download onFailure: ").append(e.getMessage());
                    succeeded = false;
                    if (lastTable) {
                        finishSync();
                    }
                }
            }).addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot docProgress) {
                    // This is the only line that sets succeeded true, and a later failing read can
                    // still set it false.
                    succeeded = true;
                    if (docProgress != null) {
                        final String tableName = AppUtils.getFavoriteTableName(contextRef.get(), favoriteTitle);
                        new StringBuilder().append("download success table: ").append(tableName).append(" ").append(docProgress.getData());

                        final LocalDatabase db = LocalDatabase.getInstance(contextRef.get());
                        // The table is created and the favorite row saved before the items arrive;
                        // downloadProgress then fills the table.
                        db.createTable(tableName);

                        progressStore.saveFavorite(favoriteTitle, courseID, favoriteType, favoriteOrder);
                        // 3> get favorite progress
                        downloadProgress(tableName, favoriteTitle, favoriteType, favoriteOrder, docProgress.getData(), lastTable);

                    } else {
                        // Falls back to created as the table name, with type and order 0 and no
                        // items, so only the progress rows are applied.
                        downloadProgress(created, favoriteTitle, 0, 0, null, lastTable);
                    }
                }
            });
        }
    }

    /**
     * Reads the user's p document for the favorite and applies it. When items are given, the table
     * is first reset and refilled from them, then the progress rows are updated. The guard stops
     * on a changed course, sync turned off, a null title or no user, and a failed read stops too;
     * both report only when lastTable is set.
     */
    public final void downloadProgress(final String tableName, final String favoriteTitle, final int favoriteType,
                                  final int favoriteOrder, final Map<String, Object> items,
                                  final boolean lastTable) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final Context context = contextRef.get();
        if (languageId != AppUtils.getCurrentCourseId(context) || AppUtils.getSyncMode(context) == 0
                || favoriteTitle == null || user == null) {
            if (lastTable) {
                finishSync();
            }
            return;
        }
        new StringBuilder().append("downloadProgress for user: ").append(user.getUid()).append(" table: ").append(tableName);
        FirebaseFirestore db_firebase = FirebaseFirestore.getInstance();
        //3> get favorite progress from firebase
        db_firebase.collection("app").document("c_v1")
                .collection("u").document(user.getUid()).collection("p").document(favoriteTitle).get().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                new StringBuilder().append("onFailure: ").append(e.getMessage()).append(" ");
                succeeded = false;
                if (lastTable) {
                    finishSync();
                }
            }
        }).addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                new StringBuilder().append("onSuccess: ").append(documentSnapshot.getId())
                        .append(" ").append(documentSnapshot.getData());
                // The finally block makes progress rows and, for the last table, the closing steps
                // run even if insertItems throws; the exception still propagates afterwards.
                try {
                    if (items != null) {
                        // resetSyncState runs first, so rows from the previous state are removed
                        // before the table is rebuilt from the downloaded map.
                        resetSyncState(tableName);
                        //insert items to favorite table
                        insertItems(tableName, languageId, items, favoriteType, favoriteOrder);
                    }
                } finally {
                    insertProgress(contextRef.get(), tableName, documentSnapshot.getData());
                    if (lastTable) {
                        // After the last table: favorites are marked synced unless more syncing is
                        // still needed, DataChangedEvent(2) is posted, downloadFavorites picks up
                        // any saved favorite name, and the run reports.
                        if (!AppPreferences.needsSyncFavorites(contextRef.get())) {
                            AppPreferences.setFavoritesSynced(contextRef.get(), true);
                        }
                        org.greenrobot.eventbus.EventBus.getDefault().post(new DataChangedEvent(2));
                        downloadFavorites();
                        finishSync();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds a favorite's table rows from the map that buildItemsMap produced, for type ids 1 to
     * 3; any other type id changes nothing. Nested values are cast without checks, and a key that
     * does not split into two numbers makes parseInt or nextToken throw.
     */
    public final void insertItems(String tableID, int languageId, Map<String, Object> items
            , int typeId, int order) {
        new StringBuilder().append("insert items in table: ").append(tableID);
        if (items == null) return;
        switch (typeId) {
            case 1:
            case 2:
            case 3:
                for (String itemID : items.keySet()) {
                    // Any key containing "groups" leads to a read of the exact "groups" entry.
                    if (itemID.contains("groups")) {
                        Map<String, Object> groups = (Map<String, Object>) items.get("groups");
                        if (groups == null) continue;
                        for (String gItemID : groups.keySet()) {
                            if (String.valueOf(gItemID).contains("g_")) { //if gItemID is a group
                                Map<String, Object> group = (Map<String, Object>) groups.get(gItemID);
                                if (group == null) continue;
                                // "g_0_1" gives parent 0 and item 1, and the group takes the
                                // favorite's own order; "g_3_7" gives parent 3 and item 7, with
                                // the order from the group's "o" value. The "t" value is stored as
                                // the group text.
                                String groupID = gItemID.replace("g_","");
                                StringTokenizer st = new StringTokenizer(groupID, "_");
                                int parentID = Integer.parseInt(st.nextToken());
                                int itemID2 = Integer.parseInt(st.nextToken());
                                int groupOrder;
                                if (parentID == 0) {
                                    groupOrder = order;
                                } else {
                                    groupOrder = Integer.parseInt(String.valueOf(group.get("o")));
                                }
                                String itemTranslation = String.valueOf(group.get("t"));
                                progressStore.saveGroup(tableID, languageId, parentID, itemID2,
                                        itemTranslation, groupOrder, 1);
                            } else { //if gItemID is a word or phrase item
                                int type;
                                String iID = gItemID;
                                // "w_5_89" gives type 2, parent 5 and item 89; a key without "w_",
                                // such as "p_5_12", gives type 3, parent 5 and item 12.
                                if (iID.contains("w_")) {
                                    type = 2;
                                } else {
                                    type = 3;
                                }
                                iID = iID.replace(type != 2 ? "p_" : "w_", "");
                                StringTokenizer st = new StringTokenizer(iID, "_");
                                int parentID = Integer.parseInt(st.nextToken());
                                int favoriteItemID = Integer.parseInt(st.nextToken());
                                // The entry's value, the number buildItemsMap wrote for the item,
                                // is parsed and passed in saveItem's gameId position.
                                int gameId = Integer.parseInt(String.valueOf(groups.get(gItemID)));
                                progressStore.saveItem(tableID, languageId, parentID, favoriteItemID, type,
                                        gameId, 0, 0,0L, 1);
                                new StringBuilder().append(tableID).append(" ").append(languageId).append(" ")
                                        .append(parentID).append(" ").append(favoriteItemID).append(" ")
                                        .append(type).append(" ").append(gameId);
                            }
                        }
                    } else {
                        Object v = items.get(itemID);
                        // Firestore returns the games list as Longs, so they are narrowed to ints
                        // and saved to preferences under the table id; keys such as uid,
                        // language_id and last_change are only read and ignored.
                        if(itemID.equals("games") && v != null) {
                            ArrayList<Long> games = (ArrayList<Long>) v;
                            ArrayList<Integer> gamesIDs= new ArrayList<>();
                            for (Long game : games) {
                                int id = Integer.parseInt(String.valueOf(game));
                                gamesIDs.add(id);
                            }
                            AppPreferences.setFavoriteGames(contextRef.get(), tableID, gamesIDs);
                        }
                        new StringBuilder().append(itemID).append(": ").append(v);
                    }
                }
                break;
        }
    }

    /**
     * Applies the "p" map from the user's progress document to existing rows; an absent or empty
     * document, or one without a "p" map, leaves the table unchanged.
     */
    public final void insertProgress(final Context context, final String tableID, final Map<String, Object> progressList) {
        if (progressList == null || progressList.isEmpty()) {
            return;
        }
        new StringBuilder().append("insert progress in table: ").append(tableID);
        final Map<String, Object> doc = (Map<String, Object>) progressList.get("p");
        if (doc != null) {
            for (String key : doc.keySet()) { //key = p_112 or w_89
                // "w_89" gives type 2 and item 89; "p_112" has no "w_", so it gives type 3 and
                // item 112.
                int typeID = key.contains("w_") ? 2 : 3;
                String itemKey = key.replace(typeID == 2 ? "w_" : "p_", "");
                int itemID = Integer.parseInt(itemKey);
                ArrayList<Object> values = (ArrayList<Object>) doc.get(key);
                insertProgressRow(context, tableID, itemID, typeID, values);
            }
        }
    }

    /**
     * Updates and never inserts, so the row for the run's course, this item and this type must
     * already exist. values follows loadProgressMap's order, answered, lastAnswer, cycle and
     * timestamp, and needs at least four elements or get throws.
     */
    public final void insertProgressRow(final Context context, final String tableID, final int itemID, final int typeID, final ArrayList<Object> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        ContentValues row = new ContentValues();
        row.put("answered", Integer.parseInt(String.valueOf(values.get(0))));
        row.put("lastAnswer", Integer.parseInt(String.valueOf(values.get(1))));
        row.put("cycle", Integer.parseInt(String.valueOf(values.get(2))));
        // A fourth value that is not a Timestamp stores 0; a Timestamp is turned back into epoch
        // milliseconds, the reverse of loadProgressMap's conversion.
        final Timestamp timestamp = values.get(3) instanceof Timestamp ? (Timestamp) values.get(3) : null;
        long time = timestamp != null ? timestamp.toDate().getTime() : 0;
        row.put("timestamp", time);
        LocalDatabase db = LocalDatabase.getInstance(context);
        // Without the table nothing is written.
        if (db.tableExists(tableID)) {
            db.update(tableID, row, "courseID = ? and itemID = ? and typeID = ?",
                    new String[]{String.valueOf(languageId), String.valueOf(itemID), String.valueOf(typeID)});
        }
    }

    /**
     * Clears a table before it is refilled from downloaded items, touching only rows of the run's
     * course; when the table is missing nothing happens.
     */
    public final void resetSyncState(String tableName) {
        LocalDatabase db = LocalDatabase.getInstance(contextRef.get());
        if (db.tableExists(tableName) && db.tableExists(tableName)) {
            // Deletes each row of the course except type 1 rows whose parentID is 0 or whose
            // itemID is 1, then sets sync to 1 on the row with parentID 0, itemID 1 and typeID 1.
            // A type 2 row is removed, a type 1 row with parentID 4 and itemID 7 is removed, and a
            // type 1 row with parentID 0 and itemID 5 is kept.
            db.delete(tableName, "courseID = ? and ((parentID != ? and itemID != ? and typeID = ?) or typeID != ?)",
                    new String[]{String.valueOf(languageId), String.valueOf(0), String.valueOf(1),
                            String.valueOf(1), String.valueOf(1)});
            ContentValues row = new ContentValues();
            row.put("sync", 1);
            db.update(tableName, row, "courseID = ? and parentID = ? and itemID = ? and typeID = ?",
                    new String[]{String.valueOf(languageId), String.valueOf(0), String.valueOf(1),
                            String.valueOf(1)});
        }
    }

    /**
     * Builds {"p": {key: [answered, lastAnswer, cycle, Timestamp]}, "last_change": server time}
     * from the answered rows of the items under group 1, keyed "w_<itemID>" or "p_<itemID>", the
     * shape insertProgress reads. It returns an empty map when the list is empty, the table is
     * missing or no row is answered.
     */
    public final Map<String, Object> loadProgressMap(final Context context, final String tableID, final ArrayList<ProgressRecord> itemsToUpload) {
        Map<String, Object> progressMap = new HashMap<>();
        if (itemsToUpload == null || itemsToUpload.isEmpty()) {
            return progressMap;
        }
        // A comma list of the non-group item ids reachable from group 1, used in the IN clause
        // below.
        final String items = collectItemIds(1, itemsToUpload);
        final Map<String, Object> writeRef = new HashMap<>();
        LocalDatabase db = LocalDatabase.getInstance(context);
        if (db.tableExists(tableID)) {
            // The query matches by itemID only, so a word and a phrase that share an id both come
            // back; each gets its own key from its own typeID.
            String query = "Select * from " + tableID + " where " + "itemID"
                    + " in (" + items + ")";
            Cursor c = db.rawQuery(query);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        final int answered = c.getInt(c.getColumnIndex("answered"));
                        // Rows with answered other than 1 are skipped and never sent.
                        if (answered == 1) { //upload progress only for answered items
                            final int typeID = c.getInt(c.getColumnIndex("typeID"));
                            final int itemID = c.getInt(c.getColumnIndex("itemID"));
                            final String itemKey = ((typeID == 2 ? "w_" : "p_") + itemID);
                            final ArrayList<Object> entry = new ArrayList<>();
                            entry.add(c.getInt(c.getColumnIndex("answered")));
                            entry.add(c.getInt(c.getColumnIndex("lastAnswer")));
                            entry.add(c.getInt(c.getColumnIndex("cycle")));
                            // Stored epoch milliseconds become a Firestore Timestamp;
                            // insertProgressRow turns it back into milliseconds on download.
                            long longTime = c.getLong(c.getColumnIndex("timestamp"));
                            Date date = new Date();
                            date.setTime(longTime);
                            final Timestamp timestamp = new Timestamp(date); //converts data to timestamp
                            entry.add(timestamp);
                            final boolean singleAnswered = isSingleAnswered(itemID, typeID, itemsToUpload);
                            // FieldValue.delete() replaces the value only when isSingleAnswered holds
                            // for this item.
                            Object reference = singleAnswered ? FieldValue.delete() : entry;
                            writeRef.put(itemKey, reference);
                        }
                        c.moveToNext();
                    }
                }
                c.close();
            }

        }
        // With no answered rows the map stays empty, and uploadProgress then skips the write.
        if (!writeRef.isEmpty()) {
            progressMap.put("p", writeRef);
            progressMap.put("last_change", FieldValue.serverTimestamp());
        }
        return progressMap;
    }

    /**
     * This builds {"groups": {key: value}}, the shape insertItems parses back. Group records (g()
     * == 1) become "g_<d()>_<a()>" with {"o": c(), "t": b()}. Other records become "w_" when g()
     * is 2 and "p_" otherwise, plus "<d()>_<a()>", with the value c(). For example, g() 2, d() 5,
     * a() 89 gives "w_5_89". When f() is 2, FieldValue.delete() is written instead. An empty list
     * returns an empty map with no "groups" key.
     */
    public final Map<String, Object> buildItemsMap(ArrayList<ProgressRecord> itemsToUpload) {
        Map<String, Object> groupsMap = new HashMap<>();
        if (itemsToUpload.isEmpty()) {
            return groupsMap;
        }
        final Map<String, Object> map = new HashMap<>();
        for (ProgressRecord item : itemsToUpload) {
            if (item.getType() == 1) {
                Object reference;
                Map<String, Object> groupReference = new HashMap<>();
                groupReference.put("o", item.getOrder());
                groupReference.put("t", item.getTitle());
                // A group record with group id 1 and id 4 gives "g_1_4", which insertItems splits
                // back into parent 1 and item 4.
                String itemKey = "g_" + item.getGroupId() + "_" + item.getId();
                if (item.getStatus() == 2) {
                    reference = FieldValue.delete();
                } else {
                    reference = groupReference;
                }
                map.put(itemKey, reference);
            } else {
                final String itemKey = (item.getType() == 2 ? "w_" : "p_")
                        + item.getGroupId() + "_" + item.getId();
                Object reference = item.getStatus() == 2
                        ? FieldValue.delete() : item.getOrder();
                map.put(itemKey, reference);
            }
        }
        groupsMap.put("groups", map);
        return groupsMap;
    }

    /**
     * Walks the records under groupID, recursing into type 1 records with their own id as the
     * group, and appends each other record's id followed by a comma. For [group 1 id 4, word group
     * 4 id 9, phrase group 1 id 3] a call with 1 gives "9,3,", trimmed to "9,3"; an empty result
     * stays "".
     */
    public final String collectItemIds(int groupID, ArrayList<ProgressRecord> itemsToUpload) {
        String items = "";
        for (ProgressRecord item : itemsToUpload) {
            if (item.getGroupId() == groupID) {
                if (item.getType() == 1) {
                    items += collectItemIds(item.getId(), itemsToUpload);
                } else {
                    items += item.getId() + ",";
                }
            }
        }
        // Only the outermost call, the one with groupID 1, drops the trailing comma, so the inner
        // results join without gaps.
        if (!items.isEmpty() && groupID == 1) {
            items = items.substring(0, items.length() - 1);
        }
        return items;
    }

    /**
     * Returns true only when exactly one record in the list has this id and type and that record's
     * status is 2. Two matching records give false, even if one of them has status 2.
     */
    public final boolean isSingleAnswered(int itemID, int typeID, ArrayList<ProgressRecord> itemsToUpload) {
        boolean isSingle = false;
        int count = 0;
        boolean answered = false;
        for (ProgressRecord record : itemsToUpload) {
            if (record.getId() == itemID && record.getType() == typeID) {
                count++;
                if (record.getStatus() == 2 && !answered) {
                    answered = true;
                }
            }
        }
        if (count == 1 && answered) {
            isSingle = true;
        }
        return isSingle;
    }

    /**
     * Shows an info dialog on the UI thread; downloading is reset only when it is dismissed, so no
     * new import starts while it is showing.
     */
    public final void showMessage(final String hint) {
        ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final InfoDialog dialog = new InfoDialog();
                String title = contextRef.get().getString(R.string.fa_sh_di_ta);
                dialog.showInfo(contextRef.get(), title, hint);
                dialog.setListener(new InfoDialog.InfoListener() {
                    @Override
                    public void onDismiss() {
                        downloading = false;
                    }
                });
            }
        });
    }

    /**
     * Saves the favorite under the course with type 3 and the progress status in the order
     * position, then uploads just that favorite on a new instance. Being type 3, it skips the
     * shared c_v1/f write in uploadFavorite. When that run reports, whatever its result, the guard
     * is reset, the loading dialog closed and a confirmation shown, whose dismissal posts Step(13,
     * 3).
     */
    public final void activateCourse(final LoadingDialog dialog, final String uid, final int courseID, final String fTitle) {
        int type = progressStore.getProgressStatus(uid, courseID);
        progressStore.saveFavorite(fTitle, courseID, 3, type);
        final CloudSync sync = new CloudSync(contextRef.get());
        sync.setCompletionCallback(new CloudSync.SyncCallback() {
            @Override
            public void onResult(boolean status) {
                downloading = false;
                ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        String title = contextRef.get().getString(R.string.fa_sh_di_ta);
                        String subTitle = contextRef.get().getResources().getString(R.string.fa_sh_di_su);
                        InfoDialog infoDialog = new InfoDialog();
                        infoDialog.showInfo(contextRef.get(), title, subTitle);
                        infoDialog.setListener(new InfoDialog.InfoListener() {
                            @Override
                            public void onDismiss() {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new Step(13, 3));
                            }
                        });
                    }
                });
            }
        });
        String tableName = AppUtils.getFavoriteTableName(contextRef.get(), fTitle);
        // The table name is the argument that doInBackground resolves back to an entry through
        // getFavoriteEntry.
        sync.startSyncWithId(tableName);
    }
}
