/*
 * Plain waiting screen for one level of the current course, created by level id through
 * newInstance. bindViews reads the level, builds the progress tag from its version and variant,
 * and gives those to a RetryClickListener on the bar. It runs when the view is created and again
 * after a configuration change, when the layout is inflated anew. A download starts here only from
 * a retry tap. The only DownloadProgressEvent it acts on is a failure, which puts the bar into its
 * retry state.
 */
package resources.download;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.progress3.AvailabilityChecker;
import app.progress3.SettingsStore;
import app.util.AppUtils;

import app.events.DownloadProgressEvent;

import levels.LevelInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SimpleWaitFragment extends Fragment {

    public String progressTag;
    public ProgressBar progressBar;
    public TextViewCustom progressText;
    public ImageView retryImage;
    /**
     * Null until bindViews runs. showDownloadError and the retry classes check it before using the
     * views.
     */
    public Context appContext;

    /**
     * Level id from resource_arg_1; it stays 0 without that argument.
     */
    public int resourceId;

    /**
     * Wi-Fi download setting of the current course, read in bindViews and passed to
     * ContentDownloadManager and AvailabilityChecker.
     */
    public boolean downloadOnWifi;

    public SimpleWaitFragment() {
        // Required empty public constructor
    }

    /**
     * Only the level is passed, and the course is always taken as the current one.
     */
    public static SimpleWaitFragment newInstance(int level) {
        SimpleWaitFragment fragment = new SimpleWaitFragment();
        Bundle args = new Bundle();
        args.putInt("resource_arg_1", level);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These static getters let RetryClickListener and MobileDataCallback read the fields.
     */
    public static Context getAppContext(SimpleWaitFragment fragment) {
        return fragment.appContext;
    }

    public static int getResourceId(SimpleWaitFragment fragment) {
        return fragment.resourceId;
    }

    public static boolean isDownloadOnWifi(SimpleWaitFragment fragment) {
        return fragment.downloadOnWifi;
    }

    public static TextViewCustom getProgressText(SimpleWaitFragment fragment) {
        return fragment.progressText;
    }

    public static String getProgressTag(SimpleWaitFragment fragment) {
        return fragment.progressTag;
    }

    public static ProgressBar getProgressBar(SimpleWaitFragment fragment) {
        return fragment.progressBar;
    }

    public static ImageView getRetryImage(SimpleWaitFragment fragment) {
        return fragment.retryImage;
    }

    /**
     * Counts as done for status 5, or for status 3 while the connection type is 0. No LevelInfo,
     * or any exception while reading it, gives false.
     */
    public final boolean isDownloadComplete() {
        boolean result = false;
        int languageId = AppUtils.getCurrentCourseId(appContext);
        LevelInfo levelInfo = AppUtils.getLevelInfo(getActivity(), resourceId, languageId);

        if (levelInfo != null) {
            try {
                int versionCode = levelInfo.getVersionCode();
                int variant = levelInfo.getLevelItems().get(0).getVariant();
                AvailabilityChecker checker = new AvailabilityChecker(getActivity());
                int status = checker.checkAvailability(languageId, resourceId, versionCode, variant, downloadOnWifi);

                if (status == 5)
                    result = true;
                else if (status == 3 && AppUtils.getConnectionType(getContext()) == 0)
                    result = true;

            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public final void bindViews(View view) {
        // Must be set first, because the next lines and isDownloadComplete read appContext.
        appContext = getActivity();

        Bundle arg = getArguments();
        downloadOnWifi = SettingsStore.getInstance(appContext).isDownloadOnWifi(AppUtils.getCurrentCourseId(appContext));

        if (arg != null) {
            if (arg.containsKey("resource_arg_1")) {
                resourceId = arg.getInt("resource_arg_1");
            }
        }

        int languageId = AppUtils.getCurrentCourseId(appContext);
        LevelInfo levelInfo = AppUtils.getLevelInfo(getActivity(), resourceId, languageId);
        int versionCode;
        int variant;

        if (levelInfo != null && levelInfo.getLevelItems() != null && !levelInfo.getLevelItems().isEmpty()) {
            versionCode = levelInfo.getVersionCode();
            variant = levelInfo.getLevelItems().get(0).getVariant();
        } else {
            versionCode = 1;
            variant = 1;
        }

        // For example, level 12 in course 3 with version 2 and variant 1 gives "12_3_2_1", which
        // matches only events for that exact level build.
        progressTag = resourceId + "_" + languageId + "_" + versionCode + "_" + variant;

        retryImage = view.findViewById(R.id.wait_download_retry_image);
        progressBar = view.findViewById(R.id.wait_progress_download);
        progressBar.setTag(progressTag + "_bar");
        progressText = view.findViewById(R.id.wait_downloading_progress);
        progressText.setTag(progressTag + "_text");

        // The listener gets the course, version and variant found above, so a retry fetches the
        // same build the tag tracks.
        progressBar.setOnClickListener(new RetryClickListener(this, languageId, versionCode, variant));

        // When the check reports done, the bar opens in its retry state, so a tap can start the
        // download.
        if (isDownloadComplete()) {
            showDownloadError();
        }
    }

    public final void showDownloadError() {
        // Does nothing before bindViews has set appContext.
        if (appContext != null) {
            progressText.setText(R.string.downloading_wait_retry_button);
            progressBar.setProgress(0);
            progressBar.setProgressDrawable(appContext.getResources().getDrawable(R.drawable.download_background_2_error));
            progressBar.setTag("download_fail");
            retryImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // A NullPointerException during the rebuild is swallowed, leaving whatever views remain.
        try {

            // The fragment's own root view is reused as the container for the new layout.
            ViewGroup container = (ViewGroup) getView();

            if (getActivity() != null && container != null) {
                // Old views go first so the re-inflated layout replaces them. bindViews then
                // rebuilds the tag and listener, and any progress shown before is lost.
                container.removeAllViewsInLayout();

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View rootView = onCreateView(inflater, container, null);

                container.addView(rootView);
                bindViews(rootView);
            }
        } catch (NullPointerException e) {
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resources_wait_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only while started, so events sent while stopped are missed.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadProgressEvent message) {
        if (message != null) {
            // Only a failure (state 2) for this exact tag is acted on. Progress and success events
            // leave the bar unchanged.
            if (message.getTag().equals(progressTag)) {
                if (message.getState() == 2) {
                    showDownloadError();
                }
            }
        }
    }

}
