/*
 * Checks that sharing from the options menu, the action bar's share action and the photo's context
 * menu each send the photo currently shown, as an ACTION_SEND chooser whose stream is a
 * FileAssetProvider URI. assertSharesPhoto also reads that URI through the content resolver, as a
 * receiving app would, and compares the bytes with the asset.
 */
package com.mivorio.dev421413.app523835;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing the photo shown, and the provider that serves it to the receiving app.
 */
public class ShareTest extends GalleryTestCase {

    /**
     * The provider's authority is its class name; appending assetPath(position) gives the URI
     * expected for that photo.
     */
    private static final String PROVIDER = "content://com.mivorio.dev421413.app523835.provider.FileAssetProvider/";

    public ShareTest(Class<? extends SherlockFragmentActivity> galleryClass, String title, String number) {
        super(galleryClass, title, number);
    }

    /** Checks a share chooser for the photo at position, and reads the photo as a receiving app. */
    private void assertSharesPhoto(Intent chooser, int position) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_using), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Every gallery's photos are expected to be shared as image/jpeg.
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse(PROVIDER + assetPath(position)), stream);
        // Reading through the resolver goes through FileAssetProvider.openAssetFile, so this
        // proves the shared URI yields the same bytes as the asset.
        assertArrayEquals(assetBytes(position), readAll(activity.getContentResolver().openInputStream(stream)));
    }

    /** The intent that the action bar's ShareActionProvider would share now. */
    private Intent shareActionIntent() throws Exception {
        // ActivityChooserModel is found by name through reflection. get returns the model kept for
        // the history file share_history.xml, and that model's intent is what the share action
        // would send.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = model.getMethod("getIntent");
        getIntent.setAccessible(true);
        return (Intent) getIntent.invoke(get.invoke(null, activity, "share_history.xml"));
    }

    @Test
    public void shareFromOptionsMenuSendsThePhotoShown() throws Exception {
        open();
        swipeTo(1);
        clickOption(R.id.share);
        assertSharesPhoto(nextStarted(), 1);
    }

    @Test
    public void shareActionFollowsTheSwipe() throws Exception {
        open();
        // Before any swipe, the share action's stream points at photo 0.
        Uri first = shareActionIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse(PROVIDER + assetPath(0)), first);
        swipeTo(1);
        // After the swipe, the stream must point at photo 1.
        Uri second = shareActionIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse(PROVIDER + assetPath(1)), second);
    }

    @Test
    public void shareFromContextMenuSendsThePhotoShown() throws Exception {
        open();
        swipeTo(2);
        // Item 1 of the context menu is Share, following the order that PhotoPagesTest checks.
        shadowOf(longPressPhoto(2)).clickOnItem(1);
        idle();
        assertSharesPhoto(nextStarted(), 2);
    }
}
