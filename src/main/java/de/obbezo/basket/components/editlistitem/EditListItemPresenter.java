/*
 * Loads one list entry for the edit screen and supplies the sorted unit and category choices. The
 * constructor fetches the list from the shared StorageManager, finds the entry by id, and pushes
 * its name, comment and quantity into the view. getUnits and getCategories each sort the
 * database's entries and record the index of the item's current one in unitPosition or
 * categoryPosition. Those fields therefore hold a useful value only after the matching call.
 */
package de.obbezo.basket.components.editlistitem;

import de.obbezo.basket.Category;
import de.obbezo.basket.ListItem;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.Unit;
import de.obbezo.basket.sort.ItemOrderComparator;
import de.obbezo.basket.sort.ListItemComparator;

import java.util.Arrays;

public final class EditListItemPresenter {
    final EditListItemView view;
    final StorageManager listRepository;
    final ShoppingList list;
    final ListItem item;

    int unitPosition;
    int categoryPosition;

    public EditListItemPresenter(EditListItemView view, int listId, int itemId) {
        this.view = view;
        listRepository = StorageManager.instance;
        list = listRepository.getList(listId);

        item = list.findItem(itemId);

        // Populate initial form
        view.setName(this.item.item.name);
        view.setComment(this.item.comment);
        float quantity = this.item.quantity;
        // A quantity of -1 or below leaves the field empty. Whole values drop the decimal: 2.0
        // shows as "2" and 2.5 as "2.5".
        if (quantity > -1) {
            String quantityString;
            if (quantity % 1 == 0)
                quantityString = Integer.toString((int) quantity);
            else
                quantityString = Float.toString(quantity);
            view.setQuantity(quantityString);
        }
    }

    public final Unit[] getUnits() {
        Unit[] units = listRepository.database.getUnits();
        Arrays.sort(units, new ListItemComparator());
        Unit selectedUnit = item.item.unit;
        // If no unit equals the item's, unitPosition keeps its previous value, which is 0 before
        // any match.
        for (int i = 0; i < units.length; i++) {
            if (units[i].equals(selectedUnit)) {
                unitPosition = i;
                break;
            }
        }
        return units;
    }

    public final Category[] getCategories() {
        Category[] categories = listRepository.database.getCategories();
        Arrays.sort(categories, new ItemOrderComparator());
        Category selectedCategory = item.item.category;
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].equals(selectedCategory)) {
                categoryPosition = i;
                break;
            }
        }
        return categories;
    }
}
