/*
 * Restarts a SimpleWaitFragment's single-level download once the user accepts mobile data in the
 * dialog that RetryClickListener shows. The level, Wi-Fi setting and views come from that
 * fragment, and the course, version and variant come from the listener. The views are then reset
 * to their running look.
 */
package resources.download;

import android.view.View;

import com.norvotix.turkish.R;

import app.util.ContentDownloadManager;

import dialogs.MessageDialog;

public class MobileDataCallback implements MessageDialog.ButtonListener {
    public final RetryClickListener listener;

    public MobileDataCallback(RetryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onRightClick() {
        // Skipped when the fragment's appContext is null, which is the case before bindViews has
        // run.
        if (SimpleWaitFragment.getAppContext(listener.fragment) != null) {
            ContentDownloadManager.getInstance(listener.fragment.getActivity(), SimpleWaitFragment.isDownloadOnWifi(listener.fragment))
                    .downloadLevel(SimpleWaitFragment.getResourceId(listener.fragment), listener.languageId, listener.versionCode, listener.variant);
            SimpleWaitFragment.getProgressText(listener.fragment).setText("0%");
            // Replacing the "download_fail" tag makes further taps on the bar do nothing until the
            // next failure.
            SimpleWaitFragment.getProgressBar(listener.fragment).setTag(SimpleWaitFragment.getProgressTag(listener.fragment) + "_bar");
            SimpleWaitFragment.getProgressBar(listener.fragment)
                    .setProgressDrawable(SimpleWaitFragment.getAppContext(listener.fragment).getResources().getDrawable(R.drawable.download_background_2));
            SimpleWaitFragment.getRetryImage(listener.fragment).setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public boolean onLeftClick() {
        return false;
    }
}
