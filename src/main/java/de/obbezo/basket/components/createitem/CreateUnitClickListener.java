/*
 * Opens the create-unit dialog on a button click by calling showUnitDialog on the presenter's
 * view, which clears the dialog's fields each time.
 */
package de.obbezo.basket.components.createitem;

import android.view.View;

final class CreateUnitClickListener implements View.OnClickListener {

    private final CreateItemActivity activity;

    private CreateUnitClickListener(CreateItemActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(CreateItemActivity activity) {
        return new CreateUnitClickListener(activity);
    }

    @Override
    public final void onClick(View v) {
        activity.presenter.view.showUnitDialog();
    }
}
