/*
 * A background task that rewrites the names of bundled categories, units and items in the user's
 * database from a fresh copy of the bundled database. It sets the requested locale, copies the
 * bundled storage resource to temp.db, and overwrites only the rows whose ids exist in both
 * databases. After that it resets the storage defaults to id 1, closes and deletes temp.db, and
 * builds the Resources again with the saved configuration. When it finishes, the listener is told
 * on the UI thread.
 */
package de.obbezo.basket;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.SparseArray;

import de.obbezo.basket.ui.Listener;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class LanguageSwitchTask extends AsyncTask<String, Void, Void> {
    final Listener listener;
    final StorageManager storage;

    public LanguageSwitchTask(StorageManager storage, Listener listener) {
        this.storage = storage;
        this.listener = listener;
    }

    @Override
    protected final Void doInBackground(String... args) {
        // Only "en" and "de" change the locale. Any other code leaves the copied configuration as
        // it was.
        String language = args[0];
        Resources standard = storage.context.getResources();
        Configuration standardConf = standard.getConfiguration();
        Configuration useConf = new Configuration(standardConf);
        switch (language) {
            case "en":
                useConf.locale = Locale.ENGLISH;
                break;
            case "de":
                useConf.locale = Locale.GERMAN;
                break;
        }
        // Switches the locale while the bundled database is read
        new Resources(standard.getAssets(), standard.getDisplayMetrics(), useConf);
        File dataDirectory = BasketDatabase.getDatabaseDirectory(storage.context);
        File databaseFile = new File(dataDirectory, "temp.db");
        if (!databaseFile.exists()) {
            try {
                databaseFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // The bundled storage resource overwrites temp.db, so a file left from an earlier run
            // never affects the result.
            BasketDatabase.copyStream(storage.context.getResources().openRawResource(R.raw.storage), databaseFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        BasketDatabase temp = new BasketDatabase(StorageManager.instance, storage.context, "temp.db");
        SparseArray<Category> newCategories = temp.loadCategoryCache();
        SparseArray<Category> oldCategories = storage.database.loadCategoryCache();
        for (int i = 0; i < newCategories.size(); i++) {
            Category category = newCategories.valueAt(i);
            // Only ids already in the user's database are saved again, so these rows take the new
            // names and user-created entries are left alone.
            if (oldCategories.indexOfKey(category.id) >= 0) {
                storage.database.saveCategory(category);
            }
        }
        // The defaults come from temp's id 1 entries, so they carry the new names.
        storage.defaultCategory = newCategories.get(1);
        SparseArray<Unit> newUnits = temp.loadUnitCache();
        SparseArray<Unit> oldUnits = storage.database.loadUnitCache();
        for (int i = 0; i < newUnits.size(); i++) {
            Unit unit = newUnits.valueAt(i);
            if (oldUnits.indexOfKey(unit.id) >= 0) {
                storage.database.saveUnit(unit);
            }
        }
        storage.defaultUnit = newUnits.get(1);
        Item[] newItems = temp.getItems();
        SparseArray<Item> oldItems = storage.database.getItemMap();
        for (int i = 0; i < newItems.length; i++) {
            Item newItem = newItems[i];
            Item oldItem = oldItems.get(newItem.id);
            if (oldItem != null) {
                // The new name is taken from the bundled copy, but the category and unit stay the
                // ones the user chose.
                storage.database.saveItem(new Item(newItem.id, newItem.name, oldItem.category, oldItem.unit));
            }
        }
        // temp is closed before its file is deleted.
        temp.close();
        databaseFile.delete();
        // The Resources are built again with the configuration saved before the switch.
        new Resources(standard.getAssets(), standard.getDisplayMetrics(), standardConf);
        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        super.onPostExecute(result);
        // onPostExecute runs on the main thread, so the listener can update the UI.
        this.listener.onChanged();
    }
}
