package de.obbezo.basket.components.main;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import de.obbezo.basket.R;
import de.obbezo.basket.components.categories.CategoriesFragment;
import de.obbezo.basket.components.callbacks.GroupsFragment;
import de.obbezo.basket.components.createlist.CreateListActivity;
import de.obbezo.basket.components.helpfeedback.HelpFeedbackActivity;
import de.obbezo.basket.components.items.ItemsFragment;
import de.obbezo.basket.components.lists.ListsFragment;
import de.obbezo.basket.components.settings.SettingsActivity;
import de.obbezo.basket.components.showlist.ShowListActivity;
import de.obbezo.basket.components.units.UnitsFragment;

/**
 * Activity that serves as base view of the application and holds the draggable navigation menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Holds the menu item's order but is used as a getItem() position, so order values must equal
     * positions in the navigation menu.
     */
    private int activeMenuItemIndex;
    private Fragment currentFragment;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private FrameLayout fragmentContainer;
    private NavigationView navigationView;
    private Toolbar toolbar;
    /**
     * One-shot flag: the next requestDrawerClose() call after returning from settings is ignored,
     * then it resets.
     */
    private boolean skipDrawerClose;

    /**
     * Settings and help open separate activities and leave the current fragment and checked item
     * unchanged. All other items show a fragment, and unknown ids fall back to the lists.
     * forceNewFragment forces a new fragment even if the same section is already shown.
     */
    private void selectMenuItem(final MenuItem menuItem, final boolean forceNewFragment) {
        switch (menuItem.getItemId()) {

            // Settings activity
            case R.id.navigation_settings:
                // Request code 0 is matched in onActivityResult.
                startActivityForResult(new Intent(this, SettingsActivity.class), 0);
                break;

            // Help & feedback activity
            case R.id.navigation_help_feedback:
                startActivity(new Intent(this, HelpFeedbackActivity.class));
                break;

            default:

                // Get item fragment
                final Fragment newFragment;
                switch (menuItem.getItemId()) {
                    case R.id.navigation_lists:
                        newFragment = new ListsFragment();
                        break;
                    case R.id.navigation_groups:
                        newFragment = new GroupsFragment();
                        break;
                    case R.id.navigation_items:
                        newFragment = new ItemsFragment();
                        break;
                    case R.id.navigation_categories:
                        newFragment = new CategoriesFragment();
                        break;
                    case R.id.navigation_units:
                        newFragment = new UnitsFragment();
                        break;
                    default:
                        newFragment = new ListsFragment();
                }

                // Decide if new fragment is necessary
                if (currentFragment == null
                        || (!newFragment.getClass().equals(currentFragment.getClass()) || forceNewFragment)) {
                    fragmentContainer.removeAllViewsInLayout();
                    currentFragment = newFragment;
                    activeMenuItemIndex = menuItem.getOrder();
                    menuItem.setChecked(true);
                    final ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(menuItem.getTitle());
                    }
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container,
                            currentFragment).commit();
                }
                break;
        }
    }

    /**
     * Enables or disables the drawer indicator and registers or removes it as drawer listener.
     *
     * @param enabled True iff the drawer indicator is enabled.
     */
    public final void setDrawerIndicatorEnabled(final boolean enabled) {
        if (enabled) {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(drawerToggle);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerListener(null);
        }
    }

    /**
     * Locks or unlocks the drawer.
     *
     * @param locked True iff the drawer should be locked.
     */
    public final void setDrawerLocked(final boolean locked) {
        if (locked) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Closes the drawer, unless one close is to be skipped after returning from the settings.
     */
    public final void requestDrawerClose() {
        if (skipDrawerClose) {
            skipDrawerClose = false;
        } else {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When returning from settings activity
        if (requestCode == 0 && resultCode == RESULT_FIRST_USER) {
            // Set before reselecting so the next requestDrawerClose() call is skipped once.
            skipDrawerClose = true;
            selectMenuItem(navigationView.getMenu().getItem(activeMenuItemIndex), true);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (currentFragment instanceof BackPressHandler
                && ((BackPressHandler) currentFragment).handleBackPress()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        final Toolbar searchToolbar = (Toolbar) findViewById(R.id.search_toolbar);
        navigationView = (NavigationView) findViewById(R.id.navigation);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);

        // Set the Android multitasking view designations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null label makes the task use the activity's own label. TaskDescription exists
            // only from Lollipop on.
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_multitasking);
            final int backgroundColor = ContextCompat.getColor(this, R.color.primary);
            setTaskDescription(new ActivityManager.TaskDescription(null, bitmap, backgroundColor));
        }

        // Position search toolbar out of screen
        final AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(
                searchToolbar.getLayoutParams());
        // A negative top margin equal to the height pushes the toolbar above the visible area.
        // This needs an exact height in the layout; WRAP_CONTENT (-2) would give a margin of just
        // 2.
        params.setMargins(0, -params.height, 0, 0);
        searchToolbar.setLayoutParams(params);

        // Create drawer toggle
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                R.string.drawer_close);
        // Registered here at creation. setDrawerIndicatorEnabled(false) removes it again.
        drawerLayout.setDrawerListener(drawerToggle);

        // Set action bar
        setSupportActionBar(toolbar);

        // Enable "up" button
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Register click listener
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            selectMenuItem(menuItem, false);
            return true;
        });

        // Select menu item
        activeMenuItemIndex = 0;
        // Restores the section shown before recreation. Otherwise the first menu item is used.
        if (savedInstanceState != null) {
            activeMenuItemIndex = savedInstanceState.getInt("activeMenuItemIndex", 0);
        }
        selectMenuItem(navigationView.getMenu().getItem(activeMenuItemIndex), false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get intent
        final Intent intent = getIntent();
        final String action = intent.getAction();
        // getIntent() returns the same object on every resume, so clearing the action keeps a
        // later resume, such as returning from the started activity, from launching it again.
        if (action != null) {
            intent.setAction(null);
        } else {
            return;
        }

        // When the create list action was received
        if (action.equals("de.obbezo.basket.CREATE_LIST")) {

            // Create intent for creating new list
            final Intent createListIntent = new Intent(this, CreateListActivity.class);
            createListIntent.putExtra("noAnimation", true);

            startActivity(createListIntent);
        }

        // When the show list action was received
        else if (action.equals("de.obbezo.basket.SHOW_LIST") && intent.hasExtra("id")) {

            // Create intent for showing the list
            final Intent showListIntent = new Intent(this, ShowListActivity.class);
            showListIntent.putExtra("id", intent.getIntExtra("id", 0));

            startActivity(showListIntent);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("activeMenuItemIndex", activeMenuItemIndex);
    }
}
