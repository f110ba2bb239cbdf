/*
 * Shows one help article, taking the title and body from the string array resource whose id
 * arrives in the articleId extra. Both the toolbar's up button and a back press end in finish. On
 * Lollipop and later, finish plays the right-hand slide animations, which mirror the left-hand
 * slide ArticleClickListener uses to open the article.
 */
package de.obbezo.basket.components.helpfeedback;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import de.obbezo.basket.R;

/**
 * Activity that shows an article from the help center.
 */
public class HelpArticleActivity extends AppCompatActivity {

    @Override
    public void finish() {
        // The transition is set after super.finish(), so it replaces the default exit animation
        // for this close.
        super.finish();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    /**
     * The default handling ends in finish(), so a back press also gets the slide-out animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_article);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final Intent intent = getIntent();
        // With no articleId extra, the activity falls back to the help_article_adding_items
        // article.
        final int articleId = intent.getIntExtra("articleId", R.array.help_article_adding_items);

        final String[] article = getResources().getStringArray(articleId);
        // The article array must hold the title at index 0 and the body text at index 1. With
        // fewer than two entries, the activity is finished.
        if (article.length < 2) {
            finish();
        }

        ((TextView) findViewById(R.id.help_article_title)).setText(article[0]);
        ((TextView) findViewById(R.id.help_article_text)).setText(article[1]);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow enabled above arrives as android.R.id.home and closes the activity through
        // the animated finish.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
