/*
 * Lists what the group item edit screen offers its presenter and listeners: reading and filling
 * the inputs, growing the unit and category lists, opening the create dialogs, closing, and
 * reporting a bad quantity.
 */
package de.obbezo.basket.components.editgroupitem;

import de.obbezo.basket.Category;
import de.obbezo.basket.Unit;

public interface EditGroupItemView {

    void addCategory(Category category);

    void addUnit(Unit unit);

    void setName(String name);

    void setQuantity(String quantity);

    void setComment(String comment);

    String getName();

    String getQuantity();

    Unit getSelectedUnit();

    Category getSelectedCategory();

    String getComment();

    void showCreateUnitDialog();

    void showCreateCategoryDialog();

    void finishOk();

    void showInvalidQuantity();
}
