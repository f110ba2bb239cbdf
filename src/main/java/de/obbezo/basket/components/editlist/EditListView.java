package de.obbezo.basket.components.editlist;

import de.obbezo.basket.ShoppingList;

/**
 * Screen contract driven by EditListPresenter. closeScreen closes the screen and animates when
 * possible.
 */
public interface EditListView {
    void updateShortcuts(ShoppingList list);
    void showName(String name);
    void closeScreen();
}
