// Stand-in for the ad service's AdInitializer: the ad service is not rebuilt here, so starting it
// does nothing.
package com.mivorio.dev421413.app523835;

import android.app.Activity;

public final class AdInitializer {

    private AdInitializer() {
    }

    public static void initialize(Activity activity) {
    }
}
