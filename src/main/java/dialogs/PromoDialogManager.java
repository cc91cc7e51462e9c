/*
 * Decides whether to show each of several promotional dialogs, and tracks the one on screen. Each
 * show method checks conditions read from AppPreferences, SettingsStore, remote config or referral
 * state, then creates the dialog, stores it in its field and sets activeDialog to that dialog's
 * dismiss hook. The dialog's callback later clears both. Most show methods first ask
 * canShowDialog, which refuses while activeDialog is set or the priority flag is on, so such a
 * call just returns. dismissActive lets a caller close whatever is tracked.
 */
package dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import levels.LevelInfo;
import app.progress2.Step;
import app.progress3.AvailabilityChecker;
import app.progress3.BeeRewardDisplay;
import app.progress3.SettingsStore;
import app.signin.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ReferralHelper;
import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;
import data.Session;
import media.MediaAssets;
import notifications.RegionDetector;
import org.greenrobot.eventbus.EventBus;

public class PromoDialogManager {

    /**
     * Each dialog field is non-null from the moment its dialog is shown until its callback clears
     * it. hasActiveDialog checks every one of these fields except loginPromptDialog.
     */
    public OfferDialog upgradeDialog;
    public StreakDialog streakDialog;
    public HintsDialog hintsDialog;
    public ProgressDialog progressDialog;
    public ShareEarnDialog rewardDialog;
    public RegisterDialog trialDialog;
    public ReferredCountDialog levelDialog;
    public InfoDialog errorDialog;
    public ReferDialog referralDialog;
    public MessageDialog loginPromptDialog;

    /**
     * Dismiss hook of the tracked dialog; while it is non-null, canShowDialog returns false.
     */
    public DismissListener activeDialog;

    /**
     * Applies only when SettingsStore.isPremium is true for the current course id. It also
     * requires both the placement-level-ready flag and the level-warning-session flag.
     */
    public void showHintsIfEligible(Context context) {
        if (!canShowDialog(context)) {
            return;
        }

        boolean eligible = true;

        int userId = AppUtils.getCurrentCourseId(context);
        SettingsStore settings = SettingsStore.getInstance(context);

        boolean settingEnabled = settings.isPremium(userId);

        if (settingEnabled) {

            if (AppPreferences.isPlacementLevelReady(context) == false) {
                eligible = false;
            }

            if (eligible && AppPreferences.isLevelWarningSession(context) == false) {
                eligible = false;
            }

            if (eligible == false) {
                return;
            }

            AvailabilityChecker checker = new AvailabilityChecker(context);

            // Both isAvailable checks, for types 2 and 3, must return false before the dialog is
            // shown.
            boolean conflict = checker.isAvailable(2, userId);
            boolean progressConflict = checker.isAvailable(3, userId);

            if (!conflict && !progressConflict) {
                // The warning-session flag is cleared before showing, so later calls return at the
                // flag check until something sets it again.
                AppPreferences.disableLevelWarningSession(context);

                hintsDialog = new HintsDialog(context);
                hintsDialog.show(true);

                // activeDialog is taken right after show so canShowDialog blocks other dialogs;
                // the dismiss listener below hands that slot back.
                activeDialog = hintsDialog.createDismissListener();

                hintsDialog.setListener(new HintsDialog.DismissListener() {
                    @Override
                    public void onDismiss() {
                        activeDialog = null;
                        hintsDialog = null;
                    }
                });

            }

        }
    }

    /**
     * Compares the stored placement level against the course's type-2 level info; only a level
     * state of 2 shows the dialog.
     */
    public void showProgressIfEligible(Context context) {
        if (!canShowDialog(context)) {
            return;
        }

        int level = AppPreferences.getPlacementLevelReady(context);
        int userId = AppUtils.getCurrentCourseId(context);

        AvailabilityChecker checker = new AvailabilityChecker(context);

        LevelInfo info = AppUtils.getLevelInfo(context, 2, userId);

        // A null LevelInfo means nothing happens.
        if (info != null) {

            try {

                SettingsStore settings = SettingsStore.getInstance(context);
                boolean settingEnabled = settings.isPremium(userId);

                int state = checker.getLevelState(userId, 2, info.getStepCount(), level, settingEnabled);

                if (state == 2) {
                    // The stored level is reset to -1 before showing, so the same stored value
                    // cannot trigger the dialog twice.
                    AppPreferences.setPlacementLevelReady(context, -1);

                    progressDialog = new ProgressDialog(context);
                    progressDialog.show(true);

                    activeDialog = progressDialog.createDismissListener();
                    progressDialog.setListener(new ProgressDialog.DismissListener() {
                        @Override
                        public void onDismiss() {
                            activeDialog = null;
                            progressDialog = null;
                        }
                    });
                }

            } catch (Exception e) {
                // ignore
            }
        }
    }

