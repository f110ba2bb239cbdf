/*
 * Lists what the item edit screen offers its presenter and listeners: the name and both
 * selections, growing the lists, opening the create dialogs, and closing with a result.
 */
package de.obbezo.basket.components.edititem;

import de.obbezo.basket.Category;
import de.obbezo.basket.Unit;

public interface EditItemView {

    void addCategory(Category category);

    void addUnit(Unit unit);

    void setName(String name);

    void finishWithResult(boolean ok);

    String getName();

    Unit getSelectedUnit();

    Category getSelectedCategory();

    void showCreateUnitDialog();

    void showCreateCategoryDialog();
}
