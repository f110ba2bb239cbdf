/*
 * Places an item on a shopping list with its quantity, comment and checked state; it displays and
 * sorts by the item's name.
 */
package de.obbezo.basket;

import de.obbezo.basket.label.Textual;

public final class ListItem implements Textual, Comparable {

    public final int listId;

    public final Item item;

    public float quantity;

    public String comment;

    public boolean checked;

    public ListItem(int listId, Item item, float quantity, String comment, boolean checked) {
        this.listId = listId;
        this.item = item;
        this.quantity = quantity;
        this.comment = comment;
        this.checked = checked;
    }

    @Override
    public String getText() {
        return this.item.name;
    }

    @Override
    public int compareTo(Object obj) {
        ListItem other = (ListItem) obj;
        // Case-sensitive comparison, so names starting with an upper-case letter sort before those
        // starting with a lower-case letter.
        return this.item.name.compareTo(other.item.name);
    }

    @Override
    public String toString() {
        // Diagnostic form that shows the list id, quantity and checked flag next to the name.
        return this.item.name + " in List " + this.listId + ", quantity: " + this.quantity
                + ", checked: " + this.checked;
    }
}
