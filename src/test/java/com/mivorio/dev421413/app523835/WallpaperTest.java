/*
 * Tests the action that sets the shown photo as wallpaper in the gallery activity class given to
 * the constructor. Before each test a minimal MediaStore provider is registered, so the app's copy
 * of a photo under Pictures gets a content URI the tests can check. The action is reached from the
 * options menu and from a long-press context menu. Each path must write a byte-exact copy and
 * start a "Set as" chooser around an ATTACH_DATA intent. When no chooser target can be resolved,
 * the wallpaper is set from the asset directly, and only the first WALLPAPER_CHANGED broadcast
 * brings a toast.
 */
package com.mivorio.dev421413.app523835;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Setting the photo shown as wallpaper.
 */
public class WallpaperTest extends GalleryTestCase {

    public WallpaperTest(Class<? extends SherlockFragmentActivity> galleryClass, String title, String number) {
        super(galleryClass, title, number);
    }

    /**
     * The device's MediaStore as an app with legacy storage sees it: rows keyed by their _data
     * path. Robolectric's own media provider refuses _data, as it does for scoped storage.
     */
    public static final class LegacyMediaStore extends ContentProvider {
        /**
         * Maps each inserted _data path to its row id. An id is the map size plus one at
         * insertion, so distinct paths get 1, 2, 3 in insertion order.
         */
        private final Map<String, Long> ids = new HashMap<String, Long>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the requested columns, and it gets one row holding the id
            // only when the first selection argument is a known path. So the projection must be a
            // single id column and the selection must have an argument. An unknown path yields an
            // empty cursor.
            MatrixCursor rows = new MatrixCursor(projection);
            Long id = ids.get(selectionArgs[0]);
            if (id != null) {
                rows.addRow(new Object[]{id});
            }
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // For example, the first copy gets id 1, and the URI returned is the request URI with
            // "/1" appended.
            long id = ids.size() + 1;
            ids.put(values.getAsString(MediaStore.MediaColumns.DATA), id);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void useLegacyMediaStore() {
        // Robolectric's resolver sends the app's MediaStore queries and inserts to this provider
        // for the rest of the test.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
    }

    private static File pictures(String name) {
        // Every copy sits in one subfolder of the public Pictures directory; name is the file
        // inside it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "How to Draw Minecraft/" + name);
    }

    /** Checks the copy of the photo at position and the "Set as" chooser over its MediaStore row. */
    private void assertOffersCopy(String copyName, int position) throws Exception {
        assertArrayEquals(assetBytes(position), readAll(new FileInputStream(pictures(copyName))));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser must carry FLAG_ACTIVITY_NEW_TASK, not just be started.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(activity.getString(R.string.set_as_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The row URI comes from LegacyMediaStore.insert, so it is the external images URI plus a
        // numeric id.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOffersTheChooser() throws Exception {
        open();
        swipeTo(1);
        clickOption(R.id.set_as_wallpaper);
        assertOffersCopy("wallpaper.jpg", 1);
        clickOption(R.id.set_as_wallpaper);
        // A second click on the same photo must write wallpaper1.jpg rather than overwrite
        // wallpaper.jpg.
        assertOffersCopy("wallpaper1.jpg", 1);
    }

    @Test
    public void contextMenuSetsTheWallpaperToo() throws Exception {
        open();
        swipeTo(1);
        // Item 0 of the long-press menu is the wallpaper action; idle() then runs the work it
        // posts.
        shadowOf(longPressPhoto(1)).clickOnItem(0);
        idle();
        assertOffersCopy("wallpaper.jpg", 1);
    }

    @Test
    public void withNoChooserTargetTheWallpaperIsSetFromTheAsset() throws Exception {
        open();
        // With activity checking on, starting an intent that nothing resolves fails, so the
        // chooser cannot open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        swipeTo(1);
        clickOption(R.id.set_as_wallpaper);

        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        byte[] asset = assetBytes(1);
        // Only the pixel at (60, 45) is compared between the decoded asset and the system
        // wallpaper.
        assertEquals(BitmapFactory.decodeByteArray(asset, 0, asset.length).getPixel(60, 45), wallpaper.getPixel(60, 45));

        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // The second broadcast must not add a toast; the count stays at 1.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
