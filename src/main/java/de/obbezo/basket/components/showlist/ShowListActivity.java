/*
 * Runs the screen for one list: its entries in a RecyclerView, with a toolbar that switches into
 * an add-entry editor and an action mode for selecting several rows. The list id from the
 * launching intent builds a ShowListAdapter that serves as both the RecyclerView adapter and the
 * presenter, and it calls back into this activity through ShowListView to show the editor, start
 * or end a selection, show the empty state and report removals. Touches reach the rows through a
 * GestureDetector fed by the RecyclerView's touch interception, so a tap either checks an entry
 * or, during a selection, toggles its selection. The activity's own state (addMode, actionMode and
 * revealCenter) decides which menu is built and how the toolbars are animated, so hideEditor
 * expects a showEditor call before it. The presenter's pendingUpdate holds a delayed removal,
 * which the snackbar's undo can cancel and onStop applies.
 */
package de.obbezo.basket.components.showlist;

import android.animation.Animator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EdgeEffect;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import de.obbezo.basket.Group;
import de.obbezo.basket.GroupItem;
import de.obbezo.basket.GroupSummary;
import de.obbezo.basket.Item;
import de.obbezo.basket.ItemQuantity;
import de.obbezo.basket.ListItem;
import de.obbezo.basket.R;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.components.editlistitem.EditListItemActivity;
import de.obbezo.basket.components.showgroup.ShowGroupActivity;
import de.obbezo.basket.ui.UiUtils;
import de.obbezo.basket.ui.adapter.AutoCompleteAdapter;
import de.obbezo.basket.ui.ColorAnimator;
import de.obbezo.basket.ui.DialogTextWatcher;
import de.obbezo.basket.label.Textual;
import de.obbezo.basket.ui.decoration.DividerDecoration;
import de.obbezo.basket.ui.swipe.HeaderSwipeCallback;
import de.obbezo.basket.ui.swipe.SwipeDeleteCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ShowListActivity extends AppCompatActivity implements ActionMode.Callback,
    RecyclerView.OnItemTouchListener, GestureDetector.OnGestureListener, ShowListView {

    /**
     * The toolbar in the list colour that is set as the support action bar outside add mode.
     */
    private Toolbar listToolbar;
    /**
     * Drawn over listToolbar by a circular reveal on API 21 and later, and it becomes the support
     * action bar while the editor is open.
     */
    private Toolbar addItemToolbar;
    /**
     * Tinted with the list colour in onCreate and used as the up indicator while the editor is
     * open.
     */
    private Drawable backArrow;

    /**
     * The darkened list colour, which is set on the status bar in onCreate and set again when a
     * selection ends.
     */
    private int originalStatusBarColor;
    private int listColor;
    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * Built once in onCreate and reused on each show. It is package-private, like the fields
     * below, and not private.
     */
    AlertDialog sortDialog;
    /**
     * Built once in onCreate; the name field is reached through the dialog only after show.
     */
    AlertDialog createGroupDialog;
    // Kept so that each opening of the reused dialog removes the watcher the last one added.
    private DialogTextWatcher createGroupWatcher;
    /**
     * Non-null only from startSelection until endSelection. onSingleTapUp uses it to decide
     * whether a tap checks an entry or toggles its selection.
     */
    private ActionMode actionMode;

    private LinearLayoutManager layoutManager;
    private GestureDetector gestureDetector;
    /**
     * The HeaderSwipeCallback attached in onCreate. Its swipeDisabled flag is set while a
     * selection is active.
     */
    private SwipeDeleteCallback itemTouchCallback;

    /**
     * Adapter for recyclerView and presenter at once, built in onCreate with this activity as both
     * its context and its view.
     */
    ShowListAdapter presenter;
    /**
     * Found again on each showEditor call, because the editor's custom view is set each time.
     */
    private AutoCompleteTextView addItemInput;
    /**
     * Suggestions for the add input, rebuilt in onResume and adjusted by showItemAdded and
     * restoreItem.
     */
    private AutoCompleteAdapter suggestionAdapter;
    /**
     * Set only by showEditor on API 21 and later, and reused by hideEditor so the closing reveal
     * shrinks toward the same point.
     */
    private Point revealCenter;

    /**
     * True from showEditor until hideEditor. It chooses the menu in onCreateOptionsMenu and lets a
     * speech result be used in onActivityResult.
     */
    private boolean addMode;
    private int emptyRevealDuration;
    private int statusBarRevealDuration;

    /**
     * Set just before the speech activity is launched so the onResume after it returns keeps the
     * suggestions as they are, and cleared by that onResume.
     */
    private boolean voiceInputPending;

    /**
     * Optional hints for the add input, loaded in onCreate; showEditor picks one at random about a
     * third of the time.
     */
    private String[] hints;

    /**
     * The list colour in HSV; together with whiteHsv it is the start and end of the toolbar colour
     * animation below API 21.
     */
    private float[] listHsv;
    private float[] whiteHsv;

    /**
     * Also runs when endSelection finishes the mode, so each way of leaving the action mode clears
     * the presenter's selection.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        presenter.clearSelection();
    }

    /**
     * Every event is only passed on to the gesture detector, which calls onSingleTapUp and
     * onLongPress. Returning false leaves scrolling and swiping to the RecyclerView, and it also
     * means onTouchEvent below is never called.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
    }

    /**
     * Returning false leaves the action-mode menu as inflated in onCreateActionMode.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getMenuInflater().inflate(R.menu.activity_show_list_action_mode, menu);
        return true;
    }

    /**
     * Each action reads the presenter's selection. Only remove and check clear it here, while
     * create group keeps it until the dialog's Create button has used it.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action_remove_item: {
                // Positions are turned into entry objects before anything changes, since removing
                // entries shifts the positions of the rest.
                ArrayList<ListItem> selectedItems = new ArrayList<>(presenter.selectedPositions.size());
                for (int i = 0; i < presenter.selectedPositions.size(); i++) {
                    selectedItems.add((ListItem) presenter.items.get(presenter.selectedPositions.get(i).intValue()));
                }
                presenter.removeItems(selectedItems);
                presenter.clearSelection();
                break;
            }

            // The entries are collected first; then each one's position is looked up again with
            // indexOf just before its toggle, so a position shifted by an earlier toggle is never
            // used.
            case R.id.action_check_item: {
                ListItem[] selectedItems = new ListItem[presenter.selectedPositions.size()];
                for (int i = 0; i < presenter.selectedPositions.size(); i++) {
                    selectedItems[i] = (ListItem) presenter.items.get(presenter.selectedPositions.get(i).intValue());
                }
                for (int i = 0; i < selectedItems.length; i++) {
                    presenter.toggleChecked(presenter.items.indexOf(selectedItems[i]));
                }
                presenter.clearSelection();
                break;
            }

            case R.id.action_create_group:
                // The dialog is shown before its name field is looked up, since an AlertDialog's
                // content views exist only once the dialog has been created by show.
                createGroupDialog.show();
                EditText nameInput = (EditText) createGroupDialog.findViewById(R.id.group_name);
                // Removing the previous watcher keeps the reused field from piling up one watcher
                // per opening.
                nameInput.removeTextChangedListener(createGroupWatcher);
                createGroupWatcher = new DialogTextWatcher(createGroupDialog);
                nameInput.addTextChangedListener(createGroupWatcher);
                // Cleared after the new watcher is attached, so that watcher sees the field
                // emptied.
                nameInput.setText("");
                break;

            default:
                // Unhandled ids report false so the menu call is not treated as consumed.
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A tap counts only left of the row's edit button; taps on or right of it are left to the
     * button. Outside a selection the tap toggles the entry's checked state, and inside one it
     * toggles the entry's selection.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        View child = this.recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null) {
            int position = this.recyclerView.getChildAdapterPosition(child);
            // getChildAdapterPosition gives a negative value (NO_POSITION) for a view with no
            // adapter position at the moment, such as one being removed, and such taps are
            // ignored.
            if (position >= 0) {
                View button = child.findViewById(R.id.edit_list_item_button);
                // Rows with no edit button accept the tap anywhere in the row.
                if (button == null || e.getX() < button.getX()) {
                    if (this.actionMode == null) {
                        // When the first row in view is position 0, the list is scrolled to 0
                        // before the toggle so it stays at the top. Otherwise, when the last
                        // visible adapter position equals the number of attached child views, it
                        // scrolls to that position.
                        if (layoutManager.findFirstVisibleItemPosition() == 0) {
                            this.recyclerView.scrollToPosition(0);
                        } else if (layoutManager.findLastVisibleItemPosition() == this.recyclerView.getChildCount()) {
                            this.recyclerView.scrollToPosition(this.recyclerView.getChildCount());
                        }
                        presenter.toggleChecked(position);
                    } else {
                        presenter.toggleSelection(position);
                    }
                }
            }
        }
        // Returning false leaves the tap unconsumed for the detector.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Shares the button-area rule with onSingleTapUp, but it toggles selection whether or not an
     * action mode is already running.
     */
    @Override
    public void onLongPress(MotionEvent e) {

        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null) {
            int position = recyclerView.getChildAdapterPosition(child);
            if (position >= 0) {
                View button = child.findViewById(R.id.edit_list_item_button);
                if (button == null || e.getX() < button.getX()) {
                    presenter.toggleSelection(position);
                }
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is routed to presenter.close instead of the default finish.
        presenter.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_list);

        listToolbar = (Toolbar) findViewById(R.id.toolbar);
        addItemToolbar = (Toolbar) findViewById(R.id.add_item_toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty);
        ImageView emptyIcon = (ImageView) emptyView.findViewById(R.id.all_done_icon);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean(getString(R.string.preference_keep_screen_on), true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Without an "id" extra the activity is finished. finish does not leave onCreate, so the
        // setup below still runs with -1.
        int listId = getIntent().getIntExtra("id", -1);
        if (listId == -1) {
            finish();
        }

        Resources resources = getResources();
        emptyRevealDuration = resources.getInteger(R.integer.reveal_empty_duration);
        statusBarRevealDuration = resources.getInteger(R.integer.reveal_status_bar_duration);
        // Built before the colours because listColor is read from presenter.list.
        presenter = new ShowListAdapter(this, this, listId);

        listColor = presenter.list.color;
        originalStatusBarColor = UiUtils.darkenColor(listColor);
        // Each channel is raised by 64 and capped at 255. For example, rgb(200, 100, 30) becomes
        // rgb(255, 164, 94) and is used as the empty view's background.
        int lightColor = Color.rgb(Math.min(Color.red(listColor) + 64, 255),
            Math.min(Color.green(listColor) + 64, 255), Math.min(Color.blue(listColor) + 64, 255));

        listHsv = new float[3];
        whiteHsv = new float[3];
        Color.RGBToHSV(Color.red(listColor), Color.green(listColor), Color.blue(listColor), listHsv);
        // whiteHsv keeps the list's hue with saturation 0 and value 1, which is white for any hue.
        // The two arrays therefore differ only in saturation and value.
        whiteHsv[0] = listHsv[0];
        whiteHsv[1] = 0f;
        whiteHsv[2] = 1f;

        backArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        DrawableCompat.setTint(backArrow, listColor);

        emptyView.setBackgroundColor(lightColor);
        emptyIcon.setColorFilter(listColor);
        listToolbar.setBackgroundColor(listColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(originalStatusBarColor);
        }

        // A negative top margin equal to the toolbar's own height pulls the add toolbar up into
        // the list toolbar's place; a 56 px high toolbar, for example, gets a top margin of -56.
        // The circular reveal in showEditor then draws it over the list toolbar.
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(addItemToolbar.getLayoutParams());
        params.setMargins(0, -params.height, 0, 0);
        addItemToolbar.setLayoutParams(params);

        // The list toolbar is the action bar until showEditor switches to the add toolbar on API
        // 21 and later.
        setSupportActionBar(listToolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        suggestionAdapter = new AutoCompleteAdapter(this);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setHasFixedSize(true);
        // The presenter is given to the divider decoration as well as set as the adapter. The
        // touch listener routes taps and long presses to the gesture detector, and the scroll
        // listener recolours the over-scroll glows.
        recyclerView.addItemDecoration(new DividerDecoration(presenter, this));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(presenter);
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addOnScrollListener(new EdgeColorScrollListener());

        gestureDetector = new GestureDetector(this, this);

        // Apply acts only when the checkbox differs from the current grouping. It then writes the
        // flag to the presenter and to the list, saves the list and reloads. Applying an unchanged
        // value does nothing.
        sortDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.action_sort_order)
            .setView(R.layout.dialog_sort_order)
            .setCancelable(true)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.apply, (dialog, which) -> {
                boolean sortByGroup = ((CheckBox) sortDialog.findViewById(R.id.sort_group)).isChecked();
                if (sortByGroup != presenter.groupByCategories) {
                    presenter.groupByCategories = sortByGroup;
                    presenter.list.groupByCategories = presenter.groupByCategories;
                    presenter.dataSource.saveList(presenter.list);
                    presenter.reload();
                }
            })
            .create();
        // The checkbox is set from the current grouping on each show, so a change dismissed with
        // Cancel is not still ticked the next time.
        sortDialog.setOnShowListener(dialog ->
            ((CheckBox) sortDialog.findViewById(R.id.sort_group)).setChecked(presenter.groupByCategories));

        // Names that are empty after trim are ignored. Otherwise a group is created, each selected
        // entry's item, quantity and comment is added to it and stored, and the new group's screen
        // is opened.
        createGroupDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.create_group)
            .setView(R.layout.dialog_create_group)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.create, (dialog, which) -> {
                String name = ((EditText) createGroupDialog.findViewById(R.id.group_name)).getText().toString().trim();
                if (name.length() > 0) {
                    Group group = presenter.dataSource.addGroup(name);
                    for (int i = 0; i < presenter.selectedPositions.size(); i++) {
                        ListItem listItem = (ListItem) presenter.items.get(presenter.selectedPositions.get(i).intValue());
                        presenter.dataSource.updateGroupItem(
                            group.addItem(listItem.item, listItem.quantity, listItem.comment));
                    }
                    presenter.view.openGroup(group.id);
                }
            })
            .create();

        // The swipe callback is kept in a field so startSelection and endSelection can switch
        // swiping off and on.
        itemTouchCallback = new HeaderSwipeCallback(presenter, this);
        new ItemTouchHelper(itemTouchCallback).attachToRecyclerView(recyclerView);

        hints = resources.getStringArray(R.array.add_item_hints);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean consumed = true;
        switch (item.getItemId()) {

            // The toolbar's up button takes the same route as the back key.
            case android.R.id.home:
                presenter.close();
                break;

            case R.id.action_add_item:
                // The presenter's editorShown flag is set before the view opens the editor.
                presenter.editorShown = true;
                presenter.view.showEditor();
                break;

            case R.id.action_send_list:
                presenter.view.shareText(presenter.list.toShareText());
                break;

            case R.id.action_remove_all_items:
                // Nothing happens when no rows are shown. The snackbar count comes from
                // presenter.list.items, which still holds every entry while the removal waits.
                if (presenter.items.size() > 0) {
                    presenter.items.clear();
                    // The removal waits on its own thread as a DeferredUpdate. The task is kept in
                    // pendingUpdate so the snackbar action can cancel it and onStop can apply it.
                    presenter.pendingUpdate = presenter.new DeferredUpdate(Arrays.asList(presenter.list.getItems()),
                        presenter.snackbarDuration, true);
                    new Thread(presenter.pendingUpdate).start();
                    presenter.view.showItemsRemoved(presenter.list.items.size());
                    presenter.updateEmptyView(true);
                }
                break;

            // The loop assumes the rows' order puts unchecked entries before checked ones, because
            // it only ever looks at position 0 and stops at the first checked entry there. Each
            // updateItemAt moves the newly checked entry out of the top place.
            case R.id.action_check_all_items: {
                if (presenter.items.size() > 0) {
                    presenter.items.beginBatchedUpdates();
                    // check entries from the top until an already checked item comes up,
                    // dropping entries at the top that are no list items
                    while (true) {
                        ListItem listItem = null;
                        do {
                            Textual entry = presenter.items.get(0);
                            if (entry instanceof ListItem) {
                                listItem = (ListItem) entry;
                            } else {
                                presenter.items.removeItemAt(0);
                            }
                        } while (listItem == null);
                        if (listItem.checked) {
                            break;
                        }
                        listItem.checked = true;
                        presenter.items.updateItemAt(0, listItem);
                    }
                    presenter.items.endBatchedUpdates();
                    // With grouping on, the rows are populated again after the batch, since the
                    // loop may have removed non-item entries from the top.
                    if (presenter.groupByCategories) {
                        presenter.populateItems();
                    }
                }
                // The model and storage are updated for all items, whether or not any rows were
                // shown.
                ListItem[] listItems = presenter.list.getItems();
                for (int i = 0; i < listItems.length; i++) {
                    listItems[i].checked = true;
                }
                presenter.dataSource.setAllChecked(presenter.list, true);
                break;
            }

            // The mirror of check-all: it works from the bottom, unchecking the last row while it
            // is checked, and it assumes checked entries sit at the end and that the last row is a
            // ListItem.
            case R.id.action_uncheck_all_items: {
                if (presenter.items.size() > 0) {
                    presenter.items.beginBatchedUpdates();
                    while (true) {
                        int lastPosition = presenter.items.size() - 1;
                        if (!((ListItem) presenter.items.get(lastPosition)).checked) {
                            break;
                        }
                        presenter.toggleChecked(lastPosition);
                    }
                    presenter.items.endBatchedUpdates();
                }
                // As with check-all, the model and storage are brought in line after the rows.
                ListItem[] listItems = presenter.list.getItems();
                for (int i = 0; i < listItems.length; i++) {
                    listItems[i].checked = false;
                }
                presenter.dataSource.setAllChecked(presenter.list, false);
                break;
            }

            case R.id.action_remove_checked_items: {
                // Checked items are read from the rows shown: the list model still holds entries
                // whose removal waits for its delay.
                LinkedList<ListItem> checkedItems = new LinkedList<>();
                for (int i = 0; i < presenter.items.size(); i++) {
                    Textual entry = presenter.items.get(i);
                    if (entry instanceof ListItem && ((ListItem) entry).checked) {
                        checkedItems.add((ListItem) entry);
                    }
                }
                if (checkedItems.size() > 0) {
                    presenter.removeItems(checkedItems);
                }
                break;
            }

            case R.id.action_sort_order:
                presenter.view.showSortDialog();
                break;

            case R.id.action_voice_input:
                // The flag is set before launching so the onResume after the speech activity keeps
                // the suggestions. Request code 1 is matched in onActivityResult.
                voiceInputPending = true;
                try {
                    startActivityForResult(UiUtils.createSpeechIntent(this), 1);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.speech_recognition_unavailable, Toast.LENGTH_SHORT).show();
                }
                // After launching, the result of the superclass handler is what gets returned.
                consumed = super.onOptionsItemSelected(item);
                break;

            case R.id.action_clear:
                // Clearing the field makes SearchTextWatcher rebuild the menu, which brings back
                // the voice icon.
                addItemInput.setText("");
                consumed = super.onOptionsItemSelected(item);
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Rebuilds the suggestions from every stored item except those already on the list, followed
     * by every stored group loaded in full. For example, with stored items 1, 2 and 3 and item 2
     * on the list, the suggestions are items 1 and 3, then the groups.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (voiceInputPending) {
            voiceInputPending = false;
        } else {
            suggestionAdapter.clearItems();
            SparseArray<Item> items = presenter.dataSource.getItems();
            GroupSummary[] groups = presenter.dataSource.getGroups();
            // items already on the list are not suggested
            int[] listItemIds = new int[presenter.list.items.size()];
            for (int i = 0; i < presenter.list.items.size(); i++) {
                listItemIds[i] = presenter.list.items.get(i).item.id;
            }
            for (int i = 0; i < listItemIds.length; i++) {
                items.remove(listItemIds[i]);
            }
            // Items take the first indices, and index carries on from the item count to place the
            // groups after them.
            Object[] suggestions = new Object[items.size() + groups.length];
            int index;
            for (index = 0; index < items.size(); index++) {
                suggestions[index] = items.valueAt(index);
            }
            for (int i = 0; i < groups.length; i++) {
                suggestions[index] = presenter.dataSource.loadGroup(groups[i].id);
                index++;
            }
            suggestionAdapter.addItems(suggestions);
        }
        // The shortcuts are updated on every resume, including the one after voice input.
        UiUtils.updateShortcuts(this, presenter.list);
    }

    @Override
    protected void onStop() {

        super.onStop();
        // A removal still waiting for its snackbar delay is applied right away, so leaving the
        // screen does not lose it.
        if (presenter.pendingUpdate != null) {
            presenter.pendingUpdate.apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // In add mode the menu holds a single icon: the microphone while the input is empty and
        // the clear icon once it has text. SearchTextWatcher calls invalidateOptionsMenu at those
        // changes so this runs again.
        if (addMode) {
            int iconItemId;
            if (addItemInput.getText().length() == 0) {
                getMenuInflater().inflate(R.menu.voice_input, menu);
                iconItemId = R.id.action_voice_input;
            } else {
                getMenuInflater().inflate(R.menu.clear, menu);
                iconItemId = R.id.action_clear;
            }

            // mutate gives this menu item its own drawable state, so the tint does not reach other
            // users of the same icon.
            Drawable tintedDrawable = DrawableCompat.wrap(menu.findItem(iconItemId).getIcon()).mutate();
            DrawableCompat.setTint(tintedDrawable,
                ContextCompat.getColor(this, R.color.secondary_text_light));
        } else {
            getMenuInflater().inflate(R.menu.activity_show_list, menu);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. Code 1 is speech input and is used only while
        // the editor is open. Code 2 comes from editItem and reloads the presenter.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && addMode) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // The first recognised phrase is placed in the input with the cursor at its end,
                // ready for the suggestion list.
                String firstMatch = matches.get(0);
                addItemInput.setText(firstMatch);
                addItemInput.setSelection(firstMatch.length());
            } else if (requestCode == 2) {
                presenter.reload();
            }
        }
    }

    @Override
    public void setName(final String name) {
        setTitle(name);
    }

    @Override
    public void editItem(final int itemId) {

        Intent intent = new Intent(this, EditListItemActivity.class);
        intent.putExtra("listId", presenter.list.id);
        intent.putExtra("itemId", itemId);
        // Request code 2 makes onActivityResult reload the list once the edit screen returns OK.
        startActivityForResult(intent, 2);
    }

    /**
     * Expects a running action mode. Finishing it calls onDestroyActionMode, which clears the
     * presenter's selection, and then the status bar colour and swiping are restored.
     */
    @Override
    public void endSelection() {

        actionMode.finish();
        actionMode = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(originalStatusBarColor);
        }
        itemTouchCallback.swipeDisabled = false;
    }

    @Override
    public void showItemsRemoved(final int size) {

        // size serves both as the plural quantity and as the format argument; for 3 entries the
        // plural form for 3 is filled in with 3.
        String text = getResources().getQuantityString(R.plurals.items_removed, size, size);
        Snackbar snackbar = Snackbar.make(recyclerView, text, Snackbar.LENGTH_LONG);
        // The undo action cancels whatever task is in pendingUpdate when tapped and restores that
        // task's items, unless the task has already applied. A removal started later replaces
        // what this snackbar undoes.
        snackbar.setAction(R.string.undo, view -> {
            ShowListAdapter.DeferredUpdate pendingUpdate = presenter.pendingUpdate;
            // An update that has already applied cannot be undone, so the tap does nothing then.
            if (pendingUpdate.done) {
                return;
            }
            // The task is marked cancelled before its items are reinserted one by one through the
            // presenter.
            pendingUpdate.cancelled = true;
            List<ListItem> removedItems = pendingUpdate.items;
            for (int i = 0; i < removedItems.size(); i++) {
                presenter.insertItem(removedItems.get(i));
            }
        });
        snackbar.show();
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * A suggestion removed with showItemAdded comes back here, and the adapter is re-sorted so it
     * returns to its place in order.
     */
    @Override
    public void restoreItem(final Object item) {

        suggestionAdapter.addItem(item);
        suggestionAdapter.sortItems();
    }

    /**
     * The item is dropped from the suggestions once shown on the list, and restoreItem adds an
     * entry back and re-sorts.
     */
    @Override
    public void showItemAdded(final Item item) {
        suggestionAdapter.removeItem(item);
    }

    @Override
    public void shareText(final String message) {

        // An ACTION_SEND intent with plain text is started directly, with no chooser.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        startActivity(intent);
    }

    @Override
    public void showSortDialog() {
        sortDialog.show();
    }

    @Override
    public void openGroup(final int groupId) {

        Intent intent = new Intent(this, ShowGroupActivity.class);
        intent.putExtra("id", groupId);
        startActivity(intent);
    }

    /**
     * Showing makes the view visible at once and turns the toolbar's scroll flags off, with alpha
     * faded in or set directly. Hiding under animation fades out first, and HideEmptyViewListener
     * sets GONE and turns the flags back on at the end.
     */
    @Override
    public void setEmptyState(final boolean visible, final boolean animate) {

        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
            UiUtils.setToolbarScrollFlags(listToolbar, false);
            if (animate) {
                emptyView.animate().alpha(1f).setDuration(emptyRevealDuration)
                    .withLayer().setListener(new ShowEmptyViewListener());
            } else {
                emptyView.setAlpha(1f);
            }
        } else {
            if (animate) {
                emptyView.animate().alpha(0f).setDuration(emptyRevealDuration)
                    .withLayer().setListener(new HideEmptyViewListener());
            } else {
                emptyView.setAlpha(0f);
                emptyView.setVisibility(View.GONE);
                UiUtils.setToolbarScrollFlags(listToolbar, true);
            }
        }
    }

    /**
     * Switches swiping off, starts the action mode with this activity as its callback and colours
     * the status bar for the selection on API 21 and later.
     */
    @Override
    public void startSelection() {

        // Swiping is disabled while a selection is active, and endSelection turns it back
        // on.
        itemTouchCallback.swipeDisabled = true;
        actionMode = startSupportActionMode(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int selectionColor = ContextCompat.getColor(this, R.color.status_bar_action_mode);
            getWindow().setStatusBarColor(selectionColor);
        }
    }

    @Override
    public void showEditor() {

        // Set first so any menu rebuild during the switch already gets the add-mode menu.
        addMode = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The toolbar's third child is taken as a ViewGroup, and the centre of its first
            // child, in toolbar coordinates, becomes the reveal origin. For example, a 48 px wide
            // child at x 300 inside a parent at x 600 gives x = 600 + 300 + 24 = 924.
            View listToolbarMenuButton = listToolbar.getChildAt(2);
            View listToolbarMenuDrawableView = ((ViewGroup) listToolbarMenuButton).getChildAt(0);
            // the reveal starts at the centre of the first child of the toolbar's third child view
            revealCenter = new Point();
            revealCenter.x = (int) (listToolbarMenuDrawableView.getX() + listToolbarMenuButton.getX() +
                listToolbarMenuDrawableView.getWidth() / 2);
            revealCenter.y = (int) (listToolbarMenuDrawableView.getHeight() / 2 +
                (listToolbarMenuButton.getY() + listToolbarMenuDrawableView.getY()));
            // The reveal grows from radius 0 to the toolbar's width. A hardware layer is used
            // while it runs, and HideListToolbarListener removes the layer and hides the list
            // toolbar at the end.
            Animator animator = ViewAnimationUtils.createCircularReveal(addItemToolbar, revealCenter.x,
                revealCenter.y, 0, addItemToolbar.getWidth());
            animator.addListener(new HideListToolbarListener());
            addItemToolbar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            addItemToolbar.setVisibility(View.VISIBLE);
            animator.start();
            // The add toolbar becomes the action bar, with the tinted back arrow and the add_items
            // custom view that holds the input.
            setSupportActionBar(addItemToolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeAsUpIndicator(backArrow);
                supportActionBar.setDisplayShowCustomEnabled(true);
                supportActionBar.setCustomView(R.layout.add_items);
            }
        } else {
            // Before API 21 there is no circular reveal, so the list toolbar's background is
            // animated from listHsv to whiteHsv instead.
            ColorAnimator.animateBackground(listToolbar, listHsv, whiteHsv, statusBarRevealDuration);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setHomeAsUpIndicator(backArrow);
                supportActionBar.setDisplayShowTitleEnabled(false);
                supportActionBar.setDisplayShowCustomEnabled(true);
                supportActionBar.setCustomView(R.layout.add_items);
            }
            // This branch keeps the list toolbar as action bar, so the menu is rebuilt here to
            // show the add-mode icons.
            invalidateOptionsMenu();
        }

        // Looked up only after the custom view has been set, since the input belongs to that view.
        addItemInput = (AutoCompleteTextView) findViewById(R.id.add_item_input);
        addItemInput.setAdapter(suggestionAdapter);
        addItemInput.requestFocus();
        // Choosing a suggestion from the drop-down adds it through addSuggestion.
        addItemInput.setOnItemClickListener((parent, view, position, id) -> addSuggestion(position));
        addItemInput.setOnEditorActionListener((view, actionId, event) -> {
            // Done with text adds the suggestion at position 0. Done on an empty field goes to
            // presenter.close instead.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (view.getText().length() > 0) {
                    addSuggestion(0);
                } else {
                    presenter.close();
                }
                return true;
            }
            return false;
        });
        addItemInput.addTextChangedListener(new SearchTextWatcher());
        // Cleared so each opening starts empty. Then, about a third of the time, a random hint
        // from hints is used; for example, with five hints a draw of 0.7 gives index 3.
        addItemInput.setText("");
        if (Math.random() < 0.33) {
            addItemInput.setHint(hints[(int) (Math.random() * hints.length)]);
        } else {
            addItemInput.setHint(R.string.add_item_list_hint);
        }
        // The keyboard is shown for the focused input.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    @Override
    public void hideEditor() {

        addMode = false;
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the decor view's window token before the toolbars change.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The closing reveal reuses revealCenter, which only showEditor sets on API 21 and
            // later. hideEditor therefore has to follow a showEditor call on the same API level.
            Animator animator = ViewAnimationUtils.createCircularReveal(addItemToolbar, revealCenter.x, revealCenter.y,
                addItemToolbar.getWidth(), 0);
            animator.addListener(new HideAddToolbarListener());
            addItemToolbar.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // The list toolbar is made visible before the reveal shrinks from full width to 0, so
            // it lies underneath. HideAddToolbarListener then hides the add toolbar.
            listToolbar.setVisibility(View.VISIBLE);
            animator.start();
            setSupportActionBar(listToolbar);
        } else {
            ColorAnimator.animateBackground(listToolbar, whiteHsv, listHsv, statusBarRevealDuration);
        }
        // The menu is rebuilt after addMode is cleared, so it returns to the list menu. The action
        // bar then gets its default up indicator and its title back, and the custom view is
        // dropped.
        invalidateOptionsMenu();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(null);
            supportActionBar.setDisplayShowCustomEnabled(false);
            supportActionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void setSelectionCount(final String count) {
        // Requires an active action mode, because the count is shown as its title.
        actionMode.setTitle(count);
    }

    /**
     * Handles three kinds of suggestion. An Item is added as it is. A Group adds each of its items
     * with quantity and comment in one batch. An ItemQuantity creates or updates an item first.
     * The input is cleared afterwards in each case.
     */
    final void addSuggestion(final int position) {

        Object suggestion = suggestionAdapter.getItem(position);
        if (suggestion instanceof Item) {
            Item item = (Item) suggestion;
            presenter.addItem(item);
        } else if (suggestion instanceof Group) {
            GroupItem[] groupItems = ((Group) suggestion).getItems();
            presenter.items.beginBatchedUpdates();
            for (int i = 0; i < groupItems.length; i++) {
                GroupItem groupItem = groupItems[i];
                presenter.addItemWithQuantity(groupItem.item, groupItem.quantity, groupItem.comment);
            }
            presenter.items.endBatchedUpdates();
        } else if (suggestion instanceof ItemQuantity) {
            ItemQuantity newItemQuantity = (ItemQuantity) suggestion;
            // With no matching item, a new one is stored: a default item when no unit was given,
            // otherwise one in the default category with that unit.
            if (newItemQuantity.item == null) {
                Item newItem;
                if (newItemQuantity.unit == null) {
                    newItem = presenter.dataSource.addDefaultItem(newItemQuantity.name);
                } else {
                    newItem = presenter.dataSource.addItem(newItemQuantity.name,
                        presenter.dataSource.defaultCategory, newItemQuantity.unit);
                }
                // A quantity of 0 adds the new item without a quantity; for example, 2 adds it
                // with quantity 2 and an empty comment.
                if (newItemQuantity.quantity == 0f) {
                    presenter.addItem(newItem);
                } else {
                    presenter.addItemWithQuantity(newItem, newItemQuantity.quantity, "");
                }
            } else {
                Item existingItem = newItemQuantity.item;
                // For an existing item, a copy with the same id, name and category but the given
                // unit is stored through StorageManager, so the stored item takes that unit before
                // it is added with the quantity.
                Item temporaryItem = new Item(existingItem.id, existingItem.name, existingItem.category, newItemQuantity.unit);
                StorageManager.instance.updateItem(temporaryItem);
                presenter.addItemWithQuantity(temporaryItem, newItemQuantity.quantity, "");
            }
        }
        addItemInput.setText("");
    }

    /**
     * Runs on each scroll state change and, on API 21 and later, colours the RecyclerView's top
     * and bottom over-scroll glows with the list colour.
     */
    private final class EdgeColorScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            super.onScrollStateChanged(recyclerView, newState);

            RecyclerView view = ShowListActivity.this.recyclerView;
            int listColor = ShowListActivity.this.listColor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // tint the over-scroll glows with the list colour
                try {
                    // The private ensureTopGlow and ensureBottomGlow methods are called by
                    // reflection so that the glow objects exist before the private fields holding
                    // them are read.
                    Method ensureTopGlowMethod = RecyclerView.class.getDeclaredMethod("ensureTopGlow");
                    ensureTopGlowMethod.setAccessible(true);
                    ensureTopGlowMethod.invoke(view);

                    Method ensureBottomGlowMethod = RecyclerView.class.getDeclaredMethod("ensureBottomGlow");
                    ensureBottomGlowMethod.setAccessible(true);
                    ensureBottomGlowMethod.invoke(view);

                    Field topEdgeField = RecyclerView.class.getDeclaredField("mTopGlow");
                    topEdgeField.setAccessible(true);
                    EdgeEffect topEdge = (EdgeEffect) topEdgeField.get(view);
                    topEdge.setColor(listColor);

                    Field bottomEdgeField = RecyclerView.class.getDeclaredField("mBottomGlow");
                    bottomEdgeField.setAccessible(true);
                    EdgeEffect bottomEdge = (EdgeEffect) bottomEdgeField.get(view);
                    bottomEdge.setColor(listColor);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Once the fade-in ends or is cancelled, alpha is set to 1 so the empty view is left fully
     * opaque.
     */
    private final class ShowEmptyViewListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            emptyView.setAlpha(1f);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

            emptyView.setAlpha(1f);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Whether the fade-out ends or is cancelled, the empty view is removed from the layout and the
     * toolbar's scroll flags are turned back on, as in the non-animated branch of setEmptyState.
     */
    private final class HideEmptyViewListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            emptyView.setVisibility(View.GONE);
            UiUtils.setToolbarScrollFlags(listToolbar, true);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

            emptyView.setVisibility(View.GONE);
            UiUtils.setToolbarScrollFlags(listToolbar, true);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * At the end of the opening reveal, the hardware layer is dropped and the list toolbar is made
     * invisible while keeping its space. A cancelled reveal leaves both as they are.
     */
    private final class HideListToolbarListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            addItemToolbar.setLayerType(View.LAYER_TYPE_NONE, null);
            listToolbar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * At the end of the closing reveal, the add toolbar's layer is dropped and it is made
     * invisible, leaving the list toolbar showing.
     */
    private final class HideAddToolbarListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            addItemToolbar.setLayerType(View.LAYER_TYPE_NONE, null);
            addItemToolbar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Rebuilds the options menu only when the input's emptiness changes, so the icon swaps between
     * microphone and clear.
     */
    private final class SearchTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            int length = addItemInput.getText().length();
            // length 0 means the text was just emptied; length equal to count means all the
            // current text was just inserted into an empty field. For example, typing "a" into an
            // empty field gives 1 - 1 = 0 and a rebuild, while typing "b" after it gives 2 - 1 = 1
            // and none.
            if (length == 0 || length - count == 0) {
                invalidateOptionsMenu();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
    }
}
