/*
 * Drives the categories screen of the main activity end to end under Robolectric. It creates,
 * renames and deletes categories through the FAB dialog and row touches, then checks both the
 * adapter's names and the stored database. Helpers open the screen, join the adapter's names with
 * commas, fill the latest dialog and press its positive button, and advance the paused main
 * looper. Each UI step is followed by an idle so posted work has run before the next assertion.
 */
package de.obbezo.basket.components.categories;

import static org.junit.Assert.*;
import static de.obbezo.basket.RowTouch.touch;
import static org.robolectric.Shadows.shadowOf;

import android.os.*;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import de.obbezo.basket.*;
import de.obbezo.basket.components.main.MainActivity;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoriesFragmentTest {

    @Test
    public void createRenameAndDeleteWithUndoIgnoringBlankNames() throws Exception {
        MainActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals("Bakery, Dairy, Drinks, Fruit & vegetables", names(list));

        activity.findViewById(R.id.fab).performClick();
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        fill("  ");
        activity.findViewById(R.id.fab).performClick();
        // The blank name submitted just before adds no category: after this, Snacks is the only
        // new entry, five names in all.
        fill("Snacks");
        touch(list, 1, 0, false);
        assertEquals("Dairy", ((EditText) dialog().findViewById(R.id.category_name)).getText().toString());
        fill(" ");
        assertTrue(names(list).contains("Dairy"));
        touch(list, 1, 0, false);
        // The name is stored trimmed, and the renamed Dairy entry keeps its place and its id 3 in
        // the category cache.
        fill(" Cheese counter ");
        assertEquals("Bakery, Cheese counter, Drinks, Fruit & vegetables, Snacks", names(list));
        assertEquals("Cheese counter", StorageManager.instance.database.getCategoryCache().get(3).name);

        touch(list, 0, 0, true);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(100);
        // After the snackbar's undo action the list again holds all five rows.
        assertEquals(5, list.getAdapter().getItemCount());
        // Rows 0 and 4, Bakery and Snacks, are touched before the delete action, and both drop out
        // of the list at once.
        touch(list, 0, 1000, false);
        touch(list, 4, 0, false);
        activity.findViewById(R.id.action_delete_category).performClick();
        idle(1000);
        assertEquals("Cheese counter, Drinks, Fruit & vegetables", names(list));
        // Waits in real time past the snackbar duration plus a 2000 ms margin, then runs whatever
        // the main looper has due before reading the database.
        Thread.sleep(activity.getResources().getInteger(R.integer.snackbar_duration) + 2000);
        idle(0);
        assertEquals(4, StorageManager.instance.database.getCategories().length);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick(); // written: nothing comes back
        assertEquals("Cheese counter, Drinks, Fruit & vegetables", names(list));
        assertEquals(1, StorageManager.instance.getItems().get(7).category.id);
    }

    /**
     * Starts MainActivity and switches the navigation drawer to the categories screen, idling 100
     * ms so the fragment is shown.
     */
    private static MainActivity open() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.navigation_categories, 0);
        idle(100);
        return activity;
    }

    /**
     * Reads names from the adapter's backing list up to its item count, so rows outside the
     * visible area count too, e.g. "Cheese counter, Drinks, Fruit & vegetables".
     */
    private static String names(RecyclerView list) {
        CategoriesAdapter adapter = (CategoriesAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.categories.get(i).name);
        return String.join(", ", names);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the most recent dialog's name field and presses its positive button, so a dialog
     * must have been opened just before.
     */
    private static void fill(String name) {
        ((EditText) dialog().findViewById(R.id.category_name)).setText(name);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /**
     * Advances the paused main looper's clock by the given time and runs the tasks that fall due;
     * idle(0) runs only what is due now.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
