/*
 * Builds the app's About dialog for the given activity: an alert titled with the app name, showing
 * the about text, with a single OK button.
 */
package com.mivorio.dev421413.app523835;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The About dialog that the galleries show with showDialog(0).
 */
public final class AboutDialog {

    private AboutDialog() {
    }

    public static Dialog create(Activity activity) {
        // A null listener leaves OK to just dismiss the dialog, and create() only builds it, so
        // the caller shows it.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
