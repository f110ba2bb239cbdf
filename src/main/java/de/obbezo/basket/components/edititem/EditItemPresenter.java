/*
 * Loads one item straight from the database and supplies the edit screen with it and with sorted
 * unit and category lists. The constructor queries the items table by id and resolves category and
 * unit through the database caches. It then either writes the name into the view or finishes the
 * view with a failed result when no row matches. getUnits and getCategories record where the
 * item's own unit and category sit, for the activity to select.
 */
package de.obbezo.basket.components.edititem;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.obbezo.basket.Category;
import de.obbezo.basket.BasketDatabase;
import de.obbezo.basket.Item;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.Unit;
import de.obbezo.basket.sort.ItemOrderComparator;
import de.obbezo.basket.sort.ListItemComparator;

import java.util.Arrays;

public final class EditItemPresenter {

    final EditItemView view;
    final StorageManager repository;
    final Item item;
    int unitIndex;
    int categoryIndex;

    public EditItemPresenter(EditItemView view, int itemId) {
        this.view = view;
        this.repository = StorageManager.instance;

        BasketDatabase database = repository.database;
        SQLiteDatabase readableDatabase = database.getReadableDatabase();
        // The id goes in as a bound argument, and the columns are read by position in the selected
        // order: 0 name, 1 category id, 2 unit id.
        Cursor cursor = readableDatabase.rawQuery(
                "SELECT name, category_id, unit_id FROM items WHERE _id = ?",
                new String[]{Integer.toString(itemId)});
        // moveToFirst is false when no row matches, which yields a null item.
        Item item = cursor.moveToFirst() ?
                new Item(itemId,
                        cursor.getString(0),
                        database.getCategoryCache().get(cursor.getInt(1)),
                        database.getUnitCache().get(cursor.getInt(2))) :
                null;
        // Closed before the null check so the cursor is released on both paths.
        cursor.close();
        this.item = item;

        if (item == null) {
            // The item stays null here, so getUnits and getCategories must not be called
            // afterwards; the activity checks isFinishing to skip them.
            view.finishWithResult(false);
            return;
        }

        view.setName(item.name);
    }

    public Unit[] getUnits() {
        Unit[] units = repository.database.getUnits();
        Arrays.sort(units, new ListItemComparator());

        Unit selectedUnit = item.unit;
        // If the item's unit is not in the list, unitIndex keeps its earlier value, 0 on a first
        // call.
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

        Category selectedCategory = item.category;
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].equals(selectedCategory)) {
                categoryIndex = i;
                break;
            }
        }

        return categories;
    }
}
