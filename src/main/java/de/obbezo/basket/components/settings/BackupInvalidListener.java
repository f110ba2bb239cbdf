/*
 * Callback that reports a backup file that could not be imported.
 */
package de.obbezo.basket.components.settings;

public interface BackupInvalidListener {

    void onBackupInvalid();

}
