/*
 * Robolectric tests of the groups screen inside MainActivity: rows sorted by name with entry
 * counts, creating a group from the floating button, renaming and deleting from a row's menu,
 * swiping, and multi-selection. Each test seeds groups through the shared StorageManager with
 * group, opens the screen with openGroups, and then drives rows with RowTouch.touch and dialogs or
 * popups through Robolectric shadows. Deletions leave the list at once but are expected in storage
 * only later on the main looper, or at once when the activity stops.
 */
package de.obbezo.basket.components.callbacks;

import static org.junit.Assert.assertEquals;
import static de.obbezo.basket.RowTouch.touch;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.obbezo.basket.Group;
import de.obbezo.basket.GroupItem;
import de.obbezo.basket.GroupSummary;
import de.obbezo.basket.R;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.components.main.MainActivity;
import de.obbezo.basket.components.showgroup.ShowGroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GroupsFragmentTest {

    /**
     * 100 ms past the system long-press timeout, so a touch held this long fires a long press.
     */
    private static final int LONG_PRESS = ViewConfiguration.getLongPressTimeout() + 100;
    private final StorageManager store = StorageManager.instance;
    private MainActivity activity;
    private RecyclerView list;

    @Test
    public void listsGroupsByNameWithEntryCounts() {
        // Group entries use the stored item ids 1, 4, 9 and 7, looked up through store.getItems().
        group("Party", 1, 4, 9);
        group("Breakfast", 7);
        openGroups();
        assertEquals(2, list.getChildCount());
        // Breakfast, added second, is expected in the first row, because rows follow the names and
        // not the order of creation.
        assertRow(0, "Breakfast", 1);
        assertRow(1, "Party", 3);
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void fabCreatesGroupAndOpensIt() {
        group("Party", 1);
        ActivityController<MainActivity> controller = openGroups();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button create = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The create button stays disabled while the name field is empty.
        assertFalse(create.isEnabled());
        ((EditText) dialog.findViewById(R.id.group_name)).setText("Picnic");
        assertTrue(create.isEnabled());
        create.performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowGroupActivity.class.getName(), started.getComponent().getClassName());
        GroupSummary[] groups = store.getGroups();
        assertEquals(2, groups.length);
        assertEquals("Picnic", groups[1].name);
        assertEquals(groups[1].id, started.getIntExtra("id", -1));
        // Building ShowGroupActivity from the started intent passes it the new group's id extra,
        // as a real launch would.
        ShowGroupActivity shown = Robolectric.buildActivity(ShowGroupActivity.class, started).setup().get();
        assertEquals("Picnic", shown.getTitle().toString());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.empty).getVisibility());
        // An entry is stored directly, with quantity -1 and an empty comment, while the group
        // screen is open.
        store.updateGroupItem(new GroupItem(groups[1].id, store.getItems().get(9), -1f, ""));
        shown.onBackPressed();
        // Stopping and restarting MainActivity is expected to reload the groups, so the Picnic row
        // then counts that one entry.
        controller.pause().stop().restart().start().resume();
        idle();
        assertRow(1, "Picnic", 1);
    }

    @Test
    public void rowMenuRenameStoresNewNameAndBlankNameKeepsOld() {
        int party = group("Party", 1);
        group("Breakfast", 7);
        openGroups();
        // A name of only spaces is expected to leave the old name, and a padded name is stored
        // trimmed.
        rename(1, "   ");
        assertEquals("Party", store.loadGroup(party).name);
        rename(1, " Brunch ");
        assertEquals("Brunch", store.loadGroup(party).name);
        assertRow(1, "Brunch", 1);
    }

    @Test
    public void rowMenuDeleteRemovesGroupAndEntriesAfterDelay() throws Exception {
        int party = group("Party", 1, 4);
        group("Breakfast", 7);
        openGroups();
        rowMenu(1, R.id.action_delete_group);
        idle();
        // The row leaves the list at once, while storage still holds both groups until the
        // snackbar time passes.
        assertEquals(1, list.getChildCount());
        assertSnackbar(R.plurals.groups_deleted, 1);
        assertEquals(2, store.getGroups().length);
        // The sleep lets real time pass, but the deletion posted to the main looper runs only when
        // idle() drives it.
        Thread.sleep(delay() + 2000);
        assertEquals(2, store.getGroups().length); // the main thread deletes
        idle();
        assertEquals(1, store.getGroups().length);
        // Deleting a group is expected to remove its group_items rows too.
        assertEquals(0, groupItemCount(party));
    }

    @Test
    public void swipeDeletesAndUndoKeepsGroup() throws Exception {
        int party = group("Party", 1, 4);
        group("Breakfast", 7);
        openGroups();
        touch(list, 1, 0, true);
        assertEquals(1, list.getChildCount());
        // Undo on the snackbar is expected to return the row with its 2 entries, and after the
        // delay nothing is deleted from storage.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertRow(1, "Party", 2);
        Thread.sleep(delay() + 1000);
        idle();
        assertEquals(2, store.getGroups().length);
        assertEquals(2, groupItemCount(party));
    }

    @Test
    public void selectionDeleteRemovesSelectedGroupsAndSwipeWaits() {
        group("Party", 1);
        group("Breakfast", 7);
        openGroups();
        // A long press on row 0 starts a selection and a tap on row 1 adds it; the swipe on row 1
        // is expected to do nothing while the selection lasts.
        touch(list, 0, LONG_PRESS, false);
        touch(list, 1, 0, false);
        touch(list, 1, 0, true);
        assertEquals(2, list.getChildCount());
        activity.findViewById(R.id.action_delete_group).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertSnackbar(R.plurals.groups_deleted, 2);
    }

    @Test
    public void deselectingLastGroupEndsSelectionThenSwipeAndLeavingWriteDeleteAtOnce() {
        int party = group("Party", 1);
        group("Breakfast", 7);
        ActivityController<MainActivity> controller = openGroups();
        touch(list, 0, LONG_PRESS, false);
        // Tapping the only selected row deselects it, which is expected to end the action mode and
        // drop its delete action.
        touch(list, 0, 0, false);
        assertEquals(null, activity.findViewById(R.id.action_delete_group));
        touch(list, 1, 0, true);
        assertEquals(1, list.getChildCount());
        // Stopping the activity is expected to write the swiped deletion at once, with no idling.
        controller.pause().stop();
        assertEquals(1, store.getGroups().length);
        assertEquals(0, groupItemCount(party));
        controller.restart().resume();
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(1, list.getAdapter().getItemCount()); // stored: Undo brings nothing back
    }

    /**
     * Adds a group with one entry per item id, each with quantity -1 and an empty comment, and
     * returns the group's id.
     */
    private int group(String name, int... itemIds) {
        Group group = store.addGroup(name);
        for (int id : itemIds) {
            store.updateGroupItem(new GroupItem(group.id, store.getItems().get(id), -1f, ""));
        }
        return group.id;
    }

    /**
     * setup runs the activity to resumed, the navigation item switches to the groups screen, and
     * idling lets it attach before list is taken from that screen.
     */
    private ActivityController<MainActivity> openGroups() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.navigation_groups, 0);
        idle();
        list = activity.findViewById(R.id.recycler_view);
        return controller;
    }

    private void assertRow(int position, String name, int count) {
        View row = list.getChildAt(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.group_name)).getText().toString());
        // The count text must equal the group_num_items plural filled in with count.
        assertEquals(activity.getResources().getQuantityString(R.plurals.group_num_items, count, count),
                ((TextView) row.findViewById(R.id.group_num_items)).getText().toString());
    }

    private void rename(int position, String name) {
        rowMenu(position, R.id.action_change_group_name);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void rowMenu(int position, int itemId) {
        list.getChildAt(position).findViewById(R.id.action_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the chosen menu item, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private void assertSnackbar(int plural, int count) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getResources().getQuantityString(plural, count, count), text.getText().toString());
    }

    private long groupItemCount(int groupId) {
        // Counts the group's entries straight from the group_items table.
        return DatabaseUtils.longForQuery(store.database.getReadableDatabase(),
                "SELECT count(*) FROM group_items WHERE group_id = ?", new String[]{Integer.toString(groupId)});
    }

    private int delay() {
        // The snackbar_duration resource, used as milliseconds with Thread.sleep.
        return activity.getResources().getInteger(R.integer.snackbar_duration);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
