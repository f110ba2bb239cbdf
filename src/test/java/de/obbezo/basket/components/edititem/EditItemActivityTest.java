/*
 * Tests the item edit screen. It opens the screen by tapping a row in the items list and saves a
 * new name, unit and category. It also checks that the old name is kept when the new one is too
 * long, and that the screen closes at once when the item is missing. Items are read back through
 * StorageManager's items keyed by id, and the main list is checked after the edit screen's result
 * is handed back. Each step is followed by a 100 ms idle of the main looper.
 */
package de.obbezo.basket.components.edititem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.*;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import de.obbezo.basket.*;
import de.obbezo.basket.components.main.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditItemActivityTest {

    @Test
    public void tappedItemOpensFilledInAndSaveStoresNameUnitAndCategory() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.navigation_items, 0);
        idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Row 1 of the items list holds Bananas, stored as item 2.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        // A down and an up at the row's centre, with the same timestamp, make a tap that the
        // recycler passes on to the row, starting the edit screen for a result.
        long down = SystemClock.uptimeMillis();
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        EditItemActivity edit =
                Robolectric.buildActivity(EditItemActivity.class, started.intent).setup().get();
        EditText name = edit.findViewById(R.id.name_input);
        Spinner units = edit.findViewById(R.id.units_spinner);
        Spinner categories = edit.findViewById(R.id.categories_spinner);
        assertEquals("Bananas", name.getText().toString());
        assertEquals("No unit", units.getSelectedItem().toString());
        assertEquals("Fruit & vegetables", categories.getSelectedItem().toString());

        name.setText("Plantains");
        select(units, "kilogram");
        select(categories, "Dairy");
        save(edit);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result is passed to the main activity by hand before its list reloads.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        Item item = StorageManager.instance.getItems().get(2);
        assertEquals("Plantains kilogram Dairy", item.name + " " + item.unit.name + " " + item.category.name);
        // After the edit, the Plantains row is expected at adapter position 6.
        row = list.findViewHolderForAdapterPosition(6).itemView;
        assertEquals("Plantains", ((TextView) row.findViewById(R.id.item_name)).getText());
    }

    @Test
    public void invalidNameKeepsOldNameButSavesChoices() {
        EditItemActivity edit = Robolectric.buildActivity(EditItemActivity.class,
                new Intent().putExtra("itemId", 4)).setup().get();
        ((EditText) edit.findViewById(R.id.name_input)).setText("x".repeat(31));
        select(edit.findViewById(R.id.units_spinner), "pack");
        save(edit);

        Item item = StorageManager.instance.getItems().get(4);
        assertEquals("Milk pack", item.name + " " + item.unit.name);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void missingOrUnknownItemClosesTheScreen() {
        // An intent without itemId and an id with no stored item both finish the screen with
        // RESULT_CANCELED.
        for (Intent intent : new Intent[]{new Intent(), new Intent().putExtra("itemId", 999)}) {
            EditItemActivity edit =
                    Robolectric.buildActivity(EditItemActivity.class, intent).setup().get();
            assertTrue(edit.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        }
    }

    /**
     * The last matching entry wins; with no match the spinner keeps its current selection.
     */
    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(name)) spinner.setSelection(i);
        }
    }

    /**
     * Runs the toolbar's save action and idles so its work completes.
     */
    private static void save(Activity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_save, 0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
