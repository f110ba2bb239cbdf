/*
 * Sets up the shared StorageManager when the process starts and makes sure storage.db exists at
 * the schema version the app expects, which it tracks in shared preferences. On a first start it
 * replaces any existing storage.db with the bundled database and records version 2. On later
 * starts a missing version counts as 1, and a version-1 database is migrated. The migration builds
 * upgrade.db from a bundled resource, copies every category, unit, item, list and list item into
 * it with shifted ids, and copies that file over storage.db. Every path ends by loading the
 * default category and unit and the preference defaults.
 */
package de.obbezo.basket;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import de.obbezo.basket.exception.InvalidInputException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BasketApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        StorageManager.instance = new StorageManager();
        StorageManager.instance.context = this;
        StorageManager storage = StorageManager.instance;
        // The preferences file name and the keys below come from string resources, so the same
        // lookups in the upgrade branch reach the same file.
        SharedPreferences sharedPreferences = storage.context.getSharedPreferences(storage.context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String isFirstStart = storage.context.getString(R.string.is_first_start);
        String dbVersion = getString(R.string.db_version);
        // The default is true, so a missing flag counts as a first start.
        if (sharedPreferences.getBoolean(isFirstStart, true)) {
            editor.putBoolean(isFirstStart, false);
            // The bundled storage database is taken to be at version 2, so a fresh install never
            // enters the upgrade branch.
            editor.putInt(dbVersion, 2);
            editor.commit();
            // Any leftover storage.db is deleted before the import, so the bundled copy always
            // starts clean. Import errors are only printed, and the database is opened either way.
            storage.context.deleteDatabase("storage.db");
            try {
                BasketDatabase.importDatabaseChecked(storage.context.getResources().openRawResource(R.raw.storage), storage.context, "storage.db", true);
            } catch (InvalidInputException | IOException e) {
                e.printStackTrace();
            }
            storage.database = new BasketDatabase(storage, this, "storage.db");
        } else {
            // Preferences that exist without a version key are treated as version 1, so they are
            // marked for the migration below.
            if (!sharedPreferences.contains(dbVersion)) {
                editor.putInt(dbVersion, 1);
                editor.commit();
            }
            storage.database = new BasketDatabase(storage, this, "storage.db");
            int appDbVersion = 2;
            BasketDatabase db = storage.database;
            // The fallback of 2 means a missing key never triggers an upgrade. After the step
            // above the key is always present, so only a stored 1 reaches the migration.
            boolean needsUpgrade = appDbVersion > db.context.getSharedPreferences(db.context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).getInt(db.context.getString(R.string.db_version), 2);
            if (needsUpgrade) {
                BasketDatabase appDb = storage.database;
                int storedDbVersion = appDb.context.getSharedPreferences(appDb.context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).getInt(appDb.context.getString(R.string.db_version), 2);
                if (storedDbVersion == 1) {
                    InputStream input = appDb.context.getResources().openRawResource(R.raw.storage_upgrade);
                    File folder = BasketDatabase.getDatabaseDirectory(appDb.context);
                    File importFile = new File(folder, "upgrade.db");
                    try {
                        // The bundled upgrade database is copied into the database directory so it
                        // can be opened by name like storage.db.
                        BasketDatabase.copyStream(input, importFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    BasketDatabase upgradeDb = new BasketDatabase(appDb.owner, appDb.context, "upgrade.db");
                    // Ids of user-created entries are moved above 2000
                    Category[] categories = appDb.getCategories();
                    // Ids up to 25 are kept and higher ids are shifted, so category 26 becomes 26
                    // + 1975 = 2001.
                    for (int i = 0; i < categories.length; i++) {
                        Category category = categories[i];
                        int newId = category.id;
                        if (newId > 25) {
                            newId += 1975;
                        }
                        upgradeDb.saveCategory(new Category(newId, category.name));
                    }
                    Unit[] units = appDb.getUnits();
                    for (int i = 0; i < units.length; i++) {
                        Unit unit = units[i];
                        int newId = unit.id;
                        // Units use the same scheme with another cut-off: unit 22 becomes 22 +
                        // 1979 = 2001.
                        if (newId > 21) {
                            newId += 1979;
                        }
                        upgradeDb.saveUnit(new Unit(newId, unit.name, unit.namePlural, unit.abbreviation));
                    }
                    // The caches are read from upgradeDb after the saves, so items can be linked
                    // to the shifted category and unit objects.
                    SparseArray<Category> categoriesById = upgradeDb.loadCategoryCache();
                    SparseArray<Unit> unitsById = upgradeDb.loadUnitCache();
                    Item[] items = appDb.getItems();
                    for (int i = 0; i < items.length; i++) {
                        Item item = items[i];
                        int categoryId = item.category.id;
                        if (categoryId > 25) {
                            categoryId += 1975;
                        }
                        int unitId = item.unit.id;
                        if (unitId > 21) {
                            unitId += 1979;
                        }
                        int itemId = item.id;
                        // Item 139 becomes 139 + 1862 = 2001. The category and unit ids above get
                        // the same shifts as the loops before, so the lookups find the rewritten
                        // rows.
                        if (itemId > 138) {
                            itemId += 1862;
                        }
                        upgradeDb.saveItem(new Item(itemId, item.name, categoriesById.get(categoryId), unitsById.get(unitId)));
                    }
                    SparseArray<Item> itemsById = upgradeDb.getItemMap();
                    ListSummary[] lists = appDb.getListSummaries();
                    for (int i = 0; i < lists.length; i++) {
                        // Each list is loaded in full by its summary id and saved under its old
                        // id, so list items keep their listId and only their item references are
                        // shifted.
                        ShoppingList list = appDb.getList(lists[i].id);
                        upgradeDb.saveList(list);
                        ListItem[] listItems = list.getItems();
                        for (int j = 0; j < listItems.length; j++) {
                            ListItem listItem = listItems[j];
                            int itemId = listItem.item.id;
                            if (itemId > 138) {
                                itemId += 1862;
                            }
                            upgradeDb.saveListItem(new ListItem(listItem.listId, itemsById.get(itemId), listItem.quantity, listItem.comment, listItem.checked));
                        }
                    }
                    // upgrade.db and the live database are closed before the one file is copied
                    // over the other.
                    upgradeDb.close();
                    appDb.close();
                    try {
                        // The migrated file is written over the live database file, found by
                        // appDb.databaseName in the same folder.
                        BasketDatabase.copyStream(new FileInputStream(importFile), new File(folder, appDb.databaseName));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    SharedPreferences prefs = appDb.context.getSharedPreferences(appDb.context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putInt(appDb.context.getString(R.string.db_version), 2);
                    prefsEditor.commit();
                }
                // A new handle is opened because appDb was closed before the copy. This also runs
                // when the stored version is not 1 and no migration happened.
                storage.database = new BasketDatabase(storage, this, "storage.db");
            }
        }
        // Must run after storage.database is assigned on every path, because readDefaults queries
        // it.
        readDefaults(storage);
        // With readAgain set to true, the XML defaults are read on every start, but only
        // preferences that have no value yet are filled in.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
    }

    /**
     * Loads the category and the unit with _id 1 into the storage defaults. This expects such a
     * row in both tables, because the cursors are read right after moveToFirst.
     */
    public static void readDefaults(StorageManager storage) {
        Cursor cursor = storage.database.getReadableDatabase().rawQuery("SELECT _id, name FROM categories WHERE _id = 1", null);
        cursor.moveToFirst();
        Category newCategory = new Category(cursor.getInt(0), cursor.getString(1));
        cursor.close();
        storage.defaultCategory = newCategory;
        cursor = storage.database.getReadableDatabase().rawQuery("SELECT _id, name, name_plural, abbreviation FROM units WHERE _id = 1", null);
        cursor.moveToFirst();
        Unit newUnit = new Unit(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
        cursor.close();
        storage.defaultUnit = newUnit;
    }
}
