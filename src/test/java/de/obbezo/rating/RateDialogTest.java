package de.obbezo.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import de.obbezo.basket.R;
import de.obbezo.basket.components.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long HOUR = 60L * 60 * 1000;

    @Test
    public void dueTenDaysAfterFirstRunAndRateOpensTheStoreAndStopsReminders() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // The first run stores its own time shifted by the initial delay; move the first run
        // back by ten days and an hour.
        long stored = prefs().getLong("LAST_RATING_REQUEST", -1);
        assertEquals(System.currentTimeMillis() + 9 * DAY, stored, HOUR);
        prefs().edit().putLong("LAST_RATING_REQUEST", stored - 10 * DAY - HOUR).commit();

        AlertDialog dialog = resume(main);
        assertNotNull(dialog);
        assertEquals(main.get().getString(R.string.title),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.get().getPackageName(), store.getDataString());
        assertTrue(prefs().getBoolean("NEVER_REQUEST_RATING", false));
        assertNull(resume(main));
    }

    @Test
    public void notDueBeforeTenDaysLaterDoublesTheIntervalNeverStopsReminders() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        long stored = prefs().getLong("LAST_RATING_REQUEST", -1);
        prefs().edit().putLong("LAST_RATING_REQUEST", stored - 10 * DAY + HOUR).commit();
        assertNull(resume(main));

        prefs().edit().putLong("LAST_RATING_REQUEST", System.currentTimeMillis() - DAY - HOUR).commit();
        click(resume(main), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, prefs().getInt("NUM_RATING_REQUEST", 0));
        assertNull(resume(main));
        // After one Later the interval is two days.
        prefs().edit().putLong("LAST_RATING_REQUEST", System.currentTimeMillis() - 2 * DAY + HOUR).commit();
        assertNull(resume(main));
        prefs().edit().putLong("LAST_RATING_REQUEST", System.currentTimeMillis() - 2 * DAY - HOUR).commit();

        click(resume(main), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertTrue(prefs().getBoolean("NEVER_REQUEST_RATING", false));
        assertNull(resume(main));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RATE_APP_DIALOG", Context.MODE_PRIVATE);
    }

    // Leaves and re-enters the Lists screen; returns the rating dialog if it is showing.
    private static AlertDialog resume(ActivityController<MainActivity> main) {
        ShadowDialog.reset();
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }
}
