/*
 * Backs the units list with a SortedList ordered by a locale collator, and removes rows by swipe
 * or multi-selection while holding off the database delete so it can be undone. deleteUnits takes
 * rows out of the list at once and hands them to a DeleteTask. That task's thread sleeps for the
 * snackbar duration, then posts deleteAll to the main looper. UndoClickListener cancels the task,
 * and the fragment's onStop runs it early. The first selected position starts action mode through
 * UnitsView, and removing the last one ends it.
 */
package de.obbezo.basket.components.units;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.obbezo.basket.BasketDatabase;
import de.obbezo.basket.R;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.Unit;
import de.obbezo.basket.ui.swipe.SwipeListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class UnitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements SwipeListener {

	final UnitsView view;
	final StorageManager database;
	final SortedList<Unit> units;
	/**
	 * Holds only the most recent deletion; each deleteUnits call replaces it, and undo and onStop
	 * act on this one.
	 */
	DeleteTask deleteTask;
	/**
	 * Position of the row whose edit dialog is open; -1 until a row is tapped outside action mode.
	 */
	int selectedPosition;
	/**
	 * Adapter positions of the selected rows, kept as boxed Integers so they can be removed by
	 * value.
	 */
	final ArrayList<Integer> selected;
	/**
	 * Used as the delete delay in milliseconds, so the database write waits for the snackbar's
	 * undo window.
	 */
	private final int snackbarDuration;

	public UnitsAdapter(UnitsView view, Context context) {
		super();

		this.view = view;
		database = StorageManager.instance;
		// The callback gets this adapter so every SortedList change is forwarded as a RecyclerView
		// notification.
		units = new SortedList<>(Unit.class, new SortedCallback(this));
		selectedPosition = -1;
		selected = new ArrayList<>();
		snackbarDuration = context.getResources().getInteger(
				R.integer.snackbar_duration);

		this.loadUnits();
	}

	private void loadUnits() {
		units.clear();

		Unit[] array = database.database.getUnits();
		int length = array.length;

		for (int i = 0; i < length; i++) {
			Unit unit = array[i];
			// The unit with id 1 is not listed
			if (unit.id == 1) {
				continue;
			}
			units.add(unit);
		}
	}

	@Override
	public int getItemCount() {
		return units.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
	                                            int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.units_list_item, parent, false);
		return new UnitViewHolder((LinearLayout) view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Unit unit = units.get(position);
		LinearLayout layout = ((UnitViewHolder) holder).itemLayout;
		TextView name = (TextView) layout.findViewById(R.id.unit_name);
		TextView abbreviation = (TextView) layout.findViewById(R.id.unit_abbreviation);

		name.setText(unit.name);
		abbreviation.setText(unit.abbreviation);

		// Selection is tracked by position, so the highlight follows the row slot rather than the
		// unit.
		if (selected.contains(position)) {
			layout.setSelected(true);
		} else {
			layout.setSelected(false);
		}
	}

	@Override
	public void onItemSwiped(int position) {
		// A swipe is treated as a one-element deletion so it shares the undo path.
		ArrayList<Integer> list = new ArrayList<>(1);
		list.add(position);
		deleteUnits(list);
	}

	void deleteUnits(ArrayList<Integer> positions) {
		List<Unit> deleted = new ArrayList<>(positions.size());
		// Sorts ascending, and in place on the caller's list, so the index correction below holds.
		Collections.sort(positions);

		// Batching coalesces the removals into one set of notifications to the RecyclerView.
		units.beginBatchedUpdates();

		// Each removal shifts the following positions down by one
		for (int i = 0; i < positions.size(); i++) {
			// For positions [2, 5], the first pass removes index 2 and the second removes 5 - 1 =
			// 4, which is the row that was at 5.
			final int position = positions.get(i) - i;
			deleted.add(units.get(position));
			units.removeItemAt(position);
		}

		units.endBatchedUpdates();

		deleteTask = new DeleteTask(database, deleted,
				snackbarDuration);
		// The thread only waits; the database work itself is posted back to the main thread.
		new Thread(deleteTask).start();
		view.showDeletedMessage(positions.size());
	}

	public void toggleSelection(int position) {
		if (!selected.contains(position)) {
			notifyItemChanged(position);
			// Action mode starts on the first selection, before the title is set below, because
			// setActionModeTitle needs it running.
			if (selected.size() == 0) {
				view.startActionMode();
			}
			selected.add(position);
		} else {
			// The cast makes this remove(Object), dropping the value rather than the element at
			// that index.
			selected.remove((Integer) position);
			notifyItemChanged(position);
			if (selected.size() == 0) {
				// Deselecting the last row ends action mode, and the return skips setting a title.
				clearSelection();
				return;
			}
		}
		view.setActionModeTitle(Integer.toString(selected.size()));
	}

	void clearSelection() {
		view.finishActionMode();
		int size = selected.size();
		for (int i = 0; i < size; i++) {
			// The rebinds happen on a later layout pass after the clear below, so these rows draw
			// unselected.
			notifyItemChanged(selected.get(i));
		}
		selected.clear();
	}

	private final class SortedCallback
			extends SortedListAdapterCallback<Unit> {

		private final Collator collator = Collator.getInstance(
				Locale.getDefault());

		public SortedCallback(RecyclerView.Adapter adapter) {
			super(adapter);
		}

		// The unit with id 1 always comes first, the rest by name
		@Override
		public int compare(Unit first, Unit second) {
			// loadUnits never lists id 1, but any unit with that id that reaches the list is still
			// placed first.
			if (first.id == 1) {
				return -1;
			} else if (second.id == 1) {
				return 1;
			}
			// Collator ordering follows the device locale rather than raw character codes.
			return collator.compare(first.name, second.name);
		}

		@Override
		public boolean areContentsTheSame(Unit oldItem, Unit newItem) {
			// Decides whether an updated or re-added unit needs its row rebound.
			return oldItem.name.equals(newItem.name)
					&& oldItem.abbreviation.equals(newItem.abbreviation);
		}

		@Override
		public boolean areItemsTheSame(Unit first, Unit second) {
			return first.equals(second);
		}

	}

	// Deletes the units from the database after the delay unless cancelled
	final class DeleteTask implements Runnable {

		private final StorageManager database;
		final List<Unit> units;
		private final long delay;
		boolean cancelled;
		boolean executed;

		public DeleteTask(StorageManager database,
		                  List<Unit> units,
		                  long delay) {
			this.database = database;
			this.units = units;
			this.delay = delay;
			this.executed = false;
			this.cancelled = false;
		}

		/**
		 * Runs on the main thread, like undo and onStop, so the two flags are only read and
		 * written from there.
		 */
		public void deleteAll() {
			// Deletion runs at most once, whether the delayed post from the task's thread or onStop
			// triggers it, and never after an undo.
			if (cancelled || executed) {
				return;
			}
			executed = true;
			for (int i = 0; i < units.size(); i++) {
				Unit unit = units.get(i);
				BasketDatabase basketDatabase = database.database;
				String id = Integer.toString(unit.id);
				// The unit id is bound as a string argument of the prepared delete statement, and
				// the unit's cache entry is then dropped.
				basketDatabase.deleteUnit.bindAllArgsAsStrings(new String[]{id});
				basketDatabase.deleteUnit.execute();
				basketDatabase.getUnitCache().delete(unit.id);
			}
		}

		@Override
		public void run() {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// An interruption does not cancel anything; the delete is still posted.
				e.printStackTrace();
			}
			new Handler(Looper.getMainLooper()).post(this::deleteAll);
		}
	}

	public final class UnitViewHolder extends RecyclerView.ViewHolder {

		public final LinearLayout itemLayout;

		public UnitViewHolder(LinearLayout itemLayout) {
			super(itemLayout);
			this.itemLayout = itemLayout;
		}
	}
}
