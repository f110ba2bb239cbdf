package de.obbezo.basket.components.callbacks;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.SortedList;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.obbezo.basket.Group;
import de.obbezo.basket.GroupSummary;
import de.obbezo.basket.R;
import de.obbezo.basket.ui.DialogTextWatcher;
import de.obbezo.basket.ui.decoration.DividerDecoration;
import de.obbezo.basket.ui.swipe.ItemSwipeCallback;
import de.obbezo.basket.ui.swipe.SwipeDeleteCallback;
import de.obbezo.basket.components.createlist.CreateListActivity;
import de.obbezo.basket.components.main.MainActivity;
import de.obbezo.basket.components.showgroup.ShowGroupActivity;

import java.util.List;

/**
 * Lists groups, runs selection through action mode and gestures, and offers undo after deletes.
 */
public final class GroupsFragment extends Fragment implements ActionMode.Callback, RecyclerView.OnItemTouchListener, GestureDetector.OnGestureListener, ListCallbacks {

    GroupsAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private MainActivity activity;
    private LinearLayoutManager layoutManager;
    /**
     * Non-null only while action mode is active. onSingleTapUp uses it to choose between opening a
     * group and toggling selection.
     */
    private ActionMode actionMode;
    /**
     * This button comes from the activity's layout, not from this fragment's view.
     */
    FloatingActionButton addButton;
    private AlertDialog createDialog;
    private AlertDialog renameDialog;
    // Kept so that each opening of a reused dialog removes the watcher the last one added.
    private DialogTextWatcher createWatcher, renameWatcher;
    private GestureDetector gestureDetector;
    private SwipeDeleteCallback swipeCallback;
    /**
     * The last Snackbar shown, or null before any delete.
     */
    private Snackbar snackbar;

    /**
     * Sets up dialogs and GestureDetector.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Both dialogs are built once here and reused on every show.
        super.onCreate(savedInstanceState);
        // use action menu
        setHasOptionsMenu(true);
        // reference MainActivity
        activity = (MainActivity) getActivity();
        // create layoutManager for RecyclerView
        layoutManager = new LinearLayoutManager(activity);
        // create and prepare AlertDialog for creating groups
        createDialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(R.string.create_group)
                .setView(R.layout.dialog_create_group)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create, new CreateClickListener()).create();
        // create and prepare AlertDialog for renaming groups
        renameDialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme).
                setTitle(R.string.action_rename).
                setView(R.layout.dialog_create_group).
                setNegativeButton(R.string.cancel, null).
                setPositiveButton(R.string.save, new RenameClickListener()).create();
        // create GestureDetector to catch long clicks
        gestureDetector = new GestureDetector(activity, this);
        // prepare SnackBar
        snackbar = null;
    }

    /**
     * Instances layout for this Fragment.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // instance layout for this fragment
        View view = inflater.inflate(R.layout.fragment_groups, container, false);
        // reference RecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // reference views
        emptyView = view.findViewById(R.id.empty);
        // reference addButton
        addButton = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // create RecyclerView.Adapter
        adapter = new GroupsAdapter(this, activity);
        // use this setting to improve performance if changes in content
        // do not change RecyclerViews layout size
        recyclerView.setHasFixedSize(true);
        // add dividers to RecyclerView
        recyclerView.addItemDecoration(new DividerDecoration(adapter, activity));
        // use a LinearLayoutManager
        recyclerView.setLayoutManager(layoutManager);
        // set adapter
        recyclerView.setAdapter(adapter);
        // add recyclerView touch listener
        recyclerView.addOnItemTouchListener(this);
        // show/hide addButton on scroll
        recyclerView.addOnScrollListener(new ScrollListener());
        // setup swipeCallback
        swipeCallback = new ItemSwipeCallback(adapter, activity);
        // create ItemTouchHelper from swipeCallback
        ItemTouchHelper swipeHelper = new ItemTouchHelper(swipeCallback);
        // attach swipe helper to recyclerView
        swipeHelper.attachToRecyclerView(recyclerView);
        // set up addButton
        addButton.setOnClickListener(v -> {
            adapter.listener.showAddDialog();
        });
        // show addButton
        addButton.show();
        // close drawer
        activity.requestDrawerClose();
        // return View
        return view;
    }

    /**
     * Reloads groups after returning.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // replace SortedList with groups from database
        if (adapter.groups != null) {
            adapter.groups.clear();
        }
        // A new SortedList and callback replace the old ones on every resume, so groups are
        // reloaded from the repository each time.
        adapter.groups = new SortedList<>(GroupSummary.class, adapter.new GroupSortCallback(adapter));
        adapter.groups.addAll(adapter.repository.getGroups());
        // update UI
        adapter.updateEmptyState();
        adapter.notifyDataSetChanged();
    }

    /**
     * Dismisses Snackbar and writes pending deletions to database if user exits app before
     * Snackbar is dismissed.
     */
    @Override
    public final void onStop() {
        // The Snackbar is dismissed first, because undo cannot bring back rows written below. The
        // pending delete is written at once on this thread, and done keeps the sleeping task from
        // writing again.
        super.onStop();
        // dismiss snackbar
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // save pending deletions
        if (adapter.pendingDelete != null) adapter.pendingDelete.deleteFromDatabase();
    }

