/*
 * Displays one shopping list in a RecyclerView whose rows come from a SortedList of Textual
 * entries: ListItem rows mixed with TextValue headers (category names and a checked-items header),
 * plus one trailing spacer row. The comparator orders unchecked items before checked ones, then by
 * category when grouping, then by collated name, and puts each header just above its group.
 * insertItem, removeItems and toggleChecked add or drop headers around each change so that no
 * group is left without a header or with an empty one. Check toggles are written to the database
 * at once, while removals are deleted later through DeferredUpdate. All screen feedback goes
 * through ShowListView.
 */
package de.obbezo.basket.components.showlist;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import de.obbezo.basket.BasketDatabase;
import de.obbezo.basket.Category;
import de.obbezo.basket.Item;
import de.obbezo.basket.ListItem;
import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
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
import java.util.List;
import java.util.Locale;

public final class ShowListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements SwipeListener {
  // View type flags
  private static final int ITEM_UNCHECKED = 0;
  /**
   * The view types are bit flags; a checked item row carries only this bit, and an unchecked row
   * has none set.
   */
  private static final int ITEM_CHECKED = 1;
  private static final int LIST_HEADER = 2;
  private static final int LAST_ITEM = 4;
  private static final int TOP_HEADER = 8;
  /**
   * Equals 10: both the LIST_HEADER and TOP_HEADER bits, used only for a header in position 0.
   */
  private static final int FIRST_HEADER = LIST_HEADER | TOP_HEADER;

  final StorageManager dataSource;
  private final Context context;
  /**
   * Row i here is adapter position i; position items.size() is the spacer row.
   */
  final SortedList<Textual> items;
  private final int listId;
  final ShowListView view;
  final int snackbarDuration;
  /**
   * Adapter positions of the selected item rows, stored as boxed Integers; clearSelection empties
   * it.
   */
  final ArrayList<Integer> selectedPositions;
  /**
   * Replaced by reload(); DeferredUpdate.apply removes entries from its itemIds and items.
   */
  ShoppingList list;
  /**
   * Read once from the list here; it decides both the comparator's category ordering and whether
   * any headers are added.
   */
  boolean groupByCategories;
  private boolean compactMode;
  final Resources resources;
  /**
   * While true, toggleSelection ignores taps and close() only hides the editor.
   */
  boolean editorShown;
  /**
   * The latest deletion scheduled by removeItems; close() applies it at once instead of waiting out
   * its delay.
   */
  DeferredUpdate pendingUpdate;

