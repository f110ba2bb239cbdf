package de.obbezo.basket.components.showlist;

import de.obbezo.basket.Item;

/**
 * Screen contract driven by the adapter, which also casts it to ShowListActivity, so
 * implementations must be that activity.
 */
public interface ShowListView {
  void setEmptyState(boolean emptyState, boolean animated);

  void startSelection();

  void endSelection();

  void showEditor();

  void setName(String name);

  void setSubtitle(String subtitle);

  void close();

  void refresh();

  void showItem(Item item);

  void notifyItem(Object item);

  void removeItem(int numItems);

  void showEmptyMessage();

  void showMessage(String text);

  void scrollTo(int position);

  void setSortOrder(int itemId);
}
