package de.obbezo.basket.components.editlistitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditListItemActivityTest {

    private static final int MILK = 4, BREAD = 7;

    /** List 1 holds Milk (2 l, "cold") and Bread. */
    @Before
    public void storeList() {
        StorageManager s = StorageManager.instance;
        ShoppingList list = new ShoppingList(1, "Food", 0xFF3F51B5, true);
        s.saveGroupDetail(list);
        s.updateGroupItemRow(list.addItem(s.getItems().get(MILK), 2, false, "cold"));
        s.updateGroupItemRow(list.addItem(s.getItems().get(BREAD), -1, false, ""));
    }

    private static EditListItemActivity edit(String name, String quantity) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditListItemActivity.class)
            .putExtra("listId", 1).putExtra("itemId", MILK);
        EditListItemActivity a = Robolectric.buildActivity(EditListItemActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.name_input)).setText(name);
        ((EditText) a.findViewById(R.id.quantity_input)).setText(quantity);
        return a;
    }

    private static void save(EditListItemActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_save);
        idle();
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListItem milk() {
        return StorageManager.instance.getGroupDetail(1).findItem(MILK);
    }

    @Test
    public void quantityMustBeANumberAndEmptyOrNonPositiveInputKeepsOrClearsValues() {
        EditListItemActivity a = edit("Soy milk", "two");
        save(a);
        assertEquals(a.getString(R.string.quantity_nan), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("Milk", milk().item.name);
        assertEquals(2f, milk().quantity, 0);

        a = edit("", "0");
        save(a);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Milk", milk().item.name);
        assertEquals(2f, milk().quantity, 0);
        assertEquals("cold", milk().comment);

        a = edit("A name that is longer than thirty letters", " ");
        save(a);
        assertEquals("Milk", milk().item.name);
        assertEquals(-1f, milk().quantity, 0);
    }

    @Test
    public void plusButtonsCreateOnlyNamedUnitOrCategoryAndSelectIt() {
        EditListItemActivity a = edit("Milk", "2");
        Spinner units = a.findViewById(R.id.units_spinner);
        Spinner categories = a.findViewById(R.id.categories_spinner);
        assertEquals("litre", units.getSelectedItem().toString());
        assertEquals("Dairy", categories.getSelectedItem().toString());

        a.findViewById(R.id.create_unit_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.unit_name)).setText("   ");
        click(dialog);
        assertEquals(5, StorageManager.instance.getUnits().length);
        a.findViewById(R.id.create_unit_button).performClick();
        idle();
        ((EditText) dialog.findViewById(R.id.unit_name)).setText(" bottle ");
        ((EditText) dialog.findViewById(R.id.unit_name_plural)).setText("bottles");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        click(dialog);
        assertEquals("bottle", units.getSelectedItem().toString());

        a.findViewById(R.id.create_category_button).performClick();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.category_name)).setText("Breakfast");
        click(dialog);
        assertEquals("Breakfast", categories.getSelectedItem().toString());

        save(a);
        assertEquals("bottle", milk().item.unit.name);
        assertEquals("bottles", milk().item.unit.namePlural);
        assertEquals("Breakfast", milk().item.category.name);
    }
}
