/*
 * A settings entry that, when tapped, asks the system for any openable file and hands the pick
 * back to the hosting activity under request code 0.
 */
package de.obbezo.basket.components.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class BackupImportPreference extends Preference {

    public BackupImportPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("*/*");
        // The context is the SettingsActivity, whose onActivityResult imports the picked file for
        // request code 0.
        ((Activity) context).startActivityForResult(pickIntent, 0);
    }

}
