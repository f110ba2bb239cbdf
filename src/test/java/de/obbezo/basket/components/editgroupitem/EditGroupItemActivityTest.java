/*
 * Tests editing an entry of a group. It changes an item's name, quantity, unit, category and
 * comment from the group screen, and checks how the save action treats a non-numeric, zero, empty
 * or blank input. Each test starts from a group named Party holding item 4 with quantity 2 and
 * comment "cold", and item 1 with quantity -1. Results are checked both on screen and straight in
 * SQLite, where row() joins items with group_items and links the name, category id, unit id,
 * stored quantity and comment with "|". The asserted rows show the quantity column holding the
 * quantity times 1000, e.g. 2 as 2000.
 */
package de.obbezo.basket.components.editgroupitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.obbezo.basket.Group;
import de.obbezo.basket.GroupItem;
import de.obbezo.basket.R;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.components.showgroup.ShowGroupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditGroupItemActivityTest {

    /**
     * Shared storage instance and the id of the group made in setUp.
     */
    private StorageManager store;
    private int groupId;

    @Before
    public void setUp() {
        store = StorageManager.instance;
        groupId = store.addGroup("Party").id;
        store.updateGroupItem(new GroupItem(groupId, store.getItems().get(4), 2f, "cold"));
        store.updateGroupItem(new GroupItem(groupId, store.getItems().get(1), -1f, ""));
    }

    @Test
    public void editButtonOpensEditScreenAndSaveShowsChangesInGroup() {
        ShowGroupActivity group = Robolectric.buildActivity(ShowGroupActivity.class, new Intent().putExtra("id", groupId)).setup().get();
        idle();
        RecyclerView list = group.findViewById(R.id.recycler_view);
        // Child 1 is the Milk entry, item 4; after saving, child 0 reads Drinks, the newly chosen
        // category.
        assertEquals("Milk", text(list.getChildAt(1), R.id.list_item_name));
        list.getChildAt(1).findViewById(R.id.edit_list_item_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(group).getNextStartedActivityForResult();
        assertEquals(EditGroupItemActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(groupId, started.intent.getIntExtra("groupId", -1));
        assertEquals(4, started.intent.getIntExtra("itemId", -1));
        EditGroupItemActivity edit = Robolectric.buildActivity(EditGroupItemActivity.class, started.intent).setup().get();
        // The form is filled from the stored entry: quantity 2f shows as "2.0".
        assertEquals("2.0", input(edit, R.id.quantity_input).getText().toString());
        assertEquals("cold", input(edit, R.id.comment_input).getText().toString());
        assertEquals("litre", ((Spinner) edit.findViewById(R.id.units_spinner)).getSelectedItem().toString());
        input(edit, R.id.name_input).setText("Oat milk");
        // A comma decimal is accepted: "1,5" is stored as 1500 and shown as "1.5 packs".
        input(edit, R.id.quantity_input).setText("1,5");
        select(edit, R.id.units_spinner, "pack");
        select(edit, R.id.categories_spinner, "Drinks");
        input(edit, R.id.comment_input).setText("chilled");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(edit.isFinishing());
        // Hands the edit screen's result back to the group screen before its rows are checked.
        shadowOf(group).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
        assertEquals("Drinks", text(list.getChildAt(0), R.id.list_item_name));
        assertEquals("Oat milk", text(list.getChildAt(1), R.id.list_item_name));
        assertEquals("1.5 packs", text(list.getChildAt(1), R.id.list_item_quantity));
        assertEquals("chilled", text(list.getChildAt(1), R.id.list_item_comment));
        assertEquals("Oat milk|5|5|1500|chilled", row());
    }

    @Test
    public void quantityThatIsNoNumberShowsQuantityNanAndSavesNothing() {
        // A quantity that does not parse keeps the screen open and leaves the row as it was set
        // up.
        EditGroupItemActivity edit = save("Oat milk", "two");
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.quantity_nan), ShadowToast.getTextOfLatestToast());
        assertEquals("Milk|3|2|2000|cold", row());
    }

    @Test
    public void blankNameAndZeroQuantityKeepOldValuesAndEmptyQuantityClearsIt() {
        // A blank name and a zero quantity still finish the screen, but the stored name and
        // quantity stay "Milk" and 2000.
        assertTrue(save("  ", "0").isFinishing());
        assertEquals("Milk|3|2|2000|cold", row());
        // An empty quantity clears it to -1000, the same value item 1's -1f in setUp gives.
        save("Milk", "");
        assertEquals("Milk|3|2|-1000|cold", row());
    }

    /**
     * Opens the edit screen straight for item 4 of the Party group, sets name and quantity, and
     * presses save. It returns the screen so callers can check whether it finished.
     */
    private EditGroupItemActivity save(String name, String quantity) {
        EditGroupItemActivity edit = Robolectric.buildActivity(EditGroupItemActivity.class,
                new Intent().putExtra("groupId", groupId).putExtra("itemId", 4)).setup().get();
        input(edit, R.id.name_input).setText(name);
        input(edit, R.id.quantity_input).setText(quantity);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        return edit;
    }

    private String row() {
        // Reads one row, with the group id as a query parameter and item 4 fixed, e.g.
        // "Milk|3|2|2000|cold" before any edit.
        return DatabaseUtils.stringForQuery(store.database.getReadableDatabase(), "SELECT i.name || '|' || i.category_id || '|' "
                + "|| i.unit_id || '|' || g.quantity || '|' || g.comment FROM items i JOIN group_items g ON g.item_id = i._id "
                + "WHERE g.group_id = ? AND i._id = 4", new String[]{Integer.toString(groupId)});
    }

    /**
     * Selects every entry whose text equals the name, so the last match wins; with no match the
     * spinner keeps its selection.
     */
    private static void select(Activity activity, int spinnerId, String name) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(name)) {
                spinner.setSelection(i);
            }
        }
    }

    private static EditText input(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
