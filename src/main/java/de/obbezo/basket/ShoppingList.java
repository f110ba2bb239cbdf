/*
 * Holds a shopping list in memory with its name, color and grouping flag, and turns it into plain
 * text for sharing. As in Group, addItem keeps items and itemIds in step and refuses a second
 * entry for the same item id, returning null. toShareText sorts the items in place by name and
 * writes one line per item below the list name.
 */
package de.obbezo.basket;

import de.obbezo.basket.ui.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ShoppingList implements Comparable {

    public final int id;

    public String name;

    public int color;

    public boolean groupByCategories;

    public ArrayList<ListItem> items;

    public Set<Integer> itemIds;

    public ShoppingList(int id, String name, int color, boolean groupByCategories) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.groupByCategories = groupByCategories;
        this.items = new ArrayList<ListItem>();
        this.itemIds = new HashSet<Integer>();
    }

    /**
     * Linear scan over items; returns null when the item is not on the list.
     */
    public ListItem findItem(int itemId) {
        for (int i = 0; i < this.items.size(); i++) {
            ListItem listItem = this.items.get(i);
            if (listItem.item.id == itemId) {
                return listItem;
            }
        }
        return null;
    }

    public ListItem addItem(Item item, float quantity, boolean checked, String comment) {
        ListItem listItem = null;
        int itemId = item.id;
        if (!this.itemIds.contains(itemId)) {
            listItem = new ListItem(this.id, item, quantity, comment, checked);
            this.items.add(listItem);
            this.itemIds.add(itemId);
        }
        return listItem;
    }

    public ListItem[] getItems() {
        ListItem[] items = new ListItem[this.items.size()];
        this.items.toArray(items);
        return items;
    }

    public String toShareText() {
        // Sorts the list's own items field, so the order seen by getItems and findItem changes
        // after sharing.
        Collections.sort(this.items);
        // The capacity is only an estimate; the StringBuilder grows as needed.
        StringBuilder builder = new StringBuilder(this.name.length() + this.items
                .size() * 6);
        builder.append(this.name);
        for (int i = 0; i < this.items.size(); i++) {
            ListItem listItem = this.items.get(i);
            Item item = listItem.item;
            Unit unit = item.unit;
            float quantity = listItem.quantity;
            String itemName = item.name;
            // 2.0 becomes "2", while 0.5 stays "0.5".
            String itemQuantity = quantity % 1 == 0 ? Integer.toString((int) quantity)
                    : Float.toString(quantity);
            String itemUnit = UiUtils.getDisplayName(listItem.quantity, unit);
            String itemComment = listItem.comment;
            // Example: Flour with quantity 0.5 gives "-Flour, 0.5", plus a space and the unit name
            // if that name is not empty; quantity 0 gives "-Flour" alone.
            if (listItem.quantity > 0) {
                builder.append("\n-").append(itemName).append(", ").append(itemQuantity);
                if (itemUnit.length() > 0) {
                    builder.append(" ").append(itemUnit);
                }
            } else {
                builder.append("\n-").append(itemName);
            }
            // A non-empty comment is added in parentheses after either form.
            if (itemComment.length() > 0) {
                builder.append(" (").append(itemComment).append(")");
            }
        }
        return builder.toString();
    }

    @Override
    public int compareTo(Object obj) {
        ShoppingList other = (ShoppingList) obj;
        return this.name.compareToIgnoreCase(other.name);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
