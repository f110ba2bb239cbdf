/*
 * Shows every stored item in a RecyclerView backed by ItemsAdapter, and feeds the user's gestures,
 * menu choices and activity results into it. Touches pass through onInterceptTouchEvent into a
 * GestureDetector: a plain tap opens the editor, while a long press, or a tap during action mode,
 * toggles selection. Search swaps the toolbar for a search toolbar, with a circular reveal on
 * Lollipop and later or a color animation before it, and a debounced text watcher filters the
 * adapter. Create, edit and voice search come back through onActivityResult under request codes 0,
 * 1 and 2. A delete waits in the adapter's pendingDelete until the snackbar's undo cancels it or
 * onStop forces it.
 */
package de.obbezo.basket.components.items;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import de.obbezo.basket.R;
import de.obbezo.basket.components.createitem.CreateItemActivity;
import de.obbezo.basket.components.edititem.EditItemActivity;
import de.obbezo.basket.components.main.BackPressHandler;
import de.obbezo.basket.components.main.MainActivity;
import de.obbezo.basket.ui.UiUtils;
import de.obbezo.basket.ui.ColorAnimator;
import de.obbezo.basket.ui.decoration.DividerDecoration;
import de.obbezo.basket.ui.swipe.ItemSwipeCallback;
import de.obbezo.basket.ui.swipe.SwipeDeleteCallback;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment displaying a list with all items.
 */
