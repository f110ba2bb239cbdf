/*
 * Robolectric tests for the items section of MainActivity, which lists the ten preset items.
 * open() switches to the section through the drawer. The tests cover name order, search with its
 * timer, voice input, deleting rows with an undo snackbar, and when deletions reach the database.
 * Timers are waited out with real Thread.sleep, and their results arrive only once the main looper
 * is idled. The deletion test shows this: storage still holds all ten items after the snackbar
 * time has passed, until idle(0) runs the posted work.
 */
package de.obbezo.basket.components.items;

import static org.junit.Assert.*;
import static de.obbezo.basket.RowTouch.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.*;
import android.speech.RecognizerIntent;
import android.support.design.R.id;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import de.obbezo.basket.*;
import de.obbezo.basket.components.main.MainActivity;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemsFragmentTest {

    @Test
    public void itemsAreListedByNameAndSearchFiltersClearsAndTakesVoice() throws Exception {
        MainActivity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // findViewById returns views of the first row, so the category and unit checked are
        // Apples'.
        assertEquals("Apples, Bananas, Bread, Butter, Cheese, Coffee, Milk, Rolls, Tomatoes, Water", names(list));
        assertEquals("Fruit & vegetables", ((TextView) activity.findViewById(R.id.item_category)).getText());
        assertEquals("kilogram", ((TextView) activity.findViewById(R.id.item_unit)).getText());

        menu(activity, R.id.toolbar, R.id.action_search);
        EditText input = activity.findViewById(R.id.search_items_input);
        // Set without idling: even after the sleep the list still shows all 10, because the filter
        // result is not delivered until the looper runs.
        input.setText("ana");
        Thread.sleep(900);
        assertEquals(10, list.getAdapter().getItemCount());
        // "ana" leaves no rows, even though it sits inside "Bananas". "VEG" matches Apples,
        // Bananas and Tomatoes, whatever its case.
        type(input, null);
        assertEquals(0, list.getAdapter().getItemCount());
        type(input, "VEG");
        assertEquals("Apples, Bananas, Tomatoes", names(list));
        // The clear action empties the input, and once the timer has run all ten rows return.
        menu(activity, R.id.search_toolbar, R.id.action_clear);
        type(input, null);
        assertEquals("", input.getText().toString());
        assertEquals(10, list.getAdapter().getItemCount());

        menu(activity, R.id.search_toolbar, R.id.action_voice_input);
        IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // Of the two recognition results, the first, "milk", becomes the search text and filters
        // to Milk alone.
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                        new ArrayList<>(Arrays.asList("milk", "mill"))));
        type(input, null);
        assertEquals("milk", input.getText().toString());
        assertEquals("Milk", names(list));

        // Back while searching hides the search toolbar (INVISIBLE) and restores all ten rows
        // instead of leaving the activity.
        activity.onBackPressed();
        idle(1000);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.search_toolbar).getVisibility());
        menu(activity, R.id.toolbar, R.id.action_search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_toolbar).getVisibility());
    }

    @Test
    public void deletedItemsComeBackOnUndoOrLeaveDatabaseWithTheirEntries() throws Exception {
        StorageManager storage = StorageManager.instance;
        // Apples is put on a list and in a group, so deleting it must also remove those entries.
        Item apples = storage.getItems().get(1);
        storage.saveList(new ShoppingList(1, "Week", 0, true));
        storage.saveListItem(new ListItem(1, apples, 2, "", false));
        storage.updateGroupItem(new GroupItem(storage.addGroup("Party").id, apples, 1, ""));
        MainActivity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        // The first touch removes one row at once and shows the "1 item deleted" snackbar. Undo
        // brings the row back within 100 ms of looper time.
        touch(list, 0, 0, true);
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals("1 item deleted", ((TextView) activity.findViewById(id.snackbar_text)).getText());
        activity.findViewById(id.snackbar_action).performClick();
        idle(100);
        assertEquals(10, list.getAdapter().getItemCount());

        // Two touches and the delete action remove the first two rows, so Bread and Butter move to
        // the top.
        touch(list, 0, 1000, false);
        touch(list, 1, 0, false);
        activity.findViewById(R.id.action_delete_item).performClick();
        idle(1000);
        assertTrue(names(list).startsWith("Bread, Butter,"));
        // Real time past the snackbar duration, yet storage still has 10. The deletion is posted
        // to the main looper and runs only at idle(0), which leaves 8.
        Thread.sleep(activity.getResources().getInteger(R.integer.snackbar_duration) + 2000);
        assertEquals(10, storage.getItems().size());
        idle(0);
        assertEquals(8, storage.getItems().size());
        activity.findViewById(id.snackbar_action).performClick(); // written: nothing comes back
        assertEquals(8, list.getAdapter().getItemCount());
        // Deleting Apples also emptied list 1 and brought the first group's item count to 0.
        assertEquals(0, storage.getList(1).items.size() + storage.getGroups()[0].itemCount);
    }

    @Test
    public void voiceWithoutRecogniserShowsToast() {
        // No activity handles speech recognition, so the voice action must show the toast rather
        // than start anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = open().get();
        menu(activity, R.id.toolbar, R.id.action_search);

        menu(activity, R.id.search_toolbar, R.id.action_voice_input);

        assertEquals(activity.getString(R.string.speech_recognition_unavailable),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenDeletesAtOnceAndUndoThenRestoresNothing() {
        ActivityController<MainActivity> controller = open();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        touch(list, 0, 0, true);
        View undo = controller.get().findViewById(id.snackbar_action);

        controller.pause().stop();
        undo.performClick();

        assertEquals(9, StorageManager.instance.getItems().size());
        assertEquals(9, list.getAdapter().getItemCount());
    }

    private static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) controller.get().findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.navigation_items, 0);
        // Gives the section switch 100 ms of looper time to finish before the test looks up its
        // views.
        idle(100);
        return controller;
    }

    /**
     * Reads names from the adapter's sortedList instead of row views, so rows that were never laid
     * out are included too.
     */
    private static String names(RecyclerView list) {
        ItemsAdapter adapter = (ItemsAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.sortedList.get(i).name);
        return String.join(", ", names);
    }

    private static void menu(Activity activity, int toolbarId, int itemId) {
        ((Toolbar) activity.findViewById(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
        idle(100);
    }

    // Waits for the search's 500 ms timer.
    private static void type(EditText input, String text) throws InterruptedException {
        // Null only waits, for changes made by other means such as the clear action or a voice
        // result.
        if (text != null) input.setText(text);
        // 900 ms of real time clears the search timer; the 100 ms idle then delivers its posted
        // result.
        Thread.sleep(900);
        idle(100);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock on by millis and runs what falls due. idle(0) runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
