/*
 * Shows the preferences from R.xml.preferences and reacts when the presets language changes. It
 * marks the activity as loading, shows a progress dialog that cannot be cancelled, and runs
 * LanguageSwitchTask with the new language value. When the task calls back, onLanguageChanged
 * refreshes the summary, dismisses the dialog and clears the loading flag. The change listener is
 * registered only between onResume and onPause.
 */
package de.obbezo.basket.components.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import de.obbezo.basket.R;
import de.obbezo.basket.LanguageSwitchTask;
import de.obbezo.basket.StorageManager;

public final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    SettingsActivity activity;

    private AlertDialog progressDialog;

    private StorageManager storage;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (SettingsActivity) getActivity();
        storage = StorageManager.instance;
        // setCancelable(false) keeps the dialog up until onLanguageChanged dismisses it.
        progressDialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setView(R.layout.progressbar_overlay).setCancelable(false).create();
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public final void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Changes to any other key are ignored.
        if (key.equals(getString(R.string.preference_presets_language))) {
            activity.setResult(SettingsActivity.RESULT_FIRST_USER);
            activity.loading = true;
            progressDialog.show();
            ((TextView) progressDialog.findViewById(R.id.progressbar_text)).setText(R.string.changing_language);
            // "en" is used only if the key has no stored value.
            String language = sharedPreferences.getString(key, "en");
            new LanguageSwitchTask(storage, this::onLanguageChanged).execute(language);
        }
    }

    /**
     * getEntry returns the display name of the value that is now selected, so the summary names
     * the language just applied.
     */
    private void onLanguageChanged() {
        ListPreference languagePreference = (ListPreference) findPreference("preference_presets_language");
        languagePreference.setSummary(activity.getString(R.string.preferences_defaults_language_summary,
                languagePreference.getEntry()));
        progressDialog.dismiss();
        activity.loading = false;
    }

}
