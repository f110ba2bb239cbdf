/*
 * Robolectric tests drive the settings screen, which is opened from the main screen's navigation
 * drawer. They check the preset language switch, the database export through a share chooser, and
 * the import from a picked file or content URI. Results are read back through StorageManager and
 * raw SQL. startApp sends AsyncTask work to a paused executor, so a test decides when background
 * work runs: tapLanguage leaves the switch queued and finishLanguageSwitch runs it. openSettings
 * records the intent it used so that an import's result can be handed back to the main screen.
 */
package de.obbezo.basket.components.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.obbezo.basket.Category;
import de.obbezo.basket.Item;
import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.components.main.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Holds queued AsyncTask work until runAll; startApp installs it and finishLanguageSwitch
     * drains it, so the loading state between the two can be observed.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private MainActivity main;
    /**
     * Set by openSettings; the import test needs it to deliver the settings result to MainActivity
     * through receiveResult.
     */
    private Intent settingsIntent;
    private StorageManager storage;

    @Before
    public void startApp() {
        // Installed before any activity is built, so background work started while the screens are
        // set up lands on the paused executor too.
        ShadowPausedAsyncTask.overrideExecutor(background);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Read after MainActivity is set up; every test talks to this one instance and its
        // database.
        storage = StorageManager.instance;
        // Lists 1 and 2 are the baseline that later asserts count (two lists) and order by _id
        // ("Weekly" first).
        storage.database.saveList(new ShoppingList(1, "Weekly", 0, true));
        storage.database.saveList(new ShoppingList(2, "Party", 0, false));
    }

    @Test
    public void presetLanguageSwitchRenamesBundledRowsOnly() {
        // A user-made category, expected to keep its name through both language switches.
        Category spices = storage.addCategory("Spices");
        // Item 1 is a bundled row but is stored here with the user category and unit 2, so the
        // switch must rename it without touching those links.
        storage.database.saveItem(new Item(1, "Apples", spices, storage.getUnitsById().get(2)));
        SettingsActivity settings = openSettings();

        // Dialog index 1 selects German and index 0 (used further down) selects English.
        chooseLanguage(settings, 1);
        // Category 1 is the bundled default, so it is renamed in the table and in the cached
        // storage.defaultCategory.
        assertEquals("Keine Kategorie", categoryName(1));
        assertEquals("Keine Kategorie", storage.defaultCategory.name);
        assertEquals("Spices", categoryName(spices.id));
        Item apples = storage.getItems().get(1);
        assertEquals("Äpfel", apples.name);
        assertEquals(spices.id, apples.category.id);
        assertEquals(2, apples.unit.id);
        assertEquals("Liter", storage.getUnitsById().get(2).name);
        assertEquals(settings.getString(R.string.preferences_defaults_language_summary, "Deutsch"),
                languagePreference(settings).getSummary().toString());
        // RESULT_FIRST_USER is the code the screen leaves for its caller after a change; the
        // import test relies on the same code.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(settings).getResultCode());

        chooseLanguage(settings, 0);
        assertEquals("No category", categoryName(1));
        assertEquals("Apples", storage.getItems().get(1).name);
        assertEquals("Spices", categoryName(spices.id));
    }

    /**
     * Between tapLanguage and finishLanguageSwitch the switch is still queued, so back must not
     * finish the screen.
     */
    @Test
    public void backIsIgnoredWhileTheLanguageChanges() {
        SettingsActivity settings = openSettings();
        tapLanguage(settings, 1);
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        finishLanguageSwitch(settings);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void exportSharesACopyOfTheCurrentDatabase() throws Exception {
        SettingsActivity settings = openSettings();
        clickPreference(settings, fragment(settings).findPreference("preference_backup_export"));
        // The export starts a chooser that wraps an ACTION_SEND intent; the stream is a content
        // URI from the app's own provider.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/octet-stream", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.example.basket", stream.getAuthority());

        // SQLiteDatabase opens only file paths, so the shared stream is first copied into the
        // cache directory.
        File copy = new File(settings.getCacheDir(), "shared.db");
        InputStream in = settings.getContentResolver().openInputStream(stream);
        Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT name FROM lists ORDER BY _id", null);
        // Both lists from startApp must be in the copy, and ordering by _id puts "Weekly" (id 1)
        // first.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Weekly", cursor.getString(0));
        cursor.close();
        db.close();
    }

    @Test
    public void importReplacesTheDatabaseAndTheListsScreenShowsIt() throws Exception {
        // Taken before list 3 is saved, so a successful import must make "Camping" disappear.
        File backup = backupOfCurrentDatabase();
        storage.database.saveList(new ShoppingList(3, "Camping", 0, true));
        SettingsActivity settings = openSettings();

        Intent picker = pickFile(settings, backup);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertNull(storage.database.getList(3));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(settings).getResultCode());

        // Robolectric does not pass results between activities, so the settings result code is
        // handed to MainActivity by hand.
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lists = main.findViewById(R.id.recycler_view);
        // Measure and layout make the RecyclerView create its rows; without them getChildAt(0)
        // returns null.
        lists.measure(0, 0);
        lists.layout(0, 0, 1000, 2000);
        assertEquals(2, lists.getAdapter().getItemCount());
        // Two lists remain, with "Party" in the first row ahead of "Weekly".
        assertEquals("Party", ((TextView) lists.getChildAt(0).findViewById(R.id.list_item_name)).getText().toString());
    }

    @Test
    public void importOfAGermanBackupSelectsGerman() throws Exception {
        // The backup holds the German default name; the English name is written back afterwards,
        // so only the import can bring German back.
        storage.database.saveCategory(new Category(1, "Keine Kategorie"));
        File backup = backupOfCurrentDatabase();
        storage.database.saveCategory(new Category(1, "No category"));
        SettingsActivity settings = openSettings();

        pickFile(settings, backup);
        assertEquals("Keine Kategorie", categoryName(1));
        // The import must set the language preference to "de" to match the restored data, and
        // update its summary.
        assertEquals("de", ((ListPreference) languagePreference(settings)).getValue());
        assertEquals(settings.getString(R.string.preferences_defaults_language_summary, "Deutsch"),
                languagePreference(settings).getSummary().toString());
    }

    @Test
    public void importReadsRestoredCategoriesAndDefaultsAfresh() throws Exception {
        storage.getItems(); // fills the category cache, as the Items screen does
        File backup = backupOfCurrentDatabase();
        // The backup is edited directly: category 2001 is added, item 4 is moved to it, and the
        // default category is renamed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO categories (_id, name) VALUES (?, ?)", new Object[]{2001, "Plant-based"});
        db.execSQL("UPDATE items SET category_id = ? WHERE _id = ?", new Object[]{2001, 4});
        db.execSQL("UPDATE categories SET name = ? WHERE _id = ?", new Object[]{"Keine Kategorie", 1});
        db.close();

        pickFile(openSettings(), backup);
        assertEquals("Plant-based", storage.getItems().get(4).category.name);
        assertEquals("Keine Kategorie", storage.defaultCategory.name);
    }

    @Test
    public void invalidOrCancelledPickChangesNothing() throws Exception {
        SettingsActivity settings = openSettings();
        File text = new File(settings.getCacheDir(), "notes.txt");
        // Plain text that is not a database, to provoke the invalid-backup toast.
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("milk, bread, apples".getBytes("UTF-8"));
        }
        pickFile(settings, text);
        assertEquals(settings.getString(R.string.backup_invalid), ShadowToast.getTextOfLatestToast());
        // List 1 still has its name and there are still two lists, so the failed import left the
        // database untouched.
        assertEquals("Weekly", storage.database.getList(1).name);
        assertEquals(2, storage.database.getListSummaries().length);

        // Clears the earlier toast so the null check below shows that a cancelled pick raises
        // none.
        ShadowToast.reset();
        clickPreference(settings, importPreference(settings));
        // A cancelled picker returns no data Intent, which must be ignored quietly.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(2, storage.database.getListSummaries().length);
    }

    @Test
    public void importThatFailsMidwayShowsInvalidAndKeepsTheDatabase() throws Exception {
        // Bytes of a valid backup, taken before "Camping" is saved; the provider serves them cut
        // short.
        byte[] backup = Files.readAllBytes(backupOfCurrentDatabase().toPath());
        storage.database.saveList(new ShoppingList(3, "Camping", 0, true));
        // The app that provides the backup sends all but its last kilobyte, then reports an error
        Files.write(new File(main.getCacheDir(), "part.db").toPath(),
                Arrays.copyOf(backup, backup.length - 1024));
        // Registers FailingProvider under the authority of the URI picked below, so opening that
        // URI reaches openFile here.
        Robolectric.setupContentProvider(FailingProvider.class, "com.example.cloud");
        SettingsActivity settings = openSettings();

        pick(settings, Uri.parse("content://com.example.cloud/backup.db"));
        assertEquals(settings.getString(R.string.backup_invalid), ShadowToast.getTextOfLatestToast());
        // "Camping" was saved after the backup was taken, so it is still there only if the
        // database was not replaced.
        assertEquals("Camping", storage.database.getList(3).name);
    }

    /**
     * Serves part.db through a descriptor that reports it can detect errors, while checkError
     * throws IOException on every call.
     */
    public static class FailingProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The test writes part.db into main's cache directory; this reads it from the provider
            // context's cache directory, which the test expects to be the same.
            File part = new File(getContext().getCacheDir(), "part.db");
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(part, ParcelFileDescriptor.MODE_READ_ONLY)) {
                @Override
                public boolean canDetectErrors() {
                    return true;
                }

                @Override
                public void checkError() throws IOException {
                    throw new IOException("connection lost");
                }
            };
        }

        /**
         * onCreate returns true so the provider counts as started; the remaining operations are
         * not used by these tests.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Opens settings the way a user does: the drawer item starts the screen for a result, and the
     * captured intent is used to build SettingsActivity.
     */
    private SettingsActivity openSettings() {
        NavigationView navigation = main.findViewById(R.id.navigation);
        navigation.getMenu().performIdentifierAction(R.id.navigation_settings, 0);
        settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // Runs work the new screen posted to the main looper, so preferences and summaries are
        // ready for assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private Intent pickFile(SettingsActivity settings, File file) {
        return pick(settings, Uri.fromFile(file));
    }

    /**
     * Clicks Import, answers its picker with RESULT_OK and the URI as data, and idles so the
     * result is handled before returning the picker intent.
     */
    private Intent pick(SettingsActivity settings, Uri uri) {
        clickPreference(settings, importPreference(settings));
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private File backupOfCurrentDatabase() throws Exception {
        File backup = new File(main.getCacheDir(), "backup.db");
        // A raw copy of storage.db at this moment; rows saved afterwards are missing from the
        // backup.
        Files.copy(main.getDatabasePath("storage.db").toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return backup;
    }

    private void chooseLanguage(SettingsActivity settings, int index) {
        tapLanguage(settings, index);
        finishLanguageSwitch(settings);
    }

    /** Taps the entry in the language dialog; the switch then waits on the background executor. */
    private static void tapLanguage(SettingsActivity settings, int index) {
        clickPreference(settings, languagePreference(settings));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
        // loading is true here because the switch is queued on the paused executor.
        assertTrue(settings.loading);
    }

    private void finishLanguageSwitch(SettingsActivity settings) {
        // runAll runs the queued background part of the switch; the idle afterwards runs what it
        // hands back to the main thread, after which loading is false.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.loading);
    }

    private String categoryName(int id) {
        // Queries the table directly, bypassing the StorageManager caches. With no row for the id,
        // getString throws instead of returning null.
        Cursor cursor = storage.database.getReadableDatabase().rawQuery(
                "SELECT name FROM categories WHERE _id = ?", new String[]{Integer.toString(id)});
        cursor.moveToFirst();
        String name = cursor.getString(0);
        cursor.close();
        return name;
    }

    private static SettingsFragment fragment(SettingsActivity settings) {
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Preference languagePreference(SettingsActivity settings) {
        return fragment(settings).findPreference("preference_presets_language");
    }

    private static Preference importPreference(SettingsActivity settings) {
        return fragment(settings).findPreference("preference_backup_import");
    }

    /** Taps the preference's row in the settings list. */
    private static void clickPreference(SettingsActivity settings, Preference preference) {
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity, since the adapter's items are the Preference objects
            // themselves.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No row holds the preference, for example when the fragment does not show that key.
        throw new AssertionError("no row for " + preference.getKey());
    }
}
