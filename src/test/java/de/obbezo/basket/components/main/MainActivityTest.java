/*
 * Robolectric tests for MainActivity's start-up and navigation. They cover first-start seeding of
 * preferences and the database, what survives a second launch, and the drawer swapping fragments
 * in fragment_container or starting settings and help. They also cover back-button handling with
 * an open drawer, recreation and the settings result, and the static and dynamic launcher
 * shortcuts. select() fires a drawer entry and idles. settledDrawerOpen() finishes the drawer's
 * slide before reading its state. assertSection() checks that the toolbar title equals the checked
 * entry's title, that the fragment has the given class and that the drawer is closed.
 */
package de.obbezo.basket.components.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static de.obbezo.basket.RowTouch.layout;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;

import de.obbezo.basket.BasketApp;
import de.obbezo.basket.Item;
import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.components.callbacks.GroupsFragment;
import de.obbezo.basket.components.categories.CategoriesFragment;
import de.obbezo.basket.components.createlist.CreateListActivity;
import de.obbezo.basket.components.helpfeedback.HelpFeedbackActivity;
import de.obbezo.basket.components.items.ItemsFragment;
import de.obbezo.basket.components.lists.ListsFragment;
import de.obbezo.basket.components.settings.SettingsActivity;
import de.obbezo.basket.components.showlist.ShowListActivity;
import de.obbezo.basket.components.units.UnitsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Cast to BasketApp so a test can call its onCreate again.
     */
    private final BasketApp app = (BasketApp) RuntimeEnvironment.getApplication();

    @Test
    public void firstStartShowsEmptyListsSection() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // After the first start, the named preferences hold is_first_start false and db_version 2,
        // and the database holds 10 preset items.
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.shared_preferences), 0);
        assertFalse(prefs.getBoolean(app.getString(R.string.is_first_start), true));
        assertEquals(2, prefs.getInt(app.getString(R.string.db_version), 0));
        assertEquals(10, StorageManager.instance.getItems().size());
        // A default item gets category id 1 and unit id 1.
        Item item = StorageManager.instance.addDefaultItem("Pears");
        assertEquals(1, item.category.id);
        assertEquals(1, item.unit.id);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        // First start also writes default preferences: keep screen on true, presets language "en".
        assertTrue(defaults.getBoolean(app.getString(R.string.preference_keep_screen_on), false));
        assertEquals("en", defaults.getString(app.getString(R.string.preference_presets_language), null));
        // With no lists yet, the lists section shows and its empty view is visible.
        assertSection(activity, R.id.navigation_lists, ListsFragment.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void secondLaunchKeepsListsAndChosenPreferences() {
        Robolectric.setupActivity(MainActivity.class);
        saveLists();
        String compact = app.getString(R.string.preference_compact_lists);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(compact, true).commit();

        // Running the application's onCreate again stands in for a second launch. The lists and
        // the compact preference set after the first start must both still be there.
        app.onCreate();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        RecyclerView lists = layout(activity);
        // Two rows in name order, Bakery then Market, with the empty view gone.
        assertEquals(2, lists.getChildCount());
        assertEquals("Bakery", nameOfRow(lists, 0));
        assertEquals("Market", nameOfRow(lists, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(compact, false));
    }

    @Test
    public void drawerEntriesShowSectionsAndOpenScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(activity);

        // Visits the five sections in turn, reopening the drawer without animation each time, so
        // assertSection also proves each selection closes it. Index 1, the items section, must
        // list 10 rows.
        int[] ids = {R.id.navigation_groups, R.id.navigation_items, R.id.navigation_categories,
                R.id.navigation_units, R.id.navigation_lists};
        Class<?>[] sections = {GroupsFragment.class, ItemsFragment.class, CategoriesFragment.class,
                UnitsFragment.class, ListsFragment.class};
        for (int i = 0; i < ids.length; i++) {
            drawer(activity).openDrawer(GravityCompat.START, false);
            select(activity, ids[i]);
            assertSection(activity, ids[i], sections[i]);
            if (i == 1) {
                assertEquals(10, layout(activity).getAdapter().getItemCount());
            }
        }

        // Settings starts for a result with request code 0. Help starts as a plain activity.
        select(activity, R.id.navigation_settings);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(0, settings.requestCode);
        assertFalse(Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup().get().isFinishing());
        // Clears the settings intent so getNextStartedActivity returns the help one.
        shadow.clearNextStartedActivities();
        select(activity, R.id.navigation_help_feedback);
        Intent help = shadow.getNextStartedActivity();
        assertEquals(HelpFeedbackActivity.class.getName(), help.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(HelpFeedbackActivity.class, help).setup().get().isFinishing());
        // Opening settings or help leaves the lists section shown.
        assertSection(activity, R.id.navigation_lists, ListsFragment.class);
    }

    @Test
    public void backClosesOpenDrawerBeforeLeaving() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's navigation icon is its ImageButton child; clicking it opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(settledDrawerOpen(activity));

        // The first back closes the drawer and keeps the activity; only the second back finishes
        // it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(settledDrawerOpen(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sectionSurvivesRecreationAndIsRebuiltOnlyBySettingsResultOne() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        select(controller.get(), R.id.navigation_units);
        // Recreation keeps the units section that was selected.
        MainActivity activity = controller.recreate().get();
        assertSection(activity, R.id.navigation_units, UnitsFragment.class);

        Fragment shown = section(activity);
        // Selecting the section already shown keeps the same fragment instance.
        select(activity, R.id.navigation_units);
        assertSame(shown, section(activity));
        select(activity, R.id.navigation_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A settings result of 0 leaves the fragment alone. A result of 1 replaces it with a new
        // UnitsFragment.
        shadowOf(activity).receiveResult(settings, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, section(activity));
        shadowOf(activity).receiveResult(settings, 1, null);
        assertSection(activity, R.id.navigation_units, UnitsFragment.class);
        assertNotSame(shown, section(activity));
    }

    @Test
    public void staticShortcutOpensCreateList() throws Exception {
        XmlResourceParser xml = app.getResources().getXml(R.xml.shortcuts);
        // Skips ahead to the first intent element in the shortcuts XML. Its android:action,
        // targetPackage and targetClass rebuild the launcher's intent.
        while (!"intent".equals(xml.getName())) {
            xml.next();
        }
        String ns = "http://schemas.android.com/apk/res/android";
        Intent shortcut = new Intent(xml.getAttributeValue(ns, "action")).setClassName(
                xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shortcut).setup();
        // Launched from the static shortcut, MainActivity starts CreateListActivity at once, with
        // noAnimation set to true.
        Intent create = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CreateListActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(create.getBooleanExtra("noAnimation", false));
        CreateListActivity screen = Robolectric.buildActivity(CreateListActivity.class, create).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.root_view).getVisibility());
        // Pausing and resuming must not start CreateListActivity a second time.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void dynamicShortcutOpensTheListLastShown() {
        saveLists();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Tapping the second row, Market with id 2, starts ShowListActivity. Building that screen
        // must leave exactly one dynamic shortcut.
        layout(activity).getChildAt(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        Robolectric.buildActivity(ShowListActivity.class, open).setup();

        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        Intent shortcut = shortcuts.getDynamicShortcuts().get(0).getIntent();
        // Launching MainActivity with the shortcut's intent forwards to ShowListActivity for list
        // 2, whose title is Market.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        Intent show = shadowOf(launched).getNextStartedActivity();
        assertEquals(ShowListActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(2, show.getIntExtra("id", 0));
        assertEquals("Market", Robolectric.buildActivity(ShowListActivity.class, show).setup().get().getTitle().toString());

        // The same intent without its "id" extra starts nothing.
        Intent withoutId = new Intent(shortcut);
        withoutId.removeExtra("id");
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class, withoutId).setup().get()).getNextStartedActivity());
    }

    private void saveLists() {
        StorageManager storage = StorageManager.instance;
        storage.saveList(new ShoppingList(1, "Bakery", 0xffff9800, true));
        storage.saveList(new ShoppingList(2, "Market", 0xff2196f3, true));
    }

    private void select(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DrawerLayout drawer(MainActivity activity) {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** Runs the drawer's slide to its end, as the frames drawn meanwhile would. */
    private boolean settledDrawerOpen(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The clock was moved a second on first, so the drawer's scroller is past its end when
        // computeScroll steps it.
        drawer(activity).computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        return drawer(activity).isDrawerOpen(GravityCompat.START);
    }

    private Fragment section(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void assertSection(MainActivity activity, int id, Class<?> fragment) {
        // Read first, so the drawer has settled before the other checks run.
        boolean drawerOpen = settledDrawerOpen(activity);
        MenuItem entry = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().findItem(id);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(entry.getTitle().toString(), toolbar.getTitle().toString());
        assertTrue(entry.isChecked());
        assertEquals(fragment, section(activity).getClass());
        assertFalse(drawerOpen);
    }

    private static String nameOfRow(RecyclerView lists, int row) {
        // getChildAt follows on-screen child order, which after a fresh layout matches adapter
        // positions from the top.
        return ((TextView) lists.getChildAt(row).findViewById(R.id.list_item_name)).getText().toString();
    }
}
