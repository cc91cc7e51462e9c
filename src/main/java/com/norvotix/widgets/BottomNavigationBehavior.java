package com.norvotix.widgets;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * CoordinatorLayout behavior of the dashboard's bottom navigation: hideView slides the bar down
 * out of sight and showView brings it back.
 */
public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {

    public void hideView(BottomNavigationView view) {
        view.animate().translationY(view.getHeight()).setDuration(200L).start();
    }

    public void showView(BottomNavigationView view) {
        view.animate().translationY(0f).setDuration(200L).start();
    }
}
