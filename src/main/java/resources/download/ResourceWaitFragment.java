/*
 * Shows download progress for course content and moves the user on when it finishes. onCreateView
 * reads the arguments and picks the layout, and onViewCreated works out the version, variant and
 * progressTag, binds the views and starts the download through checkConnectionAndDownload.
 * EventBus DownloadProgressEvents whose tag equals progressTag then move the bar, open the next
 * screen, or put the bar into its retry state. That state is marked by the tag "download_fail",
 * which the bar's click listener checks. Offline, a connectivity receiver waits and restarts the
 * download, and onDestroyView releases it.
 */
package resources.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.animation.ProgressBarAnimation;
import app.base.BaseQuizFragment;
import app.progress3.AvailabilityChecker;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ContentDownloadManager;

import dialogs.InfoDialog;
import dialogs.MessageDialog;

import app.events.DownloadProgressEvent;

import levels.LevelInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Waiting screen shown while lesson, favourite or placement resources download. mode picks what is
 * fetched: 0 one level, 1 and 3 favourite lesson ranges, 2 the placement's levels (the placement
 * layout): the levels of its ranges, else the first words and phrases levels. View accesses are
 * guarded by a bound progress bar.
 */
public class ResourceWaitFragment extends BaseQuizFragment {

    /**
     * Read from resource_arg_4. Besides choosing the download, it picks the layout, and the value
     * 3 sets favouriteMode.
     */
    public int mode = 0;
    public int levelId;
    public int unitId;
    public int lessonId;
    public int languageId;
    /**
     * versionCode and variant come from the level's LevelInfo in onViewCreated, or are 1 and 1
     * when it has no items.
     */
    public int versionCode;
    public int variant;
    /**
     * True only for mode 3. It is passed as the flag to ContentDownloadManager.getInstance and
     * AvailabilityChecker.
     */
    public boolean favouriteMode;

    /**
     * Compared with each event's tag. It is "favourite_progress" for modes 1 to 3, else
     * levelId_languageId_versionCode_variant; for example, level 12, course 3, version 2 and
     * variant 1 give "12_3_2_1".
     */
    public String progressTag;
    /**
     * Null until onViewCreated finds the bar. Code outside the click listener tests it before
     * touching any of the three views.
     */
    public ProgressBar progressBar;
    public TextViewCustom progressText;
    public ImageView retryImage;

    public ArrayList<int[]> ranges;
    /**
     * Non-null only while a restart waits for connectivity, which keeps retryWhenOnline from
     * registering twice.
     */
    public BroadcastReceiver networkReceiver;

    /**
     * Stores the list as given. Modes 1, 2 and 3 read it, when a download starts.
     */
    public void setRanges(ArrayList<int[]> data) {
        ranges = data;
    }

