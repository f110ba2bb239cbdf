/*
 * Undo action for the deletion snackbar. If the adapter's latest pending delete has not run yet,
 * it marks that task cancelled so its deleteAll does nothing, and puts the removed units back into
 * the sorted list.
 */
package de.obbezo.basket.components.units;

import android.view.View;

import de.obbezo.basket.Unit;

import java.util.List;

final class UndoClickListener implements View.OnClickListener {

	private final UnitsFragment fragment;

	private UndoClickListener(UnitsFragment fragment) {
		this.fragment = fragment;
	}

	public static View.OnClickListener create(UnitsFragment fragment) {
		return new UndoClickListener(fragment);
	}

	@Override
	public void onClick(View v) {
		UnitsAdapter adapter = fragment.adapter;
		// Once the delete has been written there is nothing to undo.
		if (adapter.deleteTask.executed) {
			return;
		}
		// Setting this before re-adding ensures the posted deleteAll returns without touching the
		// database.
		adapter.deleteTask.cancelled = true;
		List<Unit> units = adapter.deleteTask.units;
		// SortedList.addAll places each unit by the comparator, so the rows' old positions are not
		// needed.
		adapter.units.addAll(units);
	}
}
