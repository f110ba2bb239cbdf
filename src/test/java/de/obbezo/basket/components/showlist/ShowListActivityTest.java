package de.obbezo.basket.components.showlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.obbezo.basket.Item;
import de.obbezo.basket.ListItem;
import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.components.editlistitem.EditListItemActivity;
import de.obbezo.basket.components.showgroup.ShowGroupActivity;
import de.obbezo.basket.ui.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowListActivityTest {

    private static final int COLOR = 0xFF3F51B5;
    // bundled items: 1 Apples (Fruit & vegetables), 4 Milk (Dairy), 7 Bread (Bakery), 5 Butter, 9 Water
    private static final int APPLES = 1, MILK = 4, BREAD = 7;
    private ActivityController<ShowListActivity> controller;

    /** Stores list 1 with the given items (a negative id is a checked entry) and shows it. */
    private ShowListActivity open(boolean grouped, int... ids) {
        StorageManager s = StorageManager.instance;
        ShoppingList list = new ShoppingList(1, "Food", COLOR, grouped);
        s.saveGroupDetail(list);
        SparseArray<Item> items = s.getItems();
        for (int id : ids) {
            s.updateGroupItemRow(list.addItem(items.get(Math.abs(id)), -1, id < 0, ""));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowListActivity.class);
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
        for (int i = 0; i < a.presenter.items.size(); i++) {
            Object row = a.presenter.items.get(i);
            boolean checked = row instanceof ListItem && ((ListItem) row).checked;
            rows.add((checked ? "+" : "") + a.presenter.items.get(i).getText());
        }
        return rows;
    }

    /** The stored entries of list 1, checked ones marked with a leading '+'. */
    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (ListItem li : StorageManager.instance.getGroupDetail(1).getItems()) {
            names.add((li.checked ? "+" : "") + li.item.name);
        }
        java.util.Collections.sort(names);
        return names;
    }

    private static View row(ShowListActivity a, int position) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Touches the row left of its edit button; held for a long press when hold is set. */
    private static void touch(ShowListActivity a, int position, boolean hold) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        View row = row(a, position);
        float x = row.getX() + 20, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            idleFor(1000);
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Clicks an item of the action-mode menu, as its button or overflow entry would. */
    private static void clickActionMode(Activity a, int id) {
        ActionMenuView menuView = findMenuView(a.getWindow().getDecorView(), id);
        menuView.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static ActionMenuView findMenuView(View v, int id) {
        if (v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().findItem(id) != null) {
            return (ActionMenuView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ActionMenuView found = findMenuView(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    private static String snackbarText(Activity a) {
        TextView text = a.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Types into the add-item field and waits for the suggestion filter. */
    private static AutoCompleteTextView type(ShowListActivity a, String text) throws InterruptedException {
        AutoCompleteTextView input = a.findViewById(R.id.add_item_input);
        input.setText(text);
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5);
        }
        idle();
        return input;
    }

    /** Picks a suggestion from the drop-down, as a tap on it does. */
    private static void choose(AutoCompleteTextView input, int position) {
        input.showDropDown();
        idle();
        input.setListSelection(position);
        input.performCompletion();
        idle();
    }

    // job 12
    @Test
    public void showsEntriesUnderHeadersAndSortOrderSwitchesToFlat() {
        ShowListActivity a = open(true, MILK, -APPLES, BREAD);
        assertEquals(List.of("Bakery", "Bread", "Dairy", "Milk", "Checked entries", "+Apples"), rows(a));
        assertEquals("Bread", ((TextView) row(a, 1).findViewById(R.id.list_item_name)).getText().toString());
        assertEquals("Food", a.getTitle().toString());
        assertEquals(COLOR, ((android.graphics.drawable.ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(UiUtils.darkenColor(COLOR), a.getWindow().getStatusBarColor());
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());

        menu(a, R.id.action_sort_order);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox box = dialog.findViewById(R.id.sort_group);
        assertTrue(box.isChecked());
        box.setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Bread", "Milk", "+Apples"), rows(a));
        assertFalse(StorageManager.instance.getGroupDetail(1).groupByCategories);
    }

    // job 12, with a change that is cancelled, and an empty list
    @Test
    public void cancelledSortOrderKeepsOrderAndEmptyListShowsAllDone() {
        ShowListActivity a = open(false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        menu(a, R.id.action_sort_order);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.sort_group)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        menu(a, R.id.action_sort_order);
        assertFalse(((CheckBox) dialog.findViewById(R.id.sort_group)).isChecked());
        assertFalse(StorageManager.instance.getGroupDetail(1).groupByCategories);
    }

    // job 13
    @Test
    public void addBarAddsChosenNewQuantifiedAndGroupEntriesAndDoneOnEmptyCloses() throws Exception {
        StorageManager s = StorageManager.instance;
        de.obbezo.basket.Group group = s.addGroup("Breakfast");
        s.updateGroupItem(group.addItem(s.getItems().get(10), 1, "strong"));
        ShowListActivity a = open(false, APPLES, BREAD);
        menu(a, R.id.action_add_item);
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_item_toolbar).getVisibility());

        AutoCompleteTextView input = type(a, "B");
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < input.getAdapter().getCount(); i++) offered.add(input.getAdapter().getItem(i).toString());
        assertEquals(List.of("B", "Bananas", "Breakfast", "Butter"), offered);
        choose(type(a, "Butt"), 1);
        assertEquals("", input.getText().toString());
        choose(type(a, "Breakf"), 1);
        type(a, "Yoghurt").onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        type(a, "milk 2 l").onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("Apples", "Bread", "Butter", "Coffee", "Milk", "Yoghurt"), stored());
        ShoppingList list = s.getGroupDetail(1);
        Item yoghurt = list.items.stream().filter(li -> li.item.name.equals("Yoghurt")).findFirst().get().item;
        assertEquals(1, yoghurt.category.id);
        assertEquals(1, yoghurt.unit.id);
        assertEquals(2f, list.findItem(MILK).quantity, 0);
        assertEquals("l", list.findItem(MILK).item.unit.abbreviation);
        assertEquals("strong", list.findItem(10).comment);
        assertEquals(6, a.presenter.items.size());

        type(a, "").onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idleFor(1000);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.add_item_toolbar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());
        assertFalse(a.isFinishing());
    }

    // job 14
    @Test
    public void tapTogglesAndStoresAndCheckAllUncheckAllSetEveryEntry() {
        ShowListActivity a = open(true, MILK, BREAD);
        touch(a, 0, false); // the header: nothing happens
        assertEquals(List.of("Bakery", "Bread", "Dairy", "Milk"), rows(a));
        touch(a, 1, false);
        assertEquals(List.of("Dairy", "Milk", "Checked entries", "+Bread"), rows(a));
        assertEquals(List.of("+Bread", "Milk"), stored());
        touch(a, 3, false);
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
    public void removedEntriesShowCountAndUndoRestores() {
        ShowListActivity a = open(false, MILK, -APPLES, BREAD);
        menu(a, R.id.action_remove_checked_items);
        assertEquals(List.of("Bread", "Milk"), rows(a));
        assertEquals("1 entry removed", snackbarText(a));
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(List.of("Bread", "Milk", "+Apples"), rows(a));

        touch(a, 0, true);
        touch(a, 1, false);
        clickActionMode(a, R.id.action_remove_item);
        assertEquals(List.of("+Apples"), rows(a));
        assertEquals("2 entries removed", snackbarText(a));
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();

        menu(a, R.id.action_remove_all_items);
        assertEquals(List.of(), rows(a));
        assertEquals("3 entries removed", snackbarText(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(List.of("Bread", "Milk", "+Apples"), rows(a));
        assertEquals(List.of("+Apples", "Bread", "Milk"), stored());
    }

    // job 15: without undo the rows leave the database when the screen stops, or after the delay
    @Test
    public void removalIsStoredOnStopOrAfterDelay() throws Exception {
        ShowListActivity a = open(false, MILK, BREAD);
        menu(a, R.id.action_remove_all_items);
        assertEquals(List.of("Bread", "Milk"), stored());
        controller.pause().stop();
        assertEquals(List.of(), stored());

        a = open(false, MILK, BREAD);
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        swipe(rv, row(a, 0));
        assertEquals(List.of("Milk"), rows(a));
        assertEquals("1 entry removed", snackbarText(a));
        for (int i = 0; i < 100 && stored().size() > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("Milk"), stored());
    }

    private static void swipe(RecyclerView rv, View row) {
        float y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int x = 280; x >= 0; x -= 20) {
            idleFor(10);
            rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, y, 0));
        idleFor(2000);
    }

    // job 16
    @Test
    public void editButtonOpensEditorAndSavedEntryShows() {
        ShowListActivity a = open(false, MILK, BREAD);
        row(a, 1).findViewById(R.id.edit_list_item_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(EditListItemActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.requestCode);
        EditListItemActivity edit = Robolectric.buildActivity(EditListItemActivity.class, started.intent).setup().get();
        assertEquals("Milk", ((EditText) edit.findViewById(R.id.name_input)).getText().toString());
        ((EditText) edit.findViewById(R.id.name_input)).setText("Oat milk");
        ((EditText) edit.findViewById(R.id.quantity_input)).setText("1,5");
        ((EditText) edit.findViewById(R.id.comment_input)).setText("cold");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of("Bread", "Oat milk"), rows(a));
        View milk = row(a, 1);
        assertEquals("1.5 l", ((TextView) milk.findViewById(R.id.list_item_quantity)).getText().toString());
        assertEquals("cold", ((TextView) milk.findViewById(R.id.list_item_comment)).getText().toString());
    }

    // job 17
    @Test
    public void longPressSelectsAndCreateGroupStoresAndOpensIt() {
        ShowListActivity a = open(false, MILK, APPLES, BREAD);
        touch(a, 0, true);
        touch(a, 2, false);
        assertTrue(row(a, 0).isSelected());
        clickActionMode(a, R.id.action_create_group);
        AlertDialog dialog = a.createGroupDialog;
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.group_name)).setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, StorageManager.instance.getGroups().length);

        clickActionMode(a, R.id.action_create_group);
        ((EditText) dialog.findViewById(R.id.group_name)).setText("Weekend");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, StorageManager.instance.getGroups().length);
        int groupId = StorageManager.instance.getGroups()[0].id;
        de.obbezo.basket.Group group = StorageManager.instance.loadGroup(groupId);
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
    public void voiceInputWithoutRecognizerShowsToast() {
        ShowListActivity a = open(false, MILK, BREAD);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(a, R.id.action_add_item);
        menu(a, R.id.action_voice_input);
        assertEquals(a.getString(R.string.speech_recognition_unavailable),
            org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    // job 18
    @Test
    public void voiceInputStartsRecognizerInPresetLanguageAndResultFillsField() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("preference_presets_language", "de").commit();
        Intent speech = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.speech";
        info.activityInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(speech, info);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShowListActivity a = open(false, MILK, BREAD);
        menu(a, R.id.action_add_item);
        menu(a, R.id.action_voice_input);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals("de", started.intent.getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE));
        Intent result = new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(List.of("Milch", "mich")));
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("Milch", ((EditText) a.findViewById(R.id.add_item_input)).getText().toString());
    }

    // job 19
    @Test
    public void keepScreenOnByDefaultAndCompactListsDropHeaderMargins() {
        ShowListActivity a = open(true, MILK, BREAD);
        int flag = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(flag, a.getWindow().getAttributes().flags & flag);
        assertTrue(((ViewGroup.MarginLayoutParams) row(a, 2).getLayoutParams()).topMargin > 0);
        controller.pause().stop().destroy();

        android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit()
            .putBoolean("preference_keep_screen_on", false).putBoolean("preference_compact_lists", true).commit();
        a = open(true, MILK, BREAD);
        assertEquals(0, a.getWindow().getAttributes().flags & flag);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) row(a, 2).getLayoutParams()).topMargin);
    }
}
