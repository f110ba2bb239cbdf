/*
 * Opens an SQLite database that must already contain its tables, and records once whether the
 * expected schema can be written to. The constructor runs checkSchema straight away and stores its
 * result in schemaValid. onCreate and onUpgrade do nothing, so tables are never created or
 * migrated here. A database without them fails the check.
 */
package de.obbezo.basket;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class BasketDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set once in the constructor; true only if every insert and delete in checkSchema ran without
     * an exception.
     */
    final boolean schemaValid;

    public BasketDatabaseHelper(Context context, String dbName) {
        // Version 1 with no cursor factory; because onCreate is empty, a newly created database
        // file has no tables.
        super(context, dbName, null, 1);
        this.schemaValid = checkSchema();
    }

    // Inserts and removes a test row in every table; succeeds only if the expected schema is present
    private boolean checkSchema() {
        boolean success;
        // Opening here is what triggers onCreate or onUpgrade when needed, and both leave the
        // database unchanged.
        SQLiteDatabase db = getWritableDatabase();
        // A failed insert rolls back the check rows inserted before it.
        db.beginTransaction();
        try {
            db.execSQL("INSERT INTO lists (name, color, group_by_categories) VALUES('check', '0', '1')");
            db.execSQL("INSERT INTO groups (name, group_by_categories) VALUES('check', '1')");
            db.execSQL("INSERT INTO items (name, category_id, unit_id) VALUES('check', '1', '1')");
            db.execSQL("INSERT INTO categories (name) VALUES('check')");
            db.execSQL("INSERT INTO units (name, name_plural, abbreviation) VALUES('check', 'checks', 'chk')");
            // The link rows point at the highest _id in lists, groups and items, which the check
            // rows just inserted are expected to hold.
            db.execSQL("INSERT INTO list_items (list_id, item_id, quantity, comment, checked) VALUES((SELECT max(_id) FROM lists), (SELECT max(_id) FROM items), 0, 'check', 0)");
            db.execSQL("INSERT INTO group_items (group_id, item_id, quantity, comment) VALUES((SELECT max(_id) FROM groups), (SELECT max(_id) FROM items), 0, 'check')");
            // Link rows are deleted before the list, group and item rows they refer to, and each
            // delete again targets the highest _id.
            db.execSQL("DELETE FROM group_items WHERE group_id = (SELECT max(_id) FROM groups) AND item_id = (SELECT max(_id) FROM items)");
            db.execSQL("DELETE FROM list_items WHERE list_id = (SELECT max(_id) FROM lists) AND item_id = (SELECT max(_id) FROM items)");
            db.execSQL("DELETE FROM units WHERE _id = (SELECT max(_id) FROM units)");
            db.execSQL("DELETE FROM categories WHERE _id = (SELECT max(_id) FROM categories)");
            db.execSQL("DELETE FROM items WHERE _id = (SELECT max(_id) FROM items)");
            db.execSQL("DELETE FROM groups WHERE _id = (SELECT max(_id) FROM groups)");
            db.execSQL("DELETE FROM lists WHERE _id = (SELECT max(_id) FROM lists)");
            success = true;
            // Marks the transaction for commit; any exception above skips this line, so
            // endTransaction rolls the test rows back instead.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any exception, such as a missing table or column, makes the check fail rather than
            // propagate to the caller.
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // don't create tables
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing to upgrade
    }
}
