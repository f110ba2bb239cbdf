/*
 * Robolectric tests that launching the app over a version-1 install upgrades its database.
 * installVersionOne writes the old schema, rows and preferences, app.onCreate runs the launch, and
 * the assertions read the result through StorageManager.instance and the main screen. Both tests
 * expect db_version 2 afterwards and list 7 to keep both entries. They differ in the stored
 * version key and in which old ids are expected to move to 2001 and above.
 */
package de.obbezo.basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.obbezo.basket.RowTouch.layout;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import de.obbezo.basket.components.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasketAppTest {

    private final BasketApp app = (BasketApp) RuntimeEnvironment.getApplication();

    @Test
    public void versionOneDatabaseIsUpgradedOnLaunch() {
        // Entry {26, 139} gives item 139 with category 26 and unit 22 (26 - 4), and entry {1, 140}
        // gives item 140 with category 1 and unit 1. The assertions expect category 26, unit 22
        // and item 139 at id 2001, and item 140 at 2002, still in category 1.
        installVersionOne(1, new Object[][]{{26, 139}, {1, 140}});
        app.onCreate();

        assertEquals(2, prefs().getInt(app.getString(R.string.db_version), 0));
        StorageManager storage = StorageManager.instance;
        assertEquals("Snacks 26", storage.database.getCategoryCache().get(2001).name);
        assertEquals("Crate 22", storage.getUnitsById().get(2001).name);
        Item moved = storage.getItems().get(2001);
        assertEquals("Item 139", moved.name);
        assertEquals(2001, moved.category.id);
        assertEquals(2001, moved.unit.id);
        assertEquals(1, storage.getItems().get(2002).category.id);
        assertEquals(2, storage.getList(7).items.size());

        // Storing a group goes through the groups tables, which the version-1 schema does not
        // have; the groups screen below is expected to show this one group.
        storage.addGroup("Weekly");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView lists = layout(activity);
        assertEquals(1, lists.getChildCount());
        assertEquals("Old list", ((TextView) lists.getChildAt(0).findViewById(R.id.list_item_name)).getText().toString());
        String description = ((TextView) lists.getChildAt(0).findViewById(R.id.list_item_description)).getText().toString();
        // Each item was stored with quantity 2000 in list 7, and the description is expected to
        // begin with the total of 2 items.
        assertTrue(description.startsWith(app.getResources().getQuantityString(R.plurals.list_items_total, 2, 2)));
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.navigation_groups, 0);
        assertEquals(1, layout(activity).getAdapter().getItemCount());
    }

    @Test
    public void installWithoutVersionKeyIsUpgradedAndBundledIdsStay() {
        // With version key -1 no db_version preference is written, and the entries give categories
        // 25 and 26 with units 21 and 22.
        installVersionOne(-1, new Object[][]{{25, 138}, {26, 139}});
        app.onCreate();

        assertEquals(2, prefs().getInt(app.getString(R.string.db_version), 0));
        StorageManager storage = StorageManager.instance;
        // Category 25, unit 21 and item 138 keep their ids, while item 139 with category 26 is
        // expected at 2001 with its category moved to 2001 as well.
        assertEquals("Snacks 25", storage.database.getCategoryCache().get(25).name);
        assertEquals("Crate 21", storage.getUnitsById().get(21).name);
        assertEquals(25, storage.getItems().get(138).category.id);
        assertEquals(2001, storage.getItems().get(2001).category.id);
        assertEquals(2, storage.getList(7).items.size());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.shared_preferences), 0);
    }

    /**
     * Replaces the database of the first start with one of version 1 (no groups tables) holding
     * list 7 with one item per {categoryId, itemId} pair (unit = categoryId - 4), and writes the
     * preferences of such an install; versionKey -1 leaves the version key out.
     */
    private void installVersionOne(int versionKey, Object[][] entries) {
        // The database StorageManager opened on the first start is closed before its file is
        // deleted and rebuilt.
        StorageManager.instance.database.close();
        app.deleteDatabase("storage.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("storage.db"), null);
        db.execSQL("CREATE TABLE categories(_id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE units(_id INTEGER PRIMARY KEY, name TEXT NOT NULL, name_plural TEXT NOT NULL DEFAULT '', abbreviation TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE items(_id INTEGER PRIMARY KEY, name TEXT NOT NULL, category_id INTEGER NOT NULL DEFAULT 1, unit_id INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE lists(_id INTEGER PRIMARY KEY, name TEXT NOT NULL, color INTEGER NOT NULL, group_by_categories INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE list_items(list_id INTEGER NOT NULL, item_id INTEGER NOT NULL, quantity INTEGER NOT NULL DEFAULT 0, comment TEXT NOT NULL DEFAULT '', checked INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (list_id, item_id))");
        db.execSQL("INSERT INTO categories VALUES (?, ?)", new Object[]{1, "No category"});
        db.execSQL("INSERT INTO units VALUES (?, ?, ?, ?)", new Object[]{1, "No unit", "", ""});
        db.execSQL("INSERT INTO lists VALUES (?, ?, ?, ?)", new Object[]{7, "Old list", 0xff0000ff, 1});
        for (Object[] entry : entries) {
            int category = (Integer) entry[0];
            // Category 1 pairs with unit 1, and any other category c with unit c - 4, so 26 gives
            // 22.
            int unit = category == 1 ? 1 : category - 4;
            // INSERT OR IGNORE lets two entries share a category or unit without a primary-key
            // failure.
            db.execSQL("INSERT OR IGNORE INTO categories VALUES (?, ?)", new Object[]{category, "Snacks " + category});
            db.execSQL("INSERT OR IGNORE INTO units VALUES (?, ?, ?, ?)", new Object[]{unit, "Crate " + unit, "Crates", ""});
            db.execSQL("INSERT INTO items VALUES (?, ?, ?, ?)", new Object[]{entry[1], "Item " + entry[1], category, unit});
            db.execSQL("INSERT INTO list_items VALUES (?, ?, ?, ?, ?)", new Object[]{7, entry[1], 2000, "", 0});
        }
        // setVersion writes SQLite's user_version, which SQLiteOpenHelper compares with its own
        // version to decide whether to upgrade on the next open.
        db.setVersion(1);
        db.close();
        // Clearing drops anything the first start wrote, and is_first_start false matches an
        // install that has run before.
        SharedPreferences.Editor editor = prefs().edit().clear()
                .putBoolean(app.getString(R.string.is_first_start), false);
        if (versionKey != -1) {
            editor.putInt(app.getString(R.string.db_version), versionKey);
        }
        editor.commit();
    }
}
