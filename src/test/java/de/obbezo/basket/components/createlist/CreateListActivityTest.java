/*
 * Covers the list creation screen. It opens the screen from the main FAB, stores a named list with
 * the colour of the tapped tile, rejects names outside 1 to 50 characters, copies a group's
 * entries into a new list, and selects tiles in a scrolled colour grid. The create helper is the
 * shared path: it fills the name, optionally taps a tile and presses Create. It then checks that
 * exactly one list summary is stored and that ShowListActivity was started with its id, so each
 * test relies on the database holding no lists beforehand.
 */
package de.obbezo.basket.components.createlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;

import de.obbezo.basket.Group;
import de.obbezo.basket.ListSummary;
import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.components.main.MainActivity;
import de.obbezo.basket.components.showlist.ShowListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CreateListActivityTest {

    @Test
    public void fabCreateStoresAndOpensTheList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateListActivity.class.getName(), intent.getComponent().getClassName());

        CreateListActivity activity = Robolectric.buildActivity(CreateListActivity.class, intent).setup().get();
        // Tile 1 is tapped here and tile 4 later in create; the stored colour is card_indigo, from
        // the tile tapped last.
        tapTile(activity, 1);
        ShoppingList list = create(activity, "Weekend", 4);
        assertEquals("Weekend", list.name);
        assertEquals(ContextCompat.getColor(activity, R.color.card_indigo), list.color);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nameOutside1To50ShowsNameInvalid() {
        CreateListActivity activity = Robolectric.buildActivity(CreateListActivity.class).setup().get();
        for (String name : new String[]{"", repeat(51)}) {
            // Clears earlier toasts so the check reads the toast from this attempt only.
            ShadowToast.reset();
            ((EditText) activity.findViewById(R.id.name_input)).setText(name);
            activity.findViewById(R.id.create_button).performClick();
            assertEquals(activity.getString(R.string.name_invalid), ShadowToast.getTextOfLatestToast());
            assertEquals(0, StorageManager.instance.database.getListSummaries().length);
            assertFalse(activity.isFinishing());
        }
        // 50 characters pass; with no tile picked a tile colour is stored.
        ShoppingList list = create(activity, repeat(50), -1);
        assertEquals(repeat(50), list.name);
        assertTrue(Arrays.stream(activity.colors).anyMatch(c -> c == list.color));
    }

    @Test
    public void createFromGroupCopiesItsEntries() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StorageManager sm = StorageManager.instance;
        // The group holds item 4 with quantity 2 and comment "whole" and item 1 with 0.5 and no
        // comment.
        Group group = sm.addGroup("Breakfast");
        sm.updateGroupItem(group.addItem(sm.getItems().get(4), 2f, "whole"));
        sm.updateGroupItem(group.addItem(sm.getItems().get(1), 0.5f, ""));
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.navigation_groups, 0);
        idle();
        RecyclerView recycler = main.findViewById(R.id.recycler_view);
        // Lays out the recycler at a fixed 1080 x 1920 px so a view holder exists for position 0.
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener with the create-list entry, which starts
        // CreateListActivity with the group's id.
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.action_create_list_from_group));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(group.id, intent.getIntExtra("groupId", -1));

        CreateListActivity activity = Robolectric.buildActivity(CreateListActivity.class, intent).setup().get();
        ShoppingList list = create(activity, "Monday", 0);
        // One "-name, quantity unit" line follows the list name per copied entry: 0.5 prints as
        // 0.5, 2 prints as 2, and the comment appears in brackets only when it is not empty.
        assertEquals("Monday\n-Apples, 0.5 kg\n-Milk, 2 l (whole)", list.toShareText());
    }

    // a low window shows one row of tiles; the grid scrolls to the second
    @Test
    @Config(qualifiers = "w640dp-h240dp")
    public void scrolledGridShrinksOnlyThePreviousTile() {
        CreateListActivity activity = Robolectric.buildActivity(CreateListActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.color_grid);
        tapTile(activity, 1);
        scroll(grid, 1);
        // Five tiles fit per row here, so after one row down the first visible position is 5 and
        // child 1 stands for position 6.
        assertEquals(5, grid.getFirstVisiblePosition());
        grid.performItemClick(grid.getChildAt(1), 6, 0);
        // The tapped tile gets the scale-up animation even though the previous pick, position 1,
        // has scrolled out of view.
        assertSame(activity.scaleUpAnimation, grid.getChildAt(1).findViewById(R.id.color_tile).getAnimation());
        scroll(grid, -1);
        // Back on the first row, child 2 is position 2, and that becomes the selection.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals(2, activity.selectedPosition);
    }

    // Name, tile (unless -1), Create; returns the stored list that was opened.
    private static ShoppingList create(CreateListActivity activity, String name, int tile) {
        ((EditText) activity.findViewById(R.id.name_input)).setText(name);
        // A negative tile leaves the colour choice to the screen.
        if (tile >= 0) {
            tapTile(activity, tile);
        }
        activity.findViewById(R.id.create_button).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowListActivity.class.getName(), opened.getComponent().getClassName());
        // Exactly one summary is expected, so this helper only works on a database with no lists
        // yet.
        ListSummary[] stored = StorageManager.instance.database.getListSummaries();
        assertEquals(1, stored.length);
        assertEquals(stored[0].id, opened.getIntExtra("id", -1));
        return StorageManager.instance.getList(stored[0].id);
    }

    private static void tapTile(CreateListActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.color_grid);
        idle();
        // The view passed is the visible child at the same index, which matches the position only
        // while the grid is unscrolled.
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    // a finger drags the grid to its second row of tiles (1) or back to the first (-1)
    private static void scroll(GridView grid, int rows) {
        // Scrolls twice by one pixel less than the grid height each time, with the sign of rows
        // giving the direction, then idles.
        for (int i = 0; i < 2; i++) {
            grid.scrollListBy(rows * (grid.getHeight() - 1));
        }
        idle();
    }

    private static String repeat(int n) {
        // A new char array is filled with '\0', so replacing that gives n x's, e.g. 3 gives "xxx".
        return new String(new char[n]).replace('\0', 'x');
    }

    private static void idle() {
        // Runs all tasks that are due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