    public void showStreakDialog(Context context) {
        if (!canShowDialog(context)) {
            return;
        }

        // Nothing happens until the user-levels availability flag has been set.
        boolean loaded = AppPreferences.isUserLevelsAvailability(context);

        if (!loaded) {
            return;
        }

        int easy = AppUtils.getPendingCount(context, 1);
        int med = AppUtils.getPendingCount(context, 2);
        int hard = AppUtils.getPendingCount(context, 3);

        // Any positive pending count is enough; for counts 0, 2, 0 the dialog opens with exactly
        // those three numbers.
        if (easy > 0 || med > 0 || hard > 0) {
            streakDialog = new StreakDialog(context, easy, med, hard);
            streakDialog.show(true);

            activeDialog = streakDialog.createDismissListener();

            streakDialog.setCallback(new StreakDialog.Callback() {
                @Override
                public void onDismiss() {
                    activeDialog = null;
                    streakDialog = null;
                }
            });
        }
    }

    public void showRewardDialog(final Context context, boolean canShowWithActiveTrial) {
        if (!canShowDialog(context)) {
            return;
        }

        // Cycle value 2 marks the dialog as already shown; it is set just before showing, so this
        // dialog appears at most once.
        if (AppPreferences.getShareAndEarnDialogCycle(context) == 2) {
            return;
        }

        long trialTime = AppPreferences.getTrialDialogShowedTime(context);

        // more than three days since the trial dialog was shown
        boolean timerLeft = false;
        // A trialTime of 0 or less means the trial dialog was never shown, so no reward dialog
        // follows. A trial shown four days ago gives 345600000 > 259200000 and passes.
        if (trialTime > 0 && AppUtils.currentTimeMillis() - trialTime > 259200000L) {
            timerLeft = true;
        }

        if (canShowWithActiveTrial && timerLeft) {
            AppPreferences.setShareAndEarnDialogCycle(context, 2);

            rewardDialog = new ShareEarnDialog(context);
            rewardDialog.show();

            activeDialog = rewardDialog.createDismissListener();

            rewardDialog.setCallbacks(new ShareEarnDialog.ShareEarnCallback() {
                @Override
                public boolean onFirstAction() {
                    activeDialog = null;
                    rewardDialog = null;
                    return false;
                }

                @Override
                public boolean onSecondAction() {
                    activeDialog = null;
                    rewardDialog = null;
                    // Only the second action posts Step(19); both actions clear the tracked
                    // fields.
                    EventBus.getDefault().post(new Step(19));
                    return false;
                }
            });
        }
    }

