/*
 * Runs the app's launch screen: it shows a progress bar, copies or upgrades the bundled courses,
 * words and phrases databases in a chain of background steps, and then routes the user to an offer
 * screen, onboarding and sign-in fragments, a sync, the what's-new screen or MainActivity. Offers
 * come from two sources, both writing hasOffer and offerProductId: the launch intent's action in
 * onCreate, and deep link parameters that arrive later through a listener. onResume starts the
 * DatabaseTask chain, whose last step sets dataLoaded and calls continueStartup. That method
 * either shows the offer screen first or starts StartupInitTask and heads through
 * checkPurchaseStatus to proceedToMain. Fragments report back through EventBus messages handled
 * while the activity is started, and isFirstStart, read by most steps, is cleared only when
 * proceedToMain ends the first start.
 */
package com.norvotix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.animation.ProgressBarAnimation;
import app.database.ProgressDatabaseHelper;
import app.events.MessageEvent;
import app.onboarding.ActivatePremiumFragment;
import app.onboarding.AgeFragment;
import app.onboarding.PasswordResetFragment;
import app.onboarding.PremiumWelcomeFragment;
import app.onboarding.RegisterFragment;
import app.onboarding.SignInFragment;
import app.onboarding.StartUpSettingsFragment;
import app.onboarding.StartupFragment;
import app.onboarding.WhatsNewFragment;
import app.perf.PerformanceTracer;
import app.progress2.Settings2;
import app.progress3.LaunchCounter;
import app.progress3.SettingsStore;
import app.signin.BaseSignInActivity;
import app.sync.SyncManager;
import app.sync.SyncTask;
import app.animation.AnimationConfig;
import app.animation.AnimationDirection;
import app.animation.ViewAnimator.AnimationBuilder;
import app.util.ActivityRegistry;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ContentDownloadManager;
import app.util.ReferralHelper;
import app.util.ResourceUtils;
import app.util.TrueTimeSyncTask;
import com.norvotix.turkish.R;
import com.norvotix.utils.BillingManager;
import com.norvotix.utils.RemoteConfigHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.metrics.Trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import notifications.BaseNotificationScheduler;
import notifications.NotificationScheduler;
import notifications.RegionDetector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseSignInActivity {
    /**
     * Boxed flag set to false in onCreate and set to true only when the third loading step posts
     * its result; while it is false, startDataLoading restarts the chain on resume.
     */
    public Boolean dataLoaded;
    /**
     * Weak self-reference that nearly every method checks for null before acting; onCreate sets it
     * before any other use.
     */
    public WeakReference<Context> activityRef;
    public TextView firstStartInfoText;
    /**
     * Holds the task for the current loading step; each finished step stores a new task here for
     * the next step, and onDestroy clears it.
     */
    public DatabaseTask databaseTask;
    public StartupInitTask initTask;
    public ProgressBar progressBar;
    /**
     * isFirstStart is true only when the first-start preference is set and no user is signed in.
     * hasOffer marks that offerProductId was chosen from the intent action or a deep link, and it
     * sends continueStartup to the offer screen.
     */
    public boolean isFirstStart, hasOffer = false;
    /**
     * Product id passed to the offer screen. Later sources overwrite earlier ones, so a deep link
     * handled after the intent action decides the final value.
     */
    public String offerProductId;
    public ImageView logoImageView, beeImageView;

    public SplashActivity() {
        // The registry gets only a weak reference, so holding it there does not keep this activity
        // in memory.
        ActivityRegistry.register(new WeakReference<>(this));
        FirebaseCrashlytics.getInstance().setCustomKey("LocaleUtils", "LocaleUtils");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The trace stops at the end of this method, so it times onCreate only and not the work it
        // starts on other threads.
        Trace splashTrace = PerformanceTracer.startTrace("SplashActivity");
        super.onCreate(savedInstanceState);

        activityRef = new WeakReference<>(this);
        Context context = activityRef.get();

        Settings2 sett = AppPreferences.getSettings(context);

        isFirstStart = AppPreferences.isFirstApplicationStartUp(activityRef.get()) && !AppUtils.isSignedIn(activityRef.get());

        // Portrait is locked only when the tablete integer resource is 0 and either layout mode 1
        // is stored or this is a first start; otherwise the system orientation applies.
        if (getResources().getInteger(R.integer.tablete) == 0 && (sett.getLayoutMode() == 1 || isFirstStart)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppUtils.setStatusBarColor(this, R.color.slash_screen_bg_color);

        setContentView(R.layout.activity_splash_layout);

        firstStartInfoText = findViewById(R.id.firstStartIfoTxt);
        firstStartInfoText.setVisibility(isFirstStart ? View.VISIBLE : View.GONE);

        logoImageView = findViewById(R.id.logoImageView);
        beeImageView = findViewById(R.id.beeView);

        SettingsStore settingsStore = SettingsStore.getInstance(activityRef.get());
        int process = AppPreferences.getCurrentProcess(activityRef.get());
        // Settings are loaded on the main thread before the loading chain and the offer check read
        // them.
        settingsStore.loadData();

        progressBar = findViewById(R.id.progressBar);
        ConstraintLayout splashLayout = findViewById(R.id.splashLayout);

        AnimationBuilder animationBuilder = new AnimationBuilder(splashLayout);
        animationBuilder.setConfig(new AnimationConfig()
                .setDuration(400L)
                .setDirection(AnimationDirection.IN))
                .build()
                .start();

        // Reset here so the first onResume starts the loading chain from its first step.
        dataLoaded = false;

        // Intent handling runs before onResume, so hasOffer and offerProductId from the action are
        // already set when continueStartup reads them; the dynamic link result is delivered later
        // through a listener.
        AppUtils.handleLaunchIntent(getIntent(), activityRef.get());
        handleIntentAction();

        AppPreferences.setLaunchFlag(activityRef.get(), false);
        // The patch download is started with argument 1 and is not awaited before startup
        // continues.
        ContentDownloadManager.getInstance(activityRef.get(), true).downloadPatches(1);

        FirebaseCrashlytics.getInstance().setCustomKey("emrvevrevref", "" + new RemoteConfigHelper().getExperiment(activityRef.get()).group);

        // The user id is attached to crash reports only when a user is signed in.
        if (getCurrentUser() != null) {
            FirebaseCrashlytics.getInstance().setUserId(getCurrentUser().getUid());
        }

        splashTrace.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so cancelling here
        // stops the loading chain from calling back into a destroyed activity. The fields are
        // nulled so a later start creates fresh tasks.
        if (databaseTask != null) {
            databaseTask.cancel(true);
            databaseTask = null;
        }
        if (initTask != null) {
            initTask.cancel(true);
            initTask = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 888 continues the flow; the request code is not checked, and any other
        // result is ignored.
        if (resultCode == 888) {
            proceedAfterResult();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Events arrive on the main thread while the activity is started. Type 14 opens the
        // password reset screen with the message as email, 9 resumes startup, and 7 and 5 open
        // sign-in with the message as email, differing only in showPage (false for 7, true for 5).
        // Other types are ignored.
        if (messageEvent != null) {
            switch (messageEvent.getType()) {
                case 14: {
                    onLoginCompleted(messageEvent.getMessage());
                }
                break;
                case 9: {
                    continueStartup();
                }
                break;

                case 7: {
                    showLoginFragmentWithEmail(messageEvent.getMessage(), false);
                }
                break;

                case 5: {
                    showLoginFragmentWithEmail(messageEvent.getMessage(), true);
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a running loading step is cancelled. Its onPostExecute then never runs, so the
        // chain stops until onResume restarts it from the first step.
        if (databaseTask != null && databaseTask.getStatus() == AsyncTask.Status.RUNNING) {
            databaseTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one, and that first call is what starts the
        // loading chain.
        startDataLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (activityRef.get() != null) {
            // EventBus throws if the same subscriber registers twice, so registration is checked
            // first; onStop unregisters, so events are handled only while the activity is started.
            if (!EventBus.getDefault().isRegistered(activityRef.get())) {
                EventBus.getDefault().register(activityRef.get());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (activityRef.get() != null) {
            EventBus.getDefault().unregister(activityRef.get());
        }
    }

    /**
     * Called after the third loading step, for event type 9, and as the offer screen's finish
     * listener. With an offer pending and a startup state other than 0, it posts showStartScreen
     * (1000 ms on a first start, 1 ms otherwise). showStartScreen clears hasOffer, so the next
     * call takes the other branch. That branch starts StartupInitTask and then shows onboarding,
     * runs first-start setup, or goes straight to the purchase check.
     */
    public void continueStartup() {
        if (activityRef.get() != null) {
            AppUtils.startSession(activityRef.get());
            updateCutoutSetting();

            if (hasOffer && AppUtils.getStartupState(activityRef.get()) != 0) {
                // proceedIfAlive skips the screen if the activity is already finishing when the
                // delay ends.
                new Handler().postDelayed(this::proceedIfAlive, isFirstStart ? 1000L : 1L);
            } else {
                startInitTask();

                if (isFirstStart) {
                    if (AppUtils.needsOnboarding(activityRef.get())) {
                        // When onboarding is needed, the bar is filled and the splash views give
                        // way to StartupFragment; from here the flow is driven by the fragments.
                        updateProgress(100);
                        hideStartViews();
                    } else {
                        // First-start setup for a user who needs no onboarding. The process is
                        // derived from the current course code. The channel is 1 if the user is
                        // connected and 0 otherwise, and it is uploaded under key ch. Both voices
                        // in LaunchCounter get the same voice type.
                        AppPreferences.setFirstSetupStarted(activityRef.get(), true);
                        AppUtils.initFirstStart(activityRef.get());

                        int initialProcess = AppUtils.getProcessForLanguage(activityRef.get(), AppPreferences.getCurrentCourseCode(activityRef.get()));
                        AppPreferences.setCurrentProcess(activityRef.get(), initialProcess);

                        int connectedState = AppPreferences.isUserConnected(activityRef.get()) ? 1 : 0;
                        Settings2 sett = AppPreferences.getSettings(activityRef.get());
                        sett.setChannel(activityRef.get(), connectedState);

                        SyncManager syncManager = new SyncManager();
                        syncManager.uploadSimpleSetting(activityRef.get(), "ch", sett.getChannel());

                        int level = AppUtils.getVoiceType(activityRef.get());
                        LaunchCounter launchCounter = new LaunchCounter(activityRef.get());
                        launchCounter.setPrimaryVoice(level);
                        launchCounter.setSecondaryVoice(level);

                        AppUtils.refreshUserData(activityRef.get());

                        // The first-start path and the returning path both end in
                        // checkPurchaseStatus, which leads to proceedToMain.
                        checkPurchaseStatus();
                    }
                } else {
                    checkPurchaseStatus();
                }
            }
        }
    }

    /**
     * Moves the bar toward 250 (25 x 10) and starts the chain at step 333. If a task already
     * exists and data is not loaded yet, that task is cancelled and the chain restarts from step
     * 333; once dataLoaded is true, a resume starts nothing.
     */
    public void startDataLoading() {
        if (activityRef.get() != null) {
            updateProgress(25);

            if (databaseTask != null) {
                if (!dataLoaded) {
                    databaseTask.cancel(true);
                    databaseTask = new DatabaseTask((SplashActivity) activityRef.get(), isFirstStart);
                    databaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 333);
                }
            } else {
                databaseTask = new DatabaseTask((SplashActivity) activityRef.get(), isFirstStart);
                databaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 333);
            }
        }
    }

    public void showStartFragmentIfNeeded() {
        showStartFragment();
    }

    /**
     * Removes the startup and register fragments, when present, and adds the settings fragment.
     * commitAllowingStateLoss lets these commits run even after the activity state was saved, at
     * the cost that the change can be lost if the activity is recreated.
     */
    public void clearStartupFragments() {
        Fragment firstStartFragment = getSupportFragmentManager().findFragmentByTag("first_start_up_fragment");
        if (firstStartFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(firstStartFragment).commitAllowingStateLoss();
        }

        Fragment signUpStartUpFragment = getSupportFragmentManager().findFragmentByTag("first_start_up_register_fragment");
        if (signUpStartUpFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(signUpStartUpFragment).commitAllowingStateLoss();
        }

        getSupportFragmentManager().beginTransaction().add(R.id.SplashActivityContainer, new StartUpSettingsFragment(), "start_up_settings_fragment_tag").commitAllowingStateLoss();
    }

    private void proceedIfAlive() {
        if (!isFinishing()) {
            showStartScreen();
        }
    }

    /**
     * Runs on StartupInitTask's background thread. The verified flag is set to true when resource
     * variants 2 and 3 of Level_1.zip both report available. It is then reset to false if either
     * file is missing under filesDir/ImagesDirectory/<folder>. While the flag is true, later calls
     * do nothing.
     */
    public static void verifyImageFiles(Context context) {
        if (context != null && !AppPreferences.isImagesVerified(context)) {
            boolean isLevel1V2 = AppUtils.isResourceAvailable(context, 2, "Level_1.zip", 111);
            boolean isLevel1V3 = AppUtils.isResourceAvailable(context, 3, "Level_1.zip", 111);

            if (isLevel1V2 && isLevel1V3) {
                AppPreferences.setImagesVerified(context, true);

                String v2Path = context.getFilesDir().getAbsolutePath()
                        + "/ImagesDirectory/" + AppUtils.getResourceFolder(2) + "Level_1.zip";
                String v3Path = context.getFilesDir().getAbsolutePath()
                        + "/ImagesDirectory/" + AppUtils.getResourceFolder(3) + "Level_1.zip";

                boolean isFile1Exists = AppUtils.fileExists(v2Path);
                boolean isFile2Exists = AppUtils.fileExists(v3Path);

                if (!isFile1Exists || !isFile2Exists) {
                    AppPreferences.setImagesVerified(context, false);
                }
            }
        }
    }

    /**
     * Same check as verifyImageFiles but for sounds, called from loading step 3 only when sounds
     * are enabled. The path also includes the voice type, e.g. <folder>1/Level_1.zip for voice
     * type 1.
     */
    public static void verifySoundFiles(Context context) {
        if (context != null && !AppPreferences.isSoundsVerified(context)) {
            boolean isLevel1V2 = AppUtils.isResourceAvailable(context, 2, "Level_1.zip", 222);
            boolean isLevel1V3 = AppUtils.isResourceAvailable(context, 3, "Level_1.zip", 222);

            if (isLevel1V2 && isLevel1V3) {
                int gender = AppUtils.getVoiceType(context);
                AppPreferences.setSoundsVerified(context, true);

                String v2Path = context.getFilesDir().getAbsolutePath() + "/SoundsDirectory/"
                        + AppUtils.getResourceFolder(2) + gender + "/Level_1.zip";
                String v3Path = context.getFilesDir().getAbsolutePath() + "/SoundsDirectory/"
                        + AppUtils.getResourceFolder(3) + gender + "/Level_1.zip";

                boolean isFile1Exists = AppUtils.fileExists(v2Path);
                boolean isFile2Exists = AppUtils.fileExists(v3Path);

                if (!isFile1Exists || !isFile2Exists) {
                    AppPreferences.setSoundsVerified(context, false);
                }
            }
        }
    }

    /**
     * Reads offers from the launch action. rate_offer and open_deep_link pick fixed 12-month
     * discount products, and open_deep_discount takes the scheduler's offer SKU only when one is
     * stored. Any other action leaves hasOffer unchanged.
     */
    public final void handleIntentAction() {
        if (activityRef.get() != null) {

            if (getIntent().getAction() != null) {
                BaseNotificationScheduler scheduler = new NotificationScheduler();
                String actionName = getIntent().getAction();

                switch (actionName) {
                    case "rate_offer": {
                        hasOffer = true;
                        offerProductId = "com.fel.all.subscription.12month.50off";
                    }
                    break;

                    case "open_deep_link": {
                        hasOffer = true;
                        offerProductId = "com.fel.all.subscription.12month.30off";
                    }
                    break;

                    case "open_deep_discount": {
                        if (scheduler.getOfferSku(activityRef.get()) != null) {
                            hasOffer = true;
                            offerProductId = scheduler.getOfferSku(activityRef.get());
                        }
                    }
                    break;
                }
                // On any launch with an action, a daily_state of 1 resets both daily_state and
                // expression_prefer to 0.
                if (scheduler.getIntValue(activityRef.get(), "daily_state") == 1) {
                    scheduler.putIntValue(activityRef.get(), "expression_prefer", 0);
                    scheduler.putIntValue(activityRef.get(), "daily_state", 0);
                }

            }

            try {
                // The onboarding-from-link flag is reset before each lookup, so only a link parsed
                // on this launch can set it again in handleUri.
                AppPreferences.setDeepLinkOnboardingCatched(activityRef.get(), false);
                // A listener bound to the activity is removed when the activity stops, so a late
                // result does not reach a stopped screen. Any exception from the lookup is
                // swallowed, and startup goes on without link data.
                FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener((SplashActivity) activityRef.get(), this::handleDeepLinkResult);
            } catch (Exception ignored) {

            }
        }
    }

    public final void handleLoginReminder() {
        if (activityRef.get() != null) {
            AppPreferences.updateLoginReminder(activityRef.get());
        }
    }

    /**
     * Returns false if any subscription entry for the current process has first value 1 and second
     * value 12, or has first value 5. Because && binds tighter than ||, [5, 1] blocks the offer
     * and [1, 6] does not. A null or empty list, or a cleared activity reference, returns true.
     */
    public final boolean shouldShowStartOffer() {
        if (activityRef.get() != null) {
            SettingsStore store = SettingsStore.getInstance(activityRef.get());
            int process = AppPreferences.getCurrentProcess(activityRef.get());

            ArrayList<int[]> allCourses = store.getSubscriptions(process);
            if (allCourses != null && !allCourses.isEmpty()) {
                for (int[] currentArray : allCourses) {
                    if (currentArray[0] == 1 && currentArray[1] == 12 || currentArray[0] == 5) {
                        return false;
                    }
                }
                return true;
            } else {
                return true;
            }

        }
        return true;
    }

    public final void showStartScreen() {
        if (activityRef.get() != null) {
            // hasOffer is cleared first. continueStartup, reached after the offer screen finishes
            // or directly, then takes the loading branch instead of coming back here.
            hasOffer = false;

            if (shouldShowStartOffer()) {
                RegionDetector regionDetector = new RegionDetector(activityRef.get());
                // offerProductId keeps the value chosen by the intent action or the deep link.
                regionDetector.show((SplashActivity) activityRef.get(), R.id.SplashActivityContainer, offerProductId);
                regionDetector.setOnFinishListener(this::continueStartup);
            }
            else {
                continueStartup();
            }
        }
    }

    /**
     * Without link data, the stored pending deep link is parsed instead and handled the same way;
     * an empty string sends handleUri to openDataUri.
     */
    private void handleDeepLinkResult(@Nullable PendingDynamicLinkData linkData) {
        if (linkData != null) {
            handleUri(linkData.getLink());
        } else {
            handleUri(Uri.parse(AppPreferences.getPendingDeepLink(activityRef.get())));
        }
    }

    /**
     * Posts to the UI thread because DatabaseTask calls this from its background thread.
     */
    public final void updateProgress(int progress) {
        if (activityRef.get() != null) {
            ((Activity) activityRef.get()).runOnUiThread(() -> animateProgress(progress));
        }
    }

    private void animateProgress(int i) {
        if (progressBar != null) {
            // The target is i * 10, e.g. 50 becomes 500. The bar only moves forward, so a value at
            // or below the current progress is ignored, such as the 25 sent on a resume after
            // loading reached 90. The animation takes 1000 ms on a first start and 400 ms
            // otherwise.
            if (i * 10 > progressBar.getProgress()) {
                progressBar.setVisibility(View.VISIBLE);
                ProgressBarAnimation animation = new ProgressBarAnimation(progressBar, progressBar.getProgress(), i * 10f);
                animation.setDuration(isFirstStart ? 1000 : 400);
                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                progressBar.startAnimation(animation);
            }
        }
    }

    /**
     * Replaces the container contents with a new sign-in fragment. If a fragment with the login
     * tag already exists, only its form is reset.
     */
    public void showLoginFragment(String userEmail) {
        SignInFragment frag = (SignInFragment) getSupportFragmentManager().findFragmentByTag("first_start_up_login_fragment");

        if (frag == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_left, R.anim.fadeinv2);
            ft.replace(R.id.SplashActivityContainer, SignInFragment.newInstanceWithFlag(), "first_start_up_login_fragment").commitAllowingStateLoss();
        } else {
            frag.resetForm();
        }
    }

    /**
     * Unlike showLoginFragment, this adds the new fragment on top of the current ones and passes
     * it the email and showPage. An existing fragment does not receive the new email; only
     * resetForm is called.
     */
    public void showLoginFragmentWithEmail(String email, boolean showPage) {
        SignInFragment frag = (SignInFragment) getSupportFragmentManager().findFragmentByTag("first_start_up_login_fragment");

        if (frag == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            ft.add(R.id.SplashActivityContainer, SignInFragment.newInstanceWithEmail(email, showPage), "first_start_up_login_fragment").commitAllowingStateLoss();
        } else {
            frag.resetForm();
        }
    }

    /**
     * A launch count below 2 selects the one-subscription monthly product, otherwise the
     * all-subscription monthly one. The premium screen is shown only if the store has info for
     * that product; otherwise the flow skips to checkPurchaseStatus. Paywall design 3 uses
     * PremiumWelcomeFragment, added without a tag, and any other design uses
     * ActivatePremiumFragment.
     */
    public void showPremiumFragment() {
        if (activityRef.get() != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);

            LaunchCounter launchCounter = new LaunchCounter(activityRef.get());
            boolean isOneWord = launchCounter.getCount() < 2;

            String productId = isOneWord ? "com.fel.one.subscription.1month" : "com.fel.all.subscription.1month";
            Object product = SettingsStore.getInstance(activityRef.get()).findProductInfo(activityRef.get(), productId);

            if (product != null) {
                RemoteConfigHelper remoteConfigHelper = new RemoteConfigHelper();
                int designId = remoteConfigHelper.getPaywallDesign(activityRef.get());

                if (designId == 3) {
                    ft.add(R.id.SplashActivityContainer, new PremiumWelcomeFragment()).commitAllowingStateLoss();
                } else {
                    ft.add(R.id.SplashActivityContainer, new ActivatePremiumFragment(), "first_start_up_premium_fragment").commitAllowingStateLoss();
                }

            } else {
                checkPurchaseStatus();
            }
        }
    }

    public void showRegisterFragment() {
        getSupportFragmentManager().beginTransaction().add(R.id.SplashActivityContainer, new RegisterFragment(), "first_start_up_register_fragment").commitAllowingStateLoss();
    }

    /**
     * StartupFragment is added only when neither it nor the settings fragment is present, so
     * repeated calls do not stack copies. The splash views become invisible rather than gone, so
     * the layout keeps its size.
     */
    public final void hideStartViews() {
        if (getSupportFragmentManager().findFragmentByTag("first_start_up_fragment") == null && getSupportFragmentManager().findFragmentByTag("start_up_settings_fragment_tag") == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.SplashActivityContainer, new StartupFragment(), "first_start_up_fragment").commitAllowingStateLoss();
        }

        progressBar.setVisibility(View.INVISIBLE);
        firstStartInfoText.setVisibility(View.INVISIBLE);
        logoImageView.setVisibility(View.INVISIBLE);
        beeImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only one init task is tracked: an earlier one is cancelled before the new one replaces it.
     */
    public final void startInitTask() {
        if (activityRef.get() != null) {
            if (initTask != null) {
                initTask.cancel(true);
            }

            initTask = new StartupInitTask((SplashActivity) activityRef.get());
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onAuthReady() {
        // Inherited hook: it refreshes user data and billing, then adds the age screen over the
        // current fragments.
        if (activityRef.get() != null) {
            AppUtils.refreshUserData(activityRef.get());
            BillingManager bm = BillingManager.getInstance(getApplicationContext(), 2);
            bm.refresh();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            ft.add(R.id.SplashActivityContainer, new AgeFragment(), "first_start_up_age_fragment").commitAllowingStateLoss();
        }
    }

    /**
     * With no startup fragment, a new one that skips its intro is added. If one is already
     * attached, the activity finishes instead. A fragment that is found but not added leaves the
     * screen unchanged.
     */
    public void showStartFragment() {
        Fragment firstStartFragment = getSupportFragmentManager().findFragmentByTag("first_start_up_fragment");

        if (firstStartFragment == null) {
            StartupFragment startupFragment = new StartupFragment();
            startupFragment.setSkipIntro(true);
            getSupportFragmentManager().beginTransaction().add(R.id.SplashActivityContainer, startupFragment, "first_start_up_fragment").commitAllowingStateLoss();
        } else if (firstStartFragment.isAdded()) {
            finish();
        }
    }

    /**
     * This method only ever sets the cutout flag to true and never clears it. On API 28 and later
     * with insets available, it is set when a display cutout exists and the screen is in
     * landscape. When insets are missing or the API is older, it is set when the tablete integer
     * resource is 0.
     */
    public final void updateCutoutSetting() {
        if (activityRef.get() != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                // getRootWindowInsets returns null while the decor view is not attached; in that
                // case the resource value decides.
                WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();

                if (windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();

                    if (displayCutout != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        AppPreferences.setCutoutEnabled(activityRef.get(), true);
                    }
                } else {
                    if (getResources().getInteger(R.integer.tablete) == 0) {
                        AppPreferences.setCutoutEnabled(activityRef.get(), true);
                    }
                }
            } else {
                if (getResources().getInteger(R.integer.tablete) == 0) {
                    AppPreferences.setCutoutEnabled(activityRef.get(), true);
                }
            }
        }
    }

    @Override
    public void onLoginCompleted(String resetEmail) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);

        PasswordResetFragment frag = new PasswordResetFragment();
        frag.setEmail(resetEmail);
        ft.add(R.id.SplashActivityContainer, frag, "first_start_up_password_reset_fragment").commitAllowingStateLoss();
    }

    /**
     * The first start is ended before routing. What's new is shown when the stored last version
     * code is below 1676 and the startup state is not 0, e.g. a stored 1650 with state 1;
     * otherwise MainActivity opens.
     */
    public final void proceedToMain() {
        if (activityRef.get() != null) {
            if (isFirstStart) {
                finishFirstStart();
            }

            updateProgress(100);

            if (1676 > AppPreferences.getLastVersionCode(activityRef.get()) && AppUtils.getStartupState(activityRef.get()) != 0) {
                showWhatsNew();
            } else {
                openMainActivity();
            }
        }
    }

    /**
     * Prepares the current process, then forwards this intent's action and its action extra to
     * MainActivity, but only when an action exists. The extra is -1 when the intent has no extras,
     * and Bundle.getInt's default of 0 when extras exist without that key.
     */
    public void openMainActivity() {
        if (activityRef.get() != null) {
            AppUtils.prepareProcess(activityRef.get(), AppPreferences.getCurrentProcess(activityRef.get()));
            Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);

            String action = getIntent() != null ? getIntent().getAction() : null;
            int extras = getIntent() != null && getIntent().getExtras() != null ? getIntent().getExtras().getInt("action") : -1;

            if (action != null) {
                mainActivityIntent.setAction(action);
                mainActivityIntent.putExtra("action", extras);
            }
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivityIntent);
            overridePendingTransition(R.anim.fadeout, R.anim.fadein);

            // The activity finishes 1000 ms after MainActivity is started, and the fade transition
            // runs during that time.
            new Handler().postDelayed(this::finish, 1000);
        }
    }

    /**
     * Signed-in users first run SyncTask with argument 3. Its success and cancel callbacks both
     * switch to the UI thread and call proceedToMain, so the flow continues in either case. Users
     * who are not signed in go straight to proceedToMain.
     */
    public void checkPurchaseStatus() {
        if (activityRef.get() != null) {
            if (AppUtils.isSignedIn(activityRef.get())) {
                SyncTask syncTask = new SyncTask(activityRef.get());
                syncTask.setCallback(new SyncTask.Callback() {
                    @Override
                    public void onSuccess(boolean hasRemoteProgress) {
                        FirebaseCrashlytics.getInstance().setCustomKey("oevinrelv", "onSuccess " + hasRemoteProgress);
                        AppUtils.refreshUserData(activityRef.get());
                        runOnUiThread(SplashActivity.this::proceedToMain);
                    }

                    @Override
                    public void onCancelled() {
                        FirebaseCrashlytics.getInstance().setCustomKey("oevinrelv", "onCancelled ");
                        runOnUiThread(SplashActivity.this::proceedToMain);
                    }
                });

                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
            } else {
                proceedToMain();
            }
        }
    }

    /**
     * Reached for result code 888. A stored age of 13 or below leads to the purchase check; any
     * older age leads to the register screen.
     */
    public void proceedAfterResult() {
        if (activityRef.get() != null) {
            if (AppPreferences.getUserAge(activityRef.get()) <= 13) {
                checkPurchaseStatus();
            } else {
                showRegisterFragment();
            }
        }
    }

    /**
     * The first start is over: later launches are no longer first starts.
     */
    public final void finishFirstStart() {
        AppPreferences.clearFirstApplicationStartUp(this);
        isFirstStart = false;
    }

    public final void showWhatsNew() {
        Fragment whatsNewFragment = getSupportFragmentManager().findFragmentByTag("start_up_whats_new_fragment_tag");

        if (whatsNewFragment == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.SplashActivityContainer, new WhatsNewFragment(), "start_up_whats_new_fragment_tag").commitAllowingStateLoss();
        }
    }

    // Stores the time of day of the last ten app openings in a ring buffer
    public final void saveOpenAppTime(Context context) {
        // The time is stored as milliseconds since local midnight, e.g. an opening at 08:30 gives
        // 30600000.
        long appTime = AppUtils.currentTimeMillis();
        Calendar date = Calendar.getInstance(Locale.getDefault());

        date.set(Calendar.MILLISECOND, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.HOUR_OF_DAY, 0);

        appTime -= date.getTimeInMillis();

        SharedPreferences sharedPref = context.getSharedPreferences("languages_user_in_app", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Index trace: with no data, last_index is -1, so the first opening writes slot 0 and size
        // 1. The tenth writes slot 9 and size 10. The eleventh wraps to slot 0, and size stays 10.
        int index = sharedPref.getInt("last_index", -1) + 1;

        if (index <= 9) {
            if (sharedPref.getInt("size", 0) < 10) {
                editor.putInt("size", index + 1);
            }
        } else {
            index = 0;
        }
        editor.putInt("last_index", index);
        editor.putLong("open_app_" + index, appTime);
        editor.apply();
    }

    /**
     * Opens the intent's data URI in a view intent only when offers may be shown; any failure,
     * such as no app to handle it, is swallowed.
     */
    public final void openDataUri() {
        if (activityRef.get() != null) {
            try {
                Intent intent = getIntent();
                if (intent != null) {
                    Uri dat = intent.getData();

                    if (dat != null) {
                        String data = dat.toString();
                        if (AppUtils.canShowOffers(activityRef.get())) {
                            Intent appLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                            startActivity(appLinkIntent);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs on StartupInitTask's background thread, not the main thread. It starts the time sync
     * and updates the session, launch and run counters. A first start records the first-open time,
     * and the offer start time when offers are enabled. Later starts clear the offer start when
     * offers are disabled, schedule alarms, refresh billing, ensure auth, delete png and mp3
     * files, clean temp files and reload settings.
     */
    public final void initializeApp() {
        if (activityRef.get() != null) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);

            TrueTimeSyncTask trueTimeSyncTask = new TrueTimeSyncTask();
            trueTimeSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activityRef.get());

            AppPreferences.initSessionData(activityRef.get());
            AppPreferences.initDailyData(activityRef.get());

            AppPreferences.setLastRunAppTime(activityRef.get());
            AppPreferences.updateLaunchInfo(activityRef.get());
            AppPreferences.incrementAppSessionCount(activityRef.get());
            AppPreferences.setAppStarted(activityRef.get(), true);

            if (isFirstStart) {
                long currentTime = AppUtils.currentTimeMillis();
                AppPreferences.setFirstOpenAppTimestamp(activityRef.get(), currentTime);

                if (new RemoteConfigHelper().isOfferEnabled(activityRef.get())) {
                    AppPreferences.setOfferStartTime(activityRef.get(), currentTime);
                }

                initProviders(3);
            } else {
                if (!new RemoteConfigHelper().isOfferEnabled(activityRef.get())) {
                    AppPreferences.setOfferStartTime(activityRef.get(), 0);
                }

                new NotificationScheduler().scheduleAllAlarms(activityRef.get());

                BillingManager bm = BillingManager.getInstance(getApplicationContext(), 2);
                bm.refresh();

                ensureFirebaseAuth();

                ResourceUtils.deleteFiles(getFilesDir().getAbsolutePath() + "/ImagesDirectory", ".png");
                ResourceUtils.deleteFiles(getFilesDir().getAbsolutePath() + "/SoundsDirectory", ".mp3");

                AppUtils.cleanTempFiles(activityRef.get());

                SettingsStore.getInstance(activityRef.get()).loadData();
            }

            // The remote config refresh runs on both paths, after the branch.
            new RemoteConfigHelper().refreshRemoteConfig((SplashActivity) activityRef.get());

            // One-time migration: legacy mode is switched off only if legacy progress exists, and
            // the migration is marked done in both cases.
            if (!AppPreferences.isMigrationDone(activityRef.get())) {
                if (AppUtils.hasLegacyProgress(activityRef.get())) {
                    AppPreferences.setLegacyMode(activityRef.get(), false);
                }
                AppPreferences.setMigrationDone(activityRef.get());
            }
        }
    }

    /**
     * Parameters are applied in the order offer, offer6month, offer_lifetime, and each one
     * overwrites offerProductId. So a link with offer=30 and offer_lifetime=50 ends on the
     * lifetime product when both products are unpurchased and both kinds of offer are allowed. A
     * null or empty URI falls back to openDataUri.
     */
    public final void handleUri(Uri uri) {
        if (activityRef.get() != null) {
            if (uri != null && !uri.toString().isEmpty()) {
                AppPreferences.markOpenedFromLink(activityRef.get());

                if (AppUtils.canShowOffers(activityRef.get())) {
                    String param = uri.getQueryParameter("offer");
                    if (param != null && !param.isEmpty()) {
                        applySubscriptionOffer(param);
                    }

                    String param2 = uri.getQueryParameter("offer6month");
                    if (param2 != null && !param2.isEmpty() && AppPreferences.isNotPurchased(getBaseContext(), "com.fel.all.subscription.6month.50off")) {
                        hasOffer = true;
                        offerProductId = "com.fel.all.subscription.6month.50off";
                    }
                }

                if (AppUtils.canShowLifetimeOffers(activityRef.get())) {
                    String lifetimeParam = uri.getQueryParameter("offer_lifetime");
                    if (lifetimeParam != null && !lifetimeParam.isEmpty()) {
                        applyLifetimeOffer(lifetimeParam);
                    }
                }

                // getBooleanQueryParameter returns false when the parameter is missing or its
                // value is false or 0 (in any case). So invitedby=0 is not recorded, and any other
                // value is stored as the referral.
                if (uri.getBooleanQueryParameter("invitedby", false)) {
                    String invitedBy = uri.getQueryParameter("invitedby");
                    FirebaseCrashlytics.getInstance().setCustomKey("venorvrev", "invitedby: " + invitedBy + " logined: " + isUserSignedIn());
                    ReferralHelper referralHelper = new ReferralHelper();
                    referralHelper.setReferralStatus(activityRef.get(), invitedBy);
                }

                // The same boolean test applies, so favid=0 or favid=false is not stored as the
                // favorite id.
                if (uri.getBooleanQueryParameter("favid", false)) {
                    String favId = uri.getQueryParameter("favid");
                    AppPreferences.setFavoriteId(activityRef.get(), favId);
                }

                String onboardParam = uri.getQueryParameter("onboard");
                // onboard, skip and type are read as decimal integers. A value that is not one
                // ends the reading of these parameters there. skip and type are read only when
                // onboard is present.
                if (onboardParam != null && !onboardParam.isEmpty()) {
                    try {
                        int onboardValue = Integer.parseInt(onboardParam);
                        AppPreferences.setDeepLinkOnboardingCatched(activityRef.get(), true);
                        AppPreferences.setDeepLinkParamOnboard(activityRef.get(), "onboard", onboardValue);

                        String skipParam = uri.getQueryParameter("skip");
                        if (skipParam != null && !skipParam.isEmpty()) {
                            AppPreferences.setDeepLinkParamOnboard(activityRef.get(), "skip", Integer.parseInt(skipParam));
                        }

                        String typeParam = uri.getQueryParameter("type");
                        if (typeParam != null && !typeParam.isEmpty()) {
                            AppPreferences.setDeepLinkParamOnboard(activityRef.get(), "type", Integer.parseInt(typeParam));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else {
                openDataUri();
            }
        }
    }

    /**
     * Only the values 50 and 30 are recognised, each only while its product is not purchased. Any
     * other value leaves the current offer as it was.
     */
    public final void applyLifetimeOffer(String offerValue) {
        if (offerValue != null) {
            switch (offerValue) {
                case "50": {
                    if (AppPreferences.isNotPurchased(getBaseContext(), "com.fel.premium.lifetime.50off")) {
                        hasOffer = true;
                        offerProductId = "com.fel.premium.lifetime.50off";
                    }
                }
                break;
                case "30": {
                    if (AppPreferences.isNotPurchased(getBaseContext(), "com.fel.premium.lifetime.30off")) {
                        hasOffer = true;
                        offerProductId = "com.fel.premium.lifetime.30off";
                    }
                }
                break;
            }
        }
    }

    /**
     * Recognises 50, 30, trial and offer6month, each applied only while its product is not
     * purchased. Any other value, or a purchased product, leaves the current offer as it was.
     */
    public final void applySubscriptionOffer(String offerValue) {
        if (offerValue != null) {
            switch (offerValue) {
                case "50": {
                    if (AppPreferences.isNotPurchased(getBaseContext(), "com.fel.all.subscription.12month.50off")) {
                        hasOffer = true;
                        offerProductId = "com.fel.all.subscription.12month.50off";
                    }
                }
                break;

                case "30": {
                    if (AppPreferences.isNotPurchased(getBaseContext(), "com.fel.all.subscription.12month.30off")) {
                        hasOffer = true;
                        offerProductId = "com.fel.all.subscription.12month.30off";
                    }
                }
                break;

                case "trial": {
                    if (AppPreferences.isNotPurchased(getBaseContext(), "com.fel.all.subscription.12month")) {
                        hasOffer = true;
                        offerProductId = "com.fel.all.subscription.12month";
                    }
                }
                break;

                case "offer6month": {
                    if (AppPreferences.isNotPurchased(getBaseContext(), "com.fel.all.subscription.6month.50off")) {
                        hasOffer = true;
                        offerProductId = "com.fel.all.subscription.6month.50off";
                    }
                }
                break;
            }
        }
    }

    // Runs the loading steps in the order 333 (courses), 2 (words), 3 (phrases)
    public static class DatabaseTask extends AsyncTask<Integer, Void, Integer> {
        public final WeakReference<SplashActivity> activityRef;
        /**
         * Receives isFirstStart. On a first start the prepare step is skipped and the databases
         * are marked ready after step 3; otherwise content and resource updates are checked.
         */
        public final boolean copyDatabases;

        public DatabaseTask(SplashActivity activity, boolean copyDatabases) {
            this.activityRef = new WeakReference<>(activity);
            this.copyDatabases = copyDatabases;
        }

        @Override
        public Integer doInBackground(Integer... typeStart) {
            // Each task runs one step and returns that step's number even when the activity is
            // gone or finishing; onPostExecute checks again before starting the next step. An
            // unknown step returns -1, which onPostExecute ignores.
            switch (typeStart[0]) {
                case 333: {
                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                        checkCoursesDb();
                        // Steps 333, 2 and 3 report 50, 75 and 90, which reach the bar as 500, 750
                        // and 900.
                        activityRef.get().updateProgress(50);
                    }
                    return 333;
                }

                case 2: {
                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                        activityRef.get().saveOpenAppTime(activityRef.get());

                        checkWordsDb();
                        activityRef.get().updateProgress(75);
                    }
                }
                return 2;

                case 3: {
                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                        checkPhrasesDb();

                        SettingsStore settingsStore = SettingsStore.getInstance(activityRef.get());
                        settingsStore.loadData();

                        if (AppUtils.isSoundsEnabled(activityRef.get())) {
                            verifySoundFiles(activityRef.get());
                        }

                        if (copyDatabases) {
                            AppPreferences.markDatabasesReady(activityRef.get());
                        } else {
                            AppUtils.checkContentUpdates(activityRef.get());
                            AppUtils.checkResourceUpdates(activityRef.get());
                        }

                        activityRef.get().updateProgress(90);
                    }
                }
                return 3;
            }
            return -1;
        }

        @Override
        public void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            FirebaseCrashlytics.getInstance().setCustomKey("onPostExec", integer + " ");

            switch (integer) {
                case 333: {
                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                        activityRef.get().databaseTask.cancel(true);
                        activityRef.get().databaseTask = new DatabaseTask(activityRef.get(), copyDatabases);
                        activityRef.get().databaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
                    }
                }
                break;
                case 2: {
                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                        activityRef.get().databaseTask.cancel(true);
                        activityRef.get().databaseTask = new DatabaseTask(activityRef.get(), copyDatabases);
                        activityRef.get().databaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
                    }
                }
                break;

                case 3: {
                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                        activityRef.get().dataLoaded = true;
                        activityRef.get().continueStartup();
                    }
                }
                break;
            }
        }

        /**
         * A stored courses version below 8 forces a copy. The version is written before copying,
         * so if the copy fails, it is the exists flag set to false that makes the next start copy
         * again.
         */
        public final void checkCoursesDb() {
            if (activityRef.get() != null) {
                if (!copyDatabases) {
                    AppUtils.prepareDatabase(activityRef.get(), "Courses.db");
                }

                boolean isCoursesUpgraded = false;

                if (AppPreferences.getCoursesDatabaseVersion(activityRef.get()) < 8) {
                    AppPreferences.setCoursesDatabaseVersion(activityRef.get());
                    isCoursesUpgraded = true;
                }

                if (!AppPreferences.isCoursesDatabaseExists(activityRef.get()) || isCoursesUpgraded) {
                    if (ProgressDatabaseHelper.copyDatabase(activityRef.get(), "Courses.db")) {
                        AppPreferences.setCoursesDatabaseExists(activityRef.get(), true);
                        AppPreferences.setCoursesDatabaseVersion(activityRef.get());
                    } else {
                        AppPreferences.setCoursesDatabaseExists(activityRef.get(), false);
                    }
                }
            }
        }

        /**
         * Same pattern as checkCoursesDb, with version threshold 29. When no copy is needed,
         * updateWordsState gets false; after a copy it gets true, but only on starts that are not
         * first starts.
         */
        public final void checkWordsDb() {
            if (activityRef.get() != null) {
                if (!copyDatabases) {
                    AppUtils.prepareDatabase(activityRef.get(), "FEL_Words.db");
                }

                boolean isWordsUpgraded = false;

                if (AppPreferences.getWordsDatabaseVersion(activityRef.get()) < 29) {
                    AppPreferences.setWordsDatabaseVersion(activityRef.get());
                    isWordsUpgraded = true;
                }

                if (!AppPreferences.isWordsDatabaseExists(activityRef.get()) || isWordsUpgraded) {
                    if (ProgressDatabaseHelper.copyDatabase(activityRef.get(), "FEL_Words.db")) {
                        try {
                            AppPreferences.setWordsDatabaseExists(activityRef.get(), true);

                            AppPreferences.setWordsDatabaseVersion(activityRef.get());

                            if (!copyDatabases) {
                                AppUtils.updateWordsState(activityRef.get(), true);
                            }

                        } catch (Exception ignored) {

                        }
                    } else {
                        AppPreferences.setWordsDatabaseExists(activityRef.get(), false);
                    }
                } else {
                    AppUtils.updateWordsState(activityRef.get(), false);
                }

                // Separately from the copy, the words levels table (type 2) is rebuilt whenever
                // the words database exists and its levels version is not current.
                if (!AppPreferences.isWordsLevelsDatabaseUpToDate(activityRef.get()) && AppPreferences.isWordsDatabaseExists(activityRef.get())) {
                    AppUtils.rebuildTable(activityRef.get(), 2);
                    AppPreferences.setWordsLevelsDatabaseVersion(activityRef.get());
                }
            }
        }

        /**
         * Same scheme as the words check, with threshold 26; the test for an existing, current
         * database comes first, and phrases levels are rebuilt as type 3.
         */
        public final void checkPhrasesDb() {
            if (activityRef.get() != null) {
                if (!copyDatabases) {
                    AppUtils.prepareDatabase(activityRef.get(), "FEL_Phrases.db");
                }

                boolean isPhrasesUpgraded = false;

                if (AppPreferences.getPhrasesDatabaseVersion(activityRef.get()) < 26) {
                    AppPreferences.setPhrasesDatabaseVersion(activityRef.get());
                    isPhrasesUpgraded = true;
                }

                if (AppPreferences.isPhrasesDatabaseExists(activityRef.get()) && !isPhrasesUpgraded) {
                    AppUtils.updatePhrasesState(activityRef.get(), false);
                } else if (ProgressDatabaseHelper.copyDatabase(activityRef.get(), "FEL_Phrases.db")) {
                    try {
                        AppPreferences.setPhrasesDatabaseExists(activityRef.get(), true);
                        AppPreferences.setPhrasesDatabaseVersion(activityRef.get());

                        if (!copyDatabases) {
                            AppUtils.updatePhrasesState(activityRef.get(), true);
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    AppPreferences.setPhrasesDatabaseExists(activityRef.get(), false);
                }

                if (!AppPreferences.isPhrasesLevelsDatabaseUpToDate(activityRef.get()) && AppPreferences.isPhrasesDatabaseExists(activityRef.get())) {
                    AppUtils.rebuildTable(activityRef.get(), 3);
                    AppPreferences.setPhrasesLevelsDatabaseVersion(activityRef.get());
                }
            }
        }
    }

    /**
     * Started from continueStartup. It holds the activity weakly, so a queued task does not keep a
     * destroyed activity in memory.
     */
    public static class StartupInitTask extends AsyncTask<Void, Void, Void> {
        public final WeakReference<SplashActivity> activityRef;

        public StartupInitTask(SplashActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Runs initializeApp, the login reminder update and the image check off the main
            // thread, in that order. Nothing reports back when it completes, since there is no
            // onPostExecute.
            if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                activityRef.get().initializeApp();
                activityRef.get().handleLoginReminder();
                verifyImageFiles(activityRef.get());
            }
            return null;
        }
    }

}
