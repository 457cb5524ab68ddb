/*
 * Checks each gallery in turn: its action bar shows the title, the Up arrow and the list icon; its
 * options menu holds Share, Captions, Set as wallpaper and About, in that order; About shows the
 * About dialog; and Up starts GalleryList with FLAG_ACTIVITY_CLEAR_TOP. Every test first calls
 * open() from GalleryTestCase, whose parameters run the whole class once per gallery.
 */
package com.mivorio.dev421413.app523835;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The action bar, the options menu, the About dialog and Up.
 */
public class ActionBarMenuTest extends GalleryTestCase {

    /**
     * The parameterized runner passes one row of GalleryTestCase.galleries() to this constructor
     * for each run.
     */
    public ActionBarMenuTest(Class<? extends SherlockFragmentActivity> galleryClass, String title, String number) {
        super(galleryClass, title, number);
    }

    @Test
    public void actionBarShowsTitleUpArrowAndListIcon() {
        open();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(title, actionBar.getTitle().toString());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ImageView home = (ImageView) activity.getWindow().getDecorView().findViewById(android.R.id.home);
        // getCreatedFromResId reports which resource the home view's drawable came from, so this
        // confirms that R.drawable.list was set as the icon.
        assertEquals(R.drawable.list, shadowOf(home.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void optionsMenuHoldsShareCaptionsWallpaperAndAbout() throws Exception {
        open();
        Menu menu = optionsMenu();
        assertEquals(4, menu.size());
        assertEquals(R.id.share, menu.getItem(0).getItemId());
        assertEquals(R.id.captions, menu.getItem(1).getItemId());
        assertEquals(R.id.set_as_wallpaper, menu.getItem(2).getItemId());
        assertEquals(R.id.about, menu.getItem(3).getItemId());
        assertEquals("About", menu.getItem(3).getTitle().toString());
    }

    @Test
    public void aboutOpensTheAboutDialog() throws Exception {
        open();
        // clickOption returns whether something handled the item, and it idles the main looper so
        // the dialog is showing before it is read.
        assertTrue(clickOption(R.id.about));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.about_text), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void upGoesBackToTheListOfGalleries() {
        open();
        // clickMenuItem sends android.R.id.home through the activity's item handling, as a tap on
        // Up would.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent up = nextStarted();
        assertEquals(GalleryList.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void itemNoOneHandlesIsNotHandled() {
        open();
        // The test relies on this id matching no menu item, so every handler must let it fall
        // through and report false.
        assertFalse(shadowOf(activity).clickMenuItem(0x7f7f0001));
    }
}
