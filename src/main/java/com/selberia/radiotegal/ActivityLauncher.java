package com.selberia.radiotegal;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen launch that is handed on (through AdManager.showInterstitial) before it happens.
 */
public class ActivityLauncher {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void launch() {
        activity.startActivity(intent);
    }
}
