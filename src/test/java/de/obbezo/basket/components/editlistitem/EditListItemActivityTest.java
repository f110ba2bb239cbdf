/*
 * Robolectric tests for the screen that edits one list entry. Each test opens it on the Milk entry
 * of list 1, types a name and a quantity, saves through the menu, and reads back what
 * StorageManager.instance holds. The shared StorageManager carries state between calls: edit()
 * seeds the list only once, so a later edit() in the same test starts from what an earlier save
 * wrote. create() drives the dialogs behind the + buttons, and milk() reads back the saved entry.
 */
package de.obbezo.basket.components.editlistitem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import de.obbezo.basket.ListItem;
import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditListItemActivityTest {

    /**
     * Each value is used twice: as a position in getItems() when seeding, and as the item id
     * passed in the intent and to findItem.
     */
    private static final int MILK = 4, BREAD = 7;

    /** Edits Milk (2 l, "cold") on a list that also holds Bread, typing the given name and quantity. */
    private static EditListItemActivity edit(String name, String quantity) {
        StorageManager s = StorageManager.instance;
        // Seeds only when list 1 is absent. The third edit() in the first test therefore finds
        // Milk still at 2 and "cold" from the seed, with nothing overwritten by the failed or
        // no-op saves before it.
        if (s.getList(1) == null) {
            ShoppingList list = new ShoppingList(1, "Food", 0xFF3F51B5, true);
            s.saveList(list);
            s.saveListItem(list.addItem(s.getItems().get(MILK), 2, false, "cold"));
            // Bread gets quantity -1, the value a blank quantity is later shown to save as.
            s.saveListItem(list.addItem(s.getItems().get(BREAD), -1, false, ""));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditListItemActivity.class)
            .putExtra("listId", 1).putExtra("itemId", MILK);
        // setup() runs the activity through create, start and resume, so the inputs exist before
        // text is typed into them.
        EditListItemActivity a = Robolectric.buildActivity(EditListItemActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.name_input)).setText(name);
        ((EditText) a.findViewById(R.id.quantity_input)).setText(quantity);
        return a;
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as a dialog being shown or a click
        // handler's posted work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a create dialog with its + button, types the name and clicks Create. */
    private static AlertDialog create(Activity a, int button, int input, String name) {
        a.findViewById(button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button starts disabled while the name input is still empty.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(input)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after the click so the new unit or category reaches the spinner before the caller
        // checks it.
        idle();
        return dialog;
    }

    private static ListItem milk() {
        return StorageManager.instance.getList(1).findItem(MILK);
    }

    @Test
    public void quantityMustBeANumberAndEmptyNameOrZeroKeepOldValuesAndEmptyQuantityMeansNone() {
        // "two" is no number: save shows the quantity_nan toast, leaves the screen open, and
        // stores nothing, so the name stays Milk.
        EditListItemActivity a = edit("Soy milk", "two");
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertEquals(a.getString(R.string.quantity_nan), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("Milk", milk().item.name);

        // An empty name and a quantity of 0 still save and finish with RESULT_OK, but name,
        // quantity 2 and comment "cold" all keep their old values.
        a = edit("", "0");
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Milk", milk().item.name);
        assertEquals(2f, milk().quantity, 0);
        assertEquals("cold", milk().comment);

        // A quantity of only a space saves as -1f.
        shadowOf(edit("Milk", " ")).clickMenuItem(R.id.action_save);
        assertEquals(-1f, milk().quantity, 0);
    }

    @Test
    public void plusButtonsCreateOnlyNamedUnitOrCategoryAndSelectIt() {
        EditListItemActivity a = edit("Milk", "2");
        Spinner units = a.findViewById(R.id.units_spinner);
        Spinner categories = a.findViewById(R.id.categories_spinner);
        // Before any change, the spinners preselect Milk's stored unit and category.
        assertEquals("litre", units.getSelectedItem().toString());
        assertEquals("Dairy", categories.getSelectedItem().toString());

        // A name of only spaces creates nothing: the unit count stays at 5.
        create(a, R.id.create_unit_button, R.id.unit_name, "   ");
        assertEquals(5, StorageManager.instance.getUnits().length);
        // " bottle " is stored trimmed as "bottle", and the new unit becomes the spinner's
        // selection.
        AlertDialog dialog = create(a, R.id.create_unit_button, R.id.unit_name, " bottle ");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("bottle", units.getSelectedItem().toString());
        create(a, R.id.create_category_button, R.id.category_name, "Breakfast");
        assertEquals("Breakfast", categories.getSelectedItem().toString());

        // Saving writes the selected unit and category onto the item itself, not only the list
        // entry.
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertEquals("bottle", milk().item.unit.name);
        assertEquals("Breakfast", milk().item.category.name);
    }
}
