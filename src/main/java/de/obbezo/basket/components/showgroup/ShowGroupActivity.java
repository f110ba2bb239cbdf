package de.obbezo.basket.components.showgroup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import de.obbezo.basket.GroupItem;
import de.obbezo.basket.Item;
import de.obbezo.basket.ItemQuantity;
import de.obbezo.basket.R;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.components.editgroupitem.EditGroupItemActivity;
import de.obbezo.basket.ui.adapter.AutoCompleteAdapter;
import de.obbezo.basket.ui.decoration.DividerDecoration;
import de.obbezo.basket.ui.swipe.HeaderSwipeCallback;
import de.obbezo.basket.ui.swipe.SwipeDeleteCallback;

/**
 * Shows the items of one group, the sibling of ShowListActivity without checking. The adapter
 * drives this screen through the members below; its addMode flag marks the open add-item bar.
 */
public class ShowGroupActivity extends AppCompatActivity implements ActionMode.Callback,
    RecyclerView.OnItemTouchListener, GestureDetector.OnGestureListener {

    private Toolbar listToolbar;
    private Toolbar addItemToolbar;
    private RecyclerView recyclerView;
    private View emptyView;
    private ActionMode actionMode;

    private GestureDetector gestureDetector;
    private SwipeDeleteCallback itemTouchCallback;

    ShowListAdapter adapter;
    private AutoCompleteTextView addItemInput;
    private AutoCompleteAdapter suggestionAdapter;

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.clearSelection();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // The detector only observes here; long presses and taps reach onLongPress and
        // onSingleTapUp through it.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getMenuInflater().inflate(R.menu.activity_show_group_action_mode, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action_remove_item: {
                // The selected entries are copied out before removal, because removing entries
                // shifts the positions the selection refers to.
                GroupItem[] selectedItems = new GroupItem[adapter.selectedPositions.size()];
                for (int i = 0; i < adapter.selectedPositions.size(); i++) {
                    selectedItems[i] = (GroupItem) adapter.items.get(adapter.selectedPositions.get(i).intValue());
                }
                adapter.removeItems(selectedItems);
                adapter.clearSelection();
                break;
            }

            default:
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

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // Inside an action mode a tap toggles selection as a long press does; touches on the edit
        // button are left to the button.
        if (this.actionMode != null) {
            onLongPress(e);
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null) {
            int position = recyclerView.getChildAdapterPosition(child);
            if (position >= 0) {
                View button = child.findViewById(R.id.edit_list_item_button);
                if (button == null || e.getX() < button.getX()) {
                    adapter.toggleSelection(position);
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
        // Back closes the add-item bar first, and only then the screen.
        adapter.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_list);

        listToolbar = (Toolbar) findViewById(R.id.toolbar);
        addItemToolbar = (Toolbar) findViewById(R.id.add_item_toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty);

        // -1 marks a missing group id.
        int groupId = getIntent().getIntExtra("id", -1);
        if (groupId == -1) {
            finish();
            return;
        }

        adapter = new ShowListAdapter(this, this, groupId);

        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(addItemToolbar.getLayoutParams());
        // A top margin of minus its own layout height moves the add-item toolbar up over the list
        // toolbar.
        params.setMargins(0, -params.height, 0, 0);
        addItemToolbar.setLayoutParams(params);

        setSupportActionBar(listToolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        suggestionAdapter = new AutoCompleteAdapter(this);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerDecoration(adapter, this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(this);

        gestureDetector = new GestureDetector(this, this);

        itemTouchCallback = new HeaderSwipeCallback(adapter, this);
        new ItemTouchHelper(itemTouchCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean consumed = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                adapter.close();
                break;

            case R.id.action_add_item:
                adapter.addMode = true;
                showAddItemBar();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Suggestions are rebuilt on every resume because items may have changed elsewhere. Items
        // already in the group are left out.
        suggestionAdapter.clearItems();
        SparseArray<Item> items = adapter.store.getItems();
        for (Integer itemId : adapter.showGroup.itemIds) {
            items.remove(itemId);
        }
        Object[] suggestions = new Object[items.size()];
        for (int i = 0; i < items.size(); i++) {
            suggestions[i] = items.valueAt(i);
        }
        suggestionAdapter.addItems(suggestions);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // The add-item bar shows no menu.
        if (!adapter.addMode) {
            getMenuInflater().inflate(R.menu.activity_show_group, menu);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 returns from EditGroupItemActivity and reloads the group.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            adapter.refresh();
        }
    }

    public void editItem(final int itemId) {

        Intent intent = new Intent(this, EditGroupItemActivity.class);
        intent.putExtra("groupId", adapter.showGroup.id);
        intent.putExtra("itemId", itemId);
        startActivityForResult(intent, 2);
    }

    public void stopSelection() {

        actionMode.finish();
        actionMode = null;
        itemTouchCallback.swipeDisabled = false;
    }

    public void showItemsRemoved(final int size) {

        String text = getResources().getQuantityString(R.plurals.items_removed, size, size);
        // The snackbar ends before the removal is written unless a finger holds it or TalkBack
        // keeps it open, so undo first checks that the removal has not started.
        Snackbar snackbar = Snackbar.make(recyclerView, text, Snackbar.LENGTH_LONG);
        // The undo action cancels whatever task is in pendingRemoval when tapped and restores that
        // task's items.
        snackbar.setAction(R.string.undo, view -> {
            ShowListAdapter.RemovalTask pendingRemoval = adapter.pendingRemoval;
            if (pendingRemoval.started) {
                return;
            }
            pendingRemoval.cancelled = true;
            GroupItem[] removedItems = pendingRemoval.items;
            for (int i = 0; i < removedItems.length; i++) {
                adapter.insertItem(removedItems[i]);
            }
        });
        snackbar.show();
    }

    public void close() {
        finish();
    }

    /**
     * Called from the removal on the main thread, where runOnUiThread changes the suggestions at
     * once.
     */
    public void restoreItem(final Item item) {

        runOnUiThread(() -> {
            suggestionAdapter.addItem(item);
            suggestionAdapter.sortItems();
        });
    }

    /**
     * The item is dropped from the suggestions once shown in the group, and restoreItem adds it
     * back.
     */
    public void showItemAdded(final Item item) {
        suggestionAdapter.removeItem(item);
    }

    public void setEmptyVisible(final boolean visible) {

        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void startSelection() {

        // Swiping is disabled while a selection is active, and stopSelection turns it on again.
        itemTouchCallback.swipeDisabled = true;
        actionMode = startSupportActionMode(this);
    }

    private void showAddItemBar() {

        addItemToolbar.setVisibility(View.VISIBLE);
        listToolbar.setVisibility(View.INVISIBLE);
        setSupportActionBar(addItemToolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setCustomView(R.layout.add_items);
        }
        invalidateOptionsMenu();

        addItemInput = (AutoCompleteTextView) findViewById(R.id.add_item_input);
        addItemInput.setAdapter(suggestionAdapter);
        addItemInput.requestFocus();
        addItemInput.setOnItemClickListener((parent, view, position, id) -> addSuggestion(position));
        addItemInput.setOnEditorActionListener((view, actionId, event) -> {
            // Done with text adds the suggestion at position 0. Done on an empty field closes the
            // bar instead.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (view.getText().length() > 0) {
                    addSuggestion(0);
                } else {
                    adapter.close();
                }
                return true;
            }
            return false;
        });
        addItemInput.setText("");
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    public void restoreActionBar() {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

        addItemToolbar.setVisibility(View.INVISIBLE);
        listToolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(listToolbar);
        invalidateOptionsMenu();
    }

    public void setSelectionCount(final String count) {
        actionMode.setTitle(count);
    }

    final void addSuggestion(final int position) {

        Object suggestion = suggestionAdapter.getItem(position);
        // A suggestion is an Item, or an ItemQuantity parsed from the typed text.
        if (suggestion instanceof Item) {
            Item item = (Item) suggestion;
            adapter.addItem(item);
        } else if (suggestion instanceof ItemQuantity) {
            ItemQuantity newItemQuantity = (ItemQuantity) suggestion;
            // A null item means the typed name matches no stored item. A new item is created, with
            // the typed unit only when one was parsed.
            if (newItemQuantity.item == null) {
                Item newItem;
                if (newItemQuantity.unit == null) {
                    newItem = adapter.store.addDefaultItem(newItemQuantity.name);
                } else {
                    newItem = adapter.store.addItem(newItemQuantity.name,
                        adapter.store.defaultCategory, newItemQuantity.unit);
                }
                // A quantity of exactly 0 counts as "none given", and the new item is added
                // without a quantity.
                if (newItemQuantity.quantity == 0f) {
                    adapter.addItem(newItem);
                } else {
                    adapter.addItemWithQuantity(newItem, newItemQuantity.quantity, "");
                }
            } else {
                Item existingItem = newItemQuantity.item;
                // For an existing item, a copy with the typed unit is written back to storage
                // before it is added with the typed quantity.
                Item temporaryItem = new Item(existingItem.id, existingItem.name, existingItem.category, newItemQuantity.unit);
                StorageManager.instance.updateItem(temporaryItem);
                adapter.addItemWithQuantity(temporaryItem, newItemQuantity.quantity, "");
            }
        }
        // The input is cleared after every add, whatever kind of suggestion was chosen.
        addItemInput.setText("");
    }
}
