/*
 * Opens the create-category dialog on a button click, going through the activity's presenter to
 * its view, which is the activity itself.
 */
package de.obbezo.basket.components.createitem;

import android.view.View;

final class CreateCategoryClickListener implements View.OnClickListener {

    private final CreateItemActivity activity;

    private CreateCategoryClickListener(CreateItemActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(CreateItemActivity activity) {
        return new CreateCategoryClickListener(activity);
    }

    @Override
    public final void onClick(View v) {
        activity.presenter.view.showCategoryDialog();
    }
}
