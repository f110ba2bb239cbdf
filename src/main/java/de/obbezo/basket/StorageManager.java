/*
 * A single shared facade over BasketDatabase for categories, units, items, lists and groups.
 * BasketApp.onCreate creates it, sets its context and database, and fills defaultCategory and
 * defaultUnit through readDefaults. LanguageSwitchTask can later replace those defaults. Most
 * methods pass through to the database. The add methods give new categories, units and items ids
 * above 2000, and the group methods store quantities as thousandths.
 */
package de.obbezo.basket;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

public final class StorageManager {
    /**
     * Assigned in BasketApp.onCreate, and the other classes reach storage through it.
     */
    public static StorageManager instance;
    Unit defaultUnit;
    public Category defaultCategory;
    public Context context;
    public BasketDatabase database;

    StorageManager() {
    }

    public final Category addCategory(String name) {
        BasketDatabase db = this.database;
        // The id is one above the larger of 2000 and the current maximum. An empty table or a
        // maximum of 25 gives 2001, and a maximum of 2005 gives 2006.
        int maxId = Math.max(2000, (int) db.maxCategoryId.simpleQueryForLong()) + 1;
        db.insertCategory.bindAllArgsAsStrings(new String[]{Integer.toString(maxId), name});
        db.insertCategory.execute();
        Category category = new Category(maxId, name);
        // The category cache is updated in place, so lookups through it see the new category
        // without a reload.
        db.getCategoryCache().put(maxId, category);
        return category;
    }

    public final Item addItem(String name, Category category, Unit unit) {
        BasketDatabase db = this.database;
        // Uses the same rule of max(2000, current maximum) + 1 as categories.
        int maxId = Math.max(2000, (int) db.maxItemId.simpleQueryForLong()) + 1;
        db.insertItem.bindAllArgsAsStrings(new String[]{Integer.toString(maxId), name, Integer.toString(category.id), Integer.toString(unit.id)});
        db.insertItem.execute();
        return new Item(maxId, name, category, unit);
    }

    public final ShoppingList getList(int listId) {
        return this.database.getList(listId);
    }

    public final Unit addUnit(String name, String namePlural, String abbreviation) {
        BasketDatabase db = this.database;
        int maxId = Math.max(2000, (int) db.maxUnitId.simpleQueryForLong()) + 1;
        db.insertUnit.bindAllArgsAsStrings(new String[]{Integer.toString(maxId), name, namePlural, abbreviation});
        db.insertUnit.execute();
        Unit unit = new Unit(maxId, name, namePlural, abbreviation);
        // The new unit is added to the unit cache, just as addCategory does for categories.
        db.getUnitCache().put(maxId, unit);
        return unit;
    }

    public final void updateGroup(Group group) {
        BasketDatabase db = this.database;
        String id = Integer.toString(group.id);
        String name = group.name;
        String byCategories = group.groupByCategories ? "1" : "0";
        db.countGroup.bindAllArgsAsStrings(new String[]{id});
        // The update is done as an upsert: a count of 0 inserts the group with its given id, and
        // any other count updates name and grouping.
        if (((int) db.countGroup.simpleQueryForLong()) == 0) {
            db.insertGroupWithId.bindAllArgsAsStrings(new String[]{id, name, byCategories});
            db.insertGroupWithId.execute();
            return;
        }
        db.updateGroup.bindAllArgsAsStrings(new String[]{name, byCategories, id});
        db.updateGroup.execute();
    }

    public final void updateGroupItem(GroupItem groupItem) {
        BasketDatabase db = this.database;
        String groupId = Integer.toString(groupItem.groupId);
        String itemId = Integer.toString(groupItem.item.id);
        // Quantities are stored as thousandths
        String quantity = Integer.toString((int) (groupItem.quantity * 1000.0f));
        String comment = groupItem.comment;
        db.countGroupItem.bindAllArgsAsStrings(new String[]{groupId, itemId});
        // Rows are keyed by group and item together, so one item appears at most once per group
        // through this method.
        if (((int) db.countGroupItem.simpleQueryForLong()) == 0) {
            db.insertGroupItem.bindAllArgsAsStrings(new String[]{groupId, itemId, quantity, comment});
            db.insertGroupItem.execute();
            return;
        }
        db.updateGroupItem.bindAllArgsAsStrings(new String[]{quantity, comment, groupId, itemId});
        db.updateGroupItem.execute();
    }

