/*
 * Loads one group item and prepares the edit screen for it. The constructor finds the item in its
 * group and writes its name, comment and quantity into the view. getUnits and getCategories return
 * sorted lists and record the position of the item's current unit and category, which the activity
 * reads right after each call.
 */
package de.obbezo.basket.components.editgroupitem;

import de.obbezo.basket.Category;
import de.obbezo.basket.GroupItem;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.Unit;
import de.obbezo.basket.sort.ItemOrderComparator;
import de.obbezo.basket.sort.ListItemComparator;

import java.util.Arrays;

public final class EditGroupItemPresenter {

    final EditGroupItemView view;
    final StorageManager repository;
    final GroupItem item;
    int unitIndex;
    int categoryIndex;

    public EditGroupItemPresenter(EditGroupItemView view, int groupId, int itemId) {
        this.view = view;
        repository = StorageManager.instance;

        item = repository.loadGroup(groupId).findItem(itemId);

        view.setName(item.item.name);
        view.setComment(item.comment);

        // -1 means no quantity, so the field is left blank; otherwise 2.5 shows as "2.5" and 2 as
        // "2.0".
        if (item.quantity > -1) {
            view.setQuantity(Float.toString(item.quantity));
        }
    }

    public Unit[] getUnits() {
        Unit[] units = repository.database.getUnits();
        // Uses the same comparator the activity applies to new units, so indexes stay consistent.
        // If the item's unit is absent, unitIndex keeps its previous value.
        Arrays.sort(units, new ListItemComparator());

        Unit selectedUnit = item.item.unit;
        for (int i = 0; i < units.length; i++) {
            if (units[i].equals(selectedUnit)) {
                unitIndex = i;
                break;
            }
        }

        return units;
    }

    public Category[] getCategories() {
        Category[] categories = repository.database.getCategories();
        Arrays.sort(categories, new ItemOrderComparator());

        Category selectedCategory = item.item.category;
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].equals(selectedCategory)) {
                categoryIndex = i;
                break;
            }
        }

        return categories;
    }
}
