package de.obbezo.basket.components.callbacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.obbezo.basket.BasketDatabase;
import de.obbezo.basket.Group;
import de.obbezo.basket.GroupSummary;
import de.obbezo.basket.R;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.ui.swipe.SwipeListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView.Adapter for GroupsFragment.
 */
public final class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeListener {

    /**
     * Holds the selected adapter positions, with no duplicates. An empty list means action mode is
     * not running.
     */
    final ArrayList<Integer> selectedPositions;
    private final int delay;
    final ListCallbacks listener;
    final StorageManager repository;
    /**
     * Not final because GroupsFragment.onResume replaces it with a list loaded from the
     * repository. The constructor loads nothing.
     */
    SortedList<GroupSummary> groups;
    /**
     * Only the latest task is kept, and the Snackbar undo and onStop act on this one alone.
     */
    DeleteGroupsTask pendingDelete;
    /**
     * Set by the rename menu action and read by GroupsFragment's RenameClickListener.
     */
    int renamePosition;
    private final Context context;

    /**
     * Constructor.
     *
     * @param listener The GroupsFragment callbacks for this adapter.
     * @param context  Context, needed to get resources.
     */
    public GroupsAdapter(ListCallbacks listener, Context context) {
        this.listener = listener;
        this.context = context;
        // get repository
        repository = StorageManager.instance;
        // create SortedList
        groups = new SortedList<>(GroupSummary.class, new GroupSortCallback(this));
        selectedPositions = new ArrayList<>();
        // get snackbar delay
        delay = context.getResources().getInteger(R.integer.snackbar_duration);
    }

