/*
 * Wraps the app's SQLite database of categories, units, items, shopping lists, list items and
 * groups. The constructor opens the database and compiles one reusable statement for each insert,
 * update, count and delete. The save methods pair a count query with an insert or an update, so
 * each acts as an upsert by key. Read methods build model objects from raw queries and resolve
 * item categories and units through two id-keyed caches that fill on first use. Static helpers
 * copy the database file out to a backup, or stage an incoming stream in temp.db before
 * overwriting the live file.
 */
package de.obbezo.basket;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import de.obbezo.basket.exception.InvalidInputException;

import java.io.InputStream;
import java.io.OutputStream;

public final class BasketDatabase extends SQLiteOpenHelper {

    final Context context;
    final String databaseName;
    final StorageManager owner;
    /**
     * Each statement field is compiled once in the constructor; callers bind new arguments and
     * execute it again rather than compiling SQL per call.
     */
    final SQLiteStatement insertCategory;
    private final SQLiteStatement updateCategory;
    private final SQLiteStatement countCategory;
    final SQLiteStatement maxCategoryId;
    final SQLiteStatement insertUnit;
    private final SQLiteStatement updateUnit;
    private final SQLiteStatement countUnit;
    final SQLiteStatement maxUnitId;
    final SQLiteStatement insertItem;
    private final SQLiteStatement updateItem;
    private final SQLiteStatement countItem;
    final SQLiteStatement maxItemId;
    final SQLiteStatement insertGroup;
    final SQLiteStatement updateGroup;
    final SQLiteStatement countGroup;
    /**
     * Leaves _id out so SQLite picks the row id; saveList uses insertListWithId instead when the
     * id is already known.
     */
    public final SQLiteStatement insertList;
    private final SQLiteStatement insertListWithId;
    private final SQLiteStatement updateList;
    private final SQLiteStatement countList;
    private final SQLiteStatement insertListItem;
    private final SQLiteStatement updateListItem;
    private final SQLiteStatement countListItem;
    public final SQLiteStatement deleteCategory;
    public final SQLiteStatement deleteUnit;
    public final SQLiteStatement deleteItem;
    public final SQLiteStatement deleteList;
    public final SQLiteStatement deleteListItem;
    public final SQLiteStatement deleteListItemsOfList;
    public final SQLiteStatement updateListItemChecked;
    final SQLiteStatement updateListItemsChecked;
    final SQLiteStatement insertGroupWithId;
    final SQLiteStatement countGroupItem;
    final SQLiteStatement updateGroupItem;
    public final SQLiteStatement deleteGroup;
    final SQLiteStatement insertGroupItem;
    public final SQLiteStatement deleteGroupItem;
    public final SQLiteStatement deleteGroupItemsOfGroup;
    /**
     * Category cache keyed by id, null until getCategoryCache or loadCategoryCache first runs;
     * saveCategory puts each saved category into it.
     */
    private SparseArray<Category> categoryCache;
    /**
     * Unit cache keyed by id, null until first loaded; saveUnit puts each saved unit into it.
     */
    private SparseArray<Unit> unitCache;

