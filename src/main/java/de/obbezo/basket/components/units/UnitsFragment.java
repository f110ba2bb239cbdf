/*
 * Shows the units list and wires the adapter, touch handling, dialogs and action mode together,
 * serving as the UnitsView the adapter calls back into. Touches reach a GestureDetector through
 * onInterceptTouchEvent. A tap opens the edit dialog, or toggles selection in action mode, and a
 * long press toggles selection. The create and edit dialogs are built once in onCreate and reused.
 * Their positive buttons write to the database first and then to the adapter's sorted list.
 * onCreateView relies on the activity and layout manager set in onCreate, and creates the adapter
 * that the listeners and onStop read.
 */
package de.obbezo.basket.components.units;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import de.obbezo.basket.R;
import de.obbezo.basket.Unit;
import de.obbezo.basket.components.main.MainActivity;
import de.obbezo.basket.ui.DialogTextWatcher;
import de.obbezo.basket.ui.decoration.DividerDecoration;
import de.obbezo.basket.ui.swipe.ItemSwipeCallback;
import de.obbezo.basket.ui.swipe.SwipeDeleteCallback;

public final class UnitsFragment extends Fragment implements ActionMode.Callback,
		RecyclerView.OnItemTouchListener, GestureDetector.OnGestureListener, UnitsView {

	/**
	 * The hosting activity must be a MainActivity, as the cast requires.
	 */
	private MainActivity activity;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;

	/**
	 * Package-private so the click listeners in this package can reach the adapter.
	 */
	UnitsAdapter adapter;
	private AlertDialog createDialog;
	private AlertDialog editDialog;
	// Kept so that each opening of a reused dialog removes the watcher the last one added.
	private DialogTextWatcher createWatcher, editWatcher;
	/**
	 * The button belongs to the activity's layout and is shared with other screens.
	 */
	FloatingActionButton addButton;
	private ActionMode actionMode;
	/**
	 * Kept so action mode can switch swiping off and on.
	 */
	private SwipeDeleteCallback touchCallback;

	private GestureDetector gestureDetector;

	/**
	 * Latest deletion message, null until the first deletion; onStop dismisses it.
	 */
	private Snackbar snackbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		activity = (MainActivity) getActivity();
		layoutManager = new LinearLayoutManager(activity);

		// A null negative listener lets the cancel button simply dismiss the dialog.
		createDialog = new AlertDialog.Builder(activity,
				R.style.AlertDialogTheme)
				.setTitle(R.string.create_unit)
				.setView(R.layout.dialog_create_unit)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.create, new CreateDialogListener()).create();
		// Uses the same layout as the create dialog, so both dialogs read the same field ids.
		editDialog = new AlertDialog.Builder(activity,
				R.style.AlertDialogTheme)
				.setTitle(R.string.edit_unit)
				.setView(R.layout.dialog_create_unit)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.save, new EditDialogListener()).create();

		gestureDetector = new GestureDetector(activity, this);

		snackbar = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_units, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

		addButton = (FloatingActionButton) activity.findViewById(R.id.fab);

		// A new adapter per view creation, so the list is reloaded from the database each time.
		adapter = new UnitsAdapter(this, activity);
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new DividerDecoration(adapter, activity));
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		recyclerView.addOnItemTouchListener(this);
		recyclerView.addOnScrollListener(new ScrollListener());

		// The swipe callback is given the adapter, which is a SwipeListener whose onItemSwiped
		// deletes the row.
		touchCallback = new ItemSwipeCallback(adapter, activity);
		ItemTouchHelper helper = new ItemTouchHelper(touchCallback);
		helper.attachToRecyclerView(recyclerView);

		addButton.setOnClickListener(AddUnitClickListener.create(this));

		// The button is shown explicitly because it is shared and may have been left hidden.
		addButton.show();

		activity.requestDrawerClose();

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (snackbar != null) {
			snackbar.dismiss();
		}

		if (adapter.deleteTask != null) {
			// This commits a pending delete immediately instead of waiting out the delay. The
			// posted call that follows then finds the task already executed and returns.
			adapter.deleteTask.deleteAll();
		}
	}

	// Fab visibility

	private final class ScrollListener extends RecyclerView.OnScrollListener {

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			// A dy of zero or less means no movement or scrolling toward the top; for example, dy
			// = 12 hides the button.
			boolean top = dy <= 0;

			if (top) {
				addButton.show();
			} else {
				addButton.hide();
			}
		}
	}

	// Action mode

	@Override
	public void startActionMode() {
		addButton.hide();
		// Swiping rows away is disabled while action mode is active.
		touchCallback.swipeDisabled = true;
		activity.setDrawerLocked(true);
		// Stored because setActionModeTitle and finishActionMode use it, and onSingleTapUp checks
		// it for null.
		actionMode = activity.startSupportActionMode(this);
		// Status bar colouring exists only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			window.setStatusBarColor(ContextCompat.getColor(
					activity, R.color.status_bar_action_mode));
		}
	}

	@Override
	public void finishActionMode() {
		actionMode.finish();
		// Null marks that action mode is off, which sends taps to the edit dialog again.
		actionMode = null;
		addButton.show();
		touchCallback.swipeDisabled = false;
		activity.setDrawerLocked(false);
	}

	@Override
	public void setActionModeTitle(String title) {
		actionMode.setTitle(title);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		activity.getMenuInflater().inflate(R.menu.fragment_units_action_mode,
				menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False tells the framework the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.action_delete_unit: {
				// Deletes the selected rows, which sorts the selection list in place.
				// clearSelection then rebinds those positions and ends action mode.
				adapter.deleteUnits(adapter.selected);
				adapter.clearSelection();
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clears the selection also when the user leaves action mode by back or the close button.
		adapter.clearSelection();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			window.setStatusBarColor(ContextCompat.getColor(activity, R.color.primary_dark));
		}
	}

	// Touch events

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
		// The detector only observes; returning false never intercepts, so RecyclerView scrolling
		// and ItemTouchHelper swipes keep working.
		gestureDetector.onTouchEvent(motionEvent);
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean bypassTouch) {

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(e.getX(), e.getY()));

		// A negative position means no bound row lies under the touch, so the tap is ignored.
		if (position >= 0) {
			if (actionMode == null) {
				// Remembered so EditDialogListener knows which unit the dialog is editing.
				adapter.selectedPosition = position;
				Unit unit = adapter.units.get(position);
				adapter.view.showEditDialog(unit.name, unit.namePlural, unit.abbreviation);
			} else {
				adapter.toggleSelection(position);
			}
		}

		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	                        float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(e.getX(), e.getY()));

		if (position >= 0) {
			// The first long press starts action mode through toggleSelection.
			adapter.toggleSelection(position);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	                       float velocityY) {
		return false;
	}

	// Misc

	@Override
	public void scrollTo(int position) {
		recyclerView.scrollToPosition(position);
	}

	@Override
	public void showDeletedMessage(int amount) {
		// The plural form is chosen by amount, and amount is also the format argument.
		String text = getResources().getQuantityString(R.plurals.units_deleted,
				amount, amount);
		snackbar = Snackbar.make(getActivity().findViewById(R.id.coordinator_layout),
				text, Snackbar.LENGTH_LONG);
		// Undo acts on whatever adapter.deleteTask holds when it is clicked.
		snackbar.setAction(R.string.undo, UndoClickListener.create(this));
		snackbar.show();
	}

	@Override
	public void showEditDialog(String name, String namePlural,
	                           String abbreviation) {
		// The dialog's fields are looked up after show(), once its content views are in place.
		editDialog.show();

		EditText editName = (EditText) editDialog
				.findViewById(R.id.unit_name);
		// The watcher from the previous opening is removed so watchers do not pile up on the
		// reused field.
		editName.removeTextChangedListener(editWatcher);
		editWatcher = new DialogTextWatcher(editDialog);
		editName.addTextChangedListener(editWatcher);
		// The text is set after attaching the new watcher so it is notified of the prefilled name.
		editName.setText(name);
		((EditText) editDialog.findViewById(R.id.unit_name_plural))
				.setText(namePlural);
		((EditText) editDialog.findViewById(R.id.unit_abbreviation))
				.setText(abbreviation);
	}

	@Override
	public void showCreateDialog() {
		createDialog.show();

		EditText addName = (EditText) createDialog.findViewById(R.id.unit_name);
		addName.removeTextChangedListener(createWatcher);
		createWatcher = new DialogTextWatcher(createDialog);
		addName.addTextChangedListener(createWatcher);
		// This clears values left from the last use, with the watcher attached so it sees the
		// empty name.
		addName.setText("");
		((EditText) createDialog.findViewById(R.id.unit_name_plural))
				.setText("");
		((EditText) createDialog.findViewById(R.id.unit_abbreviation))
				.setText("");
	}

	private final class CreateDialogListener
			implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String name = ((EditText) createDialog.findViewById(R.id.unit_name))
					.getText().toString();
			String namePlural = ((EditText) createDialog.findViewById(R.id.unit_name_plural))
					.getText().toString();
			String abbreviation = ((EditText) createDialog
					.findViewById(R.id.unit_abbreviation))
					.getText().toString();

			// Trims surrounding spaces, so "  Cup " is stored as "Cup".
			name = name.trim();
			namePlural = namePlural.trim();
			abbreviation = abbreviation.trim();

			// A name that is empty or only whitespace creates nothing; the dialog still closes.
			if (name.length() > 0) {
				// The database returns the stored unit. It is then inserted at its sorted place,
				// and indexOf finds that place to scroll to.
				Unit unit = adapter.database.addUnit(name, namePlural, abbreviation);

				adapter.units.add(unit);

				adapter.view.scrollTo(adapter.units.indexOf(unit));
			}
		}
	}

	private final class EditDialogListener
			implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			EditText dialogName = (EditText) editDialog
					.findViewById(R.id.unit_name);
			String name = dialogName.getText().toString();
			String namePlural = ((EditText) editDialog.findViewById(R.id.unit_name_plural))
					.getText().toString();
			String abbreviation = ((EditText) editDialog
					.findViewById(R.id.unit_abbreviation))
					.getText().toString();

			// Skipped when no row has been tapped yet.
			if (adapter.selectedPosition >= 0) {
				name = name.trim();
				namePlural = namePlural.trim();
				abbreviation = abbreviation.trim();

				if (name.length() > 0) {
					Unit oldUnit = adapter.units.get(adapter.selectedPosition);
					// Keeping the old id makes saveUnit overwrite the existing record.
					Unit newUnit = new Unit(oldUnit.id, name, namePlural, abbreviation);

					adapter.database.database.saveUnit(newUnit);

					// updateItemAt replaces the row and moves it if the new name sorts elsewhere,
					// hence the lookup of its new index.
					adapter.units.updateItemAt(adapter.selectedPosition, newUnit);

					adapter.view.scrollTo(adapter.units.indexOf(newUnit));
				}
			}

			if (layoutManager.findFirstVisibleItemPosition() == 0) {
				recyclerView.scrollToPosition(0);
			} else if (layoutManager.findLastVisibleItemPosition() == recyclerView.getChildCount()) {
				recyclerView.scrollToPosition(recyclerView.getChildCount());
			}
		}
	}
}
