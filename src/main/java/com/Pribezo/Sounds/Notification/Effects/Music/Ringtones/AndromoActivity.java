package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()} and the
 * toolbar, and declares the hooks that each screen fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen to go up to. */
    static class ParentChecker {
        boolean isReachable(Activity activity, String theme) {
            return activity.getParentActivityIntent() != null;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract void onToolbarSwatchReady(int rgb, int textRgb);

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** The screen has inflated its own items into the menu already. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }
}
