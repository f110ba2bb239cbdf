/*
 * Shows the stored list summaries as cards in a RecyclerView, kept in name order by a SortedList
 * whose callback turns each change into an adapter notification. Binding a card wires a tap to
 * open the full list and an overflow menu to share, edit or delete it. A delete removes the
 * summary from the sorted list at once and starts a DeleteTask that sleeps for the delay on a
 * background thread, then posts the database delete to the main thread. Until then the fragment's
 * undo or onStop can step in. The items field stays null until the hosting fragment assigns it in
 * onResume, so binding and counting need that to happen first.
 */
package de.obbezo.basket.components.lists;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.util.SortedList;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.obbezo.basket.BasketDatabase;
import de.obbezo.basket.ListSummary;
import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.StorageManager;

import java.text.Collator;

public final class ListsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Gets every navigation and UI request the adapter makes; the fragment passes itself here.
     */
    final ListsView view;
    private final Context context;
    final StorageManager repository;
    /**
     * Read from an integer resource and given to each DeleteTask as its delay in milliseconds.
     */
    final int snackbarDuration;

    /**
     * Assigned and refilled by the fragment in onResume; null before that.
     */
    SortedList<ListSummary> items;
    /**
     * Holds only the most recent delete; each new delete replaces it, and undo and onStop act on
     * that one.
     */
    DeleteTask pendingDelete;

    public ListsAdapter(final ListsView view, final Context context) {
        this.view = view;
        this.context = context;
        this.repository = StorageManager.instance;

        snackbarDuration = context.getResources().getInteger(R.integer.snackbar_duration);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final CardView cardView = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lists_list_item, parent, false);
        return new ListViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Positions follow the sorted order, so position 0 is the first list by name.
        final ListSummary item = items.get(position);
        final ListViewHolder listViewHolder = (ListViewHolder) viewHolder;
        listViewHolder.cardView.setCardBackgroundColor(item.color);
        final TextView name = (TextView) listViewHolder.cardView.findViewById(R.id.list_item_name);
        final TextView description = (TextView) listViewHolder.cardView.findViewById(R.id.list_item_description);
        final ImageButton menuButton = (ImageButton) listViewHolder.cardView.findViewById(R.id.action_menu_button);

        // The full list is loaded by id when the card is tapped, not when it is bound.
        listViewHolder.cardView.setOnClickListener(
                view -> this.view.openList(repository.getList(item.id)));
        name.setText(item.name);
        final Resources resources = context.getResources();
        // Two lines of plural strings, each filled with its count; with 3 items and 1 checked, the
        // total string is chosen for 3 and the checked string for 1, joined by a newline.
        description.setText(
                resources.getQuantityString(R.plurals.list_items_total, item.itemCount, item.itemCount) +
                        "\n" + resources.getQuantityString(
                        R.plurals.list_items_checked, item.checkedCount, item.checkedCount));

        menuButton.setOnClickListener(view -> {
            final PopupMenu menu = new PopupMenu(listViewHolder.cardView.getContext(), view);
            menu.getMenuInflater().inflate(R.menu.lists_item, menu.getMenu());
            // The listener keeps this summary; the edit position is looked up later with indexOf,
            // so it matches the order at click time.
            menu.setOnMenuItemClickListener(new ItemMenuListener(item));
            menu.show();
        });
    }

    /**
     * Called after each add or remove so the empty view follows the item count.
     */
    final void updateEmptyState() {
        if (items.size() > 0) {
            this.view.setEmptyVisible(false);
        } else {
            this.view.setEmptyVisible(true);
        }
    }

    public final class ListViewHolder extends RecyclerView.ViewHolder {

        public final CardView cardView;

        public ListViewHolder(final CardView itemView) {
            super(itemView);
            cardView = itemView;
        }
    }

    /**
     * Orders by name with a locale-aware Collator and identifies entries by id. Only onChanged,
     * onMoved and onRemoved are overridden; insertions use the notification inherited from
     * SortedListAdapterCallback.
     */
    final class ItemCallback extends SortedListAdapterCallback<ListSummary> {

        /**
         * Collator.getInstance uses the default locale, so the order follows that locale's rules,
         * not raw character codes.
         */
        private final Collator collator = Collator.getInstance();

        public ItemCallback(final RecyclerView.Adapter adapter) {
            super(adapter);
        }

        @Override
        public int compare(final ListSummary o1, final ListSummary o2) {
            return collator.compare(o1.name, o2.name);
        }

        @Override
        public boolean areContentsTheSame(final ListSummary item1, final ListSummary item2) {
            // Compares exactly the fields onBindViewHolder shows, so a card is rebound only when
            // something visible changed.
            return item1.name.equals(item2.name)
                    && item1.color == item2.color
                    && item1.itemCount == item2.itemCount
                    && item1.checkedCount == item2.checkedCount;
        }

        @Override
        public boolean areItemsTheSame(final ListSummary item1, final ListSummary item2) {
            // Two summaries with the same id count as the same entry, even if their name or counts
            // differ.
            return item1.id == item2.id;
        }

        @Override
        public void onChanged(final int position, final int count) {
            ListsAdapter.this.notifyItemRangeChanged(position, count);
        }

        @Override
        public void onMoved(final int fromPosition, final int toPosition) {
            ListsAdapter.this.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onRemoved(final int position, final int count) {
            ListsAdapter.this.notifyItemRangeRemoved(position, count);
        }
    }

    final class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {

        private final ListSummary item;

        public ItemMenuListener(final ListSummary item) {
            this.item = item;
        }

        @Override
        public boolean onMenuItemClick(final MenuItem menuItem) {
            // Ids not matched here fall through and do nothing.
            switch (menuItem.getItemId()) {
                case R.id.action_send_list:
                    ListsAdapter.this.view.shareText(repository.getList(item.id).toShareText());
                    break;
                case R.id.action_edit_list:
                    ListsAdapter.this.view.openEditList(
                            repository.getList(item.id), items.indexOf(item));
                    break;
                case R.id.action_delete_list:
                    // Removing from the sorted list fires onRemoved and notifyItemRangeRemoved, so
                    // the card disappears before the database row does.
                    ListsAdapter.this.items.remove(item);
                    ListsAdapter.this.pendingDelete = new DeleteTask(
                            ListsAdapter.this.repository, item, snackbarDuration);
                    // The background thread waits for the delay, then hands the delete to the main
                    // thread, so undo or onStop can act first.
                    new Thread(pendingDelete).start();
                    updateEmptyState();
                    ListsAdapter.this.view.setFabVisible(true);
                    ListsAdapter.this.view.showUndoSnackbar();
                    // The first remaining list in name order, or null when none remain, goes to
                    // updateShortcuts.
                    final ShoppingList next;
                    if (ListsAdapter.this.items.size() == 0) {
                        next = null;
                    } else {
                        next = ListsAdapter.this.repository.getList(ListsAdapter.this.items.get(0).id);
                    }
                    ListsAdapter.this.view.updateShortcuts(next);
                    break;
            }
            return false;
        }
    }

    /**
     * Deletes the list from the database after a delay, unless the deletion was undone.
     */
    final class DeleteTask implements Runnable {
        /**
         * Only the main thread reads or writes executed and undone: deleteNow is posted there, and
         * undo and onStop run there.
         */
        private final StorageManager repository;
        final ListSummary item;
        private final long delayMillis;
        boolean executed;
        boolean undone;

        public DeleteTask(final StorageManager repository, final ListSummary item,
                          final long delayMillis) {
            this.repository = repository;
            this.item = item;
            this.delayMillis = delayMillis;
            executed = false;
            undone = false;
        }

        /**
         * Loads the full list for its id and runs the prepared delete statement with that id bound
         * as a string argument.
         */
        public void deleteNow() {
            // executed stops a second delete when both the posted call and onStop run this.
            if (!undone && !executed) {
                executed = true;
                final ShoppingList list = repository.getList(item.id);
                final BasketDatabase database = repository.database;
                // The id is turned into a string because bindAllArgsAsStrings takes only strings.
                final String id = Integer.toString(list.id);
                database.deleteList.bindAllArgsAsStrings(new String[]{id});
                database.deleteList.execute();
            }
        }

        @Override
        public void run() {
            try {
                // An interrupt only logs the trace; the delete is still posted, just earlier.
                Thread.sleep(delayMillis);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            // Posting to the main looper puts the flag check and the delete on the same thread as
            // undo and onStop.
            new Handler(Looper.getMainLooper()).post(this::deleteNow);
        }
    }
}
