/*
 * Operations the list adapter and its edit listener call on the screen: empty state, selection
 * mode and count, title, editor hiding, added, removed and restored items, item editing and
 * closing.
 */
package de.obbezo.basket.components.showlist;

import de.obbezo.basket.Item;

public interface ShowListView {
  void setEmptyState(boolean emptyState, boolean animated);

  void startSelection();

  void endSelection();

  void showEditor();

  void setName(String name);

  void setSelectionCount(String count);

  void close();

  void hideEditor();

  void showItemAdded(Item item);

  void restoreItem(Object item);

  void showItemsRemoved(int numItems);

  void showSortDialog();

  void shareText(String text);

  void openGroup(int groupId);

  void editItem(int itemId);
}
