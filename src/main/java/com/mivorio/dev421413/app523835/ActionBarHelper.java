package com.mivorio.dev421413.app523835;

import android.content.Context;

/**
 * Looks up the action bar's artwork by name.
 */
public class ActionBarHelper {

    /** The app's drawable resource of that name, or 0 when there is none. */
    public int getIcon(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
