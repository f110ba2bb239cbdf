/*
 * Holds a named group of items in memory, each wrapped in a GroupItem with its own quantity and
 * comment. addItem appends to groupItems and records the item's id in itemIds, so the set stays in
 * step with the list and blocks a second entry for the same item. findItem searches the list by
 * item id. Groups sort by name, ignoring case.
 */
package de.obbezo.basket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class Group implements Comparable {

    public final int id;

    public String name;

    public boolean groupByCategories;

    public ArrayList<GroupItem> groupItems;

    public Set<Integer> itemIds;

    public Group(int id, String name, boolean groupByCategories) {
        this.id = id;
        this.name = name;
        this.groupByCategories = groupByCategories;
        this.groupItems = new ArrayList<GroupItem>();
        this.itemIds = new HashSet<Integer>();
    }

    /**
     * Linear scan over groupItems; returns null when no entry holds this item id.
     */
    public GroupItem findItem(int itemId) {
        for (int i = 0; i < this.groupItems.size(); i++) {
            GroupItem groupItem = this.groupItems.get(i);
            if (groupItem.item.id == itemId) {
                return groupItem;
            }
        }
        return null;
    }

    public GroupItem addItem(Item item, float quantity, String comment) {
        GroupItem groupItem = null;
        int itemId = item.id;
        // A duplicate item id leaves the group unchanged and makes the method return null.
        if (!this.itemIds.contains(itemId)) {
            groupItem = new GroupItem(this.id, item, quantity, comment);
            this.groupItems.add(groupItem);
            this.itemIds.add(itemId);
        }
        return groupItem;
    }

    public GroupItem[] getItems() {
        GroupItem[] items = new GroupItem[this.groupItems.size()];
        // The array is sized to the list and filled with its entries; adding to or removing from
        // it does not change groupItems.
        this.groupItems.toArray(items);
        return items;
    }

    @Override
    public int compareTo(Object obj) {
        Group other = (Group) obj;
        return this.name.compareToIgnoreCase(other.name);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
