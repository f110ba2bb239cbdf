/*
 * Shows the categories in a RecyclerView and lets the user create, rename, select and delete them.
 * onCreate builds the two reusable dialogs, the layout manager and the gesture detector, so it
 * must run before onCreateView, which wires the adapter, the divider, the swipe helper and the
 * shared floating button. Touches reach the GestureDetector through onInterceptTouchEvent: a tap
 * opens the rename dialog, or toggles selection while an action mode is open, and a long press
 * toggles selection. The adapter calls back through the CategoriesListener methods, and
 * adapter.editPosition carries the tapped row from onSingleTapUp to the rename dialog's save
 * button.
 */
package de.obbezo.basket.components.categories;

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
import android.widget.EditText;

import de.obbezo.basket.Category;
import de.obbezo.basket.R;
import de.obbezo.basket.components.main.MainActivity;
import de.obbezo.basket.ui.DialogTextWatcher;
import de.obbezo.basket.ui.decoration.DividerDecoration;
import de.obbezo.basket.ui.swipe.ItemSwipeCallback;
import de.obbezo.basket.ui.swipe.SwipeDeleteCallback;

import java.util.List;

/**
 * The fragment is its own action-mode callback, item touch listener and gesture listener, so
 * selection state lives in the actionMode field rather than in separate helper objects.
 */
