/*
 * Holds the listener for failed backup imports together with the StorageManager instance, which is
 * read once when the helper is constructed.
 */
package de.obbezo.basket.components.settings;

import de.obbezo.basket.StorageManager;

public final class SettingsHelper {

    final BackupInvalidListener errorListener;

    final StorageManager storage;

    public SettingsHelper(final BackupInvalidListener errorListener) {
        this.errorListener = errorListener;
        storage = StorageManager.instance;
    }

}
