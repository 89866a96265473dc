// Stand-in for the ad service wrapper: the app shows no ads here. An interstitial request goes
// straight on to the launch it was given; banners, release and reset do nothing.
package com.selberia.radiotegal;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.launch();
    }

    static void loadBanner(Activity activity, LinearLayout container) {
    }

    static void release(Activity activity) {
    }

    static void reset() {
    }
}
