package de.obbezo.basket.components.items;

import android.view.View;

import de.obbezo.basket.Item;

import java.util.List;

/**
 * Undoes only the newest pending delete. Once onStop has cleared adapter.pendingDelete, or the
 * delete has been written, a click does nothing.
 */
final class UndoClickListener implements View.OnClickListener {

    private final ItemsFragment fragment;

    private UndoClickListener(ItemsFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(ItemsFragment fragment) {
        return new UndoClickListener(fragment);
    }

    @Override
    public final void onClick(View view) {
        ItemsAdapter adapter = fragment.adapter;
        if (adapter.pendingDelete != null && !adapter.pendingDelete.executed) {
            // Setting cancelled before the delay ends makes deleteFromDatabase skip the rows. The
            // items then go back into both the list and the id map.
            adapter.pendingDelete.cancelled = true;
            List<Item> items = adapter.pendingDelete.items;
            adapter.sortedList.addAll(items);
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                adapter.itemsById.put(item.id, item);
            }
        }
    }
}
