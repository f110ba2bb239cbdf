/*
 * Checks that UiUtils.updateShortcuts keeps a single dynamic shortcut for the most recent list and
 * removes it when given null. It reads the result back through the platform ShortcutManager as
 * Robolectric provides it.
 */
package de.obbezo.basket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.components.main.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    @Test
    public void shortcutOfTheLatestListReplacesTheOldOneAndNoListRemovesIt() {
        Context context = RuntimeEnvironment.getApplication();
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);

        UiUtils.updateShortcuts(context, new ShoppingList(1, "Bakery", 0, true));
        // Two calls in a row: the second list replaces the first instead of adding to it.
        UiUtils.updateShortcuts(context, new ShoppingList(2, "Market", 0, true));
        List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        // The shortcut id is the list's name, while the list's numeric id travels as the "id" int
        // extra of a SHOW_LIST intent aimed at MainActivity.
        assertEquals("Market", shortcuts.get(0).getId());
        assertEquals("de.obbezo.basket.SHOW_LIST", shortcuts.get(0).getIntent().getAction());
        assertEquals(MainActivity.class.getName(), shortcuts.get(0).getIntent().getComponent().getClassName());
        assertEquals(2, shortcuts.get(0).getIntent().getIntExtra("id", 0));

        UiUtils.updateShortcuts(context, null);
        assertTrue(manager.getDynamicShortcuts().isEmpty());
    }
}
