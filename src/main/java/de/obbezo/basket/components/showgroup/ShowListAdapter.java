/*
 * Feeds a RecyclerView with the items of one stored group, kept in a SortedList together with
 * optional category header rows, plus one trailing space row after them. The constructor loads the
 * group from StorageManager and fills the list through insertItem. SortedItemCallback orders the
 * entries and forwards the list's inserts, removals, moves and changes to the adapter's notify
 * methods. Adding writes a GroupItem to the store and then inserts it. Removing takes rows off the
 * list at once but leaves the group and database untouched until a RemovalTask runs, either after
 * the snackbar duration or when close is called. Selection is kept as adapter positions, shown
 * through each row's selected state and reported to ShowGroupActivity.
 */
package de.obbezo.basket.components.showgroup;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import de.obbezo.basket.BasketDatabase;
import de.obbezo.basket.Category;
import de.obbezo.basket.Group;
import de.obbezo.basket.GroupItem;
import de.obbezo.basket.Item;
import de.obbezo.basket.R;
import de.obbezo.basket.StorageManager;
import de.obbezo.basket.ui.UiUtils;
import de.obbezo.basket.holder.LinearItemHolder;
import de.obbezo.basket.holder.LinearViewHolder;
import de.obbezo.basket.holder.SpaceViewHolder;
import de.obbezo.basket.label.TextValue;
import de.obbezo.basket.label.Textual;
import de.obbezo.basket.ui.swipe.SwipeListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public final class ShowListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SwipeListener {

    final StorageManager store;
    final ShowGroupActivity listener;
    final Resources resources;

    /**
     * Holds both GroupItem rows and TextValue category headers in display order; its size excludes
     * the trailing space row that getItemCount adds.
     */
    final SortedList<Textual> items;
    Group showGroup;
    /**
     * Only the most recent removal is kept here, so close commits this one; each removeItems call
     * replaces the reference.
     */
    RemovalTask pendingRemoval;
    /**
     * Taken from the group's groupByCategories in the constructor; it decides both whether headers
     * are inserted and whether compare sorts by category first.
     */
    boolean headersEnabled;
    /**
     * While true, close leaves add mode instead of closing, and toggleSelection ignores taps.
     */
    boolean addMode;
    /**
     * Adapter positions of the selected rows, read by onBindViewHolder to set each row's selected
     * state.
     */
    final ArrayList<Integer> selectedPositions;
    /**
     * Used as the RemovalTask delay, which Thread.sleep reads as milliseconds.
     */
    final int snackbarDuration;

    private final int groupId;
    /**
     * One Space view with the height of the category margin, wrapped by every SpaceViewHolder this
     * adapter creates.
     */
    private final Space spacer;
    /**
     * Read from the compact-lists preference with a default of false; when true, header rows lose
     * their margins.
     */
    private final boolean compact;

    public ShowListAdapter(ShowGroupActivity listener, Context context, int groupId) {
        this.store = StorageManager.instance;
        this.listener = listener;
        this.resources = context.getResources();
        this.groupId = groupId;
        this.showGroup = store.loadGroup(groupId);
        // Must be set before the SortedList is built, because the callback's compare reads it.
        this.headersEnabled = this.showGroup.groupByCategories;
        // The initial capacity is the group's item count; header rows added later grow the list
        // past it.
        this.items = new SortedList<>(Textual.class, new SortedItemCallback(this),
                this.showGroup.groupItems.size());
        this.addMode = false;
        this.selectedPositions = new ArrayList<>();
        this.snackbarDuration = this.resources.getInteger(R.integer.snackbar_duration);
        this.spacer = new Space(context);
        this.spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) this.resources.getDimension(R.dimen.category_margin)));
        this.compact = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.preference_compact_lists), false);

        this.listener.setTitle(this.showGroup.name);
        // Runs only once items exists; insertItem already updates the empty state for each insert,
        // so the next call matters for a group with no items.
        this.reloadItems();
        this.updateEmptyState();
    }

    /**
     * The header carries only the category name; compareToHeader places it directly before that
     * category's items.
     */
    private void addCategoryHeader(Category category) {
        items.add(new TextValue(category.name));
    }

    /**
     * Every item goes through insertItem, so headers are recreated wherever they are needed.
     */
    private void reloadItems() {
        items.clear();
        GroupItem[] groupItems = this.showGroup.getItems();
        for (int i = 0; i < groupItems.length; i++) {
            this.insertItem(groupItems[i]);
        }
    }

    @Override
    public int getItemCount() {
        // One extra position for the trailing space row, which getItemViewType marks with type 4
        // at position items.size().
        return items.size() + 1;
    }

    // View type flags: 2 marks a category header, 8 the first row, 4 the trailing space.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // getItemViewType gives a header in the first row the value 10, which holds both the 2 and
        // the 8 flag.
        if (UiUtils.hasFlag(viewType, 2)) {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.show_list_list_header, parent, false);
            if (UiUtils.hasFlag(viewType, 8) || this.compact) {
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                // The inflated params are replaced by LinearLayout params of the same width and
                // height, with all margins set to zero.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(params.width, params.height);
                layoutParams.setMargins(0, 0, 0, 0);
                layout.setLayoutParams(layoutParams);
            }
            viewHolder = new LinearViewHolder((LinearLayout) layout);
        } else if (UiUtils.hasFlag(viewType, 4)) {
            // Every space holder wraps the same shared spacer view.
            viewHolder = new SpaceViewHolder(this.spacer);
        } else {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.show_list_list_item_unchecked, parent, false);
            // Type 0, with no flags, is an ordinary item row.
            viewHolder = new LinearItemHolder((LinearLayout) layout);
        }
        return viewHolder;
    }

    /**
     * Binding is chosen by holder class: item rows get their name, quantity, comment, edit button
     * and selected state; header rows get only their text; space rows get nothing.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LinearItemHolder) {
            GroupItem groupItem = (GroupItem) items.get(position);
            LinearItemHolder itemHolder = (LinearItemHolder) holder;
            LinearLayout layout = itemHolder.layout;

            TextView nameView = (TextView) layout.findViewById(R.id.list_item_name);
            nameView.setText(groupItem.item.name);

            Item item = groupItem.item;
            float quantity = groupItem.quantity;
            String quantityText = "";
            // A whole quantity is printed without decimals, so 2.0 gives "2" while 2.5 gives
            // "2.5".
            if (quantity % 1 == 0) {
                quantityText = Integer.toString((int) quantity);
            } else {
                quantityText = Float.toString(quantity);
            }
            String unitText = UiUtils.getDisplayName(quantity, item.unit);
            String comment = groupItem.comment;

            View infoView = layout.findViewById(R.id.list_item_info);
            View dashView = infoView.findViewById(R.id.list_item_dash);
            TextView quantityView = (TextView) layout.findViewById(R.id.list_item_quantity);
            TextView commentView = (TextView) layout.findViewById(R.id.list_item_comment);
            // A negative quantity means none was given, as in addItem. With no comment as well,
            // the whole info area is hidden. The dash appears only when both a quantity and a
            // comment are shown.
            if (quantity >= 0f || comment.length() > 0) {
                infoView.setVisibility(View.VISIBLE);
                if (quantity >= 0f && comment.length() > 0) {
                    dashView.setVisibility(View.VISIBLE);
                } else {
                    dashView.setVisibility(View.GONE);
                }
                if (quantity >= 0f) {
                    quantityView.setText(quantityText + " " + unitText);
                    quantityView.setVisibility(View.VISIBLE);
                } else {
                    quantityView.setVisibility(View.GONE);
                }
                if (comment.length() > 0) {
                    commentView.setText(comment);
                    commentView.setVisibility(View.VISIBLE);
                } else {
                    commentView.setVisibility(View.GONE);
                }
            } else {
                infoView.setVisibility(View.GONE);
            }

            ImageButton editButton = (ImageButton) itemHolder.layout
                    .findViewById(R.id.edit_list_item_button);
            // A fresh listener is made on each bind, so the button edits the item that is in this
            // row now.
            editButton.setOnClickListener(EditClickListener.create(this, item));

            // The selected state is set both ways because holders are recycled and may still carry
            // an earlier row's state.
            if (this.selectedPositions.contains(position)) {
                itemHolder.layout.setSelected(true);
            } else {
                itemHolder.layout.setSelected(false);
            }
        } else if (holder instanceof LinearViewHolder) {
            LinearViewHolder viewHolder = (LinearViewHolder) holder;
            TextView nameView = (TextView) viewHolder.layout.findViewById(R.id.list_item_name);
            nameView.setText(items.get(position).getText());
        }
    }

    /**
     * Adds an item and, when headers are on, adds its category header if the item lands first in
     * the list or directly after an item of another category.
     */
    final void insertItem(GroupItem groupItem) {
        // SortedList.add returns the sorted index at which the item landed.
        int index = items.add(groupItem);

        if (headersEnabled) {
            if (index > 0) {
                Textual previousItem = items.get(index - 1);
                // When the entry before is a header, the item already has a header above it, so
                // none is added.
                if (previousItem instanceof GroupItem) {
                    GroupItem previousTextItem = (GroupItem) previousItem;
                    // Categories are matched with Category.equals here, whereas sorting compares
                    // their names ignoring case.
                    if (!groupItem.item.category.equals(previousTextItem.item.category)) {
                        this.addCategoryHeader(groupItem.item.category);
                    }
                }
            } else {
                // Example: adding Milk of category Dairy to an empty list gives index 0, so a
                // Dairy header is added; it sorts before Milk, which moves to position 1.
                this.addCategoryHeader(groupItem.item.category);
            }
        }

        updateEmptyState();
    }

    /**
     * A group that already holds this item's id makes the call do nothing: nothing is written to
     * the store, no message is shown and nothing is inserted.
     */
    public void addItem(Item item) {
        Group group = this.showGroup;
        int itemId = item.id;
        GroupItem groupItem;
        if (!group.itemIds.contains(itemId)) {
            // A quantity below zero means that none was given.
            groupItem = new GroupItem(group.id, item, -1.0F, "");
            // The item is recorded in both the item list and the id set, and RemovalTask later
            // removes it from both.
            group.groupItems.add(groupItem);
            group.itemIds.add(itemId);
        } else {
            groupItem = null;
        }
        if (groupItem != null) {
            // The GroupItem is stored first, then the activity is told, then the row is inserted.
            store.updateGroupItem(groupItem);
            listener.showItemAdded(item);
            insertItem(groupItem);
        }
    }

    public void addItemWithQuantity(Item item, float quantity, String comment) {
        // Group.addItem decides whether the item is added; a null result skips the store write,
        // the message and the insert.
        GroupItem groupItem = this.showGroup.addItem(item, quantity, comment);
        if (groupItem != null) {
            store.updateGroupItem(groupItem);
            listener.showItemAdded(item);
            insertItem(groupItem);
        }
    }

    public void removeItems(GroupItem[] groupItems) {
        for (int i = 0; i < groupItems.length; i++) {
            GroupItem item = groupItems[i];
            if (headersEnabled) {
                // insertItem keeps a header above the first item when headers are on, so index - 1
                // is at least 0 here.
                int index = items.indexOf(item);
                Textual prev = items.get(index - 1);
                // The header goes only when this item is the last of its category. Example: in
                // [Dairy, Milk, Fruit, Apple], removing Milk finds Fruit next, which is a header,
                // so Dairy goes too.
                if (prev instanceof TextValue) {
                    if (index < items.size() - 1) {
                        Textual next = items.get(index + 1);
                        if (next instanceof TextValue) {
                            items.remove(prev);
                        }
                    } else {
                        items.remove(prev);
                    }
                }
            }
            // The item is removed after its header check, so the index read above was still valid
            // for it.
            items.remove(item);
        }

        // The items are deleted for good once the undo period has passed.
        pendingRemoval = new RemovalTask(groupItems, snackbarDuration);
        // The task sleeps on its own thread and then posts the delete to the main looper.
        new Thread(pendingRemoval).start();

        listener.showItemsRemoved(groupItems.length);
        updateEmptyState();
    }

    @Override
    public int getItemViewType(int position) {
        // Example with items [Dairy, Milk]: position 0 gives 10, position 1 gives 0, and position
        // 2, equal to the size, gives 4.
        int viewType = 0;
        if (position >= 0 && position < items.size() && (items.get(position) instanceof TextValue)) {
            viewType = 2;
            if (position == 0) {
                viewType = 10;
            }
        }
        if (position == items.size()) {
            viewType = 4;
        }
        return viewType;
    }

    /**
     * Reloads the group from storage, rebuilds the list and redraws every row.
     */
    public void refresh() {
        this.showGroup = store.loadGroup(groupId);
        reloadItems();
        notifyDataSetChanged();
    }

    public void close() {
        // In add mode, close only leaves add mode and restores the action bar; nothing is
        // committed and the activity is not closed.
        if (this.addMode) {
            this.addMode = false;
            listener.restoreActionBar();
        } else {
            // Outside add mode, a pending removal is committed now instead of after the
            // delay; its started flag keeps the call the timer thread posts from deleting again.
            if (pendingRemoval != null) {
                pendingRemoval.executeRemoval();
            }
            listener.close();
        }
    }

    @Override
    public void onItemSwiped(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored; the cast expects only
        // item rows to be swiped.
        if (position >= 0) {
            GroupItem item = (GroupItem) items.get(position);
            this.removeItems(new GroupItem[]{item});
        }
    }

    final void clearSelection() {
        // Ends selection mode in the activity and puts the group name back as the title, then
        // redraws each selected row without its highlight.
        listener.stopSelection();
        listener.setTitle(showGroup.name);
        for (int i = 0; i < selectedPositions.size(); i++) {
            notifyItemChanged(selectedPositions.get(i));
        }
        // Emptied only after every stored position has been passed to notifyItemChanged.
        selectedPositions.clear();
    }

    public void toggleSelection(int position) {
        Textual textual = items.get(position);
        // Only items can be selected, and only while addMode is false; headers are skipped.
        if (textual instanceof GroupItem && !addMode) {
            // Each bind happens on a later layout pass, so the redraw sees the updated
            // selectedPositions whichever order the two calls come in.
            if (!selectedPositions.contains(position)) {
                notifyItemChanged(position);
                // The first selected row starts selection mode.
                if (selectedPositions.size() == 0) {
                    listener.startSelection();
                }
                selectedPositions.add(position);
            } else {
                // The cast to Integer picks remove(Object), which removes this value; remove(int)
                // would remove the entry at index position.
                selectedPositions.remove((Integer) position);
                notifyItemChanged(position);
                if (selectedPositions.size() == 0) {
                    // Deselecting the last row ends selection mode and returns before the count is
                    // shown.
                    clearSelection();
                    return;
                }
            }
            // The count is passed as text, for example "3" for three selected rows.
            listener.setSelectionCount(Integer.toString(selectedPositions.size()));
        }
    }

    /**
     * items.size() counts headers as well, but not the trailing space row.
     */
    final void updateEmptyState() {
        if (items.size() > 0) {
            listener.setEmptyVisible(false);
        } else {
            listener.setEmptyVisible(true);
        }
    }

    /**
     * Deletes the given items after a delay; started and cancelled make it act at most once,
     * whether posted to the main thread by its own thread or called from close.
     */
    final class RemovalTask implements Runnable {

        /**
         * The removed GroupItems; restoreItem is called for each of them once it is deleted.
         */
        final GroupItem[] items;
        private final StorageManager store;
        private final long delay;
        private final boolean removeAll;
        boolean started;
        boolean cancelled;

        public RemovalTask(GroupItem[] items, long delay) {
            this.store = StorageManager.instance;
            this.items = items;
            this.delay = delay;
            this.started = false;
            this.cancelled = false;
            this.removeAll = false;
        }

        public void executeRemoval() {
            // Whichever comes first, the posted call or close, sets started, so the other call
            // does nothing.
            if (!cancelled && !started) {
                started = true;
                if (removeAll) {
                    BasketDatabase database = this.store.database;
                    String groupIdText = Integer.toString(showGroup.id);
                    // This branch deletes every group item of the group in one statement, bound by
                    // the group id as a string.
                    database.deleteGroupItemsOfGroup.bindAllArgsAsStrings(new String[]{groupIdText});
                    database.deleteGroupItemsOfGroup.execute();
                    showGroup.itemIds.clear();
                    showGroup.groupItems.clear();
                    for (int i = 0; i < items.length; i++) {
                        listener.restoreItem(items[i].item);
                    }
                } else {
                    for (int i = 0; i < items.length; i++) {
                        GroupItem item = items[i];
                        showGroup.itemIds.remove(item.item.id);
                        showGroup.groupItems.remove(item);
                        BasketDatabase database = store.database;
                        String groupIdText = Integer.toString(item.groupId);
                        String itemIdText = Integer.toString(item.item.id);
                        // Each row is deleted by its group id and item id, both bound as strings.
                        database.deleteGroupItem.bindAllArgsAsStrings(new String[]{groupIdText, itemIdText});
                        database.deleteGroupItem.execute();
                        listener.restoreItem(item.item);
                    }
                }
            }
        }

        @Override
        public void run() {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException exception) {
                // An interrupt only cuts the wait short; the removal is still posted.
                exception.printStackTrace();
            }
            // Posting to the main looper makes the group and list changes run on the UI thread.
            new Handler(Looper.getMainLooper()).post(this::executeRemoval);
        }
    }

    /**
     * Sorts the list: items by category name, then by name with a locale Collator; headers
     * directly before their category's items; the checked-items header after every item.
     */
    private final class SortedItemCallback extends SortedListAdapterCallback {

        private final Collator collator;

        public SortedItemCallback(RecyclerView.Adapter adapter) {
            super(adapter);

            // The Collator is taken once, for the default locale at the time the callback is
            // built.
            this.collator = Collator.getInstance(Locale.getDefault());
        }

        @Override
        public int compare(Object first, Object second) {
            int result = 0;
            Textual item1 = (Textual) first;
            Textual item2 = (Textual) second;
            if (item1 instanceof GroupItem && item2 instanceof GroupItem) {
                GroupItem groupItem1 = (GroupItem) item1;
                GroupItem groupItem2 = (GroupItem) item2;
                // Example: with headers on, Bread in Bakery comes before Apple in Fruit; with
                // headers off, only names count, so Apple comes first.
                if (headersEnabled) {
                    result = groupItem1.item.category.name
                            .compareToIgnoreCase(groupItem2.item.category.name);
                }
                if (result == 0) {
                    result = collator.compare(groupItem1.item.name, groupItem2.item.name);
                }
            } else if (item1 instanceof GroupItem && item2 instanceof TextValue) {
                result = compareToHeader((GroupItem) item1, (TextValue) item2, false);
            } else if (item1 instanceof TextValue && item2 instanceof GroupItem) {
                // reversed is true because the item is the second argument here, so the result is
                // negated to keep the order the right way round.
                result = compareToHeader((GroupItem) item2, (TextValue) item1, true);
            } else {
                // Two headers compare by their text, ignoring case.
                result = item1.getText().compareToIgnoreCase(item2.getText());
            }
            return result;
        }

        private int compareToHeader(GroupItem groupItem, TextValue header, boolean reversed) {
            int result;
            String category = groupItem.item.category.name;
            String headerText = header.text;
            // An item of the header's own category compares greater, so the header sorts directly
            // before that category's items.
            if (category.equalsIgnoreCase(headerText)) {
                result = 1;
            } else if (headerText.equalsIgnoreCase(resources.getString(R.string.checked_items))) {
                result = -1;
            } else {
                // Example: an item in Dairy against the header Fruit gives a negative result, so
                // the item sorts before that header.
                result = category.compareToIgnoreCase(headerText);
            }
            if (reversed) {
                result *= -1;
            }
            return result;
        }

        // Forwards the list's change events to the adapter.
        @Override
        public void onInserted(int first, int second) {
            ShowListAdapter.this.notifyItemRangeInserted(first, second);
        }

        @Override
        public void onRemoved(int first, int second) {
            ShowListAdapter.this.notifyItemRangeRemoved(first, second);
        }

        @Override
        public void onMoved(int first, int second) {
            ShowListAdapter.this.notifyItemMoved(first, second);
        }

        @Override
        public void onChanged(int first, int second) {
            ShowListAdapter.this.notifyItemRangeChanged(first, second);
        }

        @Override
        public boolean areContentsTheSame(Object item1, Object item2) {
            // Never reports equal contents, so when SortedList meets the same entry again it
            // signals a change instead of skipping it.
            return false;
        }

        @Override
        public boolean areItemsTheSame(Object item1, Object item2) {
            // Identity comparison: only the very same object is the same entry, so two headers
            // with the same text stay separate rows.
            return item1 == item2;
        }
    }
}
