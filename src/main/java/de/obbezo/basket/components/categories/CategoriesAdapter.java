package de.obbezo.basket.components.categories;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.obbezo.basket.BasketDatabase;
import de.obbezo.basket.Category;
import de.obbezo.basket.R;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.ui.swipe.SwipeListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView.Adapter for CategoriesFragment.
 */
public final class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeListener {

    final CategoriesListener listener;
    final StorageManager repository;

    final SortedList<Category> categories;
    /**
     * Holds the selected adapter positions, with no duplicates because toggleSelection checks
     * before adding. An empty list means no selection is active.
     */
    final ArrayList<Integer> selectedPositions;
    /**
     * Only the latest delete task is kept. An earlier task keeps running on its own thread after
     * this reference is replaced.
     */
    DeleteCategoriesTask pendingDelete;
    int editPosition;
    /**
     * The wait in milliseconds before a delete is written, taken from R.integer.snackbar_duration.
     */
    private final int delay;

    public CategoriesAdapter(CategoriesListener listener, Context context) {
        this.listener = listener;
        // get repository
        repository = StorageManager.instance;
        // create SortedList
        categories = new SortedList<>(Category.class, new CategorySortCallback(this));
        // reset selected position
        editPosition = -1;
        selectedPositions = new ArrayList<>();
        // get snackbar delay
        delay = context.getResources().getInteger(R.integer.snackbar_duration);
        // add categories
        reloadCategories();
    }

    /**
     * Reloads SortedList from the database.
     */
    private void reloadCategories() {
        // clear categories
        categories.clear();
        // load and set categories, skipping the category with id 1
        Category[] initialCategories = repository.database.getCategories();
        // The category with id 1 never enters this list, so it cannot be selected, swiped or
        // deleted from this adapter.
        for (Category category : initialCategories) {
            if (category.id != 1) {
                categories.add(category);
            }
        }
    }