    /**
     * Returns the number of items in the adapter.
     */
    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Creates a new ViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate item layout
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).
                inflate(R.layout.groups_list_item, parent, false);
        return new GroupViewHolder(view);
    }

    /**
     * Updates the content of a ViewHolder.
     *
     * @param rawHolder GroupViewHolder to update.
     * @param position  Position of item in adapter.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        GroupViewHolder holder = (GroupViewHolder) rawHolder;
        // get group
        final GroupSummary group = groups.get(position);
        // reference views
        TextView nameView = (TextView) holder.layout.findViewById(R.id.group_name);
        TextView numItemsView = (TextView) holder.layout.findViewById(R.id.group_num_items);
        ImageButton actionMenuButton = (ImageButton) holder.layout.findViewById(R.id.action_menu_button);
        // get number of items text
        String numItems = context.getResources().getQuantityString(R.plurals.group_num_items, group.itemCount,
                group.itemCount);
        // bind data to views
        nameView.setText(group.name);
        // numItems passed itemCount twice, once to pick the plural form and once as the format
        // argument, so 4 yields the many-form with "4" filled in.
        numItemsView.setText(numItems);
        // listener for action menu
        actionMenuButton.setOnClickListener(v -> {
            // A new listener is made on every bind and captures this group object, so the menu
            // acts on the group rather than on the bind-time position.
            PopupMenu popup = new PopupMenu(holder.layout.getContext(), v);
            popup.getMenuInflater().inflate(R.menu.groups_item, popup.getMenu());
            popup.setOnMenuItemClickListener(new GroupMenuListener(group));
            popup.show();
        });
        // select if at position
        if (selectedPositions.contains(position)) {
            // Both states are set because holders are reused for other positions.
            holder.layout.setSelected(true);
        } else {
            holder.layout.setSelected(false);
        }
    }

    /**
     * Deletes items and updates RecyclerView.
     *
     * @param positions ArrayList of positions to delete.
     */
    final void deleteGroups(List<Integer> positions) {
        // The caller's list is sorted in place. From the action mode delete, that list is
        // adapter.selectedPositions itself.
        ArrayList<GroupSummary> updated = new ArrayList<>(positions.size());
        // sort positions
        Collections.sort(positions);
        // disable SortedList updates
        groups.beginBatchedUpdates();
        // remove items
        for (int i = 0; i < positions.size(); i++) {
            // Positions must ascend, and each one is lowered by the number already removed. For
            // example, [1, 3, 4] reads indices 1, 2 and 2. A duplicate would shift every later
            // index by one too many.
            int position = positions.get(i) - i; // mind removed items
            // save removed item in updated ArrayList
            updated.add(groups.get(position));
            // remove item from SortedList
            groups.removeItemAt(position);
        }
        // enable SortedList updates
        groups.endBatchedUpdates();
        // check if RecyclerView is now empty
        updateEmptyState();
        // setup DeleteGroupsTask
        pendingDelete = new DeleteGroupsTask(repository, updated, delay);
        // start background thread
        new Thread(pendingDelete).start();
        // show snackbar
        listener.onGroupsDeleted(positions.size());
    }

    /**
     * Ends selection and unselects all items.
     */
    final void clearSelection() {
        // endSelection ends action mode in GroupsFragment, and then the positions are cleared.
        listener.endSelection();
        // unselect items
        for (int i = 0; i < selectedPositions.size(); i++) {
            notifyItemChanged(selectedPositions.get(i));
        }
        selectedPositions.clear();
    }

    /**
     * Hides empty message depending on whether RecyclerView is empty.
     */
    final void updateEmptyState() {
        // show empty message when empty
        if (getItemCount() > 0) {
            listener.setEmptyVisible(false);
        } else {
            listener.setEmptyVisible(true);
        }
    }

    /**
     * Implemented from SwipeListener interface.
     */
    @Override
    public final void onItemSwiped(int position) {
        deleteGroup(position);
    }

    /**
     * Deletes item at position on swipe.
     *
     * @param position Position to delete.
     */
    final void deleteGroup(final int position) {
        // This one-element list shadows the field, so a swipe leaves the current selection
        // untouched.
        ArrayList<Integer> selectedPositions = new ArrayList<>(1);
        selectedPositions.add(position);
        deleteGroups(selectedPositions);
    }

    /**
     * Selects or unselects item at position and updates selection title.
     */
    public final void toggleSelection(int position) {
        // For the first item, startSelection starts action mode in GroupsFragment before the title
        // is set below. Removing the last item ends selection and skips the title.
        if (!selectedPositions.contains(position)) {
            notifyItemChanged(position);
            // start selection with first selected item
            if (selectedPositions.size() == 0) {
                listener.startSelection();
            }
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(Integer.valueOf(position));
            notifyItemChanged(position);
            // end selection when nothing is selected anymore
            if (selectedPositions.size() == 0) {
                clearSelection();
                return;
            }
        }
        // The title is the number of selected items, e.g. "2".
        listener.setTitle(Integer.toString(selectedPositions.size()));
    }

    /***********************************************************/
    /***                      Subklassen                     ***/
    /***********************************************************/

    public final class GroupViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout layout;

        public GroupViewHolder(LinearLayout layout) {
            super(layout);
            this.layout = layout;
        }
    }

    /**
     * Orders groups by name with a default-locale Collator. It is not private because
     * GroupsFragment.onResume builds a new one.
     */
    final class GroupSortCallback extends SortedListAdapterCallback {

        private final Collator collator;

        public GroupSortCallback(RecyclerView.Adapter adapter) {
            super(adapter);
            collator = Collator.getInstance(Locale.getDefault());
        }

        @Override
        public boolean areContentsTheSame(Object rawOldItem, Object rawNewItem) {
            final GroupSummary oldItem = (GroupSummary) rawOldItem;
            final GroupSummary newItem = (GroupSummary) rawNewItem;
            // Content matches only when both the name and itemCount are equal, so a changed count
            // counts as changed content.
            return oldItem.name.equals(newItem.name) && oldItem.itemCount == newItem.itemCount;
        }

        @Override
        public boolean areItemsTheSame(Object rawItem1, Object rawItem2) {
            final GroupSummary item1 = (GroupSummary) rawItem1;
            final GroupSummary item2 = (GroupSummary) rawItem2;
            // Identity is decided by id alone.
            return item1.id == item2.id;
        }

        @Override
        public int compare(Object rawObject1, Object rawObject2) {
            // have to cast rawObject1 and rawObject2 to GroupSummary manually
            GroupSummary group1 = (GroupSummary) rawObject1;
            GroupSummary group2 = (GroupSummary) rawObject2;
            // Groups with equal names compare as 0, because the id plays no part in the order.
            return collator.compare(group1.name, group2.name);
        }
    }

    /**
     * Removes selected items from database.
     */
    final class DeleteGroupsTask implements Runnable {

        final List<GroupSummary> groups;
        private final StorageManager repository;
        private final long delay;
        /**
         * Set by the Snackbar undo in GroupsFragment. It is checked only when the write starts.
         */
        boolean cancelled;
        boolean done; // make sure DB changes aren't save more than once

        public DeleteGroupsTask(StorageManager repository, List<GroupSummary> groups, long delay) {
            this.repository = repository;
            this.groups = groups;
            this.delay = delay;
            this.done = false;
            this.cancelled = false;
        }

        public final void deleteFromDatabase() {
            // check if task has been cancelled and should delete changes to database
            if (!(cancelled || done)) {
                // done is set before the loop, so a second call, whether from onStop or posted by
                // run, writes nothing.
                done = true;
                for (int i = 0; i < groups.size(); i++) {
                    // Each full Group is loaded from the repository, and the row is deleted by
                    // that group's id.
                    Group group = repository.loadGroup(groups.get(i).id);
                    BasketDatabase database = repository.database;
                    String id = Integer.toString(group.id);
                    database.deleteGroup.bindAllArgsAsStrings(new String[]{id});
                    database.deleteGroup.execute();
                }
            }
        }

        @Override
        public final void run() {
            // An interrupt only shortens the wait and does not cancel anything; the delete still
            // runs.
            try {
                // give user a chance to cancel deleting
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            new Handler(Looper.getMainLooper()).post(this::deleteFromDatabase);
        }
    }

    final class GroupMenuListener implements PopupMenu.OnMenuItemClickListener {

        private final GroupSummary group;

        public GroupMenuListener(GroupSummary group) {
            this.group = group;
        }

        /**
         * Handles clicks on action menu items.
         *
         * @param item MenuItem that was clicked.
         * @return Whether event was consumed.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returns false whichever item was clicked.
            switch (item.getItemId()) {
                case R.id.action_create_list_from_group:
                    // create new list with items in this group
                    // load group
                    Group groupDetail = repository.loadGroup(group.id);
                    // create intent for CreateListActivity
                    listener.createListFromGroup(groupDetail.id);
                    break;
                case R.id.action_change_group_name:
                    // rename group
                    renamePosition = groups.indexOf(group);
                    listener.showRenameDialog(group.name);
                    break;
                case R.id.action_delete_group:
                    // get position and delete group
                    deleteGroup(groups.indexOf(group));
                    break;
            }
            return false;
        }
    }
}
