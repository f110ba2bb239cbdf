/*
 * Actions ListsAdapter asks of its screen: navigation, sharing, scrolling, empty-state and button
 * visibility, the undo snackbar and shortcut updates.
 */
package de.obbezo.basket.components.lists;

import de.obbezo.basket.ShoppingList;

public interface ListsView {
    void openCreateList();
    void scrollToPosition(int position);
    void openList(ShoppingList list);
    void openEditList(ShoppingList list, int adapterPosition);
    void shareText(String text);
    void setEmptyVisible(boolean visible);
    void showUndoSnackbar();
    void updateShortcuts(ShoppingList next);
    void setFabVisible(boolean visible);
}
