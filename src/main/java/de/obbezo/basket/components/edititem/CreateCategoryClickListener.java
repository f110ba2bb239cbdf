/*
 * Turns a tap on the item screen's add button into opening the create-category dialog, going
 * through the presenter's view rather than the activity directly.
 */
package de.obbezo.basket.components.edititem;

import android.view.View;

final class CreateCategoryClickListener implements View.OnClickListener {

    private final EditItemActivity activity;

    private CreateCategoryClickListener(EditItemActivity activity) {
        this.activity = activity;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    public static View.OnClickListener create(EditItemActivity activity) {
        return new CreateCategoryClickListener(activity);
    }

    @Override
    public final void onClick(View v) {
        activity.presenter.view.showCreateCategoryDialog();
    }
}