  public ShowListAdapter(final ShowListView view, Context context, int listId) {
    this.dataSource = StorageManager.instance;
    this.view = view;
    // The context field is the view itself cast to the activity, while resources come from the
    // context parameter.
    this.context = (ShowListActivity) view;
    resources = context.getResources();
    this.listId = listId;

    list = dataSource.getList(listId);
    groupByCategories = list.groupByCategories;

    // The callback turns every SortedList change into the matching adapter notification, and its
    // compare defines the row order.
    items = new SortedList<Textual>(Textual.class,
        new SortedListCallback(this), list.items.size());

    editorShown = false;

    selectedPositions = new ArrayList<>();

    snackbarDuration = resources.getInteger(R.integer.snackbar_duration);

    // Create category margin view
    Space categoryMargin = new Space(context);
    categoryMargin.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                              (int) resources
                                                                  .getDimension(R.dimen
                                                                                    .category_margin)));

    // Read once at construction from the default shared preferences, defaulting to false; it
    // removes header margins in onCreateViewHolder.
    compactMode = PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean(context.getString(R.string.preference_compact_lists), false);

    view.setName(list.name);

    populateItems();
    // Passes false so the first empty state appears without animation.
    updateEmptyView(false);
  }

  /**
   * The new header sorts just above the category's unchecked items, because compareHeader places
   * any unchecked item of the same category after it.
   */
  private void addCategoryHeader(Category category) {
    TextValue header = new TextValue(category.name);
    items.add(header);
  }

  void populateItems() {
    // insertItem adds headers only relative to rows already present, so the list is emptied first
    // and then rebuilt one item at a time.
    items.clear();

    ListItem[] listItems = list.getItems();

    for (int i = 0; i < listItems.length; i++) {
      insertItem(listItems[i]);
    }

    notifyDataSetChanged();
  }

  @Override
   public final int getItemCount() {
    // The extra position is the spacer row that getItemViewType reports as LAST_ITEM.
    return items.size() + 1;
  }

  @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder;

    // The header bit is checked first, so FIRST_HEADER (10) also lands here.
    if (UiUtils.hasFlag(viewType, LIST_HEADER)) {
      LinearLayout layout =
          (LinearLayout) LayoutInflater.from(parent.getContext())
              .inflate(R.layout.show_list_list_header, parent, false);

      // The top header and every header in compact mode get fresh LinearLayout params of the same
      // width and height with all margins set to zero.
      if (UiUtils.hasFlag(viewType, TOP_HEADER) || compactMode) {
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        LinearLayout.LayoutParams paramsLinear
            = new LinearLayout.LayoutParams(params.width, params.height);
        paramsLinear.setMargins(0, 0, 0, 0);

        layout.setLayoutParams(paramsLinear);
      }

      holder = new LinearViewHolder(layout);
    } else if (UiUtils.hasFlag(viewType, LAST_ITEM)) {
      Space categoryMargin = new Space(context);
      // A 100-pixel empty Space keeps the last row from sitting at the bottom edge.
      categoryMargin.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                100));
      holder = new SpaceViewHolder(categoryMargin);
    } else {
      LinearLayout layout;

      if (UiUtils.hasFlag(viewType, ITEM_CHECKED)) {
        layout = (LinearLayout) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.show_list_list_item_checked, parent, false);
      } else {
        layout = (LinearLayout) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.show_list_list_item_unchecked, parent, false);
      }

      holder = new LinearItemHolder(layout);
    }

    return holder;
  }

  @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Spacer holders fall through both branches, so nothing is bound to them.
    if (holder instanceof LinearItemHolder) {
      ListItem listItem = (ListItem) items.get(position);
      LinearItemHolder h = (LinearItemHolder) holder;

      LinearLayout layout = h.layout;

      TextView nameView = (TextView) layout.findViewById(R.id.list_item_name);
      nameView.setText(listItem.item.name);

      // Checked rows show only the name; quantity, comment and the edit button are bound only for
      // unchecked rows.
      if (!listItem.checked) {
        Item item = listItem.item;
        float quantity = listItem.quantity;

        // Whole amounts drop the fraction: 3.0 becomes "3", while 0.25 stays "0.25".
        String quantityString = quantity % 1 == 0 ? Integer.toString((int) quantity) :
                                Float.toString(quantity);

        String unitString = UiUtils.getDisplayName(quantity, item.unit);
        String comment = listItem.comment;

        // Info field
        View infoField = layout.findViewById(R.id.list_item_info);
        View dashView = infoField.findViewById(R.id.list_item_dash);
        TextView quantityView = (TextView) layout.findViewById(R.id.list_item_quantity);
        TextView commentView = (TextView) layout.findViewById(R.id.list_item_comment);

        // A negative quantity means none (addItem passes -1), so the info field shows only when
        // there is a quantity or a non-empty comment, and the dash only when both are present.
        if (quantity >= 0 || comment.length() > 0) {
          infoField.setVisibility(View.VISIBLE);

          if (quantity >= 0 && comment.length() > 0) {
            dashView.setVisibility(View.VISIBLE);
          } else {
            dashView.setVisibility(View.GONE);
          }

          if (quantity >= 0) {
            quantityView.setText(quantityString + " " + unitString);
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
          infoField.setVisibility(View.GONE);
        }

        ImageButton editButton = (ImageButton) h.layout.findViewById(R.id.edit_list_item_button);
        editButton.setOnClickListener(ShowListEditClickListener.create(this, item));
      }

      // The selected state is set on every bind because holders are reused for other positions.
      if (selectedPositions.contains(position)) {
        h.layout.setSelected(true);
      } else {
        h.layout.setSelected(false);
      }
    } else if (holder instanceof LinearViewHolder) {
      TextView v = (TextView) ((LinearViewHolder) holder).layout.findViewById(R.id.list_item_name);
      v.setText(items.get(position).getText());
    }
  }

  public final void addItem(Item item) {
    // -1 and "" stand for no quantity and no comment, which onBindViewHolder then hides.
    addItemWithQuantity(item, -1, "");
  }

  public final void addItemWithQuantity(Item item, float quantity, String comment) {
    ListItem listItem = list.addItem(item, quantity, false, comment);

    // A null result from list.addItem means nothing is saved, announced or shown.
    if (listItem != null) {
      dataSource.saveListItem(listItem);

      view.showItemAdded(item);
      insertItem(listItem);
    }
  }

  final void insertItem(ListItem listItem) {
    // add returns the sorted position, which is used to look at the row directly above.
    int position = items.add(listItem);

    // If a checked item follows an unchecked one, it needs the checked header; if an unchecked
    // item follows an item of another category, it needs a category header; if a header is already
    // above, nothing is added. Example: with rows [Dairy, Milk], an unchecked Bread of Bakery
    // sorts before the Dairy header at position 0, so a Bakery header is added and sorts above it.
    if (groupByCategories) {
      if (position > 0) {

        Textual item = items.get(position - 1);

        if (item instanceof ListItem) {
          ListItem after = (ListItem) item;

          if (listItem.checked && !after.checked) {
            addCheckedHeader();
          } else if (!listItem.checked) {
            if (!listItem.item.category.equals(after.item.category)) {
              addCategoryHeader(listItem.item.category);
            }
          }
        }
      } else {
        if (listItem.checked) {
          addCheckedHeader();
        } else {
          addCategoryHeader(listItem.item.category);
        }
      }
    }

    updateEmptyView(true);
  }

  /**
   * The rows leave the display now, but the database rows are deleted only after snackbarDuration,
   * which a background thread waits out before handing the delete to the main thread.
   */
  public final void removeItems(List<ListItem> items) {
    for (int i = 0; i < items.size(); i++) {
      ListItem listItem = items.get(i);

      // A header sitting directly above the item, with another header or nothing below it, would
      // be left empty, so it is removed along with the item.
      if (groupByCategories) {
        int position = this.items.indexOf(listItem);

        Textual item = this.items.get(position - 1);

        if (item instanceof TextValue) {
          if (position < this.items.size() - 1) {
            Textual after = this.items.get(position + 1);

            if (after instanceof TextValue) {
              this.items.remove(item);
            }
          } else {
            this.items.remove(item);
          }
        }
      }

      this.items.remove(listItem);
    }

    // Only this newest update is kept for close(); an earlier one still runs on its own thread.
    pendingUpdate = new DeferredUpdate(items, snackbarDuration, false);
    // The thread sleeps snackbarDuration milliseconds and then posts apply() to the main thread.
    new Thread(pendingUpdate).start();

    view.showItemsRemoved(items.size());
    updateEmptyView(true);
  }

  final void updateEmptyView(boolean animation) {
    // Headers count as rows, so the list is empty only when no item and no header remains; the
    // spacer is not counted.
    if (items.size() > 0) {
      view.setEmptyState(false, animation);
    } else {
      view.setEmptyState(true, animation);
    }
  }

  @Override
   public final int getItemViewType(int position) {
    int type = 0;

    if (position >= 0 && position < items.size()) {
      Textual item = items.get(position);

      if (item instanceof ListItem) {
        type = ((ListItem) item).checked ? ITEM_CHECKED : ITEM_UNCHECKED;
      } else {
        type = LIST_HEADER;

        if (position == 0) {
          type = FIRST_HEADER;
        }
      }
    }

    if (position == items.size()) {
      type = LAST_ITEM;
    }

    return type;
  }

  /**
   * Fetches the list again from storage and rebuilds every row, headers included.
   */
  public final void reload() {
    list = dataSource.getList(listId);
    populateItems();
  }

  /**
   * With the add-item editor shown, the first call only hides it. Otherwise any scheduled deletion
   * is applied now so it still happens after the screen closes.
   */
  public final void close() {
    if (editorShown) {
      editorShown = false;
      view.hideEditor();
    } else {
      if (pendingUpdate != null) {
        pendingUpdate.apply();
      }
      view.close();
    }
  }

  @Override
   public final void onItemSwiped(int position) {
    // A negative position is ignored; otherwise the single item goes through removeItems, so it
    // gets the same header cleanup and deferred delete.
    if (position >= 0) {
      ListItem item = (ListItem) items.get(position);
      List<ListItem> temp = new ArrayList<>(1);
      temp.add(item);
      removeItems(temp);
    }
  }

  final void addCheckedHeader() {
    // compare recognises this header by a case-insensitive match with the same string, which sorts
    // it after every category header and every unchecked item.
    final TextValue textValue = new TextValue(context.getString(R.string.checked_items));
    items.add(textValue);
  }

  public final void toggleChecked(int position) {
    // Positions at or past the last row, and header rows, are ignored.
    if (position < items.size()) {
      Textual v = items.get(position);

      if (v instanceof ListItem) {
        ListItem listItem = (ListItem) v;
        boolean newState = !listItem.checked;
        listItem.checked = newState;

        BasketDatabase database = dataSource.database;
        SQLiteStatement updateListItemChecked = database.updateListItemChecked;

        final String listId = Integer.toString(listItem.listId);
        final String itemId = Integer.toString(listItem.item.id);
        final String newStateString = newState ? "1" : "0";

        // Arguments are bound in the order state ("1" or "0"), list id, item id, and the change is
        // written straight away, unlike deletions.
        updateListItemChecked.bindAllArgsAsStrings(new String[]{newStateString, listId, itemId});
        updateListItemChecked.execute();

        if (groupByCategories) {
          // Remove category, if no items left under it
          Textual i = items.get(position - 1);

          if (i instanceof TextValue) {
            boolean doRemove = false;

            // Same rule as in removeItems: the header above goes if a header follows the item or
            // the item is the last row.
            if (items.size() - 1 > position) {
              i = items.get(position + 1);

              if (i instanceof TextValue) {
                doRemove = true;
              }
            } else if (items.size() - 1 == position) {
              doRemove = true;
            }

            if (doRemove) {
              items.removeItemAt(position - 1);
              // Removing the header moves the item up by one, so position is decremented to keep
              // pointing at the same item.
              position--;
            }
          }
        }

        // updateItemAt re-sorts the item under its new checked state, and the new position is then
        // looked up again.
        items.updateItemAt(position, listItem);

        int newPosition = items.indexOf(listItem);

        boolean doCheckSurroundings = false;

        if (groupByCategories) {
          // A header is added when the item lands at position 0, or when the item above is a
          // ListItem with a different checked state or, for unchecked items, a different category.
          // Example: [Dairy, Milk] with Milk checked drops Dairy, Milk moves to 0, and a
          // checked-items header is added above it.
          if (newPosition != 0) {
            Textual previousEntry = items.get(newPosition - 1);

            if (previousEntry instanceof ListItem) {
              ListItem previousItem = (ListItem) previousEntry;
              boolean sameCategory =
                  previousItem.item.category.equals(listItem.item.category);
              boolean isChecked = listItem.checked;

              if ((!sameCategory && !isChecked) || isChecked != previousItem.checked) {
                doCheckSurroundings = true;
              }
            }
          } else {
            doCheckSurroundings = true;
          }

          // Add the header above the item, if needed
          if (doCheckSurroundings) {
            if (listItem.checked) {
              addCheckedHeader();
            } else {
              addCategoryHeader(listItem.item.category);
            }
          }
        }
      }
    }
  }

  final void clearSelection() {
    view.endSelection();
    view.setName(list.name);

    // notifyItemChanged only schedules a rebind, so the rows are redrawn after the clear below and
    // appear unselected.
    for (int i = 0; i < selectedPositions.size(); i++) {
      notifyItemChanged(selectedPositions.get(i));
    }

    selectedPositions.clear();
  }

  public final void toggleSelection(int position) {
    // Only item rows can be selected, and not while the add-item editor is shown.
    if (position < items.size() && items.get(position) instanceof ListItem && !editorShown) {
      if (!selectedPositions.contains(position)) {
        notifyItemChanged(position);
        // Selection mode starts only with the first selected row.
        if (selectedPositions.size() == 0) {
          view.startSelection();
        }
        selectedPositions.add(position);
      } else {
        // The cast makes this remove the matching value instead of the element at that index.
        selectedPositions.remove((Integer) position);
        notifyItemChanged(position);
        // Removing the last selection ends selection mode and returns before the count is updated.
        if (selectedPositions.size() == 0) {
          clearSelection();
          return;
        }
      }

      view.setSelectionCount(Integer.toString(selectedPositions.size()));
    }
  }

  /**
   * Waits delay milliseconds, then applies once. done blocks a second apply and cancelled blocks
   * any. With removeAll, every item of the list is deleted from the database in one statement,
   * not just the given items.
   */
  final class DeferredUpdate implements Runnable {
    final List<ListItem> items;
    private final long delay;
    private final StorageManager database = StorageManager.instance;
    private boolean removeAll;
    boolean done;
    boolean cancelled;

    public DeferredUpdate(List<ListItem> items, long delay, boolean removeAll) {
      this.items = items;
      this.delay = delay;
      this.done = false;
      this.cancelled = false;
      this.removeAll = removeAll;
    }

    /**
     * done is set before any work, so the apply that run() posts later does nothing once close()
     * has applied the update early.
     */
    public final void apply() {
      if (!cancelled && !done) {
        done = true;

        if (!removeAll) {
          for (int i = 0; i < items.size(); i++) {
            ListItem listItem = items.get(i);

            // Each item is dropped from the in-memory list, deleted from the database by list id
            // and item id, and then passed to view.restoreItem.
            list.itemIds.remove(listItem.item.id);
            list.items.remove(listItem);

            BasketDatabase db = database.database;
            String listItemListId = Integer.toString(listItem.listId);
            String listItemItemId = Integer.toString(listItem.item.id);
            db.deleteListItem.bindAllArgsAsStrings(new String[]{listItemListId, listItemItemId});
            db.deleteListItem.execute();
            view.restoreItem(listItem.item);
          }
        } else {
          // Deletes every row of this list with one statement, then empties both in-memory
          // collections.
          BasketDatabase db = database.database;
          String shoppingListId = Integer.toString(list.id);
          db.deleteListItemsOfList.bindAllArgsAsStrings(new String[]{shoppingListId});
          db.deleteListItemsOfList.execute();

          list.itemIds.clear();
          list.items.clear();

          for (int i = 0; i < items.size(); i++) {
            view.restoreItem(items.get(i).item);
          }
        }
      }
    }

    @Override
    public final void run() {
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      new Handler(Looper.getMainLooper()).post(this::apply);
    }
  }

  private final class SortedListCallback extends SortedListAdapterCallback {
    /**
     * Orders item names by the default locale's collation instead of by raw character codes.
     */
    private final Collator collator = Collator.getInstance(Locale.getDefault());

    public SortedListCallback(RecyclerView.Adapter adapter) {
      super(adapter);
    }

    @Override
    public final void onInserted(int position, int count) {
      Log.d("SortedListCallback", "onInserted() called with: position = ["
                                  + position
                                  + "], count = ["
                                  + count
                                  + "]");
      ShowListAdapter.this.notifyItemRangeInserted(position, count);
    }

    @Override
    public final void onRemoved(int position, int count) {
      Log.d("SortedListCallback", "onRemoved() called with: position = ["
                                  + position
                                  + "], count = ["
                                  + count
                                  + "]");
      ShowListAdapter.this.notifyItemRangeRemoved(position, count);
    }

    @Override
    public final void onMoved(int fromPosition, int toPosition) {
      Log.d("SortedListCallback", "onMoved() called with: fromPosition = ["
                                  + fromPosition
                                  + "], toPosition = ["
                                  + toPosition
                                  + "]");
      ShowListAdapter.this.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public final int compare(Object o1, Object o2) {
      Textual a = (Textual) o1;
      Textual b = (Textual) o2;

      int result = 1;

      if (a instanceof ListItem && b instanceof ListItem) {
        ListItem item1 = (ListItem) a;
        ListItem item2 = (ListItem) b;

        if (!item1.checked || item2.checked) {
          if (item1.checked || !item2.checked) {
            // Both checked or both unchecked
            int compareForCategories = groupByCategories ? item1.item.category.name
                .compareToIgnoreCase(item2.item.category.name) : 0;

            if (compareForCategories == 0) {
              result = collator.compare(item1.item.name, item2.item.name);
            } else {
              result = compareForCategories;
            }
          } else {
            // First item is unchecked, second is checked
            result = -1;
          }
        }
      } else if (a instanceof ListItem && b instanceof TextValue) {
        ListItem item1 = (ListItem) a;
        TextValue name2 = (TextValue) b;

        result = compareHeader(item1, name2, false);
      } else if (a instanceof TextValue && b instanceof ListItem) {
        ListItem item2 = (ListItem) b;
        TextValue name1 = (TextValue) a;

        result = compareHeader(item2, name1, true);
      } else {
        // With two headers, the checked-items header always sorts last, and the rest compare
        // case-insensitively by text.
        String s1 = a.getText();
        String s2 = b.getText();

        String checkedItemsString = resources.getString(R.string.checked_items);

        if (s1.equalsIgnoreCase(checkedItemsString) && !s2.equalsIgnoreCase(checkedItemsString)) {
          result = 1;
        } else if (!s1.equalsIgnoreCase(checkedItemsString) &&
                   s2.equalsIgnoreCase(checkedItemsString)) {
          result = -1;
        } else {
          result = s1.compareToIgnoreCase(s2);
        }
      }

      return result;
    }

    @Override
    public final void onChanged(int position, int count) {
      Log.d("SortedListCallback", "onChanged() called with: position = ["
                                  + position
                                  + "], count = ["
                                  + count
                                  + "]");
      ShowListAdapter.this.notifyItemRangeChanged(position, count);
    }

    @Override
    public final boolean areContentsTheSame(Object o1, Object o2) {
      // Returning false makes SortedList report every updateItemAt as a change, so the row is
      // always rebound.
      return false;
    }

    @Override
    public final boolean areItemsTheSame(Object o1, Object o2) {
      // Only the same object counts as the same row, so indexOf and add match by reference, and
      // two headers with equal text stay separate rows.
      return o1 == o2;
    }

    /**
     * Any checked item sorts after any header, an unchecked item sorts after its own category
     * header, and an unchecked item sorts before the checked-items header; otherwise the category
     * is compared with the header text ignoring case. Example: unchecked Milk of Dairy against a
     * Bakery header gives a positive result. reversed negates the result when the header is the
     * first argument.
     */
    private int compareHeader(ListItem listItem, TextValue header, boolean reversed) {
      int result = 1;

      String categoryName = listItem.item.category.name;
      String headerText = header.text;
      boolean checked = listItem.checked;

      if ((categoryName.equalsIgnoreCase(headerText) && !checked) ||
          (checked && headerText.equalsIgnoreCase(resources.getString(R.string.checked_items))) ||
          (checked)) {
        result = 1;
      } else if (headerText.equalsIgnoreCase(resources.getString(R.string.checked_items))) {
        result = -1;
      } else {
        result = categoryName.compareToIgnoreCase(headerText);
      }

      if (reversed) {
        return result * -1;
      }

      return result;
    }
  }
}
