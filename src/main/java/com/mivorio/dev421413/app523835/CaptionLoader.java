/*
 * Holds one lazily made loader per process, wrapping the application's AssetManager, and decodes
 * photos from it. Callers get it through getInstance and then pass loadPhoto a path relative to
 * the assets root.
 */
package com.mivorio.dev421413.app523835;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's one photo loader: decodes a photo from the app's assets, by its asset-relative path.
 */
public final class CaptionLoader {

    private static CaptionLoader instance = null;

    private final AssetManager assets;

    private CaptionLoader(Context context) {
        // Taking the application context keeps this long-lived singleton from holding on to an
        // activity.
        assets = context.getApplicationContext().getAssets();
    }

    public static synchronized CaptionLoader getInstance(Context context) {
        if (instance == null) {
            instance = new CaptionLoader(context);
        }
        return instance;
    }

    public Bitmap loadPhoto(String assetPath) throws IOException {
        InputStream in = assets.open(assetPath);
        try {
            // decodeStream returns null when the bytes are not an image; a missing path instead
            // throws IOException from open.
            return BitmapFactory.decodeStream(in);
        } finally {
            // The stream is closed in finally, so it is closed even when decoding throws.
            in.close();
        }
    }
}
