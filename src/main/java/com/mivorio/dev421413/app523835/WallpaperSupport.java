package com.mivorio.dev421413.app523835;

import android.os.Build;

/**
 * Whether this device can set a wallpaper at all.
 */
public final class WallpaperSupport {

    private WallpaperSupport() {
    }

    /** True only on devices without WallpaperManager (before API 5). */
    public static boolean isUnsupported() {
        return Build.VERSION.SDK_INT < 5;
    }
}
