/*
 * A settings entry that, when tapped, shares the backup file kept in the app's "databases" folder
 * through the system share chooser. FileProvider turns the file into a content URI, which the
 * receiving app reads through the stream extra.
 */
package de.obbezo.basket.components.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;

import de.obbezo.basket.R;

import java.io.File;

public class BackupExportPreference extends Preference {

    public BackupExportPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        File backupDir = new File(context.getFilesDir(), "databases");
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        Uri fileUri = FileProvider.getUriForFile(context, "com.example.basket", new File(backupDir, context.getString(R.string.backup_filename)));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("application/octet-stream");
        context.startActivity(Intent.createChooser(shareIntent, "Save Backup"));
    }

}
