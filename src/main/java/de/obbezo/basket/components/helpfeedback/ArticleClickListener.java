/*
 * Opens the help article for a tapped row of HelpFeedbackActivity's article list. The row's
 * position among articlesList's children picks the matching resource id from articleIds, which
 * goes to HelpArticleActivity as the articleId extra. On Lollipop and later the new screen slides
 * in from the left.
 */
package de.obbezo.basket.components.helpfeedback;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import de.obbezo.basket.R;

final class ArticleClickListener implements View.OnClickListener {

    private final HelpFeedbackActivity activity;

    private ArticleClickListener(final HelpFeedbackActivity activity) {
        this.activity = activity;
    }

    /**
     * Creates a ArticleClickListener for the provided activity.
     *
     * @param activity Activity to create a ArticleClickListener for.
     * @return Created ArticleClickListener.
     */
    public static View.OnClickListener create(final HelpFeedbackActivity activity) {
        return new ArticleClickListener(activity);
    }

    @Override
    public final void onClick(final View view) {
        final int viewIndex = activity.articlesList.indexOfChild(view);
        // Rows past the end of articleIds do nothing. For example, with five ids, a sixth row at
        // index 5 opens no article.
        if (viewIndex < activity.articleIds.length()) {
            final Intent intent = new Intent(activity, HelpArticleActivity.class);
            // Index 2 (the third row) reads the third entry of help_article_ids. An entry that is
            // not a resource yields 0, and the check below then skips it.
            final int articleId = activity.articleIds.getResourceId(viewIndex, 0);
            if (articleId != 0) {
                intent.putExtra("articleId", articleId);
                activity.startActivity(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            }
        }
    }
}
