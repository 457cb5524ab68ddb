package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this API 36 class in its signatures, so that
 * WallpaperManager fails to load on SDK 35 without it (robolectric issue 11520). Tests only.
 */
public final class WallpaperDescription {
}
