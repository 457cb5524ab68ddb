// Stand-in for the ad service's AdLayout: the ad service is not rebuilt here, so this holds only
// the banner position that the galleries pass to AdManager.setupAds.
package com.mivorio.dev421413.app523835;

public final class AdLayout {

    public enum AdPosition {
        UP
    }

    private AdLayout() {
    }
}
