package de.obbezo.basket.components.showlist;

import android.view.View;

import de.obbezo.basket.Item;

/**
 * Edit-button listener for a row; it passes the bound item's id to the view's editItem.
 */
final class ShowListEditClickListener implements View.OnClickListener {

  private final ShowListAdapter adapter;
  private final Item item;

  private ShowListEditClickListener(ShowListAdapter adapter, Item item) {
    this.adapter = adapter;
    this.item = item;
  }

  public static View.OnClickListener create(ShowListAdapter adapter, Item item) {
    return new ShowListEditClickListener(adapter, item);
  }

  @Override
  public final void onClick(View v) {
    adapter.view.editItem(item.id);
  }
}
