/*
 * Robolectric tests for the lists section of MainActivity. list() seeds shopping lists into
 * StorageManager.instance, and start() builds the activity. recycler() forces a layout, because
 * view holders, and so row(), exist only after one. The tests check each card's name, colour and
 * counts, the card popup's delete and send actions, the undo snackbar, and when deletions reach
 * the database. menu() fires a popup action, then idles and lays out again so the next row lookup
 * sees the changed adapter.
 */
package de.obbezo.basket.components.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.obbezo.basket.ListItem;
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
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ListsFragmentTest {

    /**
     * Opaque ARGB colours; assertCard compares them to each card's background.
     */
    private static final int RED = 0xFFF44336;
    private static final int BLUE = 0xFF3F51B5;

    @Test
    public void cardsShowNameColourCountsSortedAndOpenList() {
        // Bakery holds one checked and one unchecked entry, so its card reads "2 entries\n1
        // checked". Cellar has none and reads "0 entries\n0 checked".
        list(1, "Bakery", RED, 7, 1f, true, 8, 2f, false);
        list(2, "apples", BLUE, 1, 1f, false);
        list(3, "Cellar", BLUE);
        MainActivity activity = start().get();
        RecyclerView recycler = recycler(activity);
        // The collator sorts "apples" before "Bakery"; raw char order would not.
        assertCard(recycler, 0, "apples", BLUE, "1 entry\n0 checked");
        assertCard(recycler, 1, "Bakery", RED, "2 entries\n1 checked");
        assertCard(recycler, 2, "Cellar", BLUE, "0 entries\n0 checked");

        // Row 1 is Bakery, list id 1, so the started ShowListActivity gets "id" 1.
        row(recycler, 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("id", -1));
    }

    @Test
    public void deleteUndoAndDeleteAfterDelay() throws Exception {
        list(1, "Bakery", RED, 7, 1f, false);
        list(2, "apples", BLUE, 1, 1f, false, 4, 2f, false);
        MainActivity activity = start().get();
        RecyclerView recycler = recycler(activity);

        // Row 0 is "apples", list 2. Its card disappears at once and the list_deleted snackbar
        // shows.
        menu(recycler, 0, R.id.action_delete_list);
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.list_deleted), ((TextView) activity.findViewById(
                android.support.design.R.id.snackbar_text)).getText().toString());
        undo(activity);
        assertEquals(2, recycler.getAdapter().getItemCount());
        // After undo, apples is back in first place with both its entries.
        assertCard(recycler, 0, "apples", BLUE, "2 entries\n0 checked");

        menu(recycler, 0, R.id.action_delete_list);
        // Deleted again, but both entry rows are still in the database while the snackbar is up.
        assertEquals(2L, listItemCount(2));
        Thread.sleep(activity.getResources().getInteger(R.integer.snackbar_duration) + 1000);
        assertEquals("apples", StorageManager.instance.getList(2).name); // the main thread deletes
        // Idling runs the posted deletion, which removes the list and every list_items row of it.
        idle();
        assertNull(StorageManager.instance.getList(2));
        assertEquals(0L, listItemCount(2));
    }

    @Test
    public void stopCommitsPendingDeleteButNotUndoneOne() {
        list(1, "Bakery", RED, 7, 1f, false);
        ActivityController<MainActivity> controller = start();
        RecyclerView recycler = recycler(controller.get());
        menu(recycler, 0, R.id.action_delete_list);
        // The empty view shows as soon as the only card goes, and hides again on undo.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.empty).getVisibility());
        undo(controller.get());
        assertEquals(View.GONE, controller.get().findViewById(R.id.empty).getVisibility());
        // Stopping after an undo leaves the list stored.
        controller.pause().stop();
        assertEquals("Bakery", StorageManager.instance.getList(1).name);

        controller.restart().resume();
        idle();
        // A delete still pending when the activity stops is written at once: list and entries are
        // gone without any idle.
        menu(recycler(controller.get()), 0, R.id.action_delete_list);
        controller.pause().stop();
        assertNull(StorageManager.instance.getList(1));
        assertEquals(0L, listItemCount(1));
        // back on the screen, an Undo on the leaving bar has nothing to bring back
        controller.restart().resume();
        undo(controller.get());
        assertEquals(0, recycler(controller.get()).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void cardAndListScreenSendShareTheEntries() {
        // Market entries, as item position, quantity, checked: Milk 2, Apples 1.5, Butter 1,
        // Bananas -1. The shared text starts with the list name, then one "-" line per entry in
        // item-name order. A quantity and unit follow a comma, with no decimals when whole ("1
        // pack"), and none at all for -1 ("-Bananas"). The comment goes in parentheses.
        list(1, "Market", RED, 4, 2f, false, 1, 1.5f, false, 5, 1f, false, 2, -1f, false);
        ListItem milk = StorageManager.instance.getList(1).findItem(4);
        milk.comment = "low fat";
        StorageManager.instance.saveListItem(milk);
        MainActivity activity = start().get();
        String text = "Market\n-Apples, 1.5 kg\n-Bananas\n-Butter, 1 pack\n-Milk, 2 l (low fat)";
        // The card's popup and the list screen's menu must produce the same share text.
        menu(recycler(activity), 0, R.id.action_send_list);
        assertShare(shadowOf(activity).getNextStartedActivity(), text);

        row(recycler(activity), 0).performClick();
        ShowListActivity screen = Robolectric.buildActivity(ShowListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_send_list);
        assertShare(shadowOf(screen).getNextStartedActivity(), text);
    }

    private static void assertShare(Intent send, String text) {
        // A plain-text ACTION_SEND carrying the list in EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // entries: itemId, quantity, checked; repeated
    private static void list(int id, String name, int color, Object... entries) {
        StorageManager sm = StorageManager.instance;
        ShoppingList list = new ShoppingList(id, name, color, true);
        sm.saveList(list);
        // Steps by three, so entries must come in complete triples. The first value indexes
        // getItems(). The casts need Integer, Float and Boolean: a quantity written as 1 instead
        // of 1f is boxed as Integer and fails the Float cast.
        for (int i = 0; i < entries.length; i += 3) {
            sm.saveListItem(list.addItem(sm.getItems().get((Integer) entries[i]),
                    (Float) entries[i + 1], (Boolean) entries[i + 2], ""));
        }
    }

    private static long listItemCount(int listId) {
        // Counts rows straight from the list_items table, so entries are still seen after getList
        // already returns null.
        return DatabaseUtils.longForQuery(StorageManager.instance.database.getReadableDatabase(),
                "SELECT count(*) FROM list_items WHERE list_id = ?", new String[]{"" + listId});
    }

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idles after setup so work posted during start-up is done before cards are checked.
        idle();
        return controller;
    }

    private static void undo(MainActivity activity) {
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView recycler(MainActivity activity) {
        return layout(activity.findViewById(R.id.recycler_view));
    }

    private static RecyclerView layout(RecyclerView recycler) {
        // A fixed 1080 by 1920 layout makes the RecyclerView bind holders. Without it
        // findViewHolderForAdapterPosition returns null and row() fails.
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    private static View row(RecyclerView recycler, int position) {
        // Only positions that fit in the last layout have a holder.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertCard(RecyclerView recycler, int position, String name, int color, String counts) {
        CardView card = (CardView) row(recycler, position);
        assertEquals(name, ((TextView) card.findViewById(R.id.list_item_name)).getText().toString());
        assertEquals(counts, ((TextView) card.findViewById(R.id.list_item_description)).getText().toString());
        // The card background is a ColorStateList; its default colour is the one compared.
        assertEquals(color, card.getCardBackgroundColor().getDefaultColor());
    }

    private static void menu(RecyclerView recycler, int position, int itemId) {
        row(recycler, position).findViewById(R.id.action_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item from its menu, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
        // Lays out again, since the adapter change leaves stale or missing holders until the next
        // layout.
        layout(recycler);
    }
}
