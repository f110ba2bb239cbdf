/*
 * Turns a tap on the group item screen's add button into opening the create-unit dialog, going
 * through the presenter's view rather than the activity directly.
 */
package de.obbezo.basket.components.editgroupitem;

import android.view.View;

final class CreateUnitClickListener implements View.OnClickListener {

    private final EditGroupItemActivity activity;

    private CreateUnitClickListener(EditGroupItemActivity activity) {
        this.activity = activity;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    public static View.OnClickListener create(EditGroupItemActivity activity) {
        return new CreateUnitClickListener(activity);
    }

    @Override
    public final void onClick(View v) {
        activity.presenter.view.showCreateUnitDialog();
    }
}
