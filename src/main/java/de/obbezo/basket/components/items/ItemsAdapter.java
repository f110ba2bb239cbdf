package de.obbezo.basket.components.items;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.obbezo.basket.BasketDatabase;
import de.obbezo.basket.Item;
import de.obbezo.basket.R;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.ui.swipe.SwipeListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Keeps sortedList as the shown, possibly filtered, part of itemsById, which holds every item
 * keyed by id. Deletions leave the list and the map at once but reach the database only after
 * snackbarDuration.
 */
public final class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeListener {

    final StorageManager itemStore;
    final SortedList<Item> sortedList;
    /**
     * Not final, because onActivityResult replaces it with a fresh query result.
     */
    SparseArray<Item> itemsById;
    /**
     * Holds positions in sortedList, not ids.
     */
    final ArrayList<Integer> selectedPositions;
    final ItemsView host;
    int lastTappedItemId;
    /**
     * Set while search is open. While it is true, toggleSelection does nothing, and back or home
     * closes the search.
     */
    boolean searchMode;
    PendingDelete pendingDelete;
    private final int snackbarDuration;

    public ItemsAdapter(ItemsView host, Context context) {
        this.host = host;
        itemStore = StorageManager.instance;
        sortedList = new SortedList<>(Item.class, new SortedItemCallback(this));
        selectedPositions = new ArrayList<>();
        searchMode = false;
        // Initialize with the map containing all list items.
        itemsById = itemStore.getItems();
        snackbarDuration = context.getResources().getInteger(R.integer.snackbar_duration);
        // Runs last because it reads sortedList and itemsById, both assigned above.
        refreshList();
    }

    @Override
    public final int getItemCount() {
        return sortedList.size();
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout layout;

        public ItemViewHolder(LinearLayout v) {
            super(v);
            layout = v;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.items_list_item, parent, false);
        return new ItemViewHolder(layout);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Selection is looked up by position. A reused holder may carry another row's selected
        // state, so the state is set in both branches.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        Item item = sortedList.get(position);
        TextView name = (TextView) itemViewHolder.layout.findViewById(R.id.item_name);
        TextView category = (TextView) itemViewHolder.layout.findViewById(R.id.item_category);
        TextView unit = (TextView) itemViewHolder.layout.findViewById(R.id.item_unit);
        name.setText(item.name);
        category.setText(item.category.name);
        unit.setText(item.unit.name);

        // Check the item for selection.
        if (selectedPositions.contains(position)) {
            itemViewHolder.layout.setSelected(true);
        } else {
            itemViewHolder.layout.setSelected(false);
        }
    }

