/*
 * Hosts the settings screen and restores a backup when an activity started with request code 0
 * returns RESULT_OK. The chosen file is imported over "storage.db", reopened, and its defaults
 * reread. The presets-language preference is then reset from the name of the default category.
 * SettingsFragment sets the loading flag while a language switch runs, and back presses are
 * ignored until it clears the flag. Failed imports reach onBackupInvalid through SettingsHelper,
 * which shows a toast.
 */
package de.obbezo.basket.components.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.ListPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import de.obbezo.basket.BasketApp;
import de.obbezo.basket.BasketDatabase;
import de.obbezo.basket.R;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.exception.InvalidInputException;

import java.io.FileNotFoundException;
import java.io.IOException;

public class SettingsActivity extends AppCompatActivity implements BackupInvalidListener {

    /**
     * Package-private so that SettingsFragment can set it while its language switch runs.
     */
    boolean loading;

    private SettingsHelper settingsHelper;

    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        settingsHelper = new SettingsHelper(this);
        // This runs on every creation of the screen and uses the same file name that the restore
        // below imports into.
        BasketDatabase.exportDatabase(settingsHelper.storage.context, "storage.db");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, settingsFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean invoked;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                invoked = true;
                break;
            default:
                invoked = super.onOptionsItemSelected(item);
        }
        return invoked;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Uri fileUri = data.getData();
            ParcelFileDescriptor descriptor;
            try {
                descriptor = getContentResolver().openFileDescriptor(fileUri, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the chosen file cannot be opened, nothing is imported, the language
                // preference is left alone and no result is set.
                return;
            }
            SettingsHelper helper = settingsHelper;
            try {
                StorageManager storage = helper.storage;
                // Closing this stream, as the import does, closes the descriptor too; the stream
                // also reports an error that the providing app signals.
                BasketDatabase.importDatabase(new ParcelFileDescriptor.AutoCloseInputStream(descriptor), storage.context, "storage.db");
                // The restored file is read afresh, as at start: its categories, units and defaults
                storage.database = new BasketDatabase(storage, storage.context, "storage.db");
                BasketApp.readDefaults(storage);
            } catch (InvalidInputException | IOException e) {
                // An invalid backup, or a file that fails to read, only shows the toast; the
                // language preference below is still refreshed from what the database holds.
                helper.errorListener.onBackupInvalid();
            }
            SettingsFragment fragment = settingsFragment;
            // The presets language is derived from the name of the default category
            Cursor cursor = StorageManager.instance.database.getWritableDatabase().rawQuery("SELECT name FROM categories WHERE _id = 1", null);
            // The index is 0 unless the category with _id 1 is named "Keine Kategorie", which
            // gives 1. An empty result also leaves it at 0. The index picks the same position in
            // both string arrays, so their order must match.
            int selectedIndex = 0;
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                String firstCategory = cursor.getString(0);
                switch (firstCategory) {
                    case "Keine Kategorie":
                        selectedIndex = 1;
                }
            }
            cursor.close();
            ListPreference languagePreference = (ListPreference) fragment.findPreference("preference_presets_language");
            Resources resources = fragment.activity.getResources();
            String[] languageNames = resources.getStringArray(R.array.presets_languages);
            // setValue persists the value. The fragment's change listener fires only while it is
            // registered, between its onResume and onPause.
            languagePreference.setValue(resources.getStringArray(R.array.presets_languages_values)[selectedIndex]);
            languagePreference.setSummary(fragment.activity.getString(R.string.preferences_defaults_language_summary, languageNames[selectedIndex]));
            // This is the same result code that the fragment sets on a language change. It is set
            // here even when the import failed.
            setResult(RESULT_FIRST_USER);
        }
    }

    @Override
    public void onBackPressed() {
        // While loading is true, back is swallowed, so the screen stays open until
        // onLanguageChanged clears the flag.
        if (!loading) {
            finish();
        }
    }

    @Override
    public final void onBackupInvalid() {
        Toast.makeText(this, R.string.backup_invalid, Toast.LENGTH_LONG).show();
    }

}
