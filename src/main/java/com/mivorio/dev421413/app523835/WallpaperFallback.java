package com.mivorio.dev421413.app523835;

import android.app.Activity;
import android.content.Intent;

/**
 * The app's switches for setting a wallpaper on old devices and when no app takes the photo.
 */
public final class WallpaperFallback {

    // Old devices stream the photo straight into WallpaperManager instead of offering a chooser.
    private static final boolean PREFERS_CHOOSER = false;
    // With no attach-data target, the gallery sets the wallpaper itself and reports it.
    private static final boolean AVAILABLE = false;

    private WallpaperFallback() {
    }

    public static boolean prefersChooser() {
        return PREFERS_CHOOSER;
    }

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    /** Offers the system's wallpaper picker. */
    public static void start(Activity activity) {
        Intent picker = new Intent(Intent.ACTION_SET_WALLPAPER);
        activity.startActivity(Intent.createChooser(picker, activity.getString(R.string.set_as_chooser_title)));
    }
}