    /**
     * True only when AvailabilityChecker returns status 5 for this level. No LevelInfo, or any
     * exception such as one from a null or empty item list, gives false.
     */
    public final boolean isDownloadComplete() {
        boolean result = false;

        LevelInfo levelInfo = AppUtils.getLevelInfo(getActivity(), levelId, languageId);

        if (levelInfo != null) {
            try {
                // These locals shadow the fields of the same name and are read afresh from
                // LevelInfo.
                int versionCode = levelInfo.getVersionCode();
                int variant = levelInfo.getLevelItems().get(0).getVariant();

                AvailabilityChecker checker = new AvailabilityChecker(getActivity());
                int status = checker.checkAvailability(languageId, levelId, versionCode, variant, favouriteMode);
                if (status == 5)
                    result = true;

            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Modes 1 and 3 turn ranges into lesson ranges through AppUtils. Mode 2 does the same, or
     * calls downloadFavouriteResources when ranges is null. Any other mode starts nothing.
     */
    public final void startDownloadByMode() {
        switch (mode) {
            case 0:
                // Mode 0 fetches just this level, with the version and variant found in
                // onViewCreated.
                ContentDownloadManager.getInstance(getActivity(), favouriteMode).downloadLevel(levelId, languageId, versionCode, variant);
                break;
            case 1:
                ContentDownloadManager.getInstance(getActivity(), favouriteMode).downloadFavouriteLevels(languageId, AppUtils.getLessonRanges(getActivity(), languageId, ranges));
                break;
            case 2:
                if (ranges != null)
                    ContentDownloadManager.getInstance(getActivity(), favouriteMode).downloadFavouriteLevels(languageId, AppUtils.getLessonRanges(getActivity(), languageId, ranges));
                else
                    ContentDownloadManager.getInstance(getActivity(), favouriteMode).downloadFavouriteResources();
                break;
            case 3:
                ContentDownloadManager.getInstance(getActivity(), favouriteMode).downloadFavouriteLevels(languageId, AppUtils.getLessonRanges(getActivity(), languageId, ranges));
                break;
        }
    }

    /**
     * Sets the retry look, and the "download_fail" tag is what the bar's click listener waits for.
     * Nothing happens when the fragment is detached or before the bar is bound.
     */
    public final void showDownloadError() {
        if (getActivity() != null && progressBar != null) {
            progressText.setText(R.string.downloading_wait_retry_button);
            progressBar.setProgress(0);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.download_background_2_error));
            progressBar.setTag("download_fail");
            retryImage.setVisibility(View.VISIBLE);
        }
    }

    public final void checkConnectionAndDownload() {
        // Connection type 0 goes to the offline branch, and type 1 first asks for consent to use
        // mobile data. Any other type downloads at once.
        if (AppUtils.getConnectionType(getActivity()) != 0) {
            if (AppUtils.getConnectionType(getActivity()) == 1) {
                MessageDialog messageDialog = new MessageDialog(getActivity());
                messageDialog.showSimple(getResources().getString(R.string.level_download_on_mobile_data_title),
                        getResources().getString(R.string.level_download_on_mobile_data_message),
                        getResources().getString(R.string.level_download_on_mobile_data_button_cancel),
                        getResources().getString(R.string.level_download_on_mobile_data_button_ok),
                        true);

                messageDialog.setListeners(new MessageDialog.ButtonListener() {
                    @Override
                    public boolean onLeftClick() {
                        // Declining finishes the host activity in every mode, unlike the same
                        // dialog raised from a retry tap.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }

                        return false;
                    }

                    @Override
                    public boolean onRightClick() {
                        if (getActivity() != null) {
                            // Consent is passed to the manager before the download is started.
                            ContentDownloadManager.getInstance(getActivity(), favouriteMode).allowMobileData();
                            startDownloadByMode();
                            // Resets the bar from its retry look. The new tag makes taps do
                            // nothing until the next failure.
                            if (progressBar != null) {
                                progressText.setText("0%");
                                progressBar.setTag(progressTag + "_bar");
                                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.download_background_2));
                                retryImage.setVisibility(View.GONE);
                            }
                        }

                        return false;
                    }
                });
            } else {
                if (getActivity() != null) {
                    startDownloadByMode();
                    if (progressBar != null) {
                        progressText.setText("0%");
                        progressBar.setTag(progressTag + "_bar");
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.download_background_2));
                        retryImage.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Offline, this shows a notice, puts the bar in its retry state and arms a
            // connectivity receiver, so either a tap or reconnecting can restart the download.
            InfoDialog dialog = new InfoDialog();
            dialog.showInfo(getActivity(), getString(R.string.internet_connection_title), getString(R.string.internet_connection_message));
            showDownloadError();
            retryWhenOnline();
        }
    }

