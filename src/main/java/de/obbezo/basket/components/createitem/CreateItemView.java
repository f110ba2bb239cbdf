/*
 * Screen operations that the item-creation presenter and listeners call; CreateItemActivity
 * implements them, including callbacks that add and select a newly saved unit or category.
 */
package de.obbezo.basket.components.createitem;

import de.obbezo.basket.Category;
import de.obbezo.basket.Unit;

public interface CreateItemView {

    String getItemName();

    Unit getSelectedUnit();

    Category getSelectedCategory();

    void showUnitDialog();

    void showCategoryDialog();

    void onUnitCreated(Unit unit);

    void onCategoryCreated(Category category);

    void finishWithResult(boolean success, int itemId);

    void showNameInvalidError();
}
