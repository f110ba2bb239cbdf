/*
 * Lists help article titles and offers ways to contact the developer and rate the app. onCreate
 * adds one row per title to articlesList and keeps help_article_ids in articleIds.
 * ArticleClickListener reads both fields when a row is tapped, so they must be set before any
 * click. onEmailDeveloperClicked hands a mailto intent to an email app, and onRateAppClicked opens
 * the store listing for the app.
 */
package de.obbezo.basket.components.helpfeedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.obbezo.basket.R;

/**
 * Activity that shows articles for help and feedback.
 */
public class HelpFeedbackActivity extends AppCompatActivity {

    /**
     * Package-private so ArticleClickListener can map a row index to an article resource id. It
     * stays open for the life of the activity.
     */
    TypedArray articleIds;
    /**
     * Package-private so ArticleClickListener can find a tapped row's position with indexOfChild.
     */
    ViewGroup articlesList;
    /**
     * Holds one element because EXTRA_EMAIL expects an array of addresses.
     */
    private String[] emailRecipients;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emailRecipients = new String[]{getResources().getString(R.string.dev_email_address)};

        setContentView(R.layout.activity_help_feedback);
        articlesList = (ViewGroup) findViewById(R.id.help_articles_list);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final Resources resources = getResources();

        // Render list of articles
        final String[] articleTitles = resources.getStringArray(R.array.help_article_titles);
        articleIds = resources.obtainTypedArray(R.array.help_article_ids);

        final LayoutInflater inflater = getLayoutInflater();
        // The loop runs over the titles, not the ids. If there are more titles than ids, the extra
        // rows are shown but ArticleClickListener ignores their clicks.
        for (int i = 0; i < articleTitles.length; i++) {
            // Add article list entry
            final ViewGroup entry = (ViewGroup) inflater.inflate(R.layout.help_articles_list_entry, articlesList);

            // Set article title
            final TextView textView = (TextView) entry.getChildAt(i);
            // Given a root, inflate attaches the row and returns the root, so entry is
            // articlesList itself. getChildAt(i) finds the new row only while articlesList held no
            // children before the loop.
            textView.setText(articleTitles[i]);

            // Listen for clicks on the list entry
            textView.setOnClickListener(ArticleClickListener.create(this));
        }
    }

    public void onEmailDeveloperClicked(final View view) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps. The address goes in
        // the extra rather than in the URI.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emailRecipients);

        // If no email app is installed, the click does nothing instead of throwing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onRateAppClicked(final View view) {
        final String packageName = getPackageName();
        try {
            // The market scheme opens the installed store app at this package's listing.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            // When no app handles the market URI, the same listing opens as a web page.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