    public void showTrialDialog(final Context context, boolean ignoreDelay) {
        if (!canShowDialog(context)) {
            return;
        }

        long instalTime = AppPreferences.getFirstOpenAppTimestamp(context);

        // With ignoreDelay nothing is shown: the first-open timestamp is just cleared to -1, which
        // stops every later call at the check below.
        if (ignoreDelay) {

            if (instalTime != -1) {
                AppPreferences.setFirstOpenAppTimestamp(context, -1);
            }

            return;
        }

        if (instalTime <= 0) {
            return;
        }

        // Whole days since first open: 30 hours is 108000000 / 86400000 = 1 and shows the dialog,
        // while 20 hours gives 0 and returns.
        int days = (int) ((AppUtils.currentTimeMillis() - instalTime) / (1000 * 60 * 60 * 24));

        if (days < 1) {
            return;
        }

        trialDialog = new RegisterDialog(context);
        trialDialog.show(true);

        activeDialog = trialDialog.createDismissListener();

        trialDialog.setCallback(new RegisterDialog.RegisterCallback() {

            @Override
            public boolean onDismiss() {
                activeDialog = null;
                trialDialog = null;
                // Every callback clears the first-open timestamp, so the dialog does not return
                // whatever the user chooses; only onDismiss also frees the tracked fields.
                AppPreferences.setFirstOpenAppTimestamp(context, -1);
                return false;
            }

            @Override
            public boolean onRightClick() {
                AppPreferences.setFirstOpenAppTimestamp(context, -1);

                // Registration opens only when the context is the main activity.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).openRegister(true);
                }
                return false;
            }

            @Override
            public boolean onLeftClick() {
                AppPreferences.setFirstOpenAppTimestamp(context, -1);
                return false;
            }
        });
    }

    /**
     * Does not call canShowDialog, so it can replace an already tracked activeDialog. The context
     * must be a BaseSignInActivity. The dialog is shown only when referral is possible and the
     * user is signed out.
     */
    public void showLoginPromptDialog(Context context) {

        ReferralHelper refer = new ReferralHelper();

        if (!refer.canRefer(context)) {
            return;
        }

        boolean signIn = ((BaseSignInActivity) context).isUserSignedIn();

        if (signIn) {
            return;
        }


        RemoteConfigHelper configHelper = new RemoteConfigHelper();
        String reward = configHelper.getReferrerReward(context);

        // The remote referrer reward is inserted into both the title and the message.
        String title = context.getResources().getString(R.string.dialog_refer_login_title, reward);
        String message = context.getResources().getString(R.string.dialog_refer_login_message, reward);
        String cancelText = context.getResources().getString(R.string.dialog_refer_login_button_no);
        String okText = context.getResources().getString(R.string.dialog_refer_login_button_login);

        loginPromptDialog = new MessageDialog(context);
        loginPromptDialog.showWithImage(title, message, cancelText, okText, true, R.drawable.login_dialog_image);

        activeDialog = loginPromptDialog.createResetAction();

        loginPromptDialog.setListeners(new MessageDialog.ButtonListener() {
            @Override
            public boolean onLeftClick() {
                activeDialog = null;
                loginPromptDialog = null;
                return false;
            }

            @Override
            public boolean onRightClick() {
                activeDialog = null;
                loginPromptDialog = null;

                EventBus.getDefault().post(new Step(18));

                return false;
            }
        });

    }

    /**
     * Shows no dialog itself. For an eligible user in an eligible region, it posts Step(3) and
     * calls incrementTutorialCount for the promo key with -1.
     */
    public void showPromoMessage(Context context) {
        if (!isEligibleUser(context)) {
            return;
        }

        RegionDetector detect = new RegionDetector(context);

        if (detect.isEligible()) {
            EventBus.getDefault().post(new Step(3));
            AppPreferences.incrementTutorialCount(context, MediaAssets.PROMO_KEY, -1);
        }

    }

    public void showReferralDialog(Context context) {

        ReferralHelper referralHelper = new ReferralHelper();

        // A signed-in user with an inviter stored from the invite link claims the reward first;
        // the server's answer (reward or error code) then decides the dialog below.
        if (referralHelper.canRefer(context) && ((BaseSignInActivity) context).isUserSignedIn()) {
            // The listener calls this method again when ReferralHelper invokes it, so the dialog
            // choice happens on that later call.
            referralHelper.setListener(() -> showReferralDialog(context));
            referralHelper.claimReward(context, referralHelper.getReferralStatus(context), new RemoteConfigHelper().getReferrerReward(context));
            return;
        }

        // A signed-in user who was referred but not yet told gets ReferDialog, if the gate allows
        // it.
        if (referralHelper.isReferredNotInformed(context) && ((BaseSignInActivity) context).isUserSignedIn()) {

            if (canShowDialog(context)) {

                referralDialog = new ReferDialog(context);
                referralDialog.show(true);

                activeDialog = referralDialog.createDismissListener();

                referralDialog.setCallback(new ReferDialog.ReferCallback() {
                    @Override
                    public void onConfirm() {
                        activeDialog = null;
                        referralDialog = null;
                    }
                });

            }

        } else {

            // An error code of -1 means there is no error to report.
            int code = referralHelper.getErrorCode(context);

            if (code != -1 && canShowDialog(context)) {

                String title, message = null;

                // The user is marked as referred before the message is chosen, so this also
                // happens for a code with no message.
                referralHelper.setReferred(context);

                Resources resources = context.getResources();
                title = resources.getString(R.string.dialog_refer_error_title);

                // Only codes 2, 4 and 5 have messages; any other code leaves message null and no
                // dialog is shown.
                switch (code) {
                    case 2:
                        message = resources.getString(R.string.dialog_refer_error_2);
                        break;

                    case 4:
                        message = resources.getString(R.string.dialog_refer_error_4);
                        break;

                    case 5:
                        message = resources.getString(R.string.dialog_refer_error_5);
                        break;
                }

                if (message != null) {

                    errorDialog = new InfoDialog();
                    errorDialog.showInfo(context, title, message);

                    activeDialog = errorDialog.createDismissCallback();

                    errorDialog.setListener(new InfoDialog.InfoListener() {
                        @Override
                        public void onDismiss() {
                            activeDialog = null;
                            errorDialog = null;
                        }
                    });

                }
            }
        }


    }

    public void showLevelDialog(Context context) {

        // The dialog appears only when the stored referred count is positive.
        int count = AppPreferences.getReferredCount(context);

        if (count > 0) {

            if (canShowDialog(context)) {

                levelDialog = new ReferredCountDialog(context);
                levelDialog.show(true);

                activeDialog = levelDialog.createDismissListener();

                levelDialog.setCallback(new ReferredCountDialog.ReferredCountCallback() {
                    @Override
                    public void onConfirm() {
                        activeDialog = null;
                        levelDialog = null;
                    }
                });

            }
        }
    }

    /**
     * Does not use canShowDialog. The user must be eligible, have 50 or more bees and region code
     * 7, and the hot-offer flag must be set. The flag is cleared at once, so the offer is
     * scheduled only once.
     */
    public void showUpgradeDialog(final Context context, final boolean ignoreClick) {

        if (!isEligibleUser(context)) {
            return;
        }

        long now = AppUtils.currentTimeMillis();

        BeeRewardDisplay beeDisplay = new BeeRewardDisplay();
        int beeCount = beeDisplay.getBeeCount(context);
        RegionDetector region = new RegionDetector(context);

        new StringBuilder().append(beeCount).append(" ").append(region.getRegionCode()).append(" ").append(AppPreferences.isHotOfferState(context));

        if (beeCount >= 50 && region.getRegionCode() == 7 && AppPreferences.isHotOfferState(context)) {
            AppPreferences.setHotOfferState(context, false);

            long delay = 0;

            // With ignoreClick the dialog opens 1500 ms later; otherwise it is posted with no
            // delay.
            if (ignoreClick) {
                delay = 1500;
            }

            // The no-argument Handler posts to the calling thread's Looper, so this method must
            // run on a thread that has one, normally the main thread.
            Handler run = new Handler();
            run.postDelayed(new Runnable() {
                @Override
                public void run() {

                    upgradeDialog = new OfferDialog(context);

                    upgradeDialog.setOfferListener(new OfferDialog.OfferListener() {
                        @Override
                        public boolean onClosed() {
                            activeDialog = null;
                            upgradeDialog = null;
                            return false;
                        }
                    });

                    upgradeDialog.showOffer(ignoreClick);
                    // activeDialog is set only when the runnable runs, so during the delay
                    // canShowDialog still lets other dialogs open.
                    activeDialog = upgradeDialog.createDismissCallback();
                }
            }, delay);
        }
    }

    /**
     * The priority flag from AppPreferences blocks every gated dialog, even when nothing is
     * tracked here.
     */
    public final boolean canShowDialog(Context context) {

        if (activeDialog != null) {
            return false;
        }

        if (AppPreferences.isDialogPriorityState(context)) {
            return false;
        }

        return true;
    }

    /**
     * Unlike canShowDialog, this looks at the individual dialog fields rather than activeDialog.
     */
    public boolean hasActiveDialog() {
        return trialDialog != null
                || upgradeDialog != null
                || rewardDialog != null
                || streakDialog != null
                || progressDialog != null
                || referralDialog != null
                || levelDialog != null
                || errorDialog != null
                || hintsDialog != null;
    }

    /**
     * The session for the current course must be non-null. Level 4 or 5 is never eligible, and
     * level 1 is eligible only from order 12: level 1 order 11 gives false, order 12 gives true,
     * and level 2 gives true.
     */
    public final boolean isEligibleUser(Context context) {

        SettingsStore store = SettingsStore.getInstance(context);
        Session session = store.getSession(AppUtils.getCurrentCourseId(context));

        return session.getLevel() != 5 &&
                (session.getLevel() != 1 || session.getOrder() >= 12) &&
                session.getLevel() != 4;
    }

    /**
     * Only calls the tracked hook; the fields are cleared by the dialog's own callback, if it
     * fires.
     */
    public void dismissActive() {
        if (activeDialog != null) {
            activeDialog.onDismiss();
        }
    }
}
