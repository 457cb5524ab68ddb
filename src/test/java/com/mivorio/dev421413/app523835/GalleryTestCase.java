/*
 * Serves as the base for the per-gallery tests: the parameterized runner builds each subclass once
 * for every row of galleries(), passing the gallery class, its title and its number. open() must
 * come first, because every other helper reads activity. The helpers reach the pager and its live
 * pages, the gallery's own resource arrays and assets, the options menu the window built, and the
 * intents started. After each action they idle the main looper, so posted work finishes before the
 * test reads results.
 */
package com.mivorio.dev421413.app523835;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Runs each test once for every gallery, through the gallery itself.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class GalleryTestCase {

    /**
     * name = "{1}" labels each run with its title, for example Pig; the number builds resource and
     * asset names.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> galleries() {
        return Arrays.asList(new Object[][]{
                {Gallery71849.class, "Zombie", "71849"},
                {Gallery71850.class, "Creeper", "71850"},
                {Gallery71861.class, "Enderman", "71861"},
                {Gallery71862.class, "Ghast", "71862"},
                {Gallery71863.class, "Spider", "71863"},
                {Gallery71864.class, "Pig", "71864"},
                {Gallery71865.class, "Cow", "71865"},
                {Gallery71866.class, "Chicken", "71866"},
                {Gallery71867.class, "Herobrine", "71867"},
                {Gallery71868.class, "Steve", "71868"},
                {Gallery71869.class, "Chibi Steve", "71869"},
        });
    }

    protected final Class<? extends SherlockFragmentActivity> galleryClass;
    protected final String title;
    protected final String number;
    /**
     * open() sets both controller and activity, and a test that recreates the activity must read
     * activity back from controller.
     */
    protected ActivityController<? extends SherlockFragmentActivity> controller;
    protected SherlockFragmentActivity activity;

    protected GalleryTestCase(Class<? extends SherlockFragmentActivity> galleryClass, String title, String number) {
        this.galleryClass = galleryClass;
        this.title = title;
        this.number = number;
    }

    protected void open() {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(galleryClass).setup();
        activity = controller.get();
        idle();
    }

    protected static void idle() {
        // Robolectric's paused main looper runs queued tasks only when told to, so this runs
        // everything queued so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected PhotoViewPager pager() {
        return (PhotoViewPager) activity.findViewById(R.id.pager);
    }

    protected void swipeTo(int position) {
        pager().setCurrentItem(position);
        // Idling lets the page change and any newly made pages finish before the test reads them.
        idle();
    }

    /** The gallery's own array of that kind: "files", "titles" or "captions". */
    protected String[] photoArray(String kind) {
        Context context = activity;
        // For number 71864 and kind titles, this looks up Gallery71864_photo_titles. getIdentifier
        // returns 0 for a missing array, and getStringArray then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier("Gallery" + number + "_photo_" + kind, "array", context.getPackageName());
        return context.getResources().getStringArray(id);
    }

    protected String assetPath(int position) {
        // For number 71864 and a files entry a.jpg, this gives
        // Gallery71864/gallery_523835_421413_71864/a.jpg, relative to the assets root.
        return "Gallery" + number + "/gallery_523835_421413_" + number + "/" + photoArray("files")[position];
    }

    protected byte[] assetBytes(int position) throws IOException {
        return readAll(activity.getAssets().open(assetPath(position)));
    }

    /** The live page at that position, as the gallery itself reaches it. */
    protected View page(int position) {
        // This asks the pager's adapter for the page at that position the same way the pager does,
        // and returns that fragment's view. The view is null until the page's view has been made,
        // so tests swipe to a page before reading it.
        Fragment fragment = (Fragment) pager().getAdapter().instantiateItem(pager(), position);
        return fragment.getView();
    }

    protected View captionPanel(int position) {
        return page(position).findViewById(R.id.captionPanel);
    }

    /** Long-presses the photo of the live page at position; returns the context menu shown. */
    protected AlertDialog longPressPhoto(int position) {
        // The long click reaches the handling that registerForContextMenu set up on the photo, and
        // idling lets the menu dialog appear.
        page(position).findViewById(R.id.photo).performLongClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The options menu that the window made for the gallery. */
    protected Menu optionsMenu() throws Exception {
        Window window = activity.getWindow();
        // Reflection on the window's runtime class reaches its non-public panel state for the
        // options panel, and then that state's menu field, which holds the menu the activity
        // filled.
        Method getPanelState = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        getPanelState.setAccessible(true);
        Object panel = getPanelState.invoke(window, Window.FEATURE_OPTIONS_PANEL, false);
        Field menu = panel.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        return (Menu) menu.get(panel);
    }

    protected boolean clickOption(int id) throws Exception {
        // performIdentifierAction runs the item with that id as a tap would, and returns whether
        // any handler took it.
        boolean handled = optionsMenu().performIdentifierAction(id, 0);
        idle();
        return handled;
    }

    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads the stream to the end in 4096-byte chunks and closes it in finally, even when a read
     * throws, so the caller hands the stream over.
     */
    protected static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
