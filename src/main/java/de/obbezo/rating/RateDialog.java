/*
 * Shows a prompt to rate the app, at most when a stored schedule says it is due, and keeps that
 * schedule in the RATE_APP_DIALOG preferences file. On its first call showIfDue only stores an
 * initial time, placed so the first prompt is due after initialDelayDays. Later calls compare the
 * last request plus intervalMultiplier times 2 raised to the number of postponements against now.
 * The rate and never buttons stop all future prompts, and the later button counts a postponement
 * and resets the last request to now. Instances are created through Builder.
 */
package de.obbezo.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import de.obbezo.basket.R;

import java.util.Calendar;

public final class RateDialog {
    final SharedPreferences preferences;
    final Context context;
    private final int initialDelayDays;
    private final int intervalMultiplier;
    private final AlertDialog dialog;

    /**
     * The rate button turns off further prompts first, then opens the app's page through the
     * store's market: URI.
     */
    class RateClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            RateDialog.this.disableRequests();
            Context context = RateDialog.this.context;
            String packageName = context.getPackageName();
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                // When no activity handles the market: URI, the store's web page for the same
                // package is opened instead.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    class NeverClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            RateDialog.this.disableRequests();
        }
    }

    class LaterClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Each postponement doubles the next interval. The request is stamped with the current
            // time, so the wait starts now.
            int numRequestRating = RateDialog.this.preferences.getInt("NUM_RATING_REQUEST", 0) + 1;
            SharedPreferences.Editor editor = RateDialog.this.preferences.edit();
            editor.putInt("NUM_RATING_REQUEST", numRequestRating);
            editor.apply();
            RateDialog.this.saveLastRequest(Calendar.getInstance());
        }
    }

    private RateDialog(Context context, int themeRes, int initialDelayDays, int intervalMultiplier, String title, String text, String positive, String negative, String postpone) {
        this.context = context;
        this.initialDelayDays = initialDelayDays;
        this.intervalMultiplier = intervalMultiplier;
        RateClickListener rateListener = new RateClickListener();
        NeverClickListener noListener = new NeverClickListener();
        LaterClickListener laterListener = new LaterClickListener();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, themeRes).setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(positive, rateListener);
        builder.setNegativeButton(negative, noListener);
        builder.setNeutralButton(postpone, laterListener);
        this.dialog = builder.create();
        this.preferences = context.getSharedPreferences("RATE_APP_DIALOG", Context.MODE_PRIVATE);
    }

    public final void showIfDue() {
        boolean due = false;
        if (!this.preferences.getBoolean("NEVER_REQUEST_RATING", false)) {
            // -1 means no request time has been stored yet.
            long lastRequestMillis = this.preferences.getLong("LAST_RATING_REQUEST", -1);
            if (lastRequestMillis != -1) {
                Calendar lastRequest = Calendar.getInstance();
                lastRequest.setTimeInMillis(lastRequestMillis);
                // The interval doubles with every postponed request
                int intervalDays = (int) Math.pow(2.0, this.preferences.getInt("NUM_RATING_REQUEST", 0));
                intervalDays = this.intervalMultiplier * intervalDays;
                Calendar currentDate = Calendar.getInstance();
                Calendar nextRequest = (Calendar) lastRequest.clone();
                nextRequest.add(Calendar.DATE, intervalDays);
                // For example, with a multiplier of 1 and two postponements, the interval is 4
                // days. The prompt is due only once those 4 days after the last request have fully
                // passed.
                due = nextRequest.before(currentDate);
            } else {
                Calendar lastRequest = Calendar.getInstance();
                // The defaults give 10 - 1 = 9 days ahead. The interval with no postponements is 1
                // day, so the first prompt is due after 10 days, and nothing is shown on this
                // call.
                lastRequest.add(Calendar.DATE, this.initialDelayDays - this.intervalMultiplier);
                saveLastRequest(lastRequest);
            }
        }
        if (due) {
            this.dialog.show();
        }
    }

    final void saveLastRequest(Calendar lastRequest) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong("LAST_RATING_REQUEST", lastRequest.getTimeInMillis());
        editor.apply();
    }

    final void disableRequests() {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("NEVER_REQUEST_RATING", true);
        editor.apply();
    }

    public static final class Builder {
        private final Context context;
        private final int themeRes;
        private int initialDelayDays;
        private int intervalMultiplier;
        private String title;
        private String text;
        private String positive;
        private String negative;
        private String postpone;

        /**
         * The defaults are a 10-day first delay, a multiplier of 1, the app's alert dialog theme
         * and texts from string resources.
         */
        public Builder(Context context) {
            this.context = context;
            this.themeRes = R.style.AlertDialogTheme;
            this.initialDelayDays = 10;
            this.intervalMultiplier = 1;
            this.title = context.getString(de.obbezo.basket.R.string.title);
            this.text = context.getString(de.obbezo.basket.R.string.text);
            this.positive = context.getString(de.obbezo.basket.R.string.positive);
            this.negative = context.getString(de.obbezo.basket.R.string.negative);
            this.postpone = context.getString(de.obbezo.basket.R.string.postpone);
        }

        public final RateDialog build() {
            return new RateDialog(context, themeRes, initialDelayDays, intervalMultiplier, title, text, positive, negative, postpone);
        }
    }
}
