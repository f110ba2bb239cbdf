package de.obbezo.basket.ui;

import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables or disables the dialog's positive button depending on whether the watched text is empty.
 */
public final class DialogTextWatcher implements TextWatcher {

    private final AlertDialog dialog;

    public DialogTextWatcher(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only emptiness is tested, so whitespace-only text still enables it. The click handlers
        // trim the text and check it again.
        boolean nonEmpty = s.length() != 0;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(nonEmpty);
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // do nothing
    }
}
