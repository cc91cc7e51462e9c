/*
 * Handles taps on a SimpleWaitFragment's progress bar and restarts that fragment's single-level
 * download when the bar is in its retry state. It reads the fragment's context, level id, Wi-Fi
 * setting and views through SimpleWaitFragment's static getters. It also carries the course,
 * version and variant worked out in bindViews. On mobile data the restart waits for consent
 * through MobileDataCallback, and offline only a notice is shown.
 */
package resources.download;

import android.view.View;

import com.norvotix.turkish.R;

import app.util.AppUtils;
import app.util.ContentDownloadManager;

import dialogs.InfoDialog;
import dialogs.MessageDialog;

public class RetryClickListener implements View.OnClickListener {

    /**
     * These fields are final, and MobileDataCallback reads them again when consent is given.
     */
    public final SimpleWaitFragment fragment;
    public final int languageId;
    public final int versionCode;
    public final int variant;

    public RetryClickListener(SimpleWaitFragment fragment, int languageId, int versionCode, int variant) {
        this.fragment = fragment;
        this.languageId = languageId;
        this.versionCode = versionCode;
        this.variant = variant;
    }

    @Override
    public void onClick(View v) {
        // Only the "download_fail" tag set by showDownloadError starts a retry. Taps on a running
        // bar are ignored.
        if (v.getTag() != null && v.getTag().equals("download_fail")) {

            // Connection type 0 shows a notice, and type 1 asks first. Any other type restarts at
            // once.
            if (AppUtils.getConnectionType(SimpleWaitFragment.getAppContext(fragment)) != 0) {
                if (AppUtils.getConnectionType(SimpleWaitFragment.getAppContext(fragment)) == 1) {
                    MessageDialog messageDialog = new MessageDialog(SimpleWaitFragment.getAppContext(fragment));
                    messageDialog.showSimple(SimpleWaitFragment.getAppContext(fragment).getResources().getString(R.string.level_download_on_mobile_data_title),
                            SimpleWaitFragment.getAppContext(fragment).getResources().getString(R.string.level_download_on_mobile_data_message),
                            SimpleWaitFragment.getAppContext(fragment).getResources().getString(R.string.level_download_on_mobile_data_button_cancel),
                            SimpleWaitFragment.getAppContext(fragment).getResources().getString(R.string.level_download_on_mobile_data_button_ok),
                            true);
                    // The restart is left to the dialog's right button, through
                    // MobileDataCallback.
                    messageDialog.setListeners(new MobileDataCallback(this));
                } else {
                    // Without a bound context nothing restarts, and the bar keeps its retry state.
                    if (SimpleWaitFragment.getAppContext(fragment) != null) {
                        ContentDownloadManager.getInstance(fragment.getActivity(), SimpleWaitFragment.isDownloadOnWifi(fragment))
                                .downloadLevel(SimpleWaitFragment.getResourceId(fragment), languageId, versionCode, variant);
                        // Back to the running look. The "_bar" tag makes taps do nothing until the
                        // next failure.
                        SimpleWaitFragment.getProgressText(fragment).setText("0%");
                        SimpleWaitFragment.getProgressBar(fragment).setTag(SimpleWaitFragment.getProgressTag(fragment) + "_bar");
                        SimpleWaitFragment.getProgressBar(fragment)
                                .setProgressDrawable(SimpleWaitFragment.getAppContext(fragment).getResources().getDrawable(R.drawable.download_background_2));
                        SimpleWaitFragment.getRetryImage(fragment).setVisibility(View.GONE);
                    }
                }
            } else {
                InfoDialog dialog = new InfoDialog();
                dialog.showInfo(SimpleWaitFragment.getAppContext(fragment), SimpleWaitFragment.getAppContext(fragment).getString(R.string.internet_connection_title),
                        SimpleWaitFragment.getAppContext(fragment).getString(R.string.internet_connection_message));
            }
        }
    }
}
