/*
 * Tests the list edit screen. It renames and recolours a list reached through a card's popup menu
 * on the main screen, rejects an empty name, keeps the colour when no tile is tapped, and picks
 * tiles in a scrolled colour grid. Lists are seeded with save(), all in the RED colour, before any
 * screen is built. The main activity is held in an ActivityController so it can be stopped while
 * the edit screen runs and restarted afterwards. Its cards and the opened list are then checked
 * for the new name and colour.
 */
package de.obbezo.basket.components.editlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.components.main.MainActivity;
import de.obbezo.basket.components.showlist.ShowListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditListActivityTest {

    /**
     * Colour given to every list seeded by save(); it stays when an edit taps no tile.
     */
    private static final int RED = 0xFFF44336;

    @Test
    public void editSavesNameAndColourShownOnCardAndList() {
        save(1, "Aldi");
        save(2, "Bakery");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView recycler = layout(main.get());
        // Row 0 is the Aldi list, as the prefilled name below confirms.
        row(recycler, 0).findViewById(R.id.action_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_edit_list));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EditListActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses and stops the main screen while the edit screen runs; it is restarted and resumed
        // further down.
        main.pause().stop();

        EditListActivity activity = Robolectric.buildActivity(EditListActivity.class, intent).setup().get();
        idle();
        assertEquals("Aldi", ((EditText) activity.findViewById(R.id.name_input)).getText().toString());
        ((EditText) activity.findViewById(R.id.name_input)).setText("Corner shop");
        GridView grid = activity.findViewById(R.id.color_grid);
        // Tile 5 gives card_cyan, as the stored colour shows.
        grid.performItemClick(grid.getChildAt(5), 5, 0);
        activity.findViewById(R.id.save_button).performClick();
        // Advances the clock one second before checking that the screen has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.isFinishing());
        int cyan = ContextCompat.getColor(activity, R.color.card_cyan);
        ShoppingList stored = StorageManager.instance.getList(1);
        assertEquals("Corner shop", stored.name);
        assertEquals(cyan, stored.color);

        // After the restart, the edited card is expected at position 1, no longer 0, with the new
        // name and a cyan background.
        main.restart().resume();
        recycler = layout(main.get());
        CardView card = (CardView) row(recycler, 1);
        assertEquals("Corner shop", ((TextView) card.findViewById(R.id.list_item_name)).getText().toString());
        assertEquals(cyan, card.getCardBackgroundColor().getDefaultColor());
        // Tapping the card opens ShowListActivity, whose title and toolbar background reflect the
        // edit.
        card.performClick();
        ShowListActivity list = Robolectric.buildActivity(ShowListActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals("Corner shop", list.getTitle().toString());
        assertEquals(cyan, ((ColorDrawable) list.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void invalidNameStoresNothingNoTileKeepsColour() {
        save(1, "Aldi");
        Intent intent = new Intent().putExtra("id", 1);
        EditListActivity activity = Robolectric.buildActivity(EditListActivity.class, intent).setup().get();
        idle();
        EditText name = activity.findViewById(R.id.name_input);
        name.setText("");
        activity.findViewById(R.id.save_button).performClick();
        assertEquals(activity.getString(R.string.name_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("Aldi", StorageManager.instance.getList(1).name);
        assertFalse(activity.isFinishing());

        // This save taps no tile, so only the name changes and the colour stays RED.
        name.setText("Lidl");
        activity.findViewById(R.id.save_button).performClick();
        ShoppingList stored = StorageManager.instance.getList(1);
        assertEquals("Lidl", stored.name);
        assertEquals(RED, stored.color);
    }

    // a low window shows one row of tiles: pick one in the second row, then one in the first
    @Test
    @Config(qualifiers = "w640dp-h270dp")
    public void scrolledGridTakesTheTileTapped() {
        save(1, "Aldi");
        EditListActivity activity = Robolectric.buildActivity(EditListActivity.class,
                new Intent().putExtra("id", 1)).setup().get();
        idle();
        GridView grid = activity.findViewById(R.id.color_grid);
        scroll(grid, 1);
        // Five tiles per row: after scrolling one row, the first visible position is 5, so child 1
        // is position 6.
        assertEquals(5, grid.getFirstVisiblePosition());
        grid.performItemClick(grid.getChildAt(1), 6, 0);
        scroll(grid, -1);
        // Child 2 after scrolling back is position 2; this later tap decides the stored colour,
        // card_pink.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        activity.findViewById(R.id.save_button).performClick();
        assertEquals(ContextCompat.getColor(activity, R.color.card_pink), StorageManager.instance.getList(1).color);
    }

    private static void save(int id, String name) {
        // Stores a list with the given id and name in RED directly through StorageManager, so the
        // screens find it when they are built.
        StorageManager.instance.saveList(new ShoppingList(id, name, RED, true));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a finger drags the grid to its second row of tiles (1) or back to the first (-1)
    private static void scroll(GridView grid, int rows) {
        // Two steps of one pixel less than the grid height, in the direction of rows, then an
        // idle.
        for (int i = 0; i < 2; i++) {
            grid.scrollListBy(rows * (grid.getHeight() - 1));
        }
        idle();
    }

    /**
     * Idles, then lays the recycler out at 1080 x 1920 px so holders exist for the checked
     * positions.
     */
    private static RecyclerView layout(MainActivity activity) {
        idle();
        RecyclerView recycler = activity.findViewById(R.id.recycler_view);
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    private static View row(RecyclerView recycler, int position) {
        // Assumes the position is laid out; otherwise findViewHolderForAdapterPosition returns
        // null and this line throws.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }
}
