/*
 * Robolectric tests of the shopping-list screen. open() stores list 1 "Food" with bundled items, a
 * negative id marking a checked entry, and builds ShowListActivity through a controller that the
 * tests later pause, stop or restart. rows() reads what the presenter shows and stored() reads the
 * database, so each test can compare the screen with storage. Gestures are MotionEvents sent to
 * the RecyclerView, with the main looper clock advanced between events. The tests cover headers,
 * the sort dialog, the add bar, checking, removal with undo and delayed storage, editing, group
 * creation, voice input and window preferences.
 */
package de.obbezo.basket.components.showlist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.design.R.id;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import de.obbezo.basket.Group;
import de.obbezo.basket.Item;
import de.obbezo.basket.ListItem;
import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.components.editlistitem.EditListItemActivity;
import de.obbezo.basket.components.showgroup.ShowGroupActivity;
import de.obbezo.basket.label.Textual;
import de.obbezo.basket.ui.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowListActivityTest {

    /**
     * Colour given to list 1; the toolbar must show it and the status bar its UiUtils.darkenColor
     * form.
     */
    private static final int COLOR = 0xFF3F51B5;
    // bundled items and their categories
    private static final int APPLES = 1, MILK = 4, BUTTER = 5, BREAD = 7, WATER = 9; // fruit, dairy, dairy, bakery, drinks
    /**
     * Kept from the latest open() so a test can drive the lifecycle, as in the stop-and-restart
     * test.
     */
    private ActivityController<ShowListActivity> controller;

    /** Stores list 1 with the given items (a negative id is a checked entry) and shows it. */
    private ShowListActivity open(boolean grouped, int... ids) {
        StorageManager s = StorageManager.instance;
        ShoppingList list = new ShoppingList(1, "Food", COLOR, grouped);
        s.saveList(list);
        for (int itemId : ids) {
            // Math.abs picks the bundled item and the sign sets the checked flag: -APPLES adds
            // item 1 as checked, with quantity -1 and no comment.
            s.saveListItem(list.addItem(s.getItems().get(Math.abs(itemId)), -1, itemId < 0, ""));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowListActivity.class);
        // The "id" extra 1 names the list that was just saved.
        controller = Robolectric.buildActivity(ShowListActivity.class, intent.putExtra("id", 1)).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The rows the screen shows, checked entries marked with a leading '+'. */
    private static List<String> rows(ShowListActivity a) {
        List<String> rows = new ArrayList<>();
        // Reads presenter.items rather than views, so off-screen rows count and headers, which are
        // not ListItems, never get a '+'.
        for (int i = 0; i < a.presenter.items.size(); i++) {
            Textual row = a.presenter.items.get(i);
            rows.add((row instanceof ListItem && ((ListItem) row).checked ? "+" : "") + row.getText());
        }
        return rows;
    }

    /** The stored entries of list 1 by name, checked ones marked with a leading '+'. */
    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (ListItem li : StorageManager.instance.getList(1).items) {
            names.add((li.checked ? "+" : "") + li.item.name);
        }
        // Sorted so the result does not depend on the order the database returns.
        Collections.sort(names);
        return names;
    }

    private static View row(ShowListActivity a, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // throws for such positions.
        return ((RecyclerView) a.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void menu(Activity a, int itemId) {
        shadowOf(a).clickMenuItem(itemId);
        idle();
    }

    /** A finger down at x, moved left to toX and held for hold ms, then up. */
    private static void gesture(ShowListActivity a, int position, float x, float toX, long hold) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        View row = row(a, position);
        // Touches the vertical middle of the row so every event stays inside it.
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves left in 20 px steps, idling 10 ms before each: from 300 to 0 that is 15 moves (280
        // down to 0). For a tap, x and toX are both 20, so the first step (0) is already below toX
        // and no move is sent.
        for (float at = x - 20; at >= toX; at -= 20) {
            idleFor(10);
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at, y, 0));
        }
        // A hold longer than the long-press timeout (1000 ms in the tests) turns the touch into a
        // long press.
        idleFor(hold);
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
        // Lets clicks, swipe animations and posted work finish before the next step.
        idleFor(1000);
    }

    private static void tap(ShowListActivity a, int position, long hold) {
        gesture(a, position, 20, 20, hold);
    }

    /** Clicks an item of the action-mode menu through the menu the action mode shows. */
    private static void clickActionMode(View v, int itemId) {
        // The action mode's menu is not reached through the activity's options menu, so the view
        // tree is searched for an ActionMenuView that has the item. Every match gets clicked, and
        // nothing happens if none is found.
        if (v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().findItem(itemId) != null) {
            ((ActionMenuView) v).getMenu().performIdentifierAction(itemId, 0);
            idle();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clickActionMode(((ViewGroup) v).getChildAt(i), itemId);
            }
        }
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static String snackbar(Activity a) {
        return ((TextView) a.findViewById(id.snackbar_text)).getText().toString();
    }

    private static void undo(Activity a) {
        a.findViewById(id.snackbar_action).performClick();
        idle();
    }

    /** Types into the add-item field and waits until the filter offers {@code first} on top. */
    private static AutoCompleteTextView type(ShowListActivity a, String text, String first) throws Exception {
        AutoCompleteTextView input = a.findViewById(R.id.add_item_input);
        input.setText(text);
        // Suggestions are filtered off the main thread, so this polls up to 1000 × 10 ms until the
        // top suggestion equals first.
        for (int i = 0; i < 1000; i++) {
            idle();
            ListAdapter offered = input.getAdapter();
            if (offered.getCount() > 0 && offered.getItem(0).toString().equals(first)) break;
            Thread.sleep(10);
        }
        return input;
    }

    /** Picks a suggestion from the drop-down, as a tap on it does. */
    private static void choose(AutoCompleteTextView input, int position) {
        // The drop-down must be showing before a list selection can be set and completed.
        input.showDropDown();
        idle();
        input.setListSelection(position);
        input.performCompletion();
        idle();
    }

    // job 12
    @Test
    public void showsEntriesUnderHeadersAndSortOrderDialogSwitchesToFlat() {
        ShowListActivity a = open(true, MILK, -APPLES, BREAD);
        // Unchecked entries come under sorted category headers, and checked ones follow under
        // "Checked entries".
        assertEquals(List.of("Bakery", "Bread", "Dairy", "Milk", "Checked entries", "+Apples"), rows(a));
        assertEquals("Bread", ((TextView) row(a, 1).findViewById(R.id.list_item_name)).getText().toString());
        assertEquals(COLOR, ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(UiUtils.darkenColor(COLOR), a.getWindow().getStatusBarColor());
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());

        menu(a, R.id.action_sort_order);
        // The same dialog object is reused on the second open, so its checkbox can be read again.
        AlertDialog dialog = a.sortDialog;
        ((CheckBox) dialog.findViewById(R.id.sort_group)).setChecked(false);
        // Negative discards the change: on reopening, the box is checked again.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        menu(a, R.id.action_sort_order);
        CheckBox box = dialog.findViewById(R.id.sort_group);
        assertTrue(box.isChecked());
        box.setChecked(false);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Positive stores the flat order, with checked entries still last.
        assertEquals(List.of("Bread", "Milk", "+Apples"), rows(a));
        assertFalse(StorageManager.instance.getList(1).groupByCategories);
    }

    // job 13
    @Test
    public void addBarAddsChosenNewQuantifiedAndGroupEntriesAndDoneOnEmptyCloses() throws Exception {
        StorageManager s = StorageManager.instance;
        Group group = s.addGroup("Breakfast");
        // Group Breakfast holds item 10 with quantity 1 and comment "strong"; adding the group
        // must copy both.
        s.updateGroupItem(group.addItem(s.getItems().get(10), 1, "strong"));
        ShowListActivity a = open(false, APPLES, BREAD);
        menu(a, R.id.action_add_item);
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_item_toolbar).getVisibility());

        // The typed text itself is offered first as a new entry, so the wait is for "B".
        AutoCompleteTextView input = type(a, "B", "B");
        assertEquals(4, input.getAdapter().getCount()); // B (new), Bananas, Breakfast (group), Butter; not Bread
        assertEquals("Breakfast", input.getAdapter().getItem(2).toString());
        // Position 0 is the new "Butt" entry, so position 1 is Butter; choosing it also clears the
        // field.
        choose(type(a, "Butt", "Butt"), 1);
        assertEquals("", input.getText().toString());
        // Position 1 is the Breakfast group, which adds its item 10 (Coffee) with its comment.
        choose(type(a, "Breakf", "Breakf"), 1);
        type(a, "Yoghurt", "Yoghurt").onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "milk 2 l" is offered as "Milk, 2 l", which sets the bundled Milk entry to quantity 2
        // with unit l.
        type(a, "milk 2 l", "Milk, 2 l").onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("Apples", "Bread", "Butter", "Coffee", "Milk", "Yoghurt"), rows(a));
        assertEquals(rows(a), stored());
        ShoppingList list = s.getList(1);
        // Expects the newly created Yoghurt at the last index of the item map.
        Item yoghurt = s.getItems().valueAt(s.getItems().size() - 1);
        assertEquals("Yoghurt No category No unit", yoghurt + " " + yoghurt.category + " " + yoghurt.unit);
        assertEquals(2f, list.findItem(MILK).quantity, 0);
        assertEquals("l", list.findItem(MILK).item.unit.abbreviation);
        assertEquals("strong", list.findItem(10).comment);

        // Done on an empty field closes the add bar instead of leaving the screen.
        input.setText("");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleFor(1000);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.add_item_toolbar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());
        assertFalse(a.isFinishing());
    }

    // job 14
    @Test
    public void tapTogglesAndStoresAndCheckAllUncheckAllSetEveryEntry() {
        ShowListActivity a = open(true, MILK, BREAD);
        // Row 0 is the Bakery header, which does not toggle.
        tap(a, 0, 0); // a header: nothing happens
        assertEquals(List.of("Bakery", "Bread", "Dairy", "Milk"), rows(a));
        // Checking Bread moves it under "Checked entries" and removes the now empty Bakery header;
        // row 3 is then "+Bread".
        tap(a, 1, 0);
        assertEquals(List.of("Dairy", "Milk", "Checked entries", "+Bread"), rows(a));
        assertEquals(List.of("+Bread", "Milk"), stored());
        tap(a, 3, 0);
        assertEquals(List.of("Bakery", "Bread", "Dairy", "Milk"), rows(a));
        assertEquals(List.of("Bread", "Milk"), stored());

        menu(a, R.id.action_check_all_items);
        assertEquals(List.of("Checked entries", "+Bread", "+Milk"), rows(a));
        assertEquals(List.of("+Bread", "+Milk"), stored());
        menu(a, R.id.action_uncheck_all_items);
        assertEquals(List.of("Bakery", "Bread", "Dairy", "Milk"), rows(a));
        assertEquals(List.of("Bread", "Milk"), stored());
    }

    // job 15
    @Test
    public void eachRemovalShowsCountAndUndoRestores() {
        ShowListActivity a = open(false, MILK, -APPLES, BREAD);
        menu(a, R.id.action_remove_checked_items);
        assertEquals(List.of("Bread", "Milk"), rows(a));
        assertEquals("1 entry removed", snackbar(a));
        undo(a);
        assertEquals(List.of("Bread", "Milk", "+Apples"), rows(a));

        // A 1000 ms hold on Bread starts selection, and the tap adds Milk, so two entries go.
        tap(a, 0, 1000);
        tap(a, 1, 0);
        clickActionMode(a.getWindow().getDecorView(), R.id.action_remove_item);
        assertEquals(List.of("+Apples"), rows(a));
        assertEquals("2 entries removed", snackbar(a));
        undo(a);

        menu(a, R.id.action_remove_all_items);
        assertEquals(List.of(), rows(a));
        assertEquals("3 entries removed", snackbar(a));
        // With every row removed, the empty view appears.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        undo(a);
        assertEquals(List.of("Bread", "Milk", "+Apples"), rows(a));
        assertEquals(List.of("+Apples", "Bread", "Milk"), stored());
    }

    // job 15: without undo the rows leave the database when the screen stops, or after the delay
    @Test
    public void removalIsStoredOnStopOrAfterDelay() throws Exception {
        ShowListActivity a = open(false, MILK, BREAD);
        menu(a, R.id.action_remove_all_items);
        assertEquals(List.of("Bread", "Milk"), stored());
        // Stopping the screen writes the pending removal before the undo delay ends.
        controller.pause().stop();
        assertEquals(List.of(), stored());
        controller.restart().resume();
        // After the removal is stored, undo restores nothing.
        undo(a); // the removal is stored: nothing comes back
        assertEquals(List.of(), rows(a));

        a = open(false, MILK, BREAD);
        // A swipe from x 300 to 0 removes Bread.
        gesture(a, 0, 300, 0, 0); // swipe
        assertEquals(List.of("Milk"), rows(a));
        assertEquals("1 entry removed", snackbar(a));
        // Sleeps in real time past the presenter's snackbar duration; the delete then waits on the
        // main looper until idle.
        Thread.sleep(a.presenter.snackbarDuration + 1000);
        assertEquals(List.of("Bread", "Milk"), stored()); // the main thread removes
        idle();
        assertEquals(List.of("Milk"), stored());
    }

    // the spacer row below the last entry does not swipe; remove checked takes only the rows still shown
    @Test
    public void spacerRowStaysAndRemoveCheckedSkipsAnEntryAlreadySwiped() throws Exception {
        ShowListActivity a = open(true, MILK, -APPLES, -BREAD);
        // Position 5 is the spacer after the five rows, so this swipe changes nothing.
        gesture(a, 5, 300, 0, 0);
        assertEquals(List.of("Dairy", "Milk", "Checked entries", "+Bread", "+Apples"), rows(a));
        // Swipes "+Bread" away before Remove checked is used.
        gesture(a, 3, 300, 0, 0);
        menu(a, R.id.action_remove_checked_items);
        // The second Remove checked must not take the already swiped Bread again.
        menu(a, R.id.action_remove_checked_items);
        assertEquals(List.of("Dairy", "Milk"), rows(a));
        // Polls up to 100 × 100 ms, idling between polls, until the delayed deletes leave one
        // stored entry.
        for (int i = 0; i < 100 && stored().size() > 1; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(List.of("Milk"), stored());
    }

    // job 16
    @Test
    public void editButtonOpensEditorAndSavedEntryShows() {
        ShowListActivity a = open(false, MILK, BREAD);
        row(a, 1).findViewById(R.id.edit_list_item_button).performClick();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(EditListItemActivity.class.getName(), started.intent.getComponent().getClassName());
        EditListItemActivity edit = Robolectric.buildActivity(EditListItemActivity.class, started.intent).setup().get();
        assertEquals("Milk", ((EditText) edit.findViewById(R.id.name_input)).getText().toString());
        ((EditText) edit.findViewById(R.id.name_input)).setText("Oat milk");
        ((EditText) edit.findViewById(R.id.quantity_input)).setText("1,5");
        ((EditText) edit.findViewById(R.id.comment_input)).setText("cold");
        menu(edit, R.id.action_save);
        assertTrue(edit.isFinishing());

        // Robolectric does not pass results between activities, so the editor's result code is
        // delivered by hand.
        shadowOf(a).receiveResult(started.intent, shadowOf(edit).getResultCode(), null);
        idle();
        assertEquals(List.of("Bread", "Oat milk"), rows(a));
        assertEquals("1.5 l", ((TextView) row(a, 1).findViewById(R.id.list_item_quantity)).getText().toString());
        assertEquals("cold", ((TextView) row(a, 1).findViewById(R.id.list_item_comment)).getText().toString());
    }

    // job 17
    @Test
    public void longPressSelectsAndCreateGroupStoresAndOpensIt() {
        ShowListActivity a = open(false, MILK, APPLES, BREAD);
        // In the flat list, row 0 is Apples and row 2 is Milk, so the group must hold those two
        // and not Bread.
        tap(a, 0, 1000);
        tap(a, 2, 0);
        assertTrue(row(a, 0).isSelected());
        clickActionMode(a.getWindow().getDecorView(), R.id.action_create_group);
        AlertDialog dialog = a.createGroupDialog;
        // Save starts disabled; clicking it with a blank name below still creates no group.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.group_name)).setText("  ");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, StorageManager.instance.getGroups().length);

        // Reopening from the action mode reuses the same dialog object.
        clickActionMode(a.getWindow().getDecorView(), R.id.action_create_group);
        ((EditText) dialog.findViewById(R.id.group_name)).setText("Weekend");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        int groupId = StorageManager.instance.getGroups()[0].id;
        Group group = StorageManager.instance.loadGroup(groupId);
        assertEquals("Weekend", group.name);
        assertNotNull(group.findItem(APPLES));
        assertNotNull(group.findItem(MILK));
        assertNull(group.findItem(BREAD));
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowGroupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(groupId, opened.getIntExtra("id", -1));
    }

    // job 18
    @Test
    public void voiceInputNeedsRecognizerStartsItInPresetLanguageAndResultFillsField() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("preference_presets_language", "de").commit();
        // With activity checks on, an intent that no app resolves is not started, so the first
        // voice request finds no recognizer and shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShowListActivity a = open(false, MILK, BREAD);
        menu(a, R.id.action_add_item);
        menu(a, R.id.action_voice_input);
        assertEquals(a.getString(R.string.speech_recognition_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        // Registers a recognizer for the speech intent, after which the request is started with
        // the preset language "de".
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        menu(a, R.id.action_voice_input);
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals("de", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(List.of("Milch", "mich")));
        // Of the returned results, the first ("Milch") goes into the add field.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("Milch", ((EditText) a.findViewById(R.id.add_item_input)).getText().toString());
    }

    // job 19
    @Test
    public void keepScreenOnByDefaultAndCompactListsDropHeaderMargins() {
        ShowListActivity a = open(true, MILK, BREAD);
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(flag, a.getWindow().getAttributes().flags & flag);
        // Row 2 is the Dairy header, which has a top margin unless compact lists are on.
        assertTrue(((ViewGroup.MarginLayoutParams) row(a, 2).getLayoutParams()).topMargin > 0);
        // Destroys the screen before the preferences change, so the next open reads them afresh.
        controller.pause().stop().destroy();

        PreferenceManager.getDefaultSharedPreferences(a).edit()
            .putBoolean("preference_keep_screen_on", false).putBoolean("preference_compact_lists", true).commit();
        a = open(true, MILK, BREAD);
        assertEquals(0, a.getWindow().getAttributes().flags & flag);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) row(a, 2).getLayoutParams()).topMargin);
    }

    // headers follow their entries through check all, uncheck all, removal and undo
    @Test
    public void categoryAndCheckedHeadersComeAndGoWithTheirEntries() {
        ShowListActivity a = open(true, MILK, BUTTER, -APPLES, -BREAD, WATER);
        List<String> unchecked = List.of("Bakery", "Bread", "Dairy", "Butter", "Milk", "Drinks", "Water",
            "Fruit & vegetables", "Apples");
        menu(a, R.id.action_check_all_items);
        assertEquals(List.of("Checked entries", "+Bread", "+Butter", "+Milk", "+Water", "+Apples"), rows(a));
        menu(a, R.id.action_uncheck_all_items);
        assertEquals(unchecked, rows(a));

        // Selects Butter (row 3) and Water (row 6); removing them drops the now empty Drinks
        // header, while Dairy stays for Milk.
        tap(a, 3, 1000);
        tap(a, 6, 0);
        clickActionMode(a.getWindow().getDecorView(), R.id.action_remove_item);
        assertEquals(List.of("Bakery", "Bread", "Dairy", "Milk", "Fruit & vegetables", "Apples"), rows(a));
        undo(a);
        assertEquals(unchecked, rows(a));
    }
}
