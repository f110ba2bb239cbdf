/*
 * Robolectric tests of the group screen, run with a tall configuration. setUp stores group "Party"
 * with items 4, 1 and 2, and the tests open ShowGroupActivity with that id as the "id" extra. They
 * check rows grouped under category headers, the add bar, swipe removal with undo, and selection
 * removal. Rows are driven with RowTouch.touch, shown rows are read with names(), and stored
 * entries are read with groupItems() straight from the group_items table.
 */
package de.obbezo.basket.components.showgroup;

import static org.junit.Assert.assertEquals;
import static de.obbezo.basket.RowTouch.touch;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import de.obbezo.basket.Group;
import de.obbezo.basket.GroupItem;
import de.obbezo.basket.R;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.components.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 800dp height qualifier gives the list room for every row as a child view, so the child
 * indexes used below stay valid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ShowGroupActivityTest {

    private StorageManager store;
    private ShowGroupActivity activity;
    private RecyclerView list;
    private int groupId;

    @Before
    public void setUp() {
        store = StorageManager.instance;
        Group group = store.addGroup("Party");
        groupId = group.id;
        // The stored quantity is 1000 times the given one: 2f becomes 2000 and -1f becomes -1000,
        // as groupItems() shows.
        entry(4, 2f, "cold");
        entry(1, -1f, "");
        entry(2, -1f, "ripe");
    }

    @Test
    public void tapOnGroupShowsEntriesByNameUnderCategoryHeaders() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navigation_groups, 0);
        idle();
        // Taps the first row of the groups list, which is the group saved in setUp.
        touch(main.findViewById(R.id.recycler_view), 0, 0, false);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowGroupActivity.class.getName(), started.getComponent().getClassName());
        open(started);
        assertEquals("Party", activity.getSupportActionBar().getTitle().toString());
        // Headers and entries are both read by names(): Dairy holds Milk, and Fruit & vegetables
        // holds Apples then Bananas, by name.
        assertEquals(Arrays.asList("Dairy", "Milk", "Fruit & vegetables", "Apples", "Bananas"), names());
        View milk = list.getChildAt(1);
        assertEquals("2 l", text(milk, R.id.list_item_quantity));
        assertEquals("cold", text(milk, R.id.list_item_comment));
        // Child 3 is Bananas, stored with quantity -1 and an empty comment, so its info area is
        // hidden.
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.list_item_info).getVisibility());
    }

    @Test
    public void withoutCategoriesEntriesAreSortedByNameOnly() {
        // The third argument is turned off here, which drops the category headers.
        store.updateGroup(new Group(groupId, "Party", false));
        open();
        assertEquals(Arrays.asList("Apples", "Bananas", "Milk"), names());
    }

    @Test
    public void addItemBarAddsExistingAndNewItemsAndEmptyDoneClosesIt() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_add_item);
        idle();
        AutoCompleteTextView input = activity.findViewById(R.id.add_item_input);
        type(input, "Water");
        // "Oat milk 3" is not a bundled item, so it becomes new item 2001 with quantity 3, stored
        // as 3000, under "No category".
        type(input, "Oat milk 3");
        assertEquals(Arrays.asList("Dairy", "Milk", "Drinks", "Water",
                "Fruit & vegetables", "Apples", "Bananas", "No category", "Oat milk"), names());
        // Done with empty text closes the add bar and brings the normal toolbar back.
        type(input, "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals("1:-1000,2:-1000,4:2000,9:-1000,2001:3000", groupItems());
        assertEquals("Oat milk", store.getItems().get(2001).name);
    }

    @Test
    public void swipeRemovesEntryAndItsHeaderWithUndoThenDatabaseFollows() throws Exception {
        open();
        // with TalkBack the undo bar stays until tapped
        shadowOf(activity.getSystemService(AccessibilityManager.class)).setTouchExplorationEnabled(true);
        // Swiping Milk, the only Dairy entry, also removes the Dairy header.
        touch(list, 1, 0, true);
        assertEquals(Arrays.asList("Fruit & vegetables", "Apples", "Bananas"), names());
        TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getResources().getQuantityString(R.plurals.items_removed, 1, 1), message.getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(Arrays.asList("Dairy", "Milk", "Fruit & vegetables", "Apples", "Bananas"), names());
        // The header in row 0 and the spacer in row 5 do not swipe away, so five names remain.
        touch(list, 0, 0, true);
        touch(list, 5, 0, true); // the spacer row below the last entry
        assertEquals(5, names().size());
        // Swipes Apples away; group_items keeps it until the undo bar runs out.
        touch(list, 3, 0, true);
        assertEquals("1:-1000,2:-1000,4:2000", groupItems());
        // Sleeps in real time past the snackbar duration; the removal is handed to the main looper
        // and applied by the following idle.
        Thread.sleep(activity.getResources().getInteger(R.integer.snackbar_duration) + 2000);
        assertEquals("1:-1000,2:-1000,4:2000", groupItems()); // the main thread removes
        idle();
        assertEquals("2:-1000,4:2000", groupItems());
        // Undo after the delete has been stored does not bring Apples back.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(Arrays.asList("Dairy", "Milk", "Fruit & vegetables", "Bananas"), names());
    }

    @Test
    public void selectionRemovesEntriesAndBackWritesAtOnce() {
        open();
        // A press held longer than the long-press timeout starts selection on Apples (child 3);
        // the taps that follow toggle further rows.
        touch(list, 3, ViewConfiguration.getLongPressTimeout() + 100, false);
        touch(list, 2, 0, false);
        touch(list, 4, 0, false);
        // Child 2 is the Fruit & vegetables header, which stays unselected when tapped.
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(list.getChildAt(3).isSelected(),
                list.getChildAt(2).isSelected(), list.getChildAt(4).isSelected()));
        activity.findViewById(R.id.action_remove_item).performClick();
        idle();
        assertEquals(Arrays.asList("Dairy", "Milk"), names());
        // Back finishes the screen and stores the removal at once, without waiting for any delay.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("4:2000", groupItems());
    }

    private void type(AutoCompleteTextView input, String text) throws InterruptedException {
        input.setText(text);
        // The suggestions are filtered asynchronously, so the loop waits up to 100 × 20 ms for the
        // first one to start with the first typed word; "Oat milk 3" waits for "Oat". Empty text
        // skips the wait.
        for (int i = 0; i < 100 && text.length() > 0 && !input.getAdapter().getItem(0).toString().startsWith(text.split(" ")[0]); i++) {
            Thread.sleep(20);
            idle();
        }
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private void entry(int itemId, float quantity, String comment) {
        store.updateGroupItem(new GroupItem(groupId, store.getItems().get(itemId), quantity, comment));
    }

    private void open() {
        open(new Intent().putExtra("id", groupId));
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(ShowGroupActivity.class, intent).setup().get();
        idle();
        list = activity.findViewById(R.id.recycler_view);
    }

    private String groupItems() {
        // The inner query orders by item_id, so the concatenated string is comparable, for example
        // "2:-1000,4:2000".
        return DatabaseUtils.stringForQuery(store.database.getReadableDatabase(), "SELECT group_concat(item_id || ':' || quantity) "
                + "FROM (SELECT * FROM group_items WHERE group_id = ? ORDER BY item_id)", new String[]{Integer.toString(groupId)});
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Rows without a list_item_name view, such as the spacer, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.list_item_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
