/*
 * Drives the units screen end to end under Robolectric, acting only through views and dialogs and
 * checking results through the list adapter and StorageManager. open() must run first to reach the
 * screen. fill() acts on whichever dialog was shown last. idle() advances the main looper so
 * posted work lands before each assertion.
 */
package de.obbezo.basket.components.units;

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
public class UnitsFragmentTest {

    @Test
    public void createEditAndDeleteWithUndoIgnoringBlankNames() throws Exception {
        MainActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Four units exist before the test changes anything, read in adapter order, which is
        // sorted by name here.
        assertEquals("gram, kilogram, litre, pack", names(list));

        activity.findViewById(R.id.fab).performClick();
        // With all fields empty the save button starts disabled.
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // A blank name saves nothing, so the next step opens a fresh dialog.
        fill("  ", "x", "y");
        activity.findViewById(R.id.fab).performClick();
        // Padding around the name is trimmed, so the list later shows bottle, which sorts to row
        // 0.
        fill(" bottle ", "bottles", "btl");
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("btl", ((TextView) row.findViewById(R.id.unit_abbreviation)).getText().toString());
        // Row 3 is litre in bottle, gram, kilogram, litre, pack, and touching it opens the edit
        // dialog filled with that unit's values.
        touch(list, 3, 0, false);
        assertEquals("litres", ((EditText) dialog().findViewById(R.id.unit_name_plural)).getText().toString());
        // A blank name on edit leaves the unit as it was.
        fill(" ", "x", "y");
        assertTrue(names(list).contains("litre"));
        touch(list, 3, 0, false);
        fill("cup", "cups", "c");
        assertEquals("bottle, cup, gram, kilogram, pack", names(list));
        // Key 2 in the unit cache is expected to hold the edited values.
        Unit cup = StorageManager.instance.database.getUnitCache().get(2);
        assertEquals("cup cups c", cup.name + " " + cup.namePlural + " " + cup.abbreviation);

        // Touching row 0 with the last argument true is followed by the snackbar's action, and
        // five rows remain afterwards.
        touch(list, 0, 0, true);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(100);
        assertEquals(5, list.getAdapter().getItemCount());
        // Rows 1 and 4 (cup and pack) are touched, the first with 1000 where other touches pass 0,
        // and the delete action then drops both from the list.
        touch(list, 1, 1000, false);
        touch(list, 4, 0, false);
        activity.findViewById(R.id.action_delete_unit).performClick();
        idle(1000);
        assertEquals("bottle, gram, kilogram", names(list));
        // Waits in real time, not just looper time, past the snackbar duration plus a 2000 ms
        // margin, then runs whatever has become due.
        Thread.sleep(activity.getResources().getInteger(R.integer.snackbar_duration) + 2000);
        idle(0);
        assertEquals(4, StorageManager.instance.getUnits().length);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick(); // written: nothing comes back
        assertEquals("bottle, gram, kilogram", names(list));
        // The item keyed 4 must now refer to unit id 1.
        assertEquals(1, StorageManager.instance.getItems().get(4).unit.id);
    }

    /**
     * Opens the units entry through the navigation menu and idles 100 ms so the screen is in place
     * before any view lookup.
     */
    private static MainActivity open() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.navigation_units, 0);
        idle(100);
        return activity;
    }

    private static String names(RecyclerView list) {
        UnitsAdapter adapter = (UnitsAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        // Reads the adapter's backing list rather than the row views, so rows not laid out still
        // count.
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.units.get(i).name);
        return String.join(", ", names);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(String name, String plural, String abbreviation) {
        ((EditText) dialog().findViewById(R.id.unit_name)).setText(name);
        ((EditText) dialog().findViewById(R.id.unit_name_plural)).setText(plural);
        ((EditText) dialog().findViewById(R.id.unit_abbreviation)).setText(abbreviation);
        // Confirms the dialog, then idles 100 ms so the list updates before the caller checks it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
