package de.obbezo.basket.components.editlist;

import de.obbezo.basket.ShoppingList;

/**
 * Screen contract driven by EditListPresenter. finish2 closes the screen and animates when
 * possible.
 */
public interface EditListView {
    void showList(ShoppingList list);
    void showName(String name);
    void finish2();
}
