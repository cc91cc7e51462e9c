package app.sync;

import com.norvotix.activities.MainActivity;

/**
 * Requires ctl.context to be a MainActivity; it is run on the UI thread.
 */
public class ShowCompletionRunnable implements Runnable{
    public final CourseTransferListener ctl;

    public ShowCompletionRunnable(CourseTransferListener ctl) {
        this.ctl = ctl;
    }

    @Override
    public void run(){
        ((MainActivity) ctl.context).updateNotificationBadge();
    }
}
