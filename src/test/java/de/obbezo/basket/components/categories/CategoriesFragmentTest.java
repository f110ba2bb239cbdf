package de.obbezo.basket.components.categories;

import static org.junit.Assert.*;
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
public class CategoriesFragmentTest {

    @Test
    public void createRenameAndDeleteWithUndoIgnoringBlankNames() throws Exception {
        MainActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals("Bakery, Dairy, Drinks, Fruit & vegetables", names(list));

        activity.findViewById(R.id.fab).performClick();
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        fill("  ");
        activity.findViewById(R.id.fab).performClick();
        fill("Snacks");
        gesture(list, 1, 0, 0);
        assertEquals("Dairy", ((EditText) dialog().findViewById(R.id.category_name)).getText().toString());
        fill(" ");
        assertTrue(names(list).contains("Dairy"));
        gesture(list, 1, 0, 0);
        fill(" Cheese counter ");
        assertEquals("Bakery, Cheese counter, Drinks, Fruit & vegetables, Snacks", names(list));
        assertEquals("Cheese counter", StorageManager.instance.database.getCategoryCache().get(3).name);

        gesture(list, 0, -1, 0);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(100);
        assertEquals(5, list.getAdapter().getItemCount());
        gesture(list, 0, 0, 1000);
        gesture(list, 4, 0, 0);
        activity.findViewById(R.id.action_delete_category).performClick();
        idle(1000);
        assertEquals("Cheese counter, Drinks, Fruit & vegetables", names(list));
        Thread.sleep(activity.getResources().getInteger(R.integer.snackbar_duration) + 2000);
        assertEquals(4, StorageManager.instance.database.getCategories().length);
        assertEquals(1, StorageManager.instance.getItems().get(7).category.id);
    }

    private static MainActivity open() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu()
                .performIdentifierAction(R.id.navigation_categories, 0);
        idle(100);
        return activity;
    }

    private static String names(RecyclerView list) {
        CategoriesAdapter adapter = (CategoriesAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.categories.get(i).name);
        return String.join(", ", names);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(String name) {
        ((EditText) dialog().findViewById(R.id.category_name)).setText(name);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    // A tap, a long press (hold ms) or a swipe (dx in row widths) on a row.
    private static void gesture(RecyclerView list, int position, float dx, long hold) {
        list.scrollToPosition(position);
        idle(100);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 11 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            float x = row.getRight() - 10 + Math.min(i, 10) * dx * row.getWidth() / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, row.getY() + 10, 0));
            idle(i == 0 ? hold : 10);
        }
        idle(1000);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
