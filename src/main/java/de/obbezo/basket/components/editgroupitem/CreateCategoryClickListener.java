/*
 * Turns a tap on the group item screen's add button into opening the create-category dialog, going
 * through the presenter's view rather than the activity directly.
 */
package de.obbezo.basket.components.editgroupitem;

import android.view.View;

final class CreateCategoryClickListener implements View.OnClickListener {

    private final EditGroupItemActivity activity;

    private CreateCategoryClickListener(EditGroupItemActivity activity) {
        this.activity = activity;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    public static View.OnClickListener create(EditGroupItemActivity activity) {
        return new CreateCategoryClickListener(activity);
    }

    @Override
    public final void onClick(View v) {
        activity.presenter.view.showCreateCategoryDialog();
    }
}
