/*
 * Runs on the UI thread once a mode 4 transfer has finished both apps. It refreshes the
 * notification badge and shows an info dialog with the notification's title and message.
 */
package app.sync;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import dialogs.InfoDialog;

public class ShowCompletionRunnable implements Runnable{
    public final CourseTransferListener ctl;

    public ShowCompletionRunnable(CourseTransferListener ctl) {
        this.ctl = ctl;
    }

    @Override
    public void run(){
        ((MainActivity) ctl.context).updateNotificationBadge();
        new InfoDialog().showInfo(ctl.context, ctl.context.getString(R.string.d_f_t_t), ctl.context.getString(R.string.d_f_t_m));
    }
}