    public final void updateItem(Item item) {
        this.database.saveItem(item);
    }

    public final void saveList(ShoppingList shoppingList) {
        this.database.saveList(shoppingList);
    }

    public final void setAllChecked(ShoppingList shoppingList, boolean checked) {
        BasketDatabase db = this.database;
        String listIdString = Integer.toString(shoppingList.id);
        String checkedString = checked ? "1" : "0";
        // One statement sets the checked flag on every item of the list, without loading them.
        db.updateListItemsChecked.bindAllArgsAsStrings(new String[]{checkedString, listIdString});
        db.updateListItemsChecked.execute();
    }

    public final void saveListItem(ListItem listItem) {
        this.database.saveListItem(listItem);
    }

    public final Category[] getCategories() {
        return this.database.getCategories();
    }

    public final SparseArray<Item> getItems() {
        return this.database.getItemMap();
    }

    public final Item addDefaultItem(String name) {
        return addItem(name, this.defaultCategory, this.defaultUnit);
    }

    public final Group loadGroup(int id) {
        BasketDatabase db = this.database;
        SQLiteDatabase readableDb = db.getReadableDatabase();
        Cursor groupCursor = readableDb.rawQuery("SELECT _id, name, group_by_categories FROM groups WHERE _id = ?", new String[]{Integer.toString(id)});
        // Returns null when no group has this id.
        if (!groupCursor.moveToNext()) {
            groupCursor.close();
            return null;
        }
        int groupId = groupCursor.getInt(0);
        String name = groupCursor.getString(1);
        boolean groupByCategories = groupCursor.getInt(2) != 0;
        groupCursor.close();
        Group group = new Group(groupId, name, groupByCategories);
        SparseArray<Item> items = db.getItemMap();
        Cursor itemCursor = readableDb.rawQuery("SELECT item_id, quantity, comment FROM group_items WHERE group_id = ?", new String[]{Integer.toString(groupId)});
        while (itemCursor.moveToNext()) {
            // The stored thousandths are divided back, so 1500 becomes 1.5. The item comes from
            // the item map by id.
            group.addItem(items.get(itemCursor.getInt(0)), itemCursor.getInt(1) / 1000.0f, itemCursor.getString(2));
        }
        itemCursor.close();
        return group;
    }

    public final Group addGroup(String name) {
        BasketDatabase db = this.database;
        // A new group always starts with group_by_categories set to 1.
        db.insertGroup.bindAllArgsAsStrings(new String[]{name, "1"});
        db.insertGroup.execute();
        // The new row is read back as the one with the largest _id, which assumes the insert
        // produced the highest id.
        Cursor groupCursor = db.getReadableDatabase().rawQuery("SELECT _id, name, group_by_categories FROM groups WHERE _id = (SELECT MAX(_id) FROM groups)", null);
        groupCursor.moveToFirst();
        Group group = new Group(groupCursor.getInt(0), groupCursor.getString(1), groupCursor.getInt(2) != 0);
        groupCursor.close();
        return group;
    }

    public final GroupSummary[] getGroups() {
        // The left outer join keeps groups that have no items, with a null size.
        Cursor countCursor = this.database.getReadableDatabase().rawQuery("SELECT t._id, t.name, ti.size FROM groups t LEFT OUTER JOIN (SELECT group_id, count(*) AS size FROM group_items GROUP BY group_id) AS ti ON t._id = ti.group_id", null);
        // The array is sized from the cursor's row count and filled in row order.
        GroupSummary[] groups = new GroupSummary[countCursor.getCount()];
        int i = 0;
        while (countCursor.moveToNext()) {
            groups[i] = new GroupSummary(countCursor.getInt(0), countCursor.getString(1), countCursor.getInt(2));
            i++;
        }
        countCursor.close();
        return groups;
    }

    public final Unit[] getUnits() {
        return this.database.getUnits();
    }

    public final SparseArray<Unit> getUnitsById() {
        return this.database.loadUnitCache();
    }
}
