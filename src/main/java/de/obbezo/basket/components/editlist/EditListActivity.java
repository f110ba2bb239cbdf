/*
 * Shows a screen for renaming a shopping list and picking its card color from a fixed grid of
 * colors. onCreate reads the list id and a reveal center from the intent extras. It then builds
 * EditListPresenter, which loads the list and fills the name field, and on Lollipop and later
 * tints the bars and background with the list color. On a fresh start, a one-shot layout listener
 * measures the view and plays a circular reveal outward from the center. closeScreen plays the
 * same circle back to zero, and RevealEndListener finishes the activity. Tile clicks keep
 * selectedPosition, which SaveClickListener reads when it writes the list through the presenter's
 * repository.
 */
package de.obbezo.basket.components.editlist;

import android.animation.Animator;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.exception.InvalidStateException;
import de.obbezo.basket.ui.UiUtils;
import de.obbezo.basket.ui.adapter.ColorGridAdapter;

public class EditListActivity extends AppCompatActivity
    implements EditListView {
    private EditListPresenter presenter;
    private View rootView;

    private EditText nameInput;
    private GridView colorGrid;
    private Button saveButton;

    /**
     * Resolved color ints, filled in onCreate before the grid adapter is built from them.
     */
    private int[] colors;
    /**
     * Grid position of the marked tile, or -1 when none is marked; with -1, saving keeps the
     * list's current color.
     */
    private int selectedPosition = -1;

    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Center of the circular reveal, read from the centerX and centerY extras and used both to
     * open and to close the screen.
     */
    private Point revealCenter;
    /**
     * Read from resources only on Lollipop and later, the only case in which a reveal runs.
     */
    private int revealDuration;
    /**
     * Set by LayoutListener when the center lies in the lower half of the view; when it is false,
     * RevealEndListener resets the status bar color before finishing.
     */
    private boolean revealFromBottom;
    /**
     * Radius that covers the whole view from revealCenter; the opening reveal grows to it and
     * closeScreen shrinks from it.
     */
    private float revealRadius;

    /**
     * True when onCreate received saved state. The opening reveal is then skipped and revealRadius
     * is never measured, so closeScreen closes without animating.
     */
    private boolean restored;

    @Override
    public void updateShortcuts(ShoppingList list) {
        UiUtils.updateShortcuts(this, list);
    }

    @Override
    public void showName(String name) {
        nameInput.setText(name);
    }

    @Override
    public final void closeScreen() {
        // Without the circular reveal (pre-Lollipop or restored state) close right away
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || restored)
            finish();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Runs the opening reveal in reverse, from the measured radius down to zero, so the
            // screen shrinks back into the point it grew from.
            Animator revealAnimator = ViewAnimationUtils.createCircularReveal(
                    rootView,
                    revealCenter.x,
                    revealCenter.y,
                    revealRadius,
                    0);
            // The activity is finished only when this animation ends, not here.
            revealAnimator.addListener(new RevealEndListener());
            revealAnimator.setDuration(revealDuration);
            rootView.setVisibility(View.VISIBLE);
            revealAnimator.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the presenter, which calls closeScreen, so the back key also plays the
        // closing reveal.
        presenter.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_list);

        rootView = findViewById(R.id.root_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        nameInput = (EditText) findViewById(R.id.name_input);
        colorGrid = (GridView) findViewById(R.id.color_grid);
        saveButton = (Button) findViewById(R.id.save_button);

        // The list id comes from the launching intent; -1 marks a missing extra.
        int id = getIntent().getIntExtra("id", -1);
        if (id == -1)
            finish();
        // nameInput is bound above, before the presenter's constructor writes the list name into
        // it.
        presenter = new EditListPresenter(this, id);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // selectedPosition indexes this array, and the same array feeds ColorGridAdapter. Tile
        // position n therefore saves colors[n], so keep both in this order.
        colors = new int[] {
                ContextCompat.getColor(this, R.color.card_orange),
                ContextCompat.getColor(this, R.color.card_red),
                ContextCompat.getColor(this, R.color.card_pink),
                ContextCompat.getColor(this, R.color.card_purple),
                ContextCompat.getColor(this, R.color.card_indigo),
                ContextCompat.getColor(this, R.color.card_cyan),
                ContextCompat.getColor(this, R.color.card_green),
                ContextCompat.getColor(this, R.color.card_blue_grey),
                ContextCompat.getColor(this, R.color.card_brown),
                ContextCompat.getColor(this, R.color.card_grey)
        };

        showAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_up_color_grid_tile);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_down_color_grid_tile);

        ColorGridAdapter colorTilesAdapter = new ColorGridAdapter(getLayoutInflater(), colors);

        colorGrid.setAdapter(colorTilesAdapter);
        colorGrid.setOnItemClickListener(new ColorTileClickListener());
        saveButton.setOnClickListener(new SaveClickListener());

        // Bundle.getInt returns 0 for a missing key, so an absent extra puts that coordinate at
        // the view's edge.
        Bundle extras = getIntent().getExtras();
        revealCenter = new Point(extras.getInt("centerX"), extras.getInt("centerY"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTitle("");
            // Lays the content out behind the status bar, where the status_bar_background view is
            // tinted with the darker list color below.
            rootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            int color = presenter.list.color;
            // The darker shade goes to the status bar area and the plain list color to the toolbar
            // and background.
            int darkerColor = UiUtils.darkenColor(color);

            revealDuration = getResources().getInteger(R.integer.circular_reveal_duration);

            rootView.findViewById(R.id.status_bar_background).setBackgroundColor(darkerColor);
            rootView.findViewById(R.id.toolbar).setBackgroundColor(color);
            rootView.setBackgroundColor(color);

            // After recreation the screen is shown at once, with no reveal. Otherwise a layout
            // listener waits until the view has its size before it computes the radius and plays
            // the reveal.
            if (savedInstanceState != null) {
                restored = true;
                rootView.setVisibility(View.VISIBLE);
                getWindow().setStatusBarColor(darkerColor);
            }
            else
                findViewById(R.id.root_view).getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Both the toolbar up arrow and the back key route to presenter.onBackPressed.
        switch (item.getItemId()) {
            case android.R.id.home:
                presenter.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Keeps at most one tile marked. Example: with tile 3 marked, clicking 5 scales 5 up, scales 3
     * down if it is on screen, and sets selectedPosition to 5; clicking 5 again scales it down and
     * sets -1.
     */
    private final class ColorTileClickListener implements AdapterView.OnItemClickListener {
        @Override
        public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            View tile = v.findViewById(R.id.color_tile);
            if (selectedPosition == position) {
                // Clicking the marked tile unmarks it, so saving then leaves the color unchanged.
                tile.startAnimation(hideAnimation);
                selectedPosition = -1;
            }
            else {
                tile.startAnimation(showAnimation);
                // Children are the visible tiles only; a previous tile scrolled out of view has none.
                View lastTile = parent.getChildAt(selectedPosition - parent.getFirstVisiblePosition());
                // The selectedPosition check skips the case where nothing was marked, in which the
                // computed child index would be negative.
                if (selectedPosition >= 0 && lastTile != null) {
                    lastTile.findViewById(R.id.color_tile).startAnimation(hideAnimation);
                }

                selectedPosition = position;
            }
        }
    }

    /**
     * Saves the name and, if a tile is marked, the color, then updates shortcuts and closes
     * through closeScreen.
     */
    private final class SaveClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // -1 means no new color was picked and the list keeps its current one.
            int color = -1;
            String name = nameInput.getText().toString();
            try {
                if (selectedPosition >= 0)
                    color = colors[selectedPosition];
                // Names must have 1 to 50 characters; otherwise a toast is shown and the screen
                // stays open without saving.
                if (name.length() <= 0 || name.length() > 50)
                    throw new InvalidStateException("The list name \"" + name + "\" is invalid.");
                // The list object changes only after validation, so a rejected name leaves it as
                // loaded.
                presenter.list.name = name;
                if (color != -1)
                    presenter.list.color = color;
                // Saved before the shortcuts are updated and the screen closes, so the shortcuts
                // are built from the stored list.
                presenter.repository.saveList(presenter.list);
                presenter.view.updateShortcuts(presenter.list);
                presenter.view.closeScreen();
            } catch (InvalidStateException e) {
                Toast.makeText(EditListActivity.this, R.string.name_invalid, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public final void onGlobalLayout() {
            // Removed on the first call so the radius is measured and the reveal is played just
            // once; later layout passes would otherwise restart it.
            findViewById(R.id.root_view).getViewTreeObserver().removeOnGlobalLayoutListener(this);

            int width = rootView.getWidth();
            int height = rootView.getHeight();
            // The radius must reach the far corner so the circle covers the whole view. Upper
            // half: width 1080, height 1920, center (100, 200) gives hypot(980, 1720) ≈ 1980.
            // Lower half: distance to the farther top corner, e.g. hypot(x, y) right of center.
            int xRadius = Math.max(revealCenter.x, width - revealCenter.x);
            if (revealCenter.y < height / 2) {
                int yRadius = height - revealCenter.y;
                revealRadius = (float) Math.hypot(xRadius, yRadius);
                revealFromBottom = false;
            }
            else {
                // Example: width 1080, height 1920, center (900, 1500); xRadius is max(900, 180) =
                // 900 and the radius is hypot(900, 1500) ≈ 1749.
                revealRadius = (float) Math.hypot(xRadius, revealCenter.y);
                revealFromBottom = true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator revealAnimator = ViewAnimationUtils.createCircularReveal(
                        rootView,
                        revealCenter.x,
                        revealCenter.y,
                        0,
                        revealRadius);
                revealAnimator.setDuration(revealDuration);
                // Made visible just as the animation starts, so the content appears inside the
                // growing circle.
                rootView.setVisibility(View.VISIBLE);
                revealAnimator.start();
            }
        }
    }

    private final class RevealEndListener implements Animator.AnimatorListener {
        @Override
        public final void onAnimationStart(Animator animation) {
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            // Only when the reveal grew from the upper half is the status bar reset to
            // primary_dark before finishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !revealFromBottom) {
                getWindow().setStatusBarColor(ContextCompat.getColor(EditListActivity.this, R.color.primary_dark));
            }
            // Hides the root so the fully shrunk view is not drawn again while the activity
            // finishes.
            rootView.setVisibility(View.INVISIBLE);
            finish();
            // Zero animations suppress the default window transition, since the reveal has already
            // closed the screen visually.
            overridePendingTransition(0, 0);
        }

        @Override
        public final void onAnimationCancel(Animator animation) {
        }

        @Override
        public final void onAnimationRepeat(Animator animation) {
        }
    }
}
