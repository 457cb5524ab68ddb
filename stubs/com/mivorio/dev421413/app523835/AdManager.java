// Stand-in for the ad service's AdManager: the ad service is not rebuilt here. It shows no ads;
// its members only let the galleries set up the banner and forward their lifecycle.
package com.mivorio.dev421413.app523835;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void setupAds(Activity activity, LinearLayout holder, AdLayout.AdPosition position) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
