/*
 * Robolectric tests for the help and feedback screen, opened the way a user reaches it: from
 * MainActivity's drawer. The started intent is captured and used to build the help activity. The
 * tests check the article list and its tap-through, the mail button and the rate button.
 * installApp registers fake activities in Robolectric's package manager, so intent resolution
 * finds a handler or not. viewWithText finds buttons by their visible string.
 */
package de.obbezo.basket.components.helpfeedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.obbezo.basket.R;
import de.obbezo.basket.components.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackActivityTest {

    private HelpFeedbackActivity help;

    @Before
    public void openHelpFromTheDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = main.findViewById(R.id.navigation);
        // Fires the drawer entry's handler as a tap would. The intent it starts is only recorded,
        // and is read back below.
        navigation.getMenu().performIdentifierAction(R.id.navigation_help_feedback, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        help = Robolectric.buildActivity(HelpFeedbackActivity.class, intent).setup().get();
    }

    @Test
    public void articleTitlesAreListedAndATapOpensTheArticle() {
        ViewGroup articles = help.findViewById(R.id.help_articles_list);
        String[] titles = help.getResources().getStringArray(R.array.help_article_titles);
        // One child view per title, in the same order as the string array.
        assertEquals(titles.length, articles.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) articles.getChildAt(i)).getText().toString());
        }

        // Tapping the second row must open an article screen that shows groups[0] as its title and
        // groups[1] as its text.
        articles.getChildAt(1).performClick();
        Intent intent = shadowOf(help).getNextStartedActivity();
        HelpArticleActivity article = Robolectric.buildActivity(HelpArticleActivity.class, intent).setup().get();
        String[] groups = help.getResources().getStringArray(R.array.help_article_groups);
        assertEquals(groups[0], ((TextView) article.findViewById(R.id.help_article_title)).getText().toString());
        assertEquals(groups[1], ((TextView) article.findViewById(R.id.help_article_text)).getText().toString());
    }

    @Test
    public void mailGoesToTheDeveloperOnlyWhenAMailAppIsPresent() throws Exception {
        // The button has no id used here, so it is looked up by its displayed string across the
        // whole window.
        View mail = viewWithText(help.getWindow().getDecorView(), help.getString(R.string.email_developer));
        mail.performClick();
        // With no app resolving mailto, the click starts nothing.
        assertNull(shadowOf(help).getNextStartedActivity());

        // Once a mailto handler exists, the click sends ACTION_SENDTO with bare "mailto:" data and
        // only the developer address in EXTRA_EMAIL.
        installApp("com.example.mail", Intent.ACTION_SENDTO, "mailto");
        mail.performClick();
        Intent sent = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(Uri.parse("mailto:"), sent.getData());
        assertArrayEquals(new String[]{help.getString(R.string.dev_email_address)},
                sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void rateOpensTheStoreOrElseItsWebPage() throws Exception {
        // With checkActivities(true), Robolectric throws for any intent no registered activity
        // resolves. Only a browser is installed at first, so the rate button must fall back to the
        // https store page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installApp("com.example.browser", Intent.ACTION_VIEW, "https");
        View rate = viewWithText(help.getWindow().getDecorView(), help.getString(R.string.rate_app));
        rate.performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=de.obbezo.basket"),
                shadowOf(help).getNextStartedActivity().getData());

        // After a market handler is added, the same button opens the market URI instead of the web
        // page.
        installApp("com.example.store", Intent.ACTION_VIEW, "market");
        rate.performClick();
        assertEquals(Uri.parse("market://details?id=de.obbezo.basket"),
                shadowOf(help).getNextStartedActivity().getData());
    }

    /**
     * Registers an activity named packageName + ".Main" whose filter takes the action and scheme.
     * CATEGORY_DEFAULT is added because an implicit intent passed to startActivity is only matched
     * against filters that carry it.
     */
    private static void installApp(String packageName, String action, String scheme) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /**
     * Depth-first search that returns the first TextView, or subclass such as Button, whose text
     * equals text exactly, or null. Callers click the result straight away, so a missing string
     * fails there with a NullPointerException.
     */
    private static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