    public BasketDatabase(StorageManager owner, Context context, String databaseName) {
        // Schema version 1 with empty onCreate and onUpgrade, so the helper creates no tables;
        // compiling a statement against a table missing from the file throws.
        super(context, databaseName, null, 1);
        this.owner = owner;
        this.context = context;
        this.databaseName = databaseName;
        // Reads the stored db_version preference, defaulting to 2 when absent, to decide below
        // whether the group statements are compiled.
        int dbVersion = context.getSharedPreferences(context.getString(R.string.shared_preferences),
                Context.MODE_PRIVATE).getInt(context.getString(R.string.db_version), 2);
        // Opens the database here, which runs onConfigure before any statement is compiled.
        SQLiteDatabase db = getWritableDatabase();
        insertCategory = db.compileStatement(
                "INSERT INTO categories (_id, name) VALUES (?, ?)");
        updateCategory = db.compileStatement(
                "UPDATE categories SET name = ? WHERE _id =  ?");
        maxCategoryId = db.compileStatement(
                "SELECT max(_id) FROM categories");
        countCategory = db.compileStatement(
                "SELECT count(*) FROM categories WHERE _id = ?");
        insertUnit = db.compileStatement(
                "INSERT INTO units (_id, name, name_plural, abbreviation) VALUES(?, ?, ?, ?)");
        updateUnit = db.compileStatement(
                "UPDATE units SET name = ?, name_plural = ?, abbreviation = ? WHERE _id = ?");
        maxUnitId = db.compileStatement(
                "SELECT max(_id) FROM units");
        countUnit = db.compileStatement(
                "SELECT count(*) FROM units WHERE _id = ?");
        insertItem = db.compileStatement(
                "INSERT INTO items (_id, name, category_id, unit_id) VALUES(?, ?, ?, ?)");
        updateItem = db.compileStatement(
                "UPDATE items SET name = ?, category_id = ?, unit_id = ? WHERE _id = ?");
        maxItemId = db.compileStatement("SELECT max(_id) FROM items");
        countItem = db.compileStatement("SELECT count(*) FROM items WHERE _id = ?");
        insertList = db.compileStatement(
                "INSERT INTO lists (name, color, group_by_categories) VALUES(?, ?, ?)");
        insertListWithId = db.compileStatement(
                "INSERT INTO lists (_id, name, color, group_by_categories) VALUES(?, ?, ?, ?)");
        updateList = db.compileStatement(
                "UPDATE lists SET name = ?, color = ?, group_by_categories = ? WHERE _id = ?");
        countList = db.compileStatement("SELECT count(*) FROM lists WHERE _id = ?");
        insertListItem = db.compileStatement(
                "INSERT INTO list_items (list_id, item_id, quantity, comment, checked) " +
                        "VALUES(?, ?, ?, ?, ?)");
        updateListItem = db.compileStatement(
                "UPDATE list_items SET quantity = ?, comment = ?, checked = ? " +
                        "WHERE list_id = ? AND item_id = ?");
        countListItem = db.compileStatement(
                "SELECT count(*) FROM list_items WHERE list_id = ? AND item_id = ?");
        deleteCategory = db.compileStatement("DELETE FROM categories WHERE _id = ?");
        deleteUnit = db.compileStatement("DELETE FROM units WHERE _id = ?");
        deleteItem = db.compileStatement("DELETE FROM items WHERE _id = ?");
        deleteList = db.compileStatement("DELETE FROM lists WHERE _id = ?");
        deleteListItem = db.compileStatement(
                "DELETE FROM list_items WHERE list_id = ? AND item_id = ?");
        deleteListItemsOfList = db.compileStatement("DELETE FROM list_items WHERE list_id = ?");
        updateListItemChecked = db.compileStatement(
                "UPDATE list_items SET checked = ? WHERE list_id = ? AND item_id = ?");
        updateListItemsChecked =
                db.compileStatement("UPDATE list_items SET checked = ? WHERE list_id = ?");
        // Group tables only exist from database version 2 on
        if (dbVersion >= 2) {
            insertGroup = db.compileStatement(
                    "INSERT INTO groups (name, group_by_categories) VALUES(?, ?)");
            insertGroupWithId = db.compileStatement(
                    "INSERT INTO groups (_id, name, group_by_categories) VALUES(?, ?, ?)");
            updateGroup = db.compileStatement(
                    "UPDATE groups SET name = ?, group_by_categories = ? WHERE _id = ?");
            countGroup = db.compileStatement("SELECT count(*) FROM groups WHERE _id = ?");
            deleteGroup = db.compileStatement("DELETE FROM groups WHERE _id = ?");
            insertGroupItem = db.compileStatement("INSERT INTO group_items (group_id, item_id, " +
                    "quantity, comment) VALUES(?, ?, ?, ?)");
            updateGroupItem = db.compileStatement("UPDATE group_items SET quantity = ?, comment " +
                    "= ? WHERE group_id = ? AND item_id = ?");
            countGroupItem = db.compileStatement("SELECT count(*) FROM group_items WHERE " +
                    "group_id = ? AND item_id = ?");
            deleteGroupItem = db.compileStatement(
                    "DELETE FROM group_items WHERE group_id = ? AND item_id = ?");
            deleteGroupItemsOfGroup =
                    db.compileStatement("DELETE FROM group_items WHERE group_id = ?");
        } else {
            // Below version 2 every group statement field is null, so any use of them on such a
            // database throws a NullPointerException.
            insertGroup = null;
            insertGroupWithId = null;
            updateGroup = null;
            countGroup = null;
            deleteGroup = null;
            insertGroupItem = null;
            updateGroupItem = null;
            countGroupItem = null;
            deleteGroupItem = null;
            deleteGroupItemsOfGroup = null;
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Runs on each connection open, so SQLite enforces whatever foreign key references the
        // schema declares.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The folder in which SQLiteOpenHelper opens the database files of this context. It must
     * match the directory that importDatabaseChecked writes to.
     */
    static java.io.File getDatabaseDirectory(Context context) {
        // Only the parent folder is used; the storage.db name just gives getDatabasePath a file
        // path to resolve.
        return context.getDatabasePath("storage.db").getParentFile();
    }

    /**
     * Copies the live database file to files/databases/<backup_filename>, overwriting any earlier
     * backup. If the source file is missing, the error is only printed and nothing is written; a
     * copy that fails midway is only printed too.
     */
    public static void exportDatabase(Context context, String databaseName) {
        java.io.File data = getDatabaseDirectory(context);
        // The backup goes to a databases folder under the app's files directory, which is a
        // different folder from the live database's.
        java.io.File dir = new java.io.File(context.getFilesDir(), "databases");
        // mkdir creates only this last level; the files directory itself comes from Context.
        if (!dir.exists())
            dir.mkdir();
        String backupDBName = context.getString(R.string.backup_filename);
        java.io.File currentDB = new java.io.File(data, databaseName);
        java.io.File backupDB = new java.io.File(dir, backupDBName);
        try {
            copyStream(new java.io.FileInputStream(currentDB), backupDB);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    public static void importDatabase(InputStream inputStream, Context context, String databaseName)
            throws InvalidInputException, java.io.IOException {
        // Always validates the staged file before it replaces the live one.
        importDatabaseChecked(inputStream, context, databaseName, false);
    }

    /**
     * Stages the stream in temp.db, optionally checks it, then overwrites the live database file.
     * With doNotCheck true, any bytes are copied over the live file unchecked. A stream or file
     * that fails to copy throws the IOException; failing while staging leaves the live file alone.
     */
    public static void importDatabaseChecked(InputStream inputStream, Context context,
            String databaseName, boolean doNotCheck)
            throws InvalidInputException, java.io.IOException {
        java.io.File dir = getDatabaseDirectory(context);
        java.io.File currentDB = new java.io.File(dir, databaseName);
        java.io.File tempdb = new java.io.File(dir, "temp.db");
        if (!dir.exists())
            dir.mkdir();
        // The whole stream lands in temp.db first, and copyStream closes inputStream.
        copyStream(inputStream, tempdb);
        if (!doNotCheck) {
            // Opening temp.db through this helper is what sets schemaValid.
            BasketDatabaseHelper tempdbHelper = new BasketDatabaseHelper(context, "temp.db");
            // Closed at once: schemaValid is already set, and temp.db is copied and deleted below.
            tempdbHelper.close();
            // On this throw temp.db stays on disk and the live database file is left unchanged.
            if (!tempdbHelper.schemaValid) {
                throw new InvalidInputException("The backup file is not a valid SQLite " +
                        "database.");
            }
        }
        copyStream(new java.io.FileInputStream(tempdb), currentDB);
        // Deleted only after the copy succeeds; if that copy throws, temp.db remains.
        tempdb.delete();
    }

    /**
     * Overwrites targetFile and closes inputStream, so the caller must not read from the stream
     * afterwards. Both streams are closed on failure too, and the IOException reaches the caller,
     * since targetFile may then hold only part of the stream.
     */
    public static void copyStream(InputStream inputStream, java.io.File targetFile)
            throws java.io.IOException {
        try {
            OutputStream outputStream = new java.io.FileOutputStream(targetFile);
            try {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream; each pass writes only the bytes actually read,
                // so a short final read writes no leftover buffer bytes.
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Loads one list with its entries, or returns null when no row has this id. Quantities are
     * stored as thousandths, so a stored 1500 becomes 1.5f. Items come from a fresh getItemMap, so
     * an item_id with no items row is passed to addItem as null.
     */
    public final ShoppingList getList(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db
                .rawQuery("SELECT _id, name, color, group_by_categories FROM lists WHERE _id = ?",
                        new String[]{Integer.toString(id)});
        ShoppingList list;
        int listId;
        String name;
        int color;
        boolean groupByCategories;
        // _id is the key, so at most one row matches; the cursor is closed on both branches before
        // the next query.
        if (cursor.moveToNext()) {
            listId = cursor.getInt(0);
            name = cursor.getString(1);
            color = cursor.getInt(2);
            groupByCategories = cursor.getInt(3) != 0;
            cursor.close();
            list = new ShoppingList(listId, name, color, groupByCategories);
        } else {
            cursor.close();
            return null;
        }
        // Built only after the list row is found, so a missing list costs no item query.
        SparseArray<Item> itemMap = getItemMap();
        cursor = db.rawQuery(
                "SELECT item_id, quantity, checked, comment FROM list_items WHERE list_id = ?",
                new String[]{Integer.toString(listId)});
        while (cursor.moveToNext()) {
            int itemId = cursor.getInt(0);
            int quantity = cursor.getInt(1);
            boolean checked = cursor.getInt(2) != 0;
            String comment = cursor.getString(3);
            list.addItem(itemMap.get(itemId), quantity / 1000f, checked, comment);
        }
        cursor.close();
        return list;
    }

    /**
     * Upserts by id: counts rows with this _id, inserts id and name when none exists, otherwise
     * updates the name. If the cache was not yet loaded, getCategoryCache first reads the table,
     * which already holds the new row, and put then stores the passed object under its id.
     */
    public final void saveCategory(Category category) {
        String[] stringArgs = new String[]{
                Integer.toString(category.id),
                category.name
        };
        countCategory.bindAllArgsAsStrings(new String[]{stringArgs[0]});
        if ((int) countCategory.simpleQueryForLong() == 0) {
            insertCategory.bindAllArgsAsStrings(stringArgs);
            insertCategory.execute();
        } else {
            // Name binds first and id last, matching the placeholder order of updateCategory.
            updateCategory.bindAllArgsAsStrings(new String[]{stringArgs[1], stringArgs[0]});
            updateCategory.execute();
        }
        getCategoryCache().put(category.id, category);
    }

    /**
     * Same count-then-insert-or-update pattern keyed on _id; category and unit are stored by id
     * only, so both must be non-null. No cache is touched, since getItems and getItemMap rebuild
     * items on every call.
     */
    public final void saveItem(Item item) {
        String[] stringArgs = new String[]{
                Integer.toString(item.id),
                item.name,
                Integer.toString(item.category.id),
                Integer.toString(item.unit.id)
        };
        countItem.bindAllArgsAsStrings(new String[]{stringArgs[0]});
        if ((int) countItem.simpleQueryForLong() == 0) {
            insertItem.bindAllArgsAsStrings(stringArgs);
            insertItem.execute();
        } else {
            updateItem.bindAllArgsAsStrings(
                    new String[]{stringArgs[1], stringArgs[2], stringArgs[3], stringArgs[0]});
            updateItem.execute();
        }
    }

    /**
     * Uses insertListWithId rather than insertList so the row keeps list.id; groupByCategories is
     * stored as 1 or 0.
     */
    public final void saveList(ShoppingList list) {
        String[] stringArgs = new String[]{
                Integer.toString(list.id),
                list.name,
                Integer.toString(list.color),
                list.groupByCategories ? "1" : "0"
        };
        countList.bindAllArgsAsStrings(new String[]{stringArgs[0]});
        if ((int) countList.simpleQueryForLong() == 0) {
            insertListWithId.bindAllArgsAsStrings(stringArgs);
            insertListWithId.execute();
        } else {
            updateList.bindAllArgsAsStrings(
                    new String[]{stringArgs[1], stringArgs[2], stringArgs[3], stringArgs[0]});
            updateList.execute();
        }
    }

    /**
     * Keyed on the pair of list id and item id. Quantity is stored as an integer count of
     * thousandths cast toward zero: 1.5f becomes 1500 and 0.3333f becomes 333. getList divides by
     * 1000 again.
     */
    public final void saveListItem(ListItem listItem) {
        String[] stringArgs = new String[]{
                Integer.toString(listItem.listId),
                Integer.toString(listItem.item.id),
                Integer.toString((int) (listItem.quantity * 1000)),
                listItem.comment,
                listItem.checked ? "1" : "0"
        };
        countListItem.bindAllArgsAsStrings(new String[]{stringArgs[0], stringArgs[1]});
        if ((int) countListItem.simpleQueryForLong() == 0) {
            insertListItem.bindAllArgsAsStrings(stringArgs);
            insertListItem.execute();
        } else {
            // Puts the three SET values first and the two key columns last, matching the
            // placeholders of updateListItem.
            updateListItem.bindAllArgsAsStrings(
                    new String[]{stringArgs[2], stringArgs[3], stringArgs[4], stringArgs[0],
                            stringArgs[1]});
            updateListItem.execute();
        }
    }

    /**
     * Upserts a unit by id the same way as saveCategory, then stores it in the unit cache, loading
     * the cache from the table first if needed.
     */
    public final void saveUnit(Unit unit) {
        String[] stringArgs = new String[]{
                Integer.toString(unit.id),
                unit.name,
                unit.namePlural,
                unit.abbreviation
        };
        countUnit.bindAllArgsAsStrings(new String[]{stringArgs[0]});
        if ((int) countUnit.simpleQueryForLong() == 0) {
            insertUnit.bindAllArgsAsStrings(stringArgs);
            insertUnit.execute();
        } else {
            updateUnit.bindAllArgsAsStrings(
                    new String[]{stringArgs[1], stringArgs[2], stringArgs[3], stringArgs[0]});
            updateUnit.execute();
        }
        getUnitCache().put(unit.id, unit);
    }

    /**
     * Loads from the table on first use and returns the same map on later calls.
     */
    public final SparseArray<Category> getCategoryCache() {
        if (categoryCache == null) loadCategoryCache();
        return categoryCache;
    }

    public final SparseArray<Unit> getUnitCache() {
        if (unitCache == null) loadUnitCache();
        return unitCache;
    }

    /**
     * Returns all categories without filling the cache. When the cache is not loaded it queries
     * the table directly; otherwise it copies the cached values, which SparseArray yields in
     * ascending id order. The array is sized from the row or cache count before filling.
     */
    public final Category[] getCategories() {
        Category[] categories;
        if (categoryCache == null) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT _id, name FROM categories", null);
            categories = new Category[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                categories[i] = new Category(id, name);
                i++;
            }
            cursor.close();
        } else {
            categories = new Category[categoryCache.size()];
            for (int i = 0; i < categoryCache.size(); i++) {
                categories[i] = categoryCache.valueAt(i);
            }
        }
        return categories;
    }

    /**
     * Returns the existing cache if present; otherwise reads every category row once into a map
     * sized to the row count.
     */
    public final SparseArray<Category> loadCategoryCache() {
        if (categoryCache != null) return categoryCache;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id, name FROM categories", null);
        categoryCache = new SparseArray<>(cursor.getCount());
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            categoryCache.put(id, new Category(id, name));
        }
        cursor.close();
        return categoryCache;
    }

    public final Unit[] getUnits() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id, name, name_plural, abbreviation FROM units", null);
        Unit[] units = new Unit[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            String namePlural = cursor.getString(2);
            String abbreviation = cursor.getString(3);
            units[i] = new Unit(id, name, namePlural, abbreviation);
            i++;
        }
        cursor.close();
        return units;
    }

    /**
     * Same as loadCategoryCache, but for units with their plural name and abbreviation.
     */
    public final SparseArray<Unit> loadUnitCache() {
        if (unitCache != null) return unitCache;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id, name, name_plural, abbreviation FROM units", null);
        unitCache = new SparseArray<>(cursor.getCount());
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            String namePlural = cursor.getString(2);
            String abbreviation = cursor.getString(3);
            // getUnitCache returns the map assigned just above, because unitCache is no longer
            // null inside this loop.
            getUnitCache().put(id, new Unit(id, name, namePlural, abbreviation));
        }
        cursor.close();
        return unitCache;
    }

    /**
     * Builds every item from the items table and resolves category_id and unit_id through the
     * caches; an id absent from a cache gives a null category or unit.
     */
    public final Item[] getItems() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id, name, category_id, unit_id FROM items", null);
        Item[] items = new Item[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            Category category = getCategoryCache().get(cursor.getInt(2));
            Unit unit = getUnitCache().get(cursor.getInt(3));
            items[i] = new Item(id, name, category, unit);
            i++;
        }
        cursor.close();
        return items;
    }

    /**
     * Same rows as getItems, but keyed by item id for lookups such as the one in getList; a new
     * map is built on every call.
     */
    public final SparseArray<Item> getItemMap() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id, name, category_id, unit_id FROM items", null);
        SparseArray<Item> items = new SparseArray<>(cursor.getCount());
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(1);
            Category category = getCategoryCache().get(cursor.getInt(2));
            Unit unit = getUnitCache().get(cursor.getInt(3));
            items.put(id, new Item(id, name, category, unit));
        }
        cursor.close();
        return items;
    }

    /**
     * Returns one summary per list, with total and checked entry counts taken from a per-list
     * aggregate over list_items. The LEFT OUTER JOIN keeps lists that have no entries, and for
     * them size and checked_items_count come back NULL. SUM(checked) counts checked entries
     * because checked is stored as 1 or 0.
     */
    public final ListSummary[] getListSummaries() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT l._id, l.name, l.color, li.size, li.checked_items_count " +
                        "FROM lists l " +
                        "LEFT OUTER JOIN " +
                        "(SELECT list_id, count(*) AS size, SUM(checked) AS checked_items_count " +
                        "FROM list_items " +
                        "GROUP BY list_id) AS li " +
                        "ON l._id = li.list_id", null);
        // Equals the number of lists, because the joined subquery has one row per list_id.
        ListSummary[] listSummaries = new ListSummary[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            String name = cursor.getString(1);
            int id = cursor.getInt(0);
            int color = cursor.getInt(2);
            int totalItemsCount = cursor.getInt(3);
            int checkedItemsCount = cursor.getInt(4);
            listSummaries[i] = new ListSummary(id, name, color, totalItemsCount, checkedItemsCount);
            i++;
        }
        cursor.close();
        return listSummaries;
    }
}
