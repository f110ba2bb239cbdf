/*
 * Checks the item creation screen. One test walks from the items list's FAB through
 * CreateItemActivity, creates a new unit and a new category in dialogs, and hands the result back
 * to the main activity. Another checks the name length limits. The started-for-result intent is
 * captured from the main activity's shadow and used to build the creation screen, so its extras
 * arrive as they would on a device. Helpers fill dialogs, press the toolbar's save action, and
 * advance the main looper 100 ms after each step.
 */
package de.obbezo.basket.components.createitem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.*;

import de.obbezo.basket.*;
import de.obbezo.basket.components.main.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CreateItemActivityTest {

    @Test
    public void fabCreatesItemWithNewUnitAndCategoryAndListShowsIt() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.navigation_items, 0);
        idle();
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        CreateItemActivity create =
                Robolectric.buildActivity(CreateItemActivity.class, started.intent).setup().get();

        ((EditText) create.findViewById(R.id.name_input)).setText(" Tea ");
        create.findViewById(R.id.create_unit_button).performClick();
        fillDialog(R.id.unit_name, "cup", R.id.unit_name_plural, "cups");
        create.findViewById(R.id.create_category_button).performClick();
        fillDialog(R.id.category_name, "Hot drinks");
        save(create);

        ShadowActivity shadow = shadowOf(create);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Feeds the creation screen's result code and intent back to the main activity, which is
        // built separately here and gets the result no other way.
        shadowOf(main).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
        // The item is looked up by the id returned in the result's itemId extra, and its name was
        // stored trimmed from " Tea ".
        Item item = StorageManager.instance.getItems().get(shadow.getResultIntent().getIntExtra("itemId", -1));
        assertEquals("Tea cups Hot drinks", item.name + " " + item.unit.namePlural + " " + item.category.name);
        // The new item is expected at adapter position 8, with its unit shown in the singular form
        // "cup".
        View row = ((RecyclerView) main.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(8).itemView;
        assertEquals("Tea", ((TextView) row.findViewById(R.id.item_name)).getText());
        assertEquals("cup", ((TextView) row.findViewById(R.id.item_unit)).getText());
    }

    @Test
    public void nameMustHaveOneToThirtyCharacters() {
        CreateItemActivity create = Robolectric.setupActivity(CreateItemActivity.class);
        EditText name = create.findViewById(R.id.name_input);
        int items = StorageManager.instance.getItems().size();

        // A blank name and a 31-character name are both rejected with a toast, and the screen
        // stays open.
        for (String invalid : new String[]{"   ", "x".repeat(31)}) {
            name.setText(invalid);
            save(create);
            assertEquals(create.getString(R.string.name_invalid), ShadowToast.getTextOfLatestToast());
            assertFalse(create.isFinishing());
        }
        assertEquals(items, StorageManager.instance.getItems().size());
        // Thirty x's with a space on each side, 32 characters in all, are accepted, so the limit
        // applies after trimming.
        name.setText(" " + "x".repeat(30) + " ");
        save(create);
        assertTrue(create.isFinishing());
        assertEquals(items + 1, StorageManager.instance.getItems().size());
    }

    /**
     * Takes alternating view ids and texts, such as (unit_name, "cup", unit_name_plural, "cups"),
     * fills the latest dialog's fields and confirms. The array must have an even length, or the
     * text lookup runs past its end.
     */
    private static void fillDialog(Object... idsAndTexts) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Triggers save through the toolbar menu, as a tap on the action would.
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
