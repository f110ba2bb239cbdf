/*
 * Opens the create-unit dialog on click, reaching it through the activity's presenter and its
 * view; instances come only from the static create factory.
 */
package de.obbezo.basket.components.editlistitem;

import android.view.View;

final class CreateUnitClickListener implements View.OnClickListener {
    private final EditListItemActivity activity;

    private CreateUnitClickListener(EditListItemActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(EditListItemActivity activity) {
        return new CreateUnitClickListener(activity);
    }

    @Override
    public final void onClick(View v) {
        activity.presenter.view.showUnitDialog();
    }
}
