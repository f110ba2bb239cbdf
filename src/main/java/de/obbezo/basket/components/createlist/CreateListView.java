/*
 * Screen operations the list presenter and create listener call.
 */
package de.obbezo.basket.components.createlist;

import de.obbezo.basket.ShoppingList;

public interface CreateListView {

    void openList(ShoppingList list);

    void closeScreen();
}