    /**
     * Runs on the UI thread only: the search Timer posts its calls there, so they never overlap
     * with swipes or refreshes. An empty query matches every item, since every string starts
     * with the empty string. An item matches when its whole name or category starts with the
     * query, or else when any space-separated word of either does.
     */
    public synchronized void filterItems(String query) {
        HashSet<Item> filteredItems = new HashSet<>();

        // Uses the default locale, as the name and category lowercasing below does.
        query = query.toLowerCase();
        for (int i = 0; i < itemsById.size(); i++) {
            Item item = itemsById.valueAt(i);
            String itemName = item.name.toLowerCase();
            String categoryName = item.category.name.toLowerCase();
            if (itemName.startsWith(query) || categoryName.startsWith(query)) {
                filteredItems.add(item);
            } else {
                // Check name and category for words starting with the search query.
                String[] words = itemName.split(" ");
                // Name words are tried first; foundMatch skips the category words once one of them
                // matched.
                boolean foundMatch = false;
                for (int j = 0; j < words.length; j++) {
                    if (words[j].startsWith(query)) {
                        filteredItems.add(item);
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    String[] categoryWords = categoryName.split(" ");
                    for (int j = 0; j < categoryWords.length; j++) {
                        if (categoryWords[j].startsWith(query)) {
                            filteredItems.add(item);
                            break;
                        }
                    }
                }
            }
        }

        // Remove all items from the current list, that are not present in the filtered set.
        sortedList.beginBatchedUpdates();
        // i advances only when the item at i is kept. Kept items leave filteredItems, so the final
        // add gets only items not already shown. Both steps rely on Item's equals and hashCode.
        int i = 0;
        while (i < sortedList.size()) {
            Item item = sortedList.get(i);
            if (!filteredItems.contains(item)) {
                sortedList.removeItemAt(i);
            } else {
                filteredItems.remove(item);
                i++;
            }
        }
        sortedList.endBatchedUpdates();

        // Add filtered items that are not present in the current list.
        sortedList.addAll(filteredItems);
    }

    /**
     * Removes a list of items from the list and the database. The items are not removed directly
     * from the database but deletion is delayed in order to support undo actions.
     *
     * @param positions The position of the items that should be deleted.
     */
    final void removeItems(ArrayList<Integer> positions) {
        List<Item> deletedItems = new ArrayList<>(positions.size());

        // Sorts the caller's list in place; the action-mode delete passes selectedPositions
        // itself.
        Collections.sort(positions);
        sortedList.beginBatchedUpdates();
        for (int i = 0; i < positions.size(); i++) {
            // Subtracting i accounts for the i entries taken out before this one, so positions 2,
            // 5, 7 are read at 2, 4, 5. This depends on the ascending sort above.
            int position = positions.get(i) - i;

            // Remove the item from the list and from the map to prevent lookups for the id of
            // removed items while the database query is still pending.
            Item item = sortedList.get(position);
            deletedItems.add(item);
            sortedList.removeItemAt(position);
            itemsById.remove(item.id);
        }
        sortedList.endBatchedUpdates();

        // Replacing the field leaves any earlier PendingDelete running on its own thread; undo and
        // onStop reach only the newest one. An empty positions list still starts one and reports
        // zero.
        pendingDelete = new PendingDelete(itemStore, deletedItems, snackbarDuration);
        new Thread(pendingDelete).start();

        host.showDeletedCount(positions.size());
    }

    /**
     * Sets the search query to the empty string, resets the adapter to the initial state and
     * updates the toolbar.
     */
    final void cancelSearch() {
        searchMode = false;
        // Passing an empty string restores the original list.
        filterItems("");
        host.closeSearch();
    }

    /**
     * Clears the list and fills it again with all items.
     */
    final void refreshList() {
        // Ignores any search query; callers that keep a search open use filterItems instead.
        sortedList.clear();
        for (int i = 0; i < itemsById.size(); i++) {
            Item item = itemsById.valueAt(i);
            sortedList.add(item);
        }
    }

    @Override
    public final void onItemSwiped(int position) {
        ArrayList<Integer> positions = new ArrayList<>(1);
        positions.add(position);
        removeItems(positions);
    }

    /**
     * Does nothing while searchMode is set. The first selection starts the action mode before
     * setActionTitle uses it. Removing the last selection ends the action mode and returns before
     * the title update.
     */
    public final void toggleSelection(int position) {
        if (!searchMode) {
            if (!selectedPositions.contains(position)) {
                // Redraw the item to show its selection state.
                notifyItemChanged(position);

                // Select the new item.
                if (selectedPositions.size() == 0) {
                    host.startActionMode();
                }
                selectedPositions.add(position);
            } else {
                // The cast makes remove match by value instead of treating position as an index.
                selectedPositions.remove((Integer) position);
                notifyItemChanged(position);
                if (selectedPositions.size() == 0) {
                    clearSelection();
                    return;
                }
            }

            // Update the heading.
            host.setActionTitle(Integer.toString(selectedPositions.size()));
        }
    }

    final void clearSelection() {
        host.stopActionMode();
        // Redraws each previously selected row before the list is emptied, so it loses its
        // selected look.
        for (int j = 0; j < selectedPositions.size(); j++) {
            notifyItemChanged(selectedPositions.get(j));
        }

        selectedPositions.clear();
    }

    /**
     * Orders items by name with a Collator for the default locale, taken at construction. Items
     * with equal names compare as equal.
     */
    private final class SortedItemCallback extends SortedListAdapterCallback {

        private final Collator collator;

        public SortedItemCallback(RecyclerView.Adapter adapter) {
            super(adapter);
            collator = Collator.getInstance(Locale.getDefault());
        }

        @Override
        public final boolean areContentsTheSame(Object item1, Object item2) {
            return ((Item) item1).name.equals(((Item) item2).name);
        }

        @Override
        public final boolean areItemsTheSame(Object item1, Object item2) {
            return item1.equals(item2);
        }

        @Override
        public final int compare(Object item1, Object item2) {
            return collator.compare(((Item) item1).name, ((Item) item2).name);
        }
    }

    /**
     * Waits delayMillis on its own thread, then deletes the items on the main thread unless
     * cancelled first. executed stops a second call, such as the one from onStop, from deleting
     * again.
     */
    final class PendingDelete implements Runnable {

        final List<Item> items;
        private final StorageManager store;
        private final long delayMillis;
        boolean executed;
        boolean cancelled;

        public PendingDelete(StorageManager store, List<Item> items, long delayMillis) {
            this.store = store;
            this.items = items;
            this.delayMillis = delayMillis;
            this.executed = false;
            this.cancelled = false;
        }

        public final void deleteFromDatabase() {
            if (!cancelled && !executed) {
                executed = true;
                for (int i = 0; i < items.size(); i++) {
                    BasketDatabase database = store.database;
                    String id = Integer.toString(items.get(i).id);
                    // The one shared statement is rebound with each id as a string before every
                    // execute.
                    database.deleteItem.bindAllArgsAsStrings(new String[]{id});
                    database.deleteItem.execute();
                }
            }
        }

        @Override
        public final void run() {
            try {
                // An interrupted sleep is logged, and the delete still goes ahead unless
                // cancelled.
                Thread.sleep(delayMillis);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }

            new Handler(Looper.getMainLooper()).post(this::deleteFromDatabase);
        }
    }
}
