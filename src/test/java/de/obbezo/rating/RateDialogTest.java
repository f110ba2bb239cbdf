/*
 * Tests the rate-app prompt that MainActivity shows on resume by rewriting the timestamp kept in
 * the RATE_APP_DIALOG preferences, then pausing and resuming the activity. The stored value is a
 * baseline. The prompt shows once the baseline is more than an interval old, and that interval
 * starts at one day and becomes two days after one Later. Later resets the baseline to the
 * present, while Rate and Never stop the prompt for good. Each check reads only the dialog shown
 * since its own resume.
 */
package de.obbezo.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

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

    /**
     * These are millisecond spans, and HOUR also serves as the tolerance when comparing values
     * that depend on the real clock.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long HOUR = 60L * 60 * 1000;
    private static final String LAST = "LAST_RATING_REQUEST";

    @Test
    public void dueTenDaysAfterFirstRunAndRateOpensTheStoreAndStopsReminders() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // The first run stores its time plus nine days; move the first run back ten days.
        long stored = prefs().getLong(LAST, -1);
        // For example, stored is about now plus 9 days, so minus 10 days and an hour gives now
        // minus 1 day 1 hour, just past the one-day interval.
        assertEquals(now() + 9 * DAY, stored, HOUR);
        setLast(stored - 10 * DAY - HOUR);

        click(resume(main), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.get().getPackageName(), store.getDataString());
        // After Rate, no later resume shows the prompt.
        assertNull(resume(main));
    }

    @Test
    public void notDueBeforeTenDaysLaterDoublesTheIntervalNeverStopsReminders() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Stored is about now plus 9 days, so this sets now minus 1 day plus an hour, still inside
        // the interval.
        setLast(prefs().getLong(LAST, -1) - 10 * DAY + HOUR);
        assertNull(resume(main));

        setLast(now() - DAY - HOUR);
        click(resume(main), AlertDialog.BUTTON_NEUTRAL);
        // Later moves the baseline to the present.
        assertEquals(now(), prefs().getLong(LAST, -1), HOUR);
        // After one Later the interval is two days.
        setLast(now() - 2 * DAY + HOUR);
        assertNull(resume(main));
        setLast(now() - 2 * DAY - HOUR);

        // Never starts no activity and silences every later resume checked here.
        click(resume(main), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertNull(resume(main));
    }

    @Test
    public void withoutAStoreAppRateOpensTheStoreWebPage() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Two days old is past the one-day starting interval.
        setLast(now() - 2 * DAY);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + main.get().getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the https store page resolves. With checkActivities on, Robolectric throws when
        // starting an intent that nothing resolves, so the test expects the web page rather than
        // the market link.
        shadowOf(main.get().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(resume(main), AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getDataString(), shadowOf(main.get()).getNextStartedActivity().getDataString());
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static void setLast(long millis) {
        // commit() writes synchronously so the next resume reads the new value.
        prefs().edit().putLong(LAST, millis).commit();
    }

    private static SharedPreferences prefs() {
        // The file name must match the one the prompt writes, or every read here returns the -1
        // default.
        return RuntimeEnvironment.getApplication().getSharedPreferences("RATE_APP_DIALOG", Context.MODE_PRIVATE);
    }

    // Leaves and re-enters the Lists screen; returns the rating dialog if it is showing.
    private static AlertDialog resume(ActivityController<MainActivity> main) {
        // Clears the latest-dialog record so a dialog from an earlier round is not returned.
        ShadowDialog.reset();
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that exists but was dismissed counts as no prompt.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void click(AlertDialog dialog, int button) {
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idles so work posted by the click handler runs before the dismissal check and the
        // caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
