/*
 * Floating-action-button handler that opens the create-unit dialog through the fragment's
 * adapter's view; instances come only from create(), since the constructor is private.
 */
package de.obbezo.basket.components.units;

import android.view.View;

final class AddUnitClickListener implements View.OnClickListener {

	private final UnitsFragment fragment;

	private AddUnitClickListener(UnitsFragment fragment) {
		this.fragment = fragment;
	}

	public static View.OnClickListener create(UnitsFragment fragment) {
		return new AddUnitClickListener(fragment);
	}

	@Override
	public void onClick(View v) {
		fragment.adapter.view.showCreateDialog();
	}
}
