/*
 * Tracks DownloadManager callbacks for one course transfer started by startSynchronization. A
 * cancellation and each successful end post a Progress(4, appId, true) event, and successful ends
 * for apps 2 and 3 are recorded. In mode 4, once both have finished, it schedules a notification
 * and shows an info dialog on the UI thread, once per listener. Every callback returns false.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;

import app.events.Progress;
import app.util.AppUtils;

import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

public class CourseTransferListener implements DownloadManager.ProgressCallback {
    public final int courseId;
    public final int mode;
    public final Context context;
    /**
     * Set when app 2 or app 3 ends successfully, and never reset.
     */
    public boolean app2Done;
    public boolean app3Done;
    /**
     * Guards the dialog, so a later success on either app does not show it again.
     */
    public boolean dialogShown;

    public CourseTransferListener(CloudSync thisObj, int courseId, int mode, Context context){
        this.courseId = courseId;
        this.mode = mode;
        this.context = context;
        app2Done = false;
        app3Done = false;
        dialogShown = false;
    }

    @Override
    public boolean onCancel(int courseId, int appId) {
        EventBus.getDefault().post(new Progress(4, appId, true));
        return false;
    }

    @Override
    public boolean onStartUpload(int courseId, int appId) {
        return false;
    }

    @Override
    public boolean onStartDownload(int courseId, int appId) {
        return false;
    }

    @Override
    public boolean onUploaded(int courseId, int appId, boolean endSuccessfully) {
        return false;
    }

    /**
     * Example in mode 4: app 2 ends and nothing is shown; app 3 then ends, both flags are set, and
     * the dialog shows. In mode 2 the dialog never shows. The context must be an Activity, and
     * ShowCompletionRunnable needs a MainActivity.
     */
    @Override
    public boolean onEndSuccessfully(int courseId, int appId) {
        EventBus.getDefault().post(new Progress(4, appId, true));

        if(appId == 2)
            app2Done = true;
        if(appId == 3)
            app3Done = true;

        if(!dialogShown){
            if(app2Done && app3Done && mode == 4){
                dialogShown = true;
                //show alert
                AppUtils.scheduleNotification(context, 2, 13, 0, context.getString(R.string.d_f_t_t), context.getString(R.string.d_f_t_m));
                // The notification is scheduled even while the activity is finishing; only the
                // dialog is skipped.
                if(!((Activity)context).isFinishing()){
                    ((Activity)context).runOnUiThread(new ShowCompletionRunnable(this));
                }
            }
        }

        return false;
    }

    @Override
    public boolean onDownloaded(int courseId, int appId) {
        return false;
    }
}
