/*
 * Checks each gallery's photo pages: each of the three pages shows its own title, caption and
 * photo, and the Captions option fades the current page's panel while switching the others at
 * once. It also checks that the caption state survives recreation and page changes, that a long
 * press shows a two-item context menu, and that the gallery goes through pause, resume, Back and
 * destroy. Pausing the choreographer keeps fades under way, so the tests can see them.
 */
package com.mivorio.dev421413.app523835;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The photo pages: what each shows, the captions, page changes, the context menu and the lifecycle.
 */
public class PhotoPagesTest extends GalleryTestCase {

    public PhotoPagesTest(Class<? extends SherlockFragmentActivity> galleryClass, String title, String number) {
        super(galleryClass, title, number);
    }

    @Test
    public void eachPageShowsItsOwnPhotoTitleAndCaption() throws Exception {
        open();
        // Every gallery has exactly three pages, and each is swiped to before it is read, so its
        // view exists.
        assertEquals(3, pager().getAdapter().getCount());
        for (int position = 0; position < 3; position++) {
            swipeTo(position);
            View page = page(position);
            assertEquals(photoArray("titles")[position], ((TextView) page.findViewById(R.id.photoTitle)).getText().toString());
            assertEquals(photoArray("captions")[position], ((TextView) page.findViewById(R.id.photoCaption)).getText().toString());
            // Photo titles begin with the gallery's title, for example Pig, which catches arrays
            // taken from the wrong gallery.
            assertTrue(photoArray("titles")[position].startsWith(title));

            Bitmap shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.photo)).getDrawable()).getBitmap();
            byte[] asset = assetBytes(position);
            Bitmap expected = BitmapFactory.decodeByteArray(asset, 0, asset.length);
            // One pixel of the shown bitmap is compared with the same pixel of the asset decoded
            // here; a match at (60, 45) shows the page loaded its own file and not a neighbour's.
            assertEquals(expected.getPixel(60, 45), shown.getPixel(60, 45));
        }
    }

    @Test
    public void captionsToggleFadesCurrentPageAndSwitchesOthersAtOnce() throws Exception {
        open();
        // Frames wait for the clock, so a fade stays under way until something ends it.
        ShadowChoreographer.setPaused(true);
        // Captions start out visible.
        assertEquals(View.VISIBLE, captionPanel(0).getVisibility());

        // The first toggle hides captions. Page 0 is current, so its panel gets a fade-out
        // AlphaAnimation, while page 1, already made beside it, turns INVISIBLE with no animation.
        clickOption(R.id.captions);
        assertEquals(View.INVISIBLE, captionPanel(0).getVisibility());
        assertTrue(captionPanel(0).getAnimation() instanceof AlphaAnimation);
        assertEquals(View.INVISIBLE, captionPanel(1).getVisibility());
        assertNull(captionPanel(1).getAnimation());

        // Page 3 is first made now, after the toggle.
        swipeTo(2);
        // Page 2 is made after the toggle, so it reads the hidden state from its fragment
        // arguments when its view is made.
        assertEquals(View.INVISIBLE, captionPanel(2).getVisibility());

        // The second toggle shows captions again: page 2 is now current and fades in, while page 1
        // switches at once.
        clickOption(R.id.captions);
        assertEquals(View.VISIBLE, captionPanel(2).getVisibility());
        assertNotNull(captionPanel(2).getAnimation());
        assertEquals(View.VISIBLE, captionPanel(1).getVisibility());
    }

    @Test
    public void captionStateSurvivesRecreation() throws Exception {
        open();
        clickOption(R.id.captions);
        // recreate rebuilds the activity, so the new instance is read back from controller and
        // idled until its pages exist.
        controller.recreate();
        activity = controller.get();
        idle();
        // The panel stays hidden because setCaptionVisible writes the state into the fragment's
        // arguments, which come back with the recreated fragment.
        assertEquals(View.INVISIBLE, captionPanel(0).getVisibility());

        // The restored state is "hidden", so the next toggle shows the captions.
        clickOption(R.id.captions);
        assertEquals(View.VISIBLE, captionPanel(0).getVisibility());
    }

    @Test
    public void pageChangeEndsTheFadeLeftBehindAndAppliesTheCaptionState() throws Exception {
        open();
        // Frames wait for the clock, so a fade stays under way until something ends it.
        ShadowChoreographer.setPaused(true);
        clickOption(R.id.captions);
        // With frames paused, page 0's fade-out is still attached here.
        assertNotNull(captionPanel(0).getAnimation());

        // The test expects the page change to clear page 0's animation, as
        // PhotoViewPager.resetPageStates does, while leaving both panels INVISIBLE.
        swipeTo(1);
        assertEquals(1, pager().getCurrentItem());
        assertNull(captionPanel(0).getAnimation());
        assertEquals(View.INVISIBLE, captionPanel(0).getVisibility());
        assertEquals(View.INVISIBLE, captionPanel(1).getVisibility());
    }

    @Test
    public void longPressOnPhotoOpensTheContextMenu() {
        open();
        AlertDialog menu = longPressPhoto(0);
        // The context menu appears as an alert dialog whose list holds the menu items: Set as
        // wallpaper first, then Share.
        assertEquals(activity.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle().toString());
        ListAdapter items = menu.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals("Set as wallpaper", ((MenuItem) items.getItem(0)).getTitle().toString());
        assertEquals("Share", ((MenuItem) items.getItem(1)).getTitle().toString());
    }

    @Test
    public void goesThroughItsWholeLifecycle() {
        open();
        // The layout must hold photoAdHolder as a LinearLayout.
        assertTrue(activity.findViewById(R.id.photoAdHolder) instanceof LinearLayout);
        controller.pause().stop();
        controller.start().resume();
        // After a stop and restart, Back must finish the activity, and the last pause, stop and
        // destroy must complete without throwing.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
