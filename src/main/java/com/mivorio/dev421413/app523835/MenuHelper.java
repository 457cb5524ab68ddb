package com.mivorio.dev421413.app523835;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and menu parts that every gallery shares.
 */
public final class MenuHelper {

    private MenuHelper() {
    }

    public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int icon) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        if (icon != 0) {
            actionBar.setIcon(icon);
        }
    }

    public static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /** Adds the app's common items (About), which each gallery handles itself. */
    public static void addCommonItems(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.common_menu, menu);
    }

    /** Handles the items no gallery handles: Up goes back to the list of galleries. */
    public static boolean handleItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(activity, GalleryList.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }
}
