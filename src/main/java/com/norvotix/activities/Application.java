/*
 * Application subclass whose onCreate sets up app-wide services in a fixed order inside one
 * performance trace, ending with a shared WebView. It also holds a data-syncing flag switched by
 * setDataSyncing and clearDataSyncing, and records sync start and end in a Crashlytics custom key.
 */
package com.norvotix.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.webkit.WebView;

import app.util.ActivityRegistry;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.metrics.Trace;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.database.NoDatabaseImpl;

import app.perf.PerformanceTracer;

import notifications.NotificationSetup;

import startup.AppInitializer;

import config.ConfigManager;

import settings.ConfigProvider;

public class Application extends android.app.Application {
    public boolean dataSyncing;

    public WebView webView;

    /**
     * Matches Process.myPid against the running processes; returns an empty string if the service
     * is missing, nothing matches or any exception is thrown.
     */
    public String getCurrentProcessName() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                    if (processInfo.pid == Process.myPid()) {
                        return processInfo.processName;
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        return "";
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean isDataSyncing() {
        return dataSyncing;
    }

    public void logDataSyncEnd() {
        // Both sync log methods write the same key, so Crashlytics keeps only the latest start or
        // end value.
        FirebaseCrashlytics.getInstance().setCustomKey("iiorjelreg", "setAppDataSyncEnd");
    }

    public void logDataSyncStart() {
        FirebaseCrashlytics.getInstance().setCustomKey("iiorjelreg", "setAppDataSyncStart");
    }

    public void clearDataSyncing() {
        dataSyncing = false;
    }

    public void setDataSyncing() {
        dataSyncing = true;
    }

    @Override
    public void onCreate() {
        // Started before super.onCreate and stopped as the final step, so it times the whole
        // start-up sequence.
        Trace trace = PerformanceTracer.startTrace("Application");
        super.onCreate();
        AppInitializer.init(this);
        AppUtils.applyAppearance(this);
        ConfigManager.getInstance().setConfig(ConfigProvider.getConfig());
        new NotificationSetup().setup(this);

        // Downloads keep no database, allow 60000 ms each to connect and to read, and use at most
        // 4 network threads.
        FileDownloader
                .setupOnApplicationOnCreate(this)
                .database(NoDatabaseImpl.createMaker())
                .connectionCreator(new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(60000)
                        .readTimeout(60000)))
                .maxNetworkThreadCount(4);

        // The locale context built from the stored language is applied only on start-ups after the
        // first.
        if (!AppPreferences.isFirstApplicationStartUp(this)) {
            ActivityRegistry.applyContext(AppUtils.ensureLocaleContext(AppUtils.createLocaleContext(this, AppUtils.getNativeLanguageId(this))));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getCurrentProcessName();
            // Any name other than the package name, including the empty lookup result, becomes the
            // WebView data-directory suffix; Android requires this before the process's first
            // WebView, hence before the creation below.
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        try {
            // Creation failures are swallowed, so webView and getWebView may be null afterwards.
            webView = new WebView(this);
        } catch (Exception e) {

        }

        trace.stop();
    }
}
