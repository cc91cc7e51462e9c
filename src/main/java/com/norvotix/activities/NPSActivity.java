/*
 * Activity that shows an NpsFragment in its popup container and registers itself with
 * ActivityRegistry when constructed.
 */
package com.norvotix.activities;

import android.os.Bundle;

import app.util.ActivityRegistry;

import com.norvotix.turkish.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.metrics.Trace;

import base.BaseActivity;

import app.perf.PerformanceTracer;

import java.lang.ref.WeakReference;

import nps.NpsFragment;

public class NPSActivity extends BaseActivity {

    public NPSActivity() {
        // Runs in the constructor, before onCreate, and passes only a weak reference, so the
        // registry entry does not keep the activity reachable.
        ActivityRegistry.register(new WeakReference<>(this));
        FirebaseCrashlytics.getInstance().setCustomKey("LocaleUtils", "LocaleUtils");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Trace trace = PerformanceTracer.startTrace("NPSActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nps);

        // commitAllowingStateLoss lets the replace proceed even after state has been saved, in
        // which case it may not be restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.popup_menu_container, new NpsFragment(), "NPS").commitAllowingStateLoss();
        trace.stop();
    }
}
