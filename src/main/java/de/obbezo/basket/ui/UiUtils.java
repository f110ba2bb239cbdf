/*
 * Static helpers used across the user interface, with no state of their own. They darken colors,
 * build a speech recognition intent in the preferred language, and choose a unit label for an
 * amount. They also keep the launcher's single dynamic shortcut in step with the current list,
 * switch a toolbar between scrolling and pinned, and test bit flags. Each method works only from
 * its arguments and, where given, a Context.
 */
package de.obbezo.basket.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.ViewParent;

import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.Unit;
import de.obbezo.basket.components.main.MainActivity;

import java.util.Collections;

public final class UiUtils {

    /**
     * Halves nothing but brightness: the color goes to HSV and its value is multiplied by 0.8, so
     * a value of 1.0 becomes 0.8 while hue and saturation stay. HSVToColor without an alpha
     * argument returns a fully opaque color.
     */
    public static int darkenColor(int color) {

        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    public static Intent createSpeechIntent(Context context) {

        // The language code is read from the default shared preferences under a key held in a
        // string resource, falling back to a default resource string when no value is stored.
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.preference_presets_language),
                context.getString(R.string.preference_presets_language_default));
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);

        return intent;
    }

    public static String getDisplayName(float amount, Unit unit) {

        // The abbreviation wins when it is not empty. Otherwise the singular name is used for an
        // amount of exactly 1 or when there is no plural. For example, amount 2 with name bottle
        // and plural bottles gives bottles.
        String namePlural = unit.namePlural;
        String displayName = unit.abbreviation;
        // the unit with id 1 is shown without a name
        if (unit.id == 1) {
            displayName = "";
        } else if (displayName.length() <= 0) {
            if (amount == 1 || namePlural.length() <= 0) {
                displayName = unit.name;
            } else {
                displayName = namePlural;
            }
        }
        return displayName;
    }

    public static void updateShortcuts(Context context, ShoppingList current) {

        // Dynamic shortcuts exist only from API 25 on, so older devices skip this entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            // Clearing first leaves at most one dynamic shortcut, and none at all when current is
            // null.
            shortcutManager.removeAllDynamicShortcuts();
            if (current != null) {
                String currentListName = context.getString(R.string.sc_show_list_label, current.name);
                // The intent is explicit to MainActivity and passes the list id as the id extra.
                // The shortcut id is the list name.
                Intent showListIntent = new Intent("de.obbezo.basket.SHOW_LIST");
                showListIntent.setPackage(context.getPackageName());
                showListIntent.setClass(context, MainActivity.class);
                showListIntent.putExtra("id", current.id);
                shortcutManager.setDynamicShortcuts(Collections.singletonList(
                        new ShortcutInfo.Builder(context, current.name)
                                .setShortLabel(currentListName).setLongLabel(currentListName)
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_sc_toc_24dp))
                                .setIntent(showListIntent)
                                .build()
                ));
            }
        }
    }

    public static void setToolbarScrollFlags(Toolbar toolbar, boolean scrollable) {

        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        int scrollFlags;
        if (scrollable) {
            // With scroll and enterAlways, the toolbar leaves as content scrolls up and comes back
            // on any downward scroll.
            scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS;
        } else {
            scrollFlags = 0;
            // Asks the app bar to collapse, but only when the toolbar's direct parent is an
            // AppBarLayout. The flags cleared below leave it no scroll range, so its next layout
            // settles it fully expanded: a toolbar scrolled away slides back into view.
            ViewParent toolbarParent = toolbar.getParent();
            if (toolbarParent instanceof AppBarLayout) {
                ((AppBarLayout) toolbarParent).setExpanded(false, true);
            }
        }
        toolbarLayoutParams.setScrollFlags(scrollFlags);
        // Setting the layout params again makes the new flags take effect.
        toolbar.setLayoutParams(toolbarLayoutParams);
    }

    /**
     * True only when every bit of flag is set in flags. For example, flags 0b0110 with flag 0b0010
     * gives true, but with flag 0b0011 gives false; a flag of 0 always gives true.
     */
    public static boolean hasFlag(int flags, int flag) {

        return (flags & flag) == flag;
    }
}
