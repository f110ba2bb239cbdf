/*
 * Screen for naming a new shopping list and choosing its color from a grid, optionally filled from
 * a group whose id comes in the "groupId" extra. Listeners in this package read the
 * package-visible fields nameInput, colors, selectedPosition and the two animations, so onCreate
 * sets them before attaching the listeners. On Lollipop and later the screen opens with a circular
 * reveal from the "centerX"/"centerY" point once layout is done, and back or up plays the reveal
 * in reverse before finishing. A restore or the "noAnimation" extra skips both reveals.
 */
package de.obbezo.basket.components.createlist;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.components.showlist.ShowListActivity;
import de.obbezo.basket.ui.adapter.ColorGridAdapter;

public class CreateListActivity extends AppCompatActivity implements CreateListView {

    private View rootView;
    /**
     * Read by CreateButtonClickListener when the create button is pressed.
     */
    EditText nameInput;

    /**
     * Indexed by selectedPosition, so its order must match the tiles that ColorGridAdapter shows
     * from this same array.
     */
    int[] colors;

    Animation scaleUpAnimation;
    Animation scaleDownAnimation;
    /**
     * Grid position of the chosen tile, or -1 when none is chosen, in which case the create
     * listener picks a random color.
     */
    int selectedPosition = -1;

    CreateListPresenter presenter;

    // Variables used if "Reveal + CircularReveal" is used
    private Point revealCenter;
    private int revealDuration;
    private boolean noAnimation;
    private boolean isRestored;
    private RevealOnLayoutListener layoutListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_list);

        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        nameInput = (EditText) findViewById(R.id.name_input);
        GridView colorGrid = (GridView) findViewById(R.id.color_grid);
        Button createButton = (Button) findViewById(R.id.create_button);

        Intent intent = getIntent();
        // -1 means no group, which the presenter turns into a null group.
        int groupId = intent.getIntExtra("groupId", -1);

        presenter = new CreateListPresenter(this, groupId);

        // Setup app bar
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Setup color grid
        colors = new int[]{
                ContextCompat.getColor(this, R.color.card_orange),
                ContextCompat.getColor(this, R.color.card_red),
                ContextCompat.getColor(this, R.color.card_pink),
                ContextCompat.getColor(this, R.color.card_purple),
                ContextCompat.getColor(this, R.color.card_indigo),
                ContextCompat.getColor(this, R.color.card_cyan),
                ContextCompat.getColor(this, R.color.card_green),
                ContextCompat.getColor(this, R.color.card_blue_grey),
                ContextCompat.getColor(this, R.color.card_brown),
                ContextCompat.getColor(this, R.color.card_grey)};

        // Load animations for color grid tile selection
        scaleUpAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_up_color_grid_tile);
        scaleDownAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_down_color_grid_tile);

        colorGrid.setAdapter(new ColorGridAdapter(getLayoutInflater(), colors));

        colorGrid.setOnItemClickListener(ColorItemClickListener.create(this));
        createButton.setOnClickListener(CreateButtonClickListener.create(this));

        // Prepare "Reveal + circular reveal"
        noAnimation = intent.getBooleanExtra("noAnimation", false);

        // Below Lollipop the whole reveal setup is skipped, and closeScreen finishes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTitle("");
            // Lets the layout draw behind the status bar while keeping its insets stable.
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // A recreated activity is already on screen, so the opening reveal is not played
            // again; isRestored also makes closeScreen finish without the closing reveal.
            if (savedInstanceState != null) {
                isRestored = true;
                noAnimation = true;
            }

            if (!noAnimation) {
                // The center falls back to 0,0 when the extras are missing.
                revealCenter = new Point(intent.getIntExtra("centerX", 0), intent.getIntExtra("centerY", 0));
                revealDuration = getResources().getInteger(R.integer.circular_reveal_duration);

                layoutListener = new RevealOnLayoutListener();
                // The root view's size is known only after layout, so the reveal waits for a
                // global layout pass to compute its radius.
                findViewById(R.id.root_view).getViewTreeObserver().
                        addOnGlobalLayoutListener(layoutListener);
            } else {
                // The root view is shown directly here, since no reveal will show it.
                rootView.setVisibility(View.VISIBLE);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.accent_dark));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                presenter.handleBack();

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        presenter.handleBack();
    }

    @Override
    public void openList(ShoppingList list) {
        Intent intent = new Intent(this, ShowListActivity.class);
        // ShowListActivity gets the new list's id as the "id" extra; finishing keeps this screen
        // off the back stack.
        intent.putExtra("id", list.id);
        startActivity(intent);

        finish();
    }

    @Override
    public void closeScreen() {
        // Below Lollipop, without animation or after a restore: finish without the circular reveal effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || noAnimation || isRestored) {
            finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The radius is the view's diagonal, which covers the whole view from any center
                // inside it; a 1080 by 1920 view gives about 2203. This reveal shrinks from that
                // radius down to 0.
                float finalRadius = (float) Math.hypot(rootView.getWidth(), rootView.getHeight());

                Animator circularReveal = ViewAnimationUtils.
                        createCircularReveal(rootView, revealCenter.x, revealCenter.y, finalRadius, 0);
                // Finishing is left to RevealEndListener, so the screen closes only after the
                // shrink has played.
                circularReveal.addListener(new RevealEndListener());
                circularReveal.setDuration(revealDuration);

                rootView.setVisibility(View.VISIBLE);
                circularReveal.start();
            }
        }
    }

    /**
     * Runs once: it unregisters itself on the first layout pass, then grows the reveal from radius
     * 0 to the view's diagonal.
     */
    private final class RevealOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public final void onGlobalLayout() {
            // Removed first so that later layout passes, such as those caused by typing, do not
            // start the reveal again.
            findViewById(R.id.root_view).getViewTreeObserver().
                    removeOnGlobalLayoutListener(layoutListener);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                float finalRadius = (float) Math.hypot(rootView.getWidth(), rootView.getHeight());
                Animator circularReveal = ViewAnimationUtils.
                        createCircularReveal(rootView, revealCenter.x, revealCenter.y, 0, finalRadius);
                circularReveal.setDuration(revealDuration);

                rootView.setVisibility(View.VISIBLE);
                circularReveal.start();
            }
        }
    }

    /**
     * Only the end callback acts: it hides the root view, because after the shrink the content
     * would otherwise show again before the finish.
     */
    private final class RevealEndListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
            // Not used
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            rootView.setVisibility(View.INVISIBLE);
            finish();

            // Passing zero for both animations stops the default exit transition from playing
            // after the reveal.
            overridePendingTransition(0, 0);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Not used
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Not used
        }
    }
}