public final class CategoriesFragment extends Fragment implements ActionMode.Callback, RecyclerView.OnItemTouchListener,
        GestureDetector.OnGestureListener, CategoriesListener {

    /**
     * Cast once in onCreate; it is used for the drawer, the support action mode, the menu inflater
     * and the window's status bar colour.
     */
    private MainActivity activity;
    RecyclerView recyclerView;
    CategoriesAdapter adapter;
    LinearLayoutManager layoutManager;
    FloatingActionButton addButton;
    /**
     * Both dialogs are built once and shown again on each request, and both inflate the same
     * layout, so R.id.category_name finds the text field in either one.
     */
    AlertDialog createDialog;
    AlertDialog editDialog;
    // Kept so that each opening of a reused dialog removes the watcher the last one added.
    private DialogTextWatcher createWatcher, editWatcher;

    private Snackbar snackbar;
    private GestureDetector gestureDetector;
    /**
     * Null whenever no selection is in progress; onSingleTapUp uses this to choose between
     * renaming and toggling a selection.
     */
    private ActionMode actionMode;
    /**
     * Set in onCreateView; startSelection and endSelection flip its swipeDisabled flag so rows
     * can't be swiped while selecting.
     */
    private SwipeDeleteCallback swipeCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
        layoutManager = new LinearLayoutManager(activity);

        // The name is trimmed before the check, so "  Fruit " is stored as "Fruit" and a blank or
        // all-space name adds nothing. The repository creates the category first and the returned
        // object is then added to the list.
        createDialog =
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle(R.string.action_create_category)
                        .setView(R.layout.dialog_create_category).setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String categoryName = ((EditText) createDialog
                                        .findViewById(R.id.category_name)).getText().toString()
                                        .trim();
                                if (categoryName.length() > 0) {
                                    Category category = adapter.repository.addCategory(categoryName);
                                    adapter.categories.add(category);
                                    // The new row's position is read back with indexOf after the
                                    // add instead of being assumed to be the end of the list.
                                    adapter.listener.scrollTo(adapter.categories.indexOf(category));
                                }
                            }
                        }).create();

        editDialog =
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle(R.string.edit_category)
                        .setView(R.layout.dialog_create_category).setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String categoryName =
                                        ((EditText) editDialog.findViewById(R.id.category_name))
                                                .getText().toString();
                                // editPosition is set by onSingleTapUp just before the dialog
                                // opens; a negative value skips the save.
                                if (adapter.editPosition >= 0) {
                                    String trimmedName = categoryName.trim();
                                    if (trimmedName.length() > 0) {
                                        Category category = adapter.categories.get(adapter.editPosition);
                                        // The renamed copy keeps the old id, so saveCategory and
                                        // updateItemAt act on the same category, only with the new
                                        // name.
                                        Category renamedCategory = new Category(category.id, trimmedName);
                                        adapter.repository.database.saveCategory(renamedCategory);
                                        adapter.categories.updateItemAt(adapter.editPosition, renamedCategory);
                                        adapter.listener.scrollTo(adapter.categories.indexOf(renamedCategory));
                                    }
                                }
                                // After saving, if the first visible row is 0 the list is scrolled
                                // back to position 0; otherwise, if the last visible position
                                // equals the number of child views, it scrolls to that count.
                                if (layoutManager.findFirstVisibleItemPosition() == 0) recyclerView.scrollToPosition(0);
                                else if (layoutManager.findLastVisibleItemPosition() == recyclerView.getChildCount()) {
                                    recyclerView.scrollToPosition(recyclerView.getChildCount());
                                }
                            }
                        }).create();

        // Gesture callbacks come back to this fragment's onSingleTapUp and onLongPress; events are
        // fed in from onInterceptTouchEvent.
        gestureDetector = new GestureDetector(activity, this);

        // No snackbar exists until onCategoriesDeleted runs; onStop checks for null.
        snackbar = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The floating button belongs to the activity's layout, so it is looked up through the
        // activity rather than in rootView.
        addButton = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        adapter = new CategoriesAdapter(this, activity);

        recyclerView.setHasFixedSize(true);
        DividerDecoration decoration = new DividerDecoration(adapter, activity);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Registering this fragment as an item touch listener is what lets taps and long presses
        // reach the gesture detector.
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addOnScrollListener(new ScrollListener());
        // The adapter is passed as the SwipeListener, so a finished swipe reports the row's
        // adapter position to it.
        swipeCallback = new ItemSwipeCallback(adapter, activity);
        ItemTouchHelper swipeHelper = new ItemTouchHelper(swipeCallback);
        swipeHelper.attachToRecyclerView(recyclerView);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.listener.showAddDialog();
            }
        });
        // The shared button may still be hidden from scrolling or a selection in an earlier view,
        // so it is shown again here.
        addButton.show();

        activity.requestDrawerClose();

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing the snackbar removes the undo action once the fragment is no longer visible.
        if (snackbar != null) snackbar.dismiss();
        // A delete still waiting on undo has deleteFromDatabase() run when the fragment stops.
        if (adapter.pendingDelete != null) adapter.pendingDelete.deleteFromDatabase();
    }

    @Override
    public void showAddDialog() {
        // The dialog is shown before findViewById because the AlertDialog inflates its content
        // view on show; before the first show the text field would not be found.
        createDialog.show();
        EditText editText = (EditText) createDialog.findViewById(R.id.category_name);
        editText.removeTextChangedListener(createWatcher);
        createWatcher = new DialogTextWatcher(createDialog);
        editText.addTextChangedListener(createWatcher);
        // The text is set after the new watcher is attached, so the watcher is notified of the
        // empty text and the create button starts disabled.
        editText.setText("");
    }

    @Override
    public void onCategoriesDeleted(int numberDeleted) {
        // getQuantityString picks the plural form for numberDeleted and formats the same number
        // into it, for example 3 gives the form used for 3 with "3" filled in.
        String text =
                getResources().getQuantityString(R.plurals.categories_deleted, numberDeleted,
                        numberDeleted);
        snackbar = Snackbar.make(getActivity().findViewById(R.id.coordinator_layout), text,
                Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes pendingDelete is still set when undo is tapped; unless it has already been
                // written, it is flagged cancelled and its categories are restored to the list.
                CategoriesAdapter.DeleteCategoriesTask pendingDelete = adapter.pendingDelete;
                // done means the pending delete has already been carried out, so undo does
                // nothing.
                if (pendingDelete.done) return;
                pendingDelete.cancelled = true;
                List<Category> deletedCategories = pendingDelete.items;
                // The deleted categories are added back to the adapter's list.
                adapter.categories.addAll(deletedCategories);
            }
        });
        snackbar.show();
    }

    @Override
    public void scrollTo(int position) {
        recyclerView.scrollToPosition(position);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void startSelection() {
        // Entering selection hides the add button, disables swiping, locks the drawer and starts
        // the action mode with this fragment as callback; the status bar tint needs API 21
        // (Lollipop) or higher.
        addButton.hide();
        swipeCallback.swipeDisabled = true;
        activity.setDrawerLocked(true);
        actionMode = activity.startSupportActionMode(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity,
                    R.color.status_bar_action_mode));
        }
    }

    @Override
    public void endSelection() {
        // actionMode must be non-null here. finish() leads to onDestroyActionMode, which clears
        // the selection and restores the status bar colour; the field is then nulled so later taps
        // rename again.
        actionMode.finish();
        actionMode = null;
        addButton.show();
        swipeCallback.swipeDisabled = false;
        activity.setDrawerLocked(false);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        // Returning false never takes the touch stream from the RecyclerView, so scrolling and
        // swiping keep working while gestures are detected on the side.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Negative adapter positions are skipped so that no selection is toggled for them.
        int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(e.getX(), e.getY()));
        if (position >= 0) adapter.toggleSelection(position);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(event.getX(), event.getY()));
        if (position >= 0) {
            if (actionMode == null) {
                // editPosition is stored before the dialog opens because the save button reads it
                // later to find the row.
                adapter.editPosition = position;
                adapter.listener.showRenameDialog(adapter.categories.get(position).name);
            } else adapter.toggleSelection(position);
        }
        // The tap is not consumed, so the RecyclerView still handles the event normally.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        activity.getMenuInflater().inflate(R.menu.fragment_categories_action_mode, menu);
        // Returning true is what lets the action mode start, with the delete menu inflated into
        // it.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Nothing in the menu changes between invalidations, so false is returned.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_category:
                // Deletion reads selectedPositions before clearSelection runs.
                adapter.deleteCategories(adapter.selectedPositions);
                adapter.clearSelection();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing here also covers the mode being closed by the back key or its done button, not
        // only after a delete.
        adapter.clearSelection();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.primary_dark));
        }
    }

    @Override
    public void showRenameDialog(String currentName) {
        editDialog.show();
        EditText editText = (EditText) editDialog.findViewById(R.id.category_name);
        editText.removeTextChangedListener(editWatcher);
        editWatcher = new DialogTextWatcher(editDialog);
        editText.addTextChangedListener(editWatcher);
        editText.setText(currentName);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void setTitle(String title) {
        // Called only while a selection is active; actionMode is null at all other times.
        actionMode.setTitle(title);
    }

    /**
     * Hides the floating button while the list scrolls down and shows it otherwise: dy = 12 hides
     * it, while dy = 0 or dy = -5 shows it.
     */
    private final class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            boolean show = dy <= 0;
            if (show) addButton.show();
            else addButton.hide();
        }
    }
}