    /**
     * Shows SnackBar with undo option. Implemented from ListCallbacks interface.
     */
    @Override
    public final void onGroupsDeleted(final int numDeleted) {
        // The plural form is chosen by numDeleted, which is also the number shown.
        String message = getResources().getQuantityString(R.plurals.groups_deleted, numDeleted, numDeleted);
        snackbar = Snackbar.make(getActivity().findViewById(R.id.coordinator_layout), message,
                Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo, v -> {
            // Marks the task cancelled so its write is skipped when the delay ends, then puts the
            // removed groups back into the list; once the write has run there is nothing to undo.
            if (adapter.pendingDelete.done) return;
            adapter.pendingDelete.cancelled = true;
            List<GroupSummary> deleted = adapter.pendingDelete.groups;
            adapter.groups.addAll(deleted);
            adapter.updateEmptyState();
        });
        snackbar.show();
    }

    /**
     * Scrolls RecyclerView to position. Implemented from ListCallbacks interface.
     */
    @Override
    public final void scrollTo(int position) {
        recyclerView.scrollToPosition(position);
    }

    /***
     * Handles clicks on action menu items. Implemented from ActionMode.Callback interface.
     */
    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.action_delete_group:
                // deleteGroups reads adapter.selectedPositions, so it must run before
                // clearSelection clears them. It also sorts that list in place.
                adapter.deleteGroups(adapter.selectedPositions);
                adapter.updateEmptyState();
                adapter.clearSelection();
                consumed = true;
                break;
            default:
                consumed = false;
        }
        return consumed;
    }

    /**
     * Initializes action mode. Implemented from ActionMode.Callback interface.
     */
    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Inflate a menu resource providing context menu items
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.fragment_groups_action_mode, menu);
        return true;
    }

    /**
     * Ends action mode and clears ArrayList of selected positions. Implemented from
     * ActionMode.Callback interface.
     */
    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        // Clear selected positions
        adapter.clearSelection();
        // restore status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21.
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.primary_dark));
        }
    }

    /**
     * Updates number of selected items in title. Implemented from ListCallbacks interface.
     */
    @Override
    public final void setTitle(String title) {
        // toggleSelection calls startSelection, which sets actionMode, before the first call here.
        actionMode.setTitle(title);
    }

    /**
     * Opens ShowGroupActivity. Implemented from ListCallbacks interface.
     */
    @Override
    public final void openGroup(int groupId) {
        Intent intent = new Intent(getActivity(), ShowGroupActivity.class);
        // ShowGroupActivity receives the group under the key "id".
        intent.putExtra("id", groupId);
        activity.startActivity(intent);
    }

    /**
     * Implemented from ActionMode.Callback interface.
     */
    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Listener for AlertDialog when creating group. Adds group to database and opens it.
     */
    private final class CreateClickListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // reference GroupsAdapter
            GroupsAdapter adapter = GroupsFragment.this.adapter;
            // get name
            EditText groupNameView = (EditText) createDialog.findViewById(R.id.group_name);
            // Trimming first means a name of only whitespace creates no group.
            String groupName = groupNameView.getText().toString().trim();
            // check if name blank
            if (groupName.length() > 0) {
                // save in database
                Group group = adapter.repository.addGroup(groupName);
                // open group
                adapter.listener.openGroup(group.id);
            }
        }
    }

    /**
     * Opens dialog for creating a group. Implemented from ListCallbacks interface.
     */
    @Override
    public final void showAddDialog() {
        createDialog.show();
        // clear message EditText and listen to text changes
        EditText messageView = (EditText) createDialog.findViewById(R.id.group_name);
        messageView.removeTextChangedListener(createWatcher);
        createWatcher = new DialogTextWatcher(createDialog);
        messageView.addTextChangedListener(createWatcher);
        // The watcher is attached before the text is set, so it also sees this reset.
        messageView.setText("");
    }

    /**
     * Starts action mode and changes status bar color. Implemented from ListCallbacks
     * interface.
     */
    @Override
    public final void startSelection() {
        // hide FAB
        addButton.hide();
        // update swipeCallback
        swipeCallback.swipeDisabled = true;
        // lock drawer
        activity.setDrawerLocked(true);
        // show contextual action bar
        actionMode = activity.startSupportActionMode(this);
        // change status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21.
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar_action_mode));
        }
    }

    /**
     * Opens CreateListActivity with selected group's items. Implemented from ListCallbacks
     * interface.
     */
    @Override
    public final void createListFromGroup(int groupId) {
        Intent intent = new Intent(activity, CreateListActivity.class);
        // The group arrives under "groupId", with "noAnimation" set to true.
        intent.putExtra("noAnimation", true);
        intent.putExtra("groupId", groupId);
        activity.startActivity(intent);
    }

    /**
     * Finishes action mode and shows FAB. Implemented from ListCallbacks interface.
     */
    @Override
    public final void endSelection() {
        // finish action mode
        actionMode.finish();
        // Cleared so that single taps open groups again instead of toggling selection.
        actionMode = null;
        // show FAB
        addButton.show();
        // update swipeCallback
        swipeCallback.swipeDisabled = false;
        // unlock drawer
        activity.setDrawerLocked(false);
    }

    /**
     * Starts rename process. Implemented from ListCallbacks interface.
     */
    @Override
    public final void showRenameDialog(String query) {
        // show dialog
        renameDialog.show();
        // clear message EditText and set text
        EditText messageView = (EditText) renameDialog.findViewById(R.id.group_name);
        messageView.removeTextChangedListener(renameWatcher);
        renameWatcher = new DialogTextWatcher(renameDialog);
        messageView.addTextChangedListener(renameWatcher);
        // The watcher is attached first, so it sees the prefilled name.
        messageView.setText(query);
    }

    /**
     * Stub for RecyclerView.OnItemTouchListener interface.
     */
    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Renames selected group. Triggered from PopupMenu.
     */
    private final class RenameClickListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // get GroupsAdapter
            GroupsAdapter adapter = GroupsFragment.this.adapter;
            // get name
            EditText nameView = (EditText) GroupsFragment.this.renameDialog.findViewById(R.id.group_name);
            String name = nameView.getText().toString();
            // check if position is assigned and name isn't blank
            if (adapter.renamePosition >= 0) {
                // A blank name after trimming skips the rename, but the scroll below still runs.
                name = name.trim();
                if (name.length() > 0) {
                    // save in database
                    GroupSummary oldSummary = adapter.groups.get(adapter.renamePosition);
                    // The new GroupSummary and Group keep itemCount and groupByCategories, so only the
                    // name changes.
                    GroupSummary newSummary = new GroupSummary(oldSummary.id, name, oldSummary.itemCount);
                    Group oldGroup = adapter.repository.loadGroup(oldSummary.id);
                    Group newGroup = new Group(oldGroup.id, name, oldGroup.groupByCategories);
                    // The database is written before the SortedList is updated.
                    adapter.repository.updateGroup(newGroup);
                    // update SortedList
                    adapter.groups.updateItemAt(adapter.renamePosition, newSummary);
                    // notify listener
                    adapter.listener.scrollTo(adapter.groups.indexOf(newSummary));
                }
            }
            // scroll to top
            if (layoutManager.findFirstVisibleItemPosition() == 0) {
                recyclerView.scrollToPosition(0);
            } else if (layoutManager.findLastVisibleItemPosition() == recyclerView.getChildCount()) {
                recyclerView.scrollToPosition(recyclerView.getChildCount());

            }
        }
    }

    /**
     * Opens group or toggles selection of item under tap.
     *
     * @param e Current MotionEvent.
     */
    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        // get View under motion event
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null) {
            // get adapter position of item at event location and check if it's valid
            int position = recyclerView.getChildAdapterPosition(child);
            // Negative positions are skipped.
            if (position >= 0) {
                // check if action button has been tapped
                View actionButton = child.findViewById(R.id.action_menu_button);
                // Taps at or to the right of the action button's x are left to the button.
                if (actionButton == null || !(e.getX() >= actionButton.getX())) {
                    // open group if not in action mode
                    if (actionMode == null) {
                        // Outside action mode a tap opens the group; during action mode it toggles
                        // selection.
                        adapter.listener.openGroup(adapter.groups.get(position).id);
                    } else {
                        // toggle selection
                        adapter.toggleSelection(position);
                    }
                }
            }
        }
        // event handled
        return false;
    }

    /**
     * Stub for GestureDetector.OnGestureListener interface.
     */
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Shows or hides FAB depending on scroll direction.
     */
    private final class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // show or hide FAB; during action mode it stays hidden
            boolean scrollingUp = dy <= 0;
            if (scrollingUp && actionMode == null) {
                addButton.show();
            } else {
                addButton.hide();
            }
        }
    }

    /**
     * Passes motion events to GestureDetector.
     */
    @Override
    public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * Stub for GestureDetector.OnGestureListener interface.
     */
    @Override
    public final void onShowPress(MotionEvent e) {

    }

    /**
     * Stub for GestureDetector.OnGestureListener interface.
     */
    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onTouchEvent(RecyclerView rv, MotionEvent event) {

    }

    /**
     * Sets visibility of empty view.
     */
    @Override
    public final void setEmptyVisible(boolean isVisible) {
        // updateEmptyState passes true only when the adapter is empty.
        if (isVisible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles selection of item under long press.
     *
     * @param e Current MotionEvent.
     */
    @Override
    public final void onLongPress(MotionEvent e) {
        // get View under motion event
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null) {
            // get adapter position of item at event location
            int position = recyclerView.getChildAdapterPosition(child);
            if (position >= 0) {
                // check if action button has been tapped
                View actionButton = child.findViewById(R.id.action_menu_button);
                // A long press toggles selection even outside action mode, and the first selected
                // item starts action mode.
                if (actionButton == null || !(e.getX() >= actionButton.getX())) {
                    adapter.toggleSelection(position);
                }
            }
        }
    }
}