    /**
     * Returns the number of items in the adapter.
     */
    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Creates a new ViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate item layout
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).
                inflate(R.layout.categories_list_item, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Updates the content of a ViewHolder.
     *
     * @param rawHolder CategoryViewHolder to update.
     * @param position  Position of item in adapter.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        CategoryViewHolder holder = (CategoryViewHolder) rawHolder;
        // reference TextView
        TextView nameView = (TextView) holder.layout.findViewById(R.id.category_name);
        // set category name
        nameView.setText(categories.get(position).name);
        // select if at position
        if (selectedPositions.contains(position)) {
            // Both states are set because holders are reused for other positions.
            holder.layout.setSelected(true);
        } else {
            holder.layout.setSelected(false);
        }
    }

    /**
     * Deletes items, updates RecyclerView and triggers background DeleteCategoriesTask.
     *
     * @param positions ArrayList of positions to delete.
     */
    final void deleteCategories(ArrayList<Integer> positions) {
        // Sorting below changes the caller's list in place, so the caller sees the new order too.
        List<Category> updated = new ArrayList<>(positions.size());
        // sort positions
        Collections.sort(positions);
        // disable SortedList updates
        categories.beginBatchedUpdates();
        // remove items
        for (int i = 0; i < positions.size(); i++) {
            // Positions must ascend, and each one is lowered by the number already removed. For
            // example, [2, 5, 7] reads indices 2, 4 and 5. A duplicate would shift every later
            // index by one too many.
            int position = positions.get(i) - i; // mind removed items
            // save removed item in updated ArrayList
            updated.add(categories.get(position));
            // remove item from SortedList
            categories.removeItemAt(position);
        }
        // enable SortedList updates
        categories.endBatchedUpdates();
        // setup DeleteCategoriesTask
        pendingDelete = new DeleteCategoriesTask(updated, delay);
        // start background thread
        new Thread(pendingDelete).start();
        // notify listener
        listener.onCategoriesDeleted(positions.size());
    }

    /**
     * Ends selection and unselects all items.
     */
    final void clearSelection() {
        // It ends selection and empties selectedPositions, and endSelection runs before the list
        // is cleared.
        listener.endSelection();
        // unselect items
        for (int i = 0; i < selectedPositions.size(); i++) {
            notifyItemChanged(selectedPositions.get(i));
        }
        selectedPositions.clear();
    }

    /**
     * Deletes category on swipe.
     */
    @Override
    public final void onItemSwiped(int position) {
        // This fresh one-element list shadows the field, so a swipe leaves the current selection
        // untouched.
        ArrayList<Integer> selectedPositions = new ArrayList<>(1);
        selectedPositions.add(position);
        deleteCategories(selectedPositions);
    }

    /**
     * Selects or unselects item at position and updates selection title.
     */
    public final void toggleSelection(int position) {
        // startSelection fires only for the first item, because the size check runs before the
        // add. Removing the last item ends selection and returns without updating the title.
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
        // The title is the number of selected items, e.g. "3".
        listener.setTitle(Integer.toString(selectedPositions.size()));
    }

    /***********************************************************/
    /***                      Subklassen                     ***/
    /***********************************************************/

    public final class CategoryViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout layout;

        public CategoryViewHolder(LinearLayout layout) {
            super(layout);
            this.layout = layout;
        }
    }

    /**
     * Orders categories by name using a Collator for the default locale, fetched once at
     * construction.
     */
    private final class CategorySortCallback extends SortedListAdapterCallback {

        private final Collator collator;

        public CategorySortCallback(RecyclerView.Adapter adapter) {
            super(adapter);
            collator = Collator.getInstance(Locale.getDefault());
        }

        @Override
        public boolean areContentsTheSame(Object rawOldItem, Object rawNewItem) {
            final Category oldItem = (Category) rawOldItem;
            final Category newItem = (Category) rawNewItem;
            // Compares names only; the id and other fields are ignored.
            return oldItem.name.equals(newItem.name);
        }

        @Override
        public boolean areItemsTheSame(Object rawItem1, Object rawItem2) {
            final Category item1 = (Category) rawItem1;
            final Category item2 = (Category) rawItem2;
            // Relies on Category.equals.
            return item1.equals(item2);
        }

        @Override
        public int compare(Object rawItem1, Object rawItem2) {
            // have to cast rawItem1 and rawItem2 to Category manually
            Category category1 = (Category) rawItem1;
            Category category2 = (Category) rawItem2;
            // The category with id 1 sorts before every other entry.
            if (category1.id == 1) {
                // category 1 should be on top
                return -1;
            } else if (category2.id == 1) {
                return 1;
            } else {
                return collator.compare(category1.name, category2.name);
            }
        }
    }

    /**
     * Removes selected items from database.
     */
    final class DeleteCategoriesTask implements Runnable {

        /**
         * These are the categories taken out of the SortedList, in removal order.
         */
        final List<Category> items;
        private final StorageManager repository;
        private final long delay;
        /**
         * Setting this before the delay ends skips the write.
         */
        boolean cancelled;
        boolean done; // make sure DB changes aren't save more than once

        public DeleteCategoriesTask(List<Category> items, long delay) {
            this.repository = StorageManager.instance;
            this.items = items;
            this.delay = delay;
            this.done = false;
            this.cancelled = false;
        }

        public final void deleteFromDatabase() {
            // check if task has been cancelled and should delete changes to database
            if (!(cancelled || done)) {
                // done is set before the loop, so any later call does nothing, even if a statement
                // below throws.
                done = true;
                for (int i = 0; i < items.size(); i++) {
                    Category category = items.get(i);
                    BasketDatabase database = repository.database;
                    String id = Integer.toString(category.id);
                    // The id is bound as a string, and the same statement is rebound for each
                    // category.
                    database.deleteCategory.bindAllArgsAsStrings(new String[]{id});
                    database.deleteCategory.execute();
                    // The id is also dropped from the map returned by getCategoryCache, so the map
                    // matches the deleted rows.
                    database.getCategoryCache().remove(category.id);
                }
            }
        }

        @Override
        public final void run() {
            // An interrupt only shortens the wait and does not cancel anything; deleteFromDatabase
            // still runs.
            try {
                // give user a chance to cancel deleting
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            new Handler(Looper.getMainLooper()).post(this::deleteFromDatabase);
        }
    }
}
