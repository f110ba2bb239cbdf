/*
 * Opens the create-category dialog on click by going through the owning activity's presenter and
 * its view; instances come only from the static create factory.
 */
package de.obbezo.basket.components.editlistitem;

import android.view.View;

final class CreateCategoryClickListener implements View.OnClickListener {
    private final EditListItemActivity activity;

    private CreateCategoryClickListener(EditListItemActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(EditListItemActivity activity) {
        return new CreateCategoryClickListener(activity);
    }

    @Override
    public final void onClick(View v) {
        activity.presenter.view.showCategoryDialog();
    }
}