    /**
     * Offline, the download starts again once the device is back on a network.
     */
    public final void retryWhenOnline() {
        // Does nothing when a receiver is already waiting or the fragment is detached.
        if (networkReceiver != null || getActivity() == null)
            return;
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity broadcasts that still report type 0 are ignored, and the receiver
                // stays registered.
                if (getActivity() != null && AppUtils.getConnectionType(getActivity()) != 0) {
                    getActivity().unregisterReceiver(this);
                    // Clearing the field before retrying lets a later offline result register a
                    // fresh receiver.
                    networkReceiver = null;
                    checkConnectionAndDownload();
                }
            }
        };
        // Registered on the activity, so it must be unregistered there, which onDestroyView does.
        getActivity().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroyView() {
        // Dropping a waiting receiver here keeps a restart from running after the view is gone.
        if (networkReceiver != null && getActivity() != null)
            getActivity().unregisterReceiver(networkReceiver);
        networkReceiver = null;
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Keys resource_arg_1 to _5 carry level, unit, lesson, mode and course. A missing key
        // leaves the field as it was, which is 0 for a new instance.
        Bundle arg = getArguments();
        if (arg != null) {
            if (arg.containsKey("resource_arg_1"))
                levelId = arg.getInt("resource_arg_1");
            if (arg.containsKey("resource_arg_2"))
                unitId = arg.getInt("resource_arg_2");
            if (arg.containsKey("resource_arg_3"))
                lessonId = arg.getInt("resource_arg_3");
            if (arg.containsKey("resource_arg_4"))
                mode = arg.getInt("resource_arg_4");
            if (arg.containsKey("resource_arg_5"))
                languageId = arg.getInt("resource_arg_5");
        }
        // A lesson's level (mode 0) comes without a course: it is the current one.
        if (languageId == 0)
            languageId = AppUtils.getCurrentCourseId(getActivity());

        // Only mode 2 inflates the placement layout.
        return inflater.inflate(mode == 2 ? R.layout.resources_wait_layout_placement : R.layout.resources_wait_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set here, before isDownloadComplete and checkConnectionAndDownload below read it.
        if (mode == 3)
            favouriteMode = true;

        LevelInfo levelInfo = AppUtils.getLevelInfo(getActivity(), levelId, languageId);

        // Without items, the fallback of 1 and 1 still yields a tag, for example "12_3_1_1".
        if (levelInfo != null && levelInfo.getLevelItems() != null && !levelInfo.getLevelItems().isEmpty()) {
            versionCode = levelInfo.getVersionCode();
            variant = levelInfo.getLevelItems().get(0).getVariant();
        } else {
            versionCode = 1;
            variant = 1;
        }

        if (mode == 1 || mode == 2 || mode == 3)
            progressTag = "favourite_progress";
        else progressTag = levelId + "_" + languageId + "_" + versionCode + "_" + variant;

        // Both layouts (the placement one too) have the progress bar with its retry image.
        if (view.findViewById(R.id.wait_progress_download) != null) {
            // The bar, text and retry image are bound together, so a non-null progressBar stands
            // for all three.
            retryImage = view.findViewById(R.id.wait_download_retry_image);
            progressBar = view.findViewById(R.id.wait_progress_download);
            progressBar.setTag(progressTag + "_bar");
            progressText = view.findViewById(R.id.wait_downloading_progress);
            progressText.setTag(progressTag + "_text");

            progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only taps on a bar in its retry state act. While a download runs, the tag is
                    // progressTag plus "_bar".
                    if (v.getTag() != null && v.getTag().equals("download_fail")) {
                        if (AppUtils.getConnectionType(getActivity()) != 0) {
                            if (AppUtils.getConnectionType(getActivity()) == 1) {
                                MessageDialog messageDialog = new MessageDialog(getActivity());
                                messageDialog.showSimple(getResources().getString(R.string.level_download_on_mobile_data_title),
                                        getResources().getString(R.string.level_download_on_mobile_data_message),
                                        getResources().getString(R.string.level_download_on_mobile_data_button_cancel),
                                        getResources().getString(R.string.level_download_on_mobile_data_button_ok),
                                        true);
                                messageDialog.setListeners(new MessageDialog.ButtonListener() {
                                    @Override
                                    public boolean onLeftClick() {
                                        // Declining after a failed retry closes the activity in
                                        // modes 1 to 3. In mode 0 the screen stays in its retry
                                        // state.
                                        if (mode == 1 || mode == 2 || mode == 3) {
                                            if (getActivity() != null)
                                                getActivity().finish();
                                        }

                                        return false;
                                    }

                                    @Override
                                    public boolean onRightClick() {
                                        if (getActivity() != null) {
                                            ContentDownloadManager.getInstance(getActivity(), favouriteMode).allowMobileData();
                                            startDownloadByMode();
                                            // These views were bound before this listener was set,
                                            // so they are used without a null check.
                                            progressText.setText("0%");
                                            progressBar.setTag(progressTag + "_bar");
                                            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.download_background_2));
                                            retryImage.setVisibility(View.GONE);
                                        }

                                        return false;
                                    }
                                });
                            } else {
                                if (getActivity() != null) {
                                    startDownloadByMode();
                                    progressText.setText("0%");
                                    progressBar.setTag(progressTag + "_bar");
                                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.download_background_2));
                                    retryImage.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // An offline tap only shows the notice. The receiver is armed only
                            // from checkConnectionAndDownload.
                            InfoDialog dialog = new InfoDialog();
                            dialog.showInfo(getActivity(), getString(R.string.internet_connection_title), getString(R.string.internet_connection_message));
                        }
                    }
                }
            });
        }

        // In mode 0, a status 5 from the check shows the retry state first, and
        // checkConnectionAndDownload below may reset it.
        if (isDownloadComplete() && mode == 0) {
            showDownloadError();
        }

        // Every mode starts its download here (mode 0's level may already be on its way; the
        // same level's events end both).
        checkConnectionAndDownload();
    }

    /**
     * Subscribed only while started, so events sent while stopped are missed. The isRegistered
     * check avoids EventBus rejecting a second registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so it may touch views. Events for other tags are ignored: state 3
     * moves the bar, 1 opens the next screen, 2 shows the retry state, and other states do
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadProgressEvent message) {
        if (message != null) {
            if (message.getTag().equals(progressTag)) {
                switch (message.getState()) {
                    case 3:
                        if (progressBar != null) {
                            // Animates from the bar's current value to the reported one over 250
                            // ms, for example from 40 to 65, while the label jumps straight to
                            // "65%".
                            ProgressBarAnimation resizeAnimation = new ProgressBarAnimation(progressBar, progressBar.getProgress(), message.getProgress());
                            resizeAnimation.setDuration(250);
                            resizeAnimation.setInterpolator(new LinearInterpolator());
                            progressBar.startAnimation(resizeAnimation);
                            progressText.setText(message.getProgress() + "%");
                        }
                        break;
                    case 1:
                        AppPreferences.setShowNoSoundPerSession(getActivity(), true);

                        // Mode 2 goes on with openNextLevel. Every other mode opens the unit and
                        // lesson read from the arguments.
                        if (mode == 2)
                            activityRef.get().openNextLevel();
                        else
                            activityRef.get().openFragment(unitId, lessonId);

                        break;
                    case 2:
                        // A failure event shows the retry state but does not arm the connectivity
                        // receiver.
                        showDownloadError();
                        break;
                }
            }
        }
    }
}
