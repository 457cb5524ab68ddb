/*
 * Lists the gallery titles from R.array.gallery_titles and, on a tap, starts the gallery activity
 * at the same index in GALLERIES. The array and GALLERIES must keep the same order and length,
 * because the tapped position indexes GALLERIES directly.
 */
package com.mivorio.dev421413.app523835;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The app's start: the list of galleries, by title; choosing one opens it.
 */
public class GalleryList extends SherlockListActivity {

    // In the order of R.array.gallery_titles.
    private static final Class<?>[] GALLERIES = {
            Gallery71849.class, Gallery71850.class, Gallery71861.class, Gallery71862.class,
            Gallery71863.class, Gallery71864.class, Gallery71865.class, Gallery71866.class,
            Gallery71867.class, Gallery71868.class, Gallery71869.class
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.gallery_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // For example, tapping the sixth row (position 5) starts Gallery71864. A position past the
        // eleven classes would throw ArrayIndexOutOfBoundsException.
        startActivity(new Intent(this, GALLERIES[position]));
    }
}
