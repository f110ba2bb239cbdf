/*
 * Hands one row's edit button a listener that, when clicked, asks the adapter's ShowGroupActivity
 * to edit the item bound to that row, identified by its id.
 */
package de.obbezo.basket.components.showgroup;

import android.view.View;

import de.obbezo.basket.Item;

final class EditClickListener implements View.OnClickListener {

    private final ShowListAdapter adapter;
    private final Item item;

    private EditClickListener(ShowListAdapter adapter, Item item) {
        this.adapter = adapter;
        this.item = item;
    }

    public static View.OnClickListener create(ShowListAdapter adapter, Item item) {
        return new EditClickListener(adapter, item);
    }

    @Override
    public void onClick(View view) {
        this.adapter.listener.editItem(item.id);
    }
}
