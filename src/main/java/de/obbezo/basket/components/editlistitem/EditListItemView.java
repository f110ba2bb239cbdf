/*
 * Lets EditListItemPresenter and the activity's save and dialog handlers fill, read and close the
 * item form, and add new units and categories to its choices, without depending on the activity
 * class.
 */
package de.obbezo.basket.components.editlistitem;

import de.obbezo.basket.Category;
import de.obbezo.basket.Unit;

public interface EditListItemView {
    void addCategory(Category category);
    void addUnit(Unit unit);
    void setName(String name);
    void setQuantity(String quantity);
    void closeWithResult(boolean itemModified);
    void setComment(String comment);
    String getName();
    String getQuantity();
    Unit getUnit();
    Category getCategory();
    String getComment();
    void showUnitDialog();
    void showCategoryDialog();
    void showQuantityError();
}
