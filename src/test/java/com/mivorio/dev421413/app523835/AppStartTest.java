/*
 * Starts the app as the launcher would, through StartApp.startLauncher, and checks that
 * GalleryList shows the eleven gallery titles in order. It then taps the sixth row and checks that
 * Gallery71864 starts and titles itself Pig. Unlike the gallery tests, it runs once, not once per
 * gallery.
 */
package com.mivorio.dev421413.app523835;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the launcher opens the list of galleries, and choosing one opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherListsTheGalleriesAndOpensTheChosenOne() throws Exception {
        // The launcher activity is resolved from the manifest rather than named here, so the
        // instanceof check also proves the manifest entry.
        Activity list = StartApp.startLauncher();
        assertTrue(list instanceof GalleryList);

        ListView listView = (ListView) list.findViewById(android.R.id.list);
        ListAdapter titles = listView.getAdapter();
        String[] shown = new String[titles.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = (String) titles.getItem(i);
        }
        assertArrayEquals(new String[]{"Zombie", "Creeper", "Enderman", "Ghast", "Spider", "Pig", "Cow",
                "Chicken", "Herobrine", "Steve", "Chibi Steve"}, shown);

        // Position 5 is the sixth title, Pig, and GALLERIES[5] is Gallery71864.
        shadowOf(listView).performItemClick(5);
        // The click only records the intent to be started; the gallery is then built from that
        // intent, so it receives exactly what GalleryList sent.
        Intent chosen = shadowOf(list).getNextStartedActivity();
        assertEquals(Gallery71864.class.getName(), chosen.getComponent().getClassName());
        SherlockFragmentActivity gallery = Robolectric.buildActivity(Gallery71864.class, chosen).setup().get();
        // Idling runs whatever the gallery posted during setup before its title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pig", gallery.getSupportActionBar().getTitle().toString());
    }
}