public final class ItemsFragment extends Fragment implements
        ActionMode.Callback, RecyclerView.OnItemTouchListener, GestureDetector.OnGestureListener, ItemsView,
        BackPressHandler {

    /**
     * Cast once in onCreate. Drawer, support action bar, menu and action mode calls all go through
     * this MainActivity.
     */
    private MainActivity activity;

    /**
     * Package-visible. Taken from the activity's layout, not the fragment's view, and shown or
     * hidden by scrolling and by action mode.
     */
    FloatingActionButton fab;

    private LinearLayoutManager layoutManager;

    /**
     * The activity's main toolbar. openSearch measures its children for the reveal center, and the
     * search toolbar is revealed over it.
     */
    private Toolbar toolbar;
    private Toolbar searchToolbar;
    /**
     * Tinted once in onCreate and used as the up indicator while searching.
     */
    private Drawable backArrow;
    /**
     * Start and end colors for the pre-Lollipop toolbar animation. closeSearch passes them in
     * reverse order.
     */
    private float[] primaryHsv;
    private float[] searchHsv;
    /**
     * Set only by openSearch on Lollipop and later. closeSearch shrinks its reveal back to this
     * point, so it needs openSearch to have run first.
     */
    private Point revealCenter;
    /**
     * Action mode sets swipeDisabled on this callback, so no swipe can delete while rows are
     * selected.
     */
    private SwipeDeleteCallback swipeCallback;

    private GestureDetector gestureDetector;
    private RecyclerView recyclerView;
    /**
     * Package-visible so the click listeners can reach it. A new adapter is built in each
     * onCreateView.
     */
    ItemsAdapter adapter;

    /**
     * Looked up from the custom search view in each openSearch. onCreateOptionsMenu and
     * onActivityResult read it while searching.
     */
    private EditText searchInput;
    // The open search's watcher, whose pending Timer closeSearch cancels.
    private SearchTextWatcher searchWatcher;

    private Snackbar snackbar;
    /**
     * Null outside action mode. onSingleTapUp tests it to choose between opening an item and
     * toggling its selection.
     */
    private ActionMode actionMode;
    private int revealDuration;

    /**
     * The fragment's own search flag, which picks the menu. It is separate from
     * adapter.searchMode, which the search menu item sets and cancelSearch clears.
     */
    private boolean searchActive;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        // The host must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();

        layoutManager = new LinearLayoutManager(activity);

        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        searchToolbar = (Toolbar) activity.findViewById(R.id.search_toolbar);

        // Prepare the back arrow for colored theme (searchToolbar).
        backArrow = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back_black_24dp);
        DrawableCompat.setTint(backArrow,
                ContextCompat.getColor(getActivity(), R.color.primary));

        // Initialize HSV values for status bar animation.
        int primary = ContextCompat.getColor(activity, R.color.primary);
        primaryHsv = new float[3];
        searchHsv = new float[3];
        Color.RGBToHSV(Color.red(primary), Color.green(primary), Color.blue(primary), primaryHsv);
        // Saturation 0 and value 1 give white whatever the hue, so the two arrays differ only in
        // saturation and value.
        searchHsv[0] = primaryHsv[0];
        searchHsv[1] = 0;
        searchHsv[2] = 1;

        // This fragment is the listener, so detected taps and long presses come back to
        // onSingleTapUp and onLongPress.
        gestureDetector = new GestureDetector(activity, this);
        revealDuration = activity.getResources().getInteger(R.integer.reveal_status_bar_duration);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While searching, the menu holds one button: voice input when the field is empty, or
        // clear once it has text. SearchTextWatcher invalidates the menu when the length crosses
        // zero, so this runs again.
        if (searchActive) {
            int buttonId;
            if (searchInput.getText().length() == 0) {
                inflater.inflate(R.menu.voice_input, menu);
                buttonId = R.id.action_voice_input;
            } else {
                inflater.inflate(R.menu.clear, menu);
                buttonId = R.id.action_clear;
            }

            // Tint the icon with the color for colored theme.
            DrawableCompat.setTint(
                    DrawableCompat.wrap(menu.findItem(buttonId).getIcon()).mutate(),
                    ContextCompat.getColor(activity, R.color.secondary_text_light));
        } else {
            // The normal menu, which holds the search action handled in onOptionsItemSelected.
            inflater.inflate(R.menu.fragment_items, menu);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_items, container, false);

        // Get the reference to the recycler view and the fab.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The fab lives in the activity layout, so its click listener is replaced each time this
        // view is created.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);

        // The adapter constructor loads the item map from StorageManager and fills its sorted list
        // at once, so the list is populated before it is attached.
        adapter = new ItemsAdapter(this, activity);

        // Decorate the list by adding dividers between the items.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerDecoration(adapter, activity));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // onInterceptTouchEvent only passes each event to the gesture detector and never
        // intercepts, so scrolling and swiping still work.
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addOnScrollListener(new ScrollListener());

        // Add a swipe to delete function.
        swipeCallback = new ItemSwipeCallback(adapter, activity);
        // A swipe reaches adapter.onItemSwiped. That calls removeItems, which starts a delayed
        // delete and calls showDeletedCount for the undo snackbar.
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);

        // A click ends in createItem, which starts the create screen with request code 0.
        fab.setOnClickListener(CreateItemClickListener.create(this));

        fab.show();

        activity.requestDrawerClose();

        return view;
    }

    @Override
    public final void openSearch() {
        // Set first so that any menu rebuild during the opening shows the search buttons.
        searchActive = true;
        // The drawer stays locked while searching. closeSearch unlocks it.
        activity.setDrawerLocked(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Animate the search bar.
            View toolbarChild = toolbar.getChildAt(2);
            View actionView = ((ViewGroup) toolbarChild).getChildAt(0);
            revealCenter = new Point();
            // The reveal center is the child's center in toolbar coordinates: its offset in its
            // parent, plus the parent's offset, plus half its size. A child at x 16 with width 48
            // inside a parent at x 300 gives x = 16 + 300 + 24 = 340.
            revealCenter.x = (int) (actionView.getX() + toolbarChild.getX() + actionView.getWidth() / 2);
            revealCenter.y = (int) (actionView.getY() + toolbarChild.getY() + actionView.getHeight() / 2);
            // The radius grows from 0 to the search toolbar's width, centered on the point
            // computed above.
            Animator animator = ViewAnimationUtils.createCircularReveal(searchToolbar, revealCenter.x, revealCenter.y, 0,
                    searchToolbar.getWidth());
            // Once the reveal ends, HideToolbarListener hides the main toolbar underneath.
            animator.addListener(new HideToolbarListener());
            // Made visible before the animation starts, so the reveal has a visible view to show.
            searchToolbar.setVisibility(View.VISIBLE);
            animator.start();

            // From here, getSupportActionBar refers to the search toolbar, so the setup below
            // styles that bar.
            activity.setSupportActionBar(searchToolbar);
            activity.setDrawerIndicatorEnabled(false);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(backArrow);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                // This custom view holds the search input that is looked up by id after both
                // branches.
                actionBar.setCustomView(R.layout.search_items);
            }
        } else {
            // Before Lollipop there is no second toolbar. The same bar is recolored and restyled
            // instead.
            activity.setDrawerIndicatorEnabled(false);

            // Perform status bar color animation.
            ColorAnimator.animateBackground(toolbar, primaryHsv, searchHsv, revealDuration);

            // Set the style of the toolbar and show the search input.
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(backArrow);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.search_items);
            }
            // Rebuilds the menu so onCreateOptionsMenu swaps in the voice and clear buttons.
            activity.invalidateOptionsMenu();
        }

        // Show the search input.
        searchInput = (EditText) activity.findViewById(R.id.search_items_input);
        // The input is found through the activity after setCustomView has put it in place. It gets
        // focus before the soft keyboard is toggled.
        searchInput.requestFocus();
        // Cleared before the watcher is added, so this reset does not schedule a filter.
        searchInput.setText("");
        // Kept in a field so closeSearch can cancel this watcher's pending Timer.
        searchWatcher = new SearchTextWatcher();
        searchInput.addTextChangedListener(searchWatcher);
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    @Override
    public final void showDeletedCount(int deletedCount) {
        // deletedCount both selects the plural form and fills the number in. A count of 3 gives
        // the plural text with 3.
        String message = getResources()
                .getQuantityString(R.plurals.items_deleted, deletedCount, deletedCount);
        snackbar = Snackbar.make(getActivity().findViewById(R.id.coordinator_layout), message,
                Snackbar.LENGTH_LONG);
        // The undo action cancels the adapter's newest pendingDelete and puts its items back, if
        // the delete has not run yet.
        snackbar.setAction(R.string.undo, UndoClickListener.create(this));
        snackbar.show();
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        adapter.clearSelection();

        // Undoes the status bar color that startActionMode set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set the status bar to the default color.
            activity.getWindow().setStatusBarColor(
                    ContextCompat.getColor(activity, R.color.primary_dark));
        }
    }

    @Override
    public final void setActionTitle(String title) {
        // actionMode is not null here, because toggleSelection starts the action mode before its
        // first title update.
        actionMode.setTitle(title);
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning false leaves every touch to the RecyclerView. The detector only watches.
        return false;
    }

    @Override
    public final void onTouchEvent(RecyclerView recyclerView, MotionEvent event) { }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        activity.getMenuInflater().inflate(R.menu.fragment_items_action_mode, menu);
        return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu did not change.
        return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.action_delete_item:
                // removeItems sorts the selected positions and shifts each one by the number
                // already removed. Selections [5, 2] become [2, 5], and the second removal is at 5
                // - 1 = 4.
                adapter.removeItems(adapter.selectedPositions);
                // Runs after removeItems has read the count for the snackbar. It ends the action
                // mode and empties the shared selection list.
                adapter.clearSelection();
                break;
            default:
                success = false;
                break;
        }
        return success;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. A cancelled editor or recognizer leaves the list as
        // it was.
        if (resultCode == Activity.RESULT_OK) {
            // Add the search query to the search input.
            if (requestCode == 2 && searchActive) {
                List<String> matches =
                        data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // The recognizer lists its matches best first, so the first is used. Setting the
                // text fires the watcher, which schedules a filter, and setSelection moves the
                // cursor to the end.
                String searchText = matches.get(0);
                searchInput.setText(searchText);
                searchInput.setSelection(searchText.length());
             } else {
                 // Create and edit operations must update the item cache to reflect
                 // database changes.
                 if (adapter.searchMode) {
                     // The create or edit screen wrote to the database, so the map is reloaded.
                     // During a search the current query is applied again instead of showing every
                     // item.
                     adapter.itemsById = adapter.itemStore.database.getItemMap();
                     adapter.filterItems(searchInput.getText().toString());
                 } else {
                     adapter.itemsById = adapter.itemStore.database.getItemMap();
                     // refreshList clears the sorted list and adds every item again, then
                     // notifyDataSetChanged redraws all rows.
                     adapter.refreshList();
                     adapter.notifyDataSetChanged();
                 }

                // Find the index of the inserted/edited item and scroll to its position.
                int position;
                // Code 0 is a create, and the new item's id comes from the result's itemId extra,
                // with 1 as the default. Code 1 is an edit, and the id was saved by onSingleTapUp.
                if (requestCode == 0) {
                    int id = data.getIntExtra("itemId", 1);
                    // SortedList.indexOf finds the item by binary search using the name
                    // comparator, then checks it with areItemsTheSame.
                    position = adapter.sortedList.indexOf(adapter.itemsById.get(id));
                } else {
                    position = adapter.sortedList.indexOf(adapter.itemsById.get(adapter.lastTappedItemId));
                }
                recyclerView.scrollToPosition(position);
            }
        }
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        // getChildAdapterPosition returns -1 when no row is under the touch, so taps between or
        // below rows are ignored.
        int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(event.getX(), event.getY()));
        if (position >= 0) {
            if (actionMode == null) {
                // Remember the tapped item to scroll to it after editing.
                adapter.lastTappedItemId = adapter.sortedList.get(position).id;
                // openItem starts the editor with request code 1. The id saved just above lets
                // onActivityResult scroll back to this item.
                adapter.host.openItem(adapter.sortedList.get(position).id);
            } else {
                adapter.toggleSelection(position);
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(event.getX(), event.getY()));
        if (position >= 0) {
            // A long press always goes to toggleSelection. The first selection starts action mode,
            // and nothing happens while adapter.searchMode is set.
            adapter.toggleSelection(position);
        }
    }

    @Override
    public final boolean handleBackPress() {
        boolean handledPress = false;
        // Back is consumed only during an adapter search. Returning false lets the activity handle
        // it.
        if (adapter.searchMode) {
            adapter.cancelSearch();
            handledPress = true;
        }
        return handledPress;
    }

    @Override
    public final void onShowPress(MotionEvent event) { }

    @Override
    public final boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent event, MotionEvent event2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public final void openItem(int id) {
        Intent intent = new Intent(getActivity(), EditItemActivity.class);
        intent.putExtra("itemId", id);
        // Request code 1 marks the result as an edit in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void createItem() {
        // Request code 0 marks the result as a create, and onActivityResult reads the new item's
        // id from it.
        startActivityForResult(new Intent(getActivity(), CreateItemActivity.class), 0);
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void startActionMode() {
        fab.hide();
        // A swipe delete would shift rows under the indices kept in selectedPositions, so swiping
        // stays off until stopActionMode.
        swipeCallback.swipeDisabled = true;
        activity.setDrawerLocked(true);

        // This fragment is the callback, so onCreateActionMode inflates the delete menu and
        // onDestroyActionMode runs when the mode ends.
        actionMode = activity.startSupportActionMode(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(
                    ContextCompat.getColor(activity, R.color.status_bar_action_mode));
        }
    }

    @Override
    public void stopActionMode() {
        actionMode.finish();
        // Cleared so onSingleTapUp opens items again instead of toggling selection.
        actionMode = null;

        fab.show();
        swipeCallback.swipeDisabled = false;
        activity.setDrawerLocked(false);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // Set before openSearch. While it is set, toggleSelection ignores taps and long
                // presses.
                adapter.searchMode = true;
                adapter.host.openSearch();
                break;
            case R.id.action_voice_input:
                try {
                    // Code 2 brings the spoken text back in onActivityResult. Devices without a
                    // recognizer throw ActivityNotFoundException and get a toast instead.
                    startActivityForResult(UiUtils.createSpeechIntent(activity), 2);
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(activity, R.string.speech_recognition_unavailable,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_clear:
                // The watcher reacts: the menu returns to the voice button, and a debounced empty
                // query brings back every item.
                searchInput.setText("");
                break;
            case android.R.id.home:
                // The up arrow shown during search ends it. cancelSearch resets the filter and
                // then calls closeSearch.
                adapter.cancelSearch();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (snackbar != null) {
            // A snackbar still on screen is dismissed, since its undo has nothing left to restore
            // after the forced delete below.
            snackbar.dismiss();
        }

        // Perform a pending delete right away.
        if (adapter.pendingDelete != null) {
            // Runs the delete now instead of after the delay. executed keeps the call that the
            // sleeping thread posts later from deleting again, and clearing the field leaves a
            // later undo with nothing to restore.
            adapter.pendingDelete.deleteFromDatabase();
            adapter.pendingDelete = null;
        }
    }

    @Override
    public final void closeSearch() {
        // Cleared before invalidateOptionsMenu at the end, so the normal menu comes back.
        searchActive = false;
        // A filter still waiting would narrow the list again after it was reset, and its Timer
        // thread would live on.
        if (searchWatcher.timer != null) {
            searchWatcher.timer.cancel();
        }
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the decor view's window token, whichever view has focus.
        inputMethodManager.hideSoftInputFromWindow(
                activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The radii are reversed, so the search toolbar shrinks back into the point where
            // openSearch grew it.
            Animator animator = ViewAnimationUtils.createCircularReveal(searchToolbar, revealCenter.x, revealCenter.y,
                    searchToolbar.getWidth(), 0);
            animator.addListener(new HideSearchToolbarListener());
            // The main toolbar is shown under the shrinking search bar. HideSearchToolbarListener
            // hides the search bar when the animation ends.
            toolbar.setVisibility(View.VISIBLE);
            animator.start();

            // Makes the main toolbar the action bar again and restores the drawer indicator.
            activity.setSupportActionBar(toolbar);
            activity.setDrawerIndicatorEnabled(true);
        } else {
            activity.setDrawerIndicatorEnabled(true);

            // Perform status bar color animation.
            ColorAnimator.animateBackground(toolbar, searchHsv, primaryHsv, revealDuration);

            // Actually close the search.
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // Hides the search view and shows the title again on the same toolbar.
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }

        activity.invalidateOptionsMenu();
        // Unlocks the drawer that openSearch locked.
        activity.setDrawerLocked(false);
    }

    /**
     * Hides the main toolbar when the opening circular reveal animation of the search toolbar is
     * finished.
     */
    private final class HideToolbarListener implements Animator.AnimatorListener {

        @Override
        public final void onAnimationStart(Animator animator) { }

        @Override
        public final void onAnimationEnd(Animator animator) {
            toolbar.setVisibility(View.INVISIBLE);
        }

        @Override
        public final void onAnimationCancel(Animator animator) { }

        @Override
        public final void onAnimationRepeat(Animator animator) { }
    }

    /**
     * Hides the search toolbar when its closing circular reveal animation is finished.
     */
    private final class HideSearchToolbarListener implements Animator.AnimatorListener {

        @Override
        public final void onAnimationStart(Animator animator) { }

        @Override
        public final void onAnimationEnd(Animator animator) {
            searchToolbar.setVisibility(View.INVISIBLE);
        }

        @Override
        public final void onAnimationCancel(Animator animator) { }

        @Override
        public final void onAnimationRepeat(Animator animator) { }
    }

    /**
     * Debounces filtering. Each change cancels the previous Timer and afterTextChanged schedules a
     * new one, whose thread posts filterItems to the main thread 500 ms after the last change.
     * Typing three characters 200 ms apart gives a single filter.
     */
    private final class SearchTextWatcher implements TextWatcher {

        /**
         * Null until the first text change. Replaced on every edit, and each Timer runs its own
         * thread.
         */
        private Timer timer;

        @Override
        public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

        }

        @Override
        public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // Cancels the previous wait, so only the last of a quick run of edits ends in a
            // filter.
            if (timer != null) {
                timer.cancel();
            }

            // Update the search icon because the clear button should only be displayed when
            // there is text in the search input.
            int searchLength = searchInput.getText().length();
            // True when the field became empty, or when all of its text was just inserted. Typing
            // the first character gives 1 - 1 = 0, pasting "milk" into an empty field gives 4 - 4
            // = 0, and a second character gives 2 - 1 = 1, so the menu stays as it is.
            if (searchLength == 0 || searchLength - count == 0) {
                activity.invalidateOptionsMenu();
            }
        }

        @Override
        public final void afterTextChanged(final Editable editable) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The filter is posted to the main looper, so it runs on the UI thread with
                    // the other list changes. editable is read when the task fires, so it uses the
                    // newest text.
                    new Handler(Looper.getMainLooper()).post(() -> adapter.filterItems(editable.toString()));
                }
            }, 500);
        }
    }

    private final class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Show the fab when scrolling up, hide it when scrolling down.
            boolean atTop = dy <= 0;
            if (atTop) {
                fab.show();
            } else {
                fab.hide();
            }
        }
    }
}
